/**
 * A scene node built from mesh data: the vertices as x, y, z triples.
 */
public abstract class MeshNode extends SceneNode {

    short[] loadedImage;
    int vertexCount;

    public MeshNode(short[] meshData) {
        loadedImage = meshData;
        vertexCount = meshData.length / 3;
    }
}
