/**
 * An item of a RenderLayer, drawn for that layer while it is active.
 */
public interface LayerItem {

    /**
     * Per the type's contract, paintLayer runs only while this returns true.
     */
    boolean isActive();

    void paintLayer(int layer);
}
