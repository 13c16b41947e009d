import java.util.Vector;

/// Animated sprite placed relative to the screen origin; its frame follows
/// its heading and it registers itself while visible.
public class Pickup extends AnimatedSprite {


    public final void recompute() {
    }

    public void tick() {
    }

    public final void onStep(Event event) {
    }

    public final void onLoop() {
    }

    /// Picks the frame from the current heading and adds this sprite to
    /// the list when it is in the scene and on screen.
    public final void collectVisible(Vector visible) {
        if (inScene && isOnScreen()) {
            // The direction frame follows the heading (see Sprite.toFrame).
            frameOffset = toFrame(heading);
            // A null list still updates the frame.
            if (visible != null) visible.addElement(this);
        }
    }

    /// Draws the current frame at the screen position.
    public final void update() {
        applyClip();
        sheet.draw(screenX, screenY, animator.getFrameIndex() + frameOffset, 0, screenGraphics, directGraphics);
    }

    public Pickup(int sheetIndex, int anchorX, int anchorY) {
        super(sheetIndex, FootballGame.originX - anchorX, FootballGame.originY - anchorY);
        // Size is kept in fixed point (shift by 10).
        this.width = this.sheet.width << 10;
        this.height = this.sheet.height << 10;
    }
}
