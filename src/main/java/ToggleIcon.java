/*
 * A soft-key button that watches the left soft key, or the right one for id 0, and reports its id
 * when that key is released.
 */
import javax.microedition.lcdui.Image;

public final class ToggleIcon extends Node {

    public ToggleIcon(GameScreen owner, int type, Image icon) {
        super(owner, type);
        this.icon = icon;
        this.halfIconWidth = this.icon.getWidth() >> 1;
        int x = 0;
        if (id == 0) {
            x = 176 - this.halfIconWidth;
        }
        // The bounds cover half the icon's width, and id 0 sits against the right edge at x 176
        // minus that half.
        bounds.set(x, 193, x + this.halfIconWidth, 208);
        owner.items.addElement(this);
    }

    public final void update() {
        int drawX = bounds.left;
        if (pressed) {
            // While pressed, the image shifts left by half its width, so the clip shows its right
            // half instead of its left.
            drawX -= halfIconWidth;
        }
        bounds.clipTo(screenGraphics);
        // Anchor 20 is TOP | LEFT.
        screenGraphics.drawImage(icon, drawX, bounds.top, 20);
    }

    public final int poll() {
        if (active) {
            boolean enabled = GameCore.keyLeftSoft;
            if (id == 0) {
                enabled = GameCore.keyRightSoft;
            }
            // Only a change of key state marks a redraw. The id is returned on the change from
            // pressed to released, and -1 otherwise.
            if (pressed != enabled) {
                pressed = enabled;
                dirty = true;
                if (!pressed) {
                    return id;
                }
            }
        }
        return -1;
    }

    private boolean pressed = false;
    private Image icon;
    private int halfIconWidth;
}
