/// Base for elements held by a GameScreen: priority, active and dirty flags
/// and the element's screen bounds.
public abstract class Node extends FootballGame {
    GameScreen owner;
    int priority;
    boolean active;
    boolean dirty;
    Rect queueLink = new Rect();

    /**
     * klass is stored as the priority; new nodes start active and dirty so the first pass draws
     * them.
     */
    public Node(GameScreen owner, int klass) {
        this.owner = owner;
        priority = klass;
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
        GameScreen.restoreBackground(queueLink);
    }

    public abstract int getPriority();

    public abstract void update();
}
