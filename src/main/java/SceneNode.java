/*
 * Base for drawable scene objects: it projects the node's world position isometrically against the
 * camera and tests the resulting box against the clip rectangle. Nodes that pass are added to a
 * list. markDirty() flags a node and then its ancestors, stopping at the first one that is already
 * dirty.
 */
import java.util.Vector;

public abstract class SceneNode extends Stage {

    int screenX;
    int screenY;
    int offsetX;
    int offsetY;
    int width;
    int height;
    boolean dirty = true;
    static Vector visibleList;
    NodeGroup parent;
    int screenDepth;
    boolean inScene = true;

    protected final boolean isOnScreen() {
        int relX = posX - cameraX;
        int relY = posY - cameraY;
        int relZ = posZ - cameraZ;
        // screenDepth starts as the ground-plane row term and is then adjusted by the camera's
        // height; the node's own height relY never enters it.
        screenDepth = ((relX + relZ) * projectionY) >> 10;
        screenX = offsetX + ((((relX - relZ) * projectionX) >> 10));
        screenY = offsetY + screenDepth - (((relY * projectionZ) >> 10));
        screenDepth -= (-cameraY * projectionZ) >> 10;
        // The box spans width by height from screenX and screenY, and it counts as visible even
        // when it only touches a clip edge.
        return (screenX <= clipRightFixed && screenY <= clipBottomFixed && screenX + width >= clipXFixed && screenY + height >= clipYFixed);
    }

    public void collectVisible(Vector visibleList) {
        if (inScene) {
            if (isOnScreen() && visibleList != null) {
                visibleList.addElement(this);
            }
        }
    }

    public final void markDirty() {
        if (!dirty) {
            dirty = true;
            if (parent != null) {
                parent.markDirty();
            }
        }
    }

    public void detach() {
        parent = null;
    }

    public abstract void update();
}
