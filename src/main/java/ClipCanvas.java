/*
 * Draws into a PixelImage's int pixel array through a rectangular clip that starts as the whole
 * image. setClip narrows the clip with Rect.shrinkTo, and resetAndSetClip first restores the full
 * bounds. fillRect and drawImageAnchored each intersect their target rectangle with the clip, then
 * walk the visible rows. Each pixel goes through blendColor with either the current color or the
 * matching source pixel.
 */
import javax.microedition.lcdui.Image;

public final class ClipCanvas extends FootballGame {

    Rect clip;
    int width, height;
    int color;
    private PixelImage image;

    public ClipCanvas(PixelImage image) {
        this.color = 0;
        this.clip = new Rect();
        this.image = image;
        resetClip();
    }

    private void resetClip() {
        width = image.width;
        height = image.height;
        this.clip.set(0, 0, width, height);
    }

    /**
     * Restores the full-image clip before narrowing, so the new clip is taken against the whole
     * image rather than against the previous clip.
     */
    public final void resetAndSetClip(int x, int y, int width, int height) {
        resetClip();
        setClip(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.clip.shrinkTo(x, y, x + width, y + height);
        this.width = this.clip.right - this.clip.left;
        this.height = this.clip.bottom - this.clip.top;
    }

    public final void fillRect(int x, int y, int width, int height) {
        Rect area;
        (area = new Rect(x, y, x + width, y + height)).intersect(this.clip);

        int w;
        int h;
        if ((w = area.right - area.left) > 0 && (h = area.bottom - area.top) > 0) {
            int left = area.left;
            int top = area.top;
            int[] pixels = this.image.pixels;
            // The inner loop moves pos across w pixels, then skip jumps over the rest of the image
            // row; e.g. image width 10, area at (2,1) of size 3x2: pos starts at 12 and end is 32,
            // so the rows covered are 12..14 and 22..24.
            int skip = this.image.width - w;
            int pos;
            int end = (pos = top * this.image.width + left) + h * this.image.width;

            // Blend the fill color into every pixel of the visible area, row by row
            for (; pos < end; pos += skip) {
                int rowEnd = pos + w;
                for (; pos < rowEnd; pos++) {
                    pixels[pos] = blendColor(this.color, pixels[pos]);
                }
            }
        }
    }

    public final void drawImageAnchored(Image image, int x, int y, int anchor) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // Anchor bits follow the MIDP Graphics constants: 32 (bottom) and 2 (vertical centre)
        // shift y up, and 8 (right) and 1 (horizontal centre) shift x left, leaving (x, y) as the
        // top-left corner.
        if ((anchor & 32) != 0) {
            y -= imageHeight;
        } else if ((anchor & 2) != 0) {
            y -= imageHeight >> 1;
        }

        if ((anchor & 8) != 0) {
            x -= imageWidth;
        } else if ((anchor & 1) != 0) {
            x -= imageWidth >> 1;
        }

        Rect visible;
        (visible = new Rect(x, y, x + imageWidth, y + imageHeight)).intersect(this.clip);

        int w;
        int h;
        if ((w = visible.right - visible.left) > 0 && (h = visible.bottom - visible.top) > 0) {
            // Offset of the visible part inside the source image, non-zero when the clip cut off
            // its left or top edge.
            int srcX = visible.left - x;
            int srcY = visible.top - y;
            int[] rgb = new int[w * h];
            imageToPixels(image, rgb, 0, w, srcX, srcY, w, h);

            int[] target = this.image.pixels;
            int dst = visible.top * this.image.width + visible.left;
            int dstSkip = this.image.width - w;
            int src = 0;
            int srcEnd = h * w;

            // Blend the visible part of the image into the target pixels
            while (src < srcEnd) {
                int rowEnd = src + w;
                while (src < rowEnd) {
                    target[dst] = blendColor(rgb[src], target[dst]);
                    src++;
                    dst++;
                }
                dst += dstSkip;
            }
        }
    }

}
