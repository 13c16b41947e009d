/// Box with a two-color gradient background and an optional centered title
/// with an underline, rendered into one sprite or into up to four sprite
/// cells around a rectangular gap.
public final class Dialog extends FootballGame {
    /// Position of the box.
    int x;
    int y;
    int width;
    int height;
    /// Number of sprite cells in use (1 for a single sprite, 0-4 around a gap).
    int cellCount;
    PixelImage[] sprites = new PixelImage[4];
    int[] offsetsX = new int[4];
    int[] offsetsY = new int[4];
    private int[] cellWidths = new int[4];
    private int[] cellHeights = new int[4];

    /// Paints one frame: the gradient, then the title and its underline.
    public static void drawFrame(int x, int y, int width, int height, byte[] title, int underlineWidth, int topColor, int bottomColor, Object g) {
        // Gradient runs top to bottom, with the color stops at 600 and 1024 out of 1024.
        drawGradient(g, x, y, width, height, new int[]{topColor, bottomColor}, new int[]{1, 1}, new int[]{600, 1024}, true);
        if (title != null) {
            int centerX = x + (width >> 1);
            // The title is centered 5 pixels down and underlined at 21.
            mainFont.drawTextWithImage(title, centerX, y + 5, 17, false, g, 0);
            drawGradientDefault(g, centerX - (underlineWidth >> 1), y + 21, underlineWidth, 1);
        }
    }

    /// Dialog drawn into a single sprite of the given size.
    public Dialog(int width, int height, byte[] title, int underlineWidth, int topColor, int bottomColor) {
        this.cellCount = 1;
        this.x = 0;
        this.y = 0;
        this.offsetsX[0] = 0;
        this.offsetsY[0] = 0;
        this.cellWidths[0] = width;
        this.width = width;
        this.cellHeights[0] = height;
        this.height = height;
        this.sprites[0] = PixelImage.create(this.width, this.height, 0);
        drawFrame(0, 0, this.width, this.height, title, underlineWidth, topColor, bottomColor, this.sprites[0].newCanvas());
    }

    /// Dialog split into up to four sprite cells (top, bottom, left, right)
    /// around a gap of gapWidth x gapHeight at (leftWidth, topHeight).
    public Dialog(int x, int y, int width, int height, byte[] title, int underlineWidth, int topColor, int bottomColor, int leftWidth, int topHeight, int gapWidth, int gapHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cellCount = 0;
        int gapBottom = topHeight + gapHeight;
        // Cells of zero or negative size are skipped, so a gap touching an edge makes fewer than
        // four cells.
        int bottomHeight = height - gapBottom;
        int rightX = leftWidth + gapWidth;
        int rightWidth = width - rightX;
        if (topHeight > 0) {
            this.offsetsX[this.cellCount] = 0;
            this.offsetsY[this.cellCount] = 0;
            this.cellWidths[this.cellCount] = width;
            // Top and bottom cells span the full width; the side cells cover only the gap height,
            // so no pixel is drawn twice.
            this.cellHeights[this.cellCount++] = topHeight;
        }

        if (bottomHeight > 0) {
            this.offsetsX[this.cellCount] = 0;
            this.offsetsY[this.cellCount] = gapBottom;
            this.cellWidths[this.cellCount] = width;
            this.cellHeights[this.cellCount++] = bottomHeight;
        }

        if (leftWidth > 0) {
            this.offsetsX[this.cellCount] = 0;
            this.offsetsY[this.cellCount] = topHeight;
            this.cellWidths[this.cellCount] = leftWidth;
            this.cellHeights[this.cellCount++] = gapHeight;
        }

        if (rightWidth > 0) {
            this.offsetsX[this.cellCount] = rightX;
            this.offsetsY[this.cellCount] = topHeight;
            this.cellWidths[this.cellCount] = rightWidth;
            this.cellHeights[this.cellCount++] = gapHeight;
        }

        for (int cell = 0; cell < this.cellCount; ++cell) {
            this.sprites[cell] = PixelImage.create(this.cellWidths[cell], this.cellHeights[cell], 0);
            // Each cell draws the whole frame shifted by its negative offset, so the cells line up
            // into one continuous box.
            drawFrame(-this.offsetsX[cell], -this.offsetsY[cell], this.width, this.height, title, underlineWidth, topColor, bottomColor, this.sprites[cell].newCanvas());
        }

    }
}
