/**
 * A triangle-strip mesh whose vertices live in a shared static pool, projected once per frame.
 */
public abstract class PolygonMesh extends MeshNode {

    static int sharedCount;
    static boolean[] vertexUsed;
    static int[] vertexX;
    static int[] vertexY;
    static int[] vertexZ;
    static int[] vertexScreenX;
    static int[] vertexScreenY;
    static boolean[] projected;
    static int instanceCount;
    static PolygonMesh[] instances;

    short[] indices;
    private int firstVertex;
    private int endVertex;
    private int instanceIndex;

    public static void releaseBuffers() {
        vertexUsed = null;
        vertexX = null;
        vertexY = null;
        vertexZ = null;
        vertexScreenX = null;
        vertexScreenY = null;
        projected = null;
        instances = null;
    }

    /**
     * Merges identical coordinates into the shared static vertex pool. Only free, unmarked slots
     * match, so a new vertex can't pair with a slot this mesh just claimed. The pool and instances
     * arrays must already be allocated and large enough.
     */
    public PolygonMesh(short[] meshData, boolean reuseExisting) {
        super(meshData);
        indices = new short[vertexCount];
        firstVertex = sharedCount;
        short indicesOffset = 0;
        short vertexOffset = 0;
        short indexPos, searchIdx;
        for (indexPos = 0; indexPos < vertexCount; indexPos++, vertexOffset += 3) {
            // reuse a matching unmarked shared vertex, otherwise append a new one
            for (searchIdx = 0; searchIdx < sharedCount; searchIdx++) {
                if (!vertexUsed[searchIdx] && vertexData[vertexOffset] == vertexX[searchIdx] && vertexData[vertexOffset + 1] == vertexY[searchIdx] && vertexData[vertexOffset + 2] == vertexZ[searchIdx]) {
                    indices[indicesOffset++] = searchIdx;
                    break;
                }
            }
            if (searchIdx < sharedCount) {
                continue;
            }
            vertexUsed[sharedCount] = true;
            vertexX[sharedCount] = vertexData[vertexOffset];
            vertexY[sharedCount] = vertexData[vertexOffset + 1];
            vertexZ[sharedCount] = vertexData[vertexOffset + 2];
            indices[indicesOffset++] = (short) sharedCount++;
        }
        // This mesh owns pool slots firstVertex to endVertex-1; the detach compaction relies on
        // that range being contiguous.
        endVertex = sharedCount;
        instanceIndex = instanceCount++;
        instances[instanceIndex] = this;
    }

    public final void detach() {
        int tail, diff;
        // Closes the gap left by this mesh's slots and moves later meshes' vertices down by diff.
        if ((tail = sharedCount - endVertex) > 0) {
            System.arraycopy(vertexX, endVertex, vertexX, firstVertex, tail);
            System.arraycopy(vertexY, endVertex, vertexY, firstVertex, tail);
            System.arraycopy(vertexZ, endVertex, vertexZ, firstVertex, tail);
        }
        sharedCount -= diff = endVertex - firstVertex;
        if ((tail = instanceCount - instanceIndex - 1) > 0) {
            System.arraycopy(instances, instanceIndex + 1, instances, instanceIndex, tail);
        }
        instanceCount--;
        // Later instances shift down one place, and their slot ranges and any of their indices
        // past the removed range drop by diff.
        for (int i = instanceIndex; i < instanceCount; i++) {
            PolygonMesh mesh = instances[i];
            mesh.instanceIndex--;
            mesh.firstVertex -= diff;
            mesh.endVertex -= diff;
            for (int j = 0; j < mesh.vertexCount; j++) {
                if (mesh.indices[j] >= firstVertex) {
                    mesh.indices[j] -= diff;
                }
            }
        }
        indices = null;
        super.detach();
    }
}
