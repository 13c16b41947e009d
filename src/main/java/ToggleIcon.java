import javax.microedition.lcdui.Image;

public final class ToggleIcon extends Node {

    public ToggleIcon(GameScreen owner, int type, Image icon) {
        super(owner, type);
        this.icon = icon;
        this.halfIconWidth = this.icon.getWidth() >> 1;
        int x = 0;
        if (priority == 0) {
            x = 176 - this.halfIconWidth;
        }
        queueLink.setBounds(x, 193, x + this.halfIconWidth, 208);
        screen.items.addElement(this);
    }

    public final void update() {
        int drawX = queueLink.x;
        if (on) {
            drawX -= halfIconWidth;
        }
        queueLink.paintTo(graphics);
        graphics.drawImage(icon, drawX, queueLink.y, 20);
    }

    public final int getPriority() {
        if (active) {
            boolean enabled = GameCore.sfxOn;
            if (priority == 0) {
                enabled = GameCore.musicOn;
            }
            if (on != enabled) {
                on = enabled;
                dirty = true;
                if (!on) {
                    return priority;
                }
            }
        }
        return -1;
    }

    private boolean on = false;
    private Image icon;
    private int halfIconWidth;
}
