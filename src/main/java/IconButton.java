/**
 * A 9 by 9 button that draws cell icon of image 11 only while blinkSlow is non-zero. It does this
 * by shifting the image icon × 9 pixels left inside its clip, and poll never reports a selection.
 */
public final class IconButton extends Node {

    private int icon;

    public IconButton(GameScreen parent, int x, int y, int iconIndex) {
        super(parent, -1);
        bounds.set(x, y, x + 9, y + 9);
        icon = iconIndex;
    }

    public final int poll() {
        return -1;
    }

    public final void update() {
        if (blinkSlow != 0) {
            bounds.clipTo(screenGraphics);
            screenGraphics.drawImage(getImage(11), bounds.left - icon * 9, bounds.top, 20);
        }
    }
}
