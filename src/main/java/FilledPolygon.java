/*
 * Draws one flat-coloured triangle strip whose vertices sit in PolygonMesh's shared static pool.
 * recompute() writes the mesh's coordinates into the pool slots its indices point at.
 * collectVisible() projects those slots to screen space and adds the mesh to the visible list
 * unless its screen box misses the clip rectangle. update() then fills the strip in the stored
 * ARGB colour; tick() does nothing.
 */
import java.util.Vector;

public final class FilledPolygon extends PolygonMesh {

    private int color;

    public FilledPolygon(short[] meshData, int color) {
        super(meshData, true);
        this.color = color;
    }

    public final void tick() {
    }

    public final void recompute() {
        int position = (vertexCount - 1) * 3;
        for (int i = vertexCount - 1; i >= 0; i--, position -= 3) {
            int vertex = indices[i];
            // Mesh data is in whole units; shifting by 10 gives the fixed point with 10 fractional
            // bits that the projection in collectVisible works on.
            vertexX[vertex] = (vertexData[position]) << 10;
            vertexY[vertex] = (vertexData[position + 1]) << 10;
            vertexZ[vertex] = (vertexData[position + 2]) << 10;
        }
    }

    public final void collectVisible(Vector visibleList) {
        if (inScene) {
            int minSX = Integer.MAX_VALUE;
            int maxSX = Integer.MIN_VALUE;
            int minSY = Integer.MAX_VALUE;
            int maxSY = Integer.MIN_VALUE;
            int vertex;
            for (int i = 0; i < vertexCount; i++) {
                vertex = indices[i];
                // A vertex already marked projected keeps its stored screen position, so a slot
                // shared by several meshes is projected once; the box below still counts it.
                if (!projected[vertex]) {
                    projected[vertex] = true;
                    int relX = vertexX[vertex] - cameraX;
                    int relY = vertexY[vertex] - cameraY;
                    int relZ = vertexZ[vertex] - cameraZ;
                    // The projection is isometric: screen X follows relX - relZ, and screen Y
                    // follows relX + relZ minus the height term. The long multiply keeps the
                    // product from overflowing before the shift.
                    vertexScreenX[vertex] = originX + ((int) (((long) (relX - relZ) * projectionX) >> 10));
                    vertexScreenY[vertex] = originY + ((int) (((long) (relX + relZ) * projectionY) >> 10)) - ((int) (((long) relY * projectionZ) >> 10));
                }
                minSX = minSX > vertexScreenX[vertex] ? vertexScreenX[vertex] : minSX;
                maxSX = maxSX < vertexScreenX[vertex] ? vertexScreenX[vertex] : maxSX;
                minSY = minSY > vertexScreenY[vertex] ? vertexScreenY[vertex] : minSY;
                maxSY = maxSY < vertexScreenY[vertex] ? vertexScreenY[vertex] : maxSY;
            }
            // The mesh is dropped when its screen box lies wholly outside the clip rectangle;
            // otherwise its sort depth is the vertical middle of the box.
            if (minSX >= clipRightFixed || minSY >= clipBottomFixed || maxSX < clipXFixed || maxSY < clipYFixed) {
                return;
            }
            screenDepth = (minSY + maxSY) >> 1;
            visibleList.addElement(this);
        }
    }

    public final void update() {
        int p1, p2, p3;
        directGraphics.setARGBColor(color);
        applyClip();
        // A strip of n vertices gives n - 2 triangles, one from each run of three indices: 4
        // vertices give (0,1,2) and (1,2,3). The >> 10 turns fixed-point screen positions into
        // pixels.
        for (int i = 0, lim = vertexCount - 2; i < lim; i++) {
            p1 = indices[i];
            p2 = indices[i + 1];
            p3 = indices[i + 2];
            screenGraphics.fillTriangle(vertexScreenX[p1] >> 10, vertexScreenY[p1] >> 10, vertexScreenX[p2] >> 10, vertexScreenY[p2] >> 10, vertexScreenX[p3] >> 10, vertexScreenY[p3] >> 10);
        }
    }
}
