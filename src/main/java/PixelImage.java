/*
 * Holds a width-by-height int pixel array, filled with one color by the static create factory,
 * which can be wrapped in a ClipCanvas for drawing or turned into an Image.
 */
import javax.microedition.lcdui.Image;

public final class PixelImage extends FootballGame {
    private int pixelCount;
    int width;
    int height;
    int[] pixels;

    public static PixelImage create(int width, int height, int color) {
        return new PixelImage(width, height, color);
    }

    private PixelImage(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.pixelCount = this.width * this.height;
        this.pixels = new int[this.pixelCount];
        fillInts(color, this.pixels, 0, this.pixelCount);
    }

    public final ClipCanvas newCanvas() {
        return new ClipCanvas(this);
    }

    public final Image toImage() {
        return pixelsToImage(this.pixels, this.width, this.height);
    }
}
