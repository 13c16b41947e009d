/*
 * An editable rectangle with exclusive right and bottom edges, used to grow, shrink and intersect
 * areas and to set a Graphics clip from them.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // Grows the bounds so they also cover the given ones
    public final void expandTo(int left, int top, int right, int bottom) {
        if (left < this.left) this.left = left;
        if (top < this.top) this.top = top;
        if (right > this.right) this.right = right;
        if (bottom > this.bottom) this.bottom = bottom;
    }

    // Shrinks the bounds to the part that lies inside the given ones
    public final void shrinkTo(int left, int top, int right, int bottom) {
        if (left > this.left) this.left = left;
        if (top > this.top) this.top = top;
        if (right < this.right) this.right = right;
        if (bottom < this.bottom) this.bottom = bottom;
    }

    public final void intersect(Rect other) {
        // Rectangles that don't overlap leave right below left or bottom above top.
        shrinkTo(other.left, other.top, other.right, other.bottom);
    }

    public final void clipTo(Graphics graphics) {
        // Width and height are right minus left and bottom minus top, so right and bottom lie just
        // outside the area; e.g. 10, 20, 30, 25 clips a 20 by 5 pixel area.
        graphics.setClip(left, top, right - left, bottom - top);
    }
}
