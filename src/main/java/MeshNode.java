/**
 * A scene node built from mesh data: the vertices as x, y, z triples.
 */
public abstract class MeshNode extends SceneNode {

    short[] vertexData;
    int vertexCount;

    public MeshNode(short[] meshData) {
        vertexData = meshData;
        // A trailing partial triple is dropped: 10 shorts give 3 vertices.
        vertexCount = meshData.length / 3;
    }
}
