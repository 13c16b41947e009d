/// Base for elements held by a GameScreen: id, active and dirty flags
/// and the element's screen bounds.
public abstract class Node extends FootballGame {
    GameScreen owner;
    int id;
    boolean active;
    boolean dirty;
    Rect bounds = new Rect();

    /**
     * widgetId is stored as the id; new nodes start active and dirty so the first pass draws
     * them.
     */
    public Node(GameScreen owner, int widgetId) {
        this.owner = owner;
        id = widgetId;
        active = true;
        dirty = true;
    }

    public void detach() {
        owner.items.removeElement(this);
    }

    public void markDirty() {
        this.dirty = true;
    }

    public void release() {
        // Repaints the screen area the node covered.
        GameScreen.restoreBackground(bounds);
    }

    /** Reads the keys once a frame; returns a result, or -1 when there is none. */
    public abstract int poll();

    public abstract void update();
}
