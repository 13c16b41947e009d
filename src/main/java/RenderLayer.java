import java.util.Vector;

/**
 * One draw layer of the scene (shadows, markers, overlays): each active item is drawn with its
 * own draw for this layer, in the order the items were added.
 */
public final class RenderLayer extends FootballGame {

    Vector items;
    private int layer;

    /**
     * capacity only sizes the Vector at the start; it grows past it as items are added.
     */
    public RenderLayer(int capacity, int layer) {
        items = new Vector(capacity);
        this.layer = layer;
    }

    /**
     * A null item (no current target) is not added.
     */
    public final void add(LayerItem item) {
        if (item != null) {
            items.addElement(item);
        }
    }

    public final void remove(LayerItem item) {
        items.removeElement(item);
    }

    /**
     * Each item draws with the scene clip set again, so a clip narrowed by the item before it
     * does not cut it.
     */
    public final void paint() {
        int count = items.size();
        // The count is read once, so an item added by a draw is painted from the next paint on.
        for (int i = 0; i < count; i++) {
            LayerItem item = (LayerItem) items.elementAt(i);
            if (item.isActive()) {
                // The clip is set again before every item, not once before the loop, since each
                // draw may narrow it.
                applyClip();
                item.paintLayer(layer);
            }
        }
    }
}
