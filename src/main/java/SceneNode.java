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

    /**
     * Projects the node relative to the camera clip origin with 10-bit fixed-point factors and
     * tests its width/height box against the clip rectangle; it also stores screenDepth as a side
     * effect.
     */
    protected final boolean isOnScreen() {
        int relX = posX - clipLeft;
        int relY = posY - clipTop;
        int relZ = posZ - clipRight2;
        screenDepth = ((relX + relZ) * spawnY) >> 10;
        screenX = offsetX + ((((relX - relZ) * spawnX) >> 10));
        screenY = offsetY + screenDepth - (((relY * spawnZ) >> 10));
        screenDepth -= (-clipTop * spawnZ) >> 10;
        return (screenX <= clipRightFixed && screenY <= clipBottomFixed && screenX + width >= clipXFixed && screenY + height >= clipYFixed);
    }

    public void collectVisible(Vector visibleList) {
        if (inScene) {
            if (isOnScreen() && visibleList != null) {
                visibleList.addElement(this);
            }
        }
    }

    /**
     * Dirtiness spreads up the parent chain and stops at the first node already dirty, so each
     * ancestor is marked once.
     */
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
