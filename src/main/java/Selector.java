import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Selector extends Node {
    private ImageCarousel skin;
    byte[] label;
    byte[][] labels;
    private int itemCount;
    int selectedIndex;
    int titleOffset;
    private int valueX;
    int valueOffset;
    int width;
    boolean enabled;
    private boolean[] itemEnabled;
    IconButton upButton;
    IconButton downButton;

    public Selector(GameScreen parent, int ownerIdx, ImageCarousel skin, byte[] label, byte[][] options) {
        super(parent, -1);
        enabled = true;
        this.skin = skin;
        this.label = label;
        labels = options;
        BitmapFont font = mainFont;
        width = font.measureWidth(this.label);
        if (labels != null) {
            itemCount = labels.length;
            itemEnabled = new boolean[itemCount];
            int maxw = 0;
            for (int i = 0; i < itemCount; i++) {
                itemEnabled[i] = true;
                int w = font.measureWidth(labels[i]);
                maxw = maxw > w ? maxw : w;
            }
            // Layout: label, 1 px gap, 9 px arrow, value column as wide as the widest option, then
            // another 9 px arrow.
            width++;
            titleOffset = width;
            width += 9;
            // valueX is the centre of the value column, which is why the option text is drawn
            // centred.
            valueX = width + (maxw >> 1);
            width += maxw;
            valueOffset = width;
            width += 9;
        }
    }

    public final void update() {
        drawItem(false);
    }

    public final void drawItem(boolean showArrows) {
        int x = bounds.left;
        int y = bounds.top;
        int textX = x + 7;
        Graphics graphics = screenGraphics;
        BitmapFont font = mainFont;
        if (showArrows) {
            int w = width;
            Image img = skin.image;
            int h = skin.itemHeight;
            // The skin image is drawn as a 6 px left cap, 20 px middle tiles plus any remainder,
            // and a 10 px right cap; w loses 16 for the two caps.
            graphics.setClip(x, y, 6, h);
            graphics.drawImage(img, x, y, 20);
            x += 6;
            w -= 16;
            for (int i = w / 20; i > 0; i--) {
                graphics.setClip(x, y, 20, h);
                graphics.drawImage(img, x - 6, y, 20);
                x += 20;
            }
            int r = w % 20;
            if (r > 0) {
                graphics.setClip(x, y, r, h);
                graphics.drawImage(img, x - 6, y, 20);
                x += r;
            }
            graphics.setClip(x, y, 10, h);
            graphics.drawImage(img, x - 20 - 6, y, 20);
        }
        font.drawTextWithImage(label, textX, y, 20, false, graphics, 0);
        if (labels != null) {
            font.drawText(labels[selectedIndex], valueX + textX, y, 17, false, graphics);
            if (showArrows) {
                upButton.update();
                downButton.update();
            }
        }
    }

    /**
     * Wraps around in either direction and skips disabled items, so it never stops if every item
     * is disabled.
     */
    public final void move(int delta) {
        do {
            selectedIndex = (selectedIndex + delta + itemCount) % itemCount;
        } while (!itemEnabled[selectedIndex]);
        dirty = true;
    }

    public final int poll() {
        return -1;
    }
}
