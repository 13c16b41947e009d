/*
 * Holds up to capacity child SceneNodes in an array filled to count and passes each scene pass
 * down to them. recompute() refreshes only dirty children and then clears their flag.
 * collectVisible() skips the whole subtree when the group is out of the scene, and detach()
 * detaches every child before the group itself.
 */
import java.util.Vector;

public class NodeGroup extends SceneNode {

    int count;
    SceneNode[] children;

    public NodeGroup(int capacity) {
        children = new SceneNode[capacity];
        count = 0;
    }

    public void markAllDirty() {
        markDirty();
        for (int i = 0; i < count; i++) {
            SceneNode child;
            // Nested groups recurse, while leaf children just get the flag; the walk up to
            // ancestors was already done by markDirty() above.
            if ((child = children[i]) instanceof NodeGroup) {
                ((NodeGroup) child).markAllDirty();
            } else {
                child.dirty = true;
            }
        }
    }

    public void detach() {
        for (int i = 0; i < count; i++) {
            children[i].detach();
        }
        super.detach();
    }

    public void recompute() {
        for (int i = 0; i < count; i++) {
            SceneNode child;
            if ((child = children[i]).dirty) {
                child.recompute();
                child.dirty = false;
            }
        }
    }

    public void collectVisible(Vector visibleList) {
        if (inScene) {
            for (int i = 0; i < count; i++) {
                children[i].collectVisible(visibleList);
            }
        }
    }

    public void tick() {
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            children[i].update();
        }
    }
}
