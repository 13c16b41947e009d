/*
 * A labelled option picker drawn as one menu row. The constructor measures the label and the
 * widest option to place two 9-pixel arrow buttons around a centred value. drawItem paints the
 * row, over a stretched skin when highlighted, and move cycles the selection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Selector extends Node {
    /**
     * Supplies the highlight skin image and the row height.
     */
    private ImageCarousel menu;
    byte[] label;
    byte[][] options;
    private int optionCount;
    int selectedIndex;
    int leftArrowX;
    private int valueX;
    int rightArrowX;
    int width;
    boolean enabled;
    private boolean[] optionEnabled;
    IconButton leftArrow;
    IconButton rightArrow;

    public Selector(GameScreen parent, int id, ImageCarousel menu, byte[] label, byte[][] optionTexts) {
        super(parent, -1);
        enabled = true;
        this.menu = menu;
        this.label = label;
        options = optionTexts;
        BitmapFont font = mainFont;
        width = font.measureWidth(this.label);
        if (options != null) {
            optionCount = options.length;
            optionEnabled = new boolean[optionCount];
            int maxw = 0;
            for (int i = 0; i < optionCount; i++) {
                optionEnabled[i] = true;
                int w = font.measureWidth(options[i]);
                maxw = maxw > w ? maxw : w;
            }
            // After the label come a 1-pixel gap, the 9-pixel left arrow, the widest option and
            // the 9-pixel right arrow. A label of 40 and widest option of 30 give leftArrowX 41,
            // valueX 65, rightArrowX 80 and width 89.
            width++;
            leftArrowX = width;
            width += 9;
            valueX = width + (maxw >> 1);
            width += maxw;
            rightArrowX = width;
            width += 9;
        }
    }

    public final void update() {
        drawItem(false);
    }

    public final void drawItem(boolean highlighted) {
        int x = bounds.left;
        int y = bounds.top;
        int textX = x + 7;
        Graphics graphics = screenGraphics;
        BitmapFont font = mainFont;
        if (highlighted) {
            int w = width;
            Image img = menu.skin;
            int h = menu.itemHeight;
            graphics.setClip(x, y, 6, h);
            graphics.drawImage(img, x, y, 20);
            x += 6;
            // The skin is a 6-pixel left cap, then a 20-pixel middle piece from image x 6 tiled
            // across, then a 10-pixel right cap from image x 26; 16 is the two caps. Width 89
            // leaves 73: three pieces, a 13-pixel remainder, then the cap.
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
        // Anchor 20 is TOP | LEFT in the MIDP Graphics constants.
        font.drawTextWithImage(label, textX, y, 20, false, graphics, 0);
        if (options != null) {
            // Anchor 17 is TOP | HCENTER, so the option is centred on valueX measured from the
            // text origin.
            font.drawText(options[selectedIndex], valueX + textX, y, 17, false, graphics);
            if (highlighted) {
                // leftArrow and rightArrow are assigned outside this class and must exist before a
                // highlighted draw with options.
                leftArrow.update();
                rightArrow.update();
            }
        }
    }

    public final void move(int delta) {
        do {
            // Adding optionCount keeps the sum non-negative: with 4 options at index 0, delta -1
            // gives 3. Disabled options are stepped over.
            selectedIndex = (selectedIndex + delta + optionCount) % optionCount;
        } while (!optionEnabled[selectedIndex]);
        dirty = true;
    }

    public final int poll() {
        return -1;
    }
}
