import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotReel extends ScrollView {

    static Image img;
    static int cellWidth;
    private static int cellHeight;

    // blink ticks left before the selected row is reported
    private int blinkTicks = 0;

    // cell texts (indexed by row, then column)
    private byte[][][] rows;
    // number of cells each column spans
    private int[] columnSpans;
    // text anchor of each column
    private int[] columnAnchors;
    // background tile of each row
    private int[] rowTiles;
    // total number of cells in a row
    private int cellsPerRow = 0;
    // selected row, -1 if none
    private int selectedRow = -1;

    private Graphics gOffscreen;
    private Image offscreen;
    private int savedTile;
    int lastFullRow;
    private int rowCount;

    /**
     * Returns an int array of the given length with every slot set to 6; defVal is not read.
     */
    public static int[] makeArray(int defVal, int length) {
        int[] arr = new int[length];
        fill(arr, 6, 0, length);
        return arr;
    }

    public static void fill(int[] arr, int val, int begin, int end) {
        for (int i = begin; i < end; i++) {
            arr[i] = val;
        }
    }

    /**
     * Builds the shared tile strip once; later calls return early, so sizes and colours from the
     * first call stick for every table.
     */
    public static void createCellImage(int cellWidth, int cellHeight, int[] fillColors, int[] strokeColors) {
        if (img != null) {
            return;
        }
        SlotReel.cellWidth = cellWidth;
        SlotReel.cellHeight = cellHeight;
        // Each tile is two cells wide, so with 3 colours and cellWidth 20 the strip is 2*20*3 = 120
        // pixels wide.
        int stripWidth = 2 * cellWidth * fillColors.length;
        img = Image.createImage(stripWidth, cellHeight);
        Graphics g = img.getGraphics();
        if (g != null) {
            int step = cellWidth + cellWidth;
            int w = step - 1;
            int h = cellHeight - 1;
            int x = 0;
            // Tile i uses strokeColors[i] and fillColors[i], so strokeColors must be at least as long as
            // fillColors.
            for (int i = 0; x < stripWidth; x += step, i++) {
                // The fill goes first, so the outline drawn over it keeps all four edges.
                g.setColor(fillColors[i]);
                g.fillRect(x, 0, w, h);
                g.setColor(strokeColors[i]);
                g.drawRect(x, 0, w, h);
            }
        }
    }

    public SlotReel(GameScreen o) {
        super(o);
        // Both scroll steps equal one cell height, so each scroll step moves exactly one row.
        this.setScrollStep(SlotReel.cellHeight, SlotReel.cellHeight);
    }

    public SlotReel(GameScreen o, int x, int y, int w, int h) {
        super(o);
        this.setScrollStep(SlotReel.cellHeight, SlotReel.cellHeight);
        this.setBounds(x, y, w, h);
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Index of the last row that fits, counting from 0 and ignoring partial rows: a height of
        // 100 with 20-pixel cells gives 4.
        this.lastFullRow = h / SlotReel.cellHeight - 1;
    }

    /**
     * Row 0 of the offscreen image shows labels and rows 1..rowCount show each row, so rowTiles needs
     * one entry per row and labels needs one entry per column.
     */
    public final void setRows(byte[][][] rows, byte[][] labels, int[] columnSpans, int[] columnAnchors, int[] weights, int[] rowTiles) {
        this.rows = rows;
        this.columnSpans = columnSpans;
        this.columnAnchors = columnAnchors;
        this.rowCount = this.rows.length;
        this.rowTiles = rowTiles;
        this.cellsPerRow = 0;
        for (int i = 0; i < this.columnSpans.length; i++) {
            this.cellsPerRow += this.columnSpans[i];
        }
        this.contentWidth = this.cellsPerRow * SlotReel.cellWidth;
        // One extra row is kept for the label header above the rows.
        this.contentHeight = (this.rowCount + 1) * SlotReel.cellHeight;
        // The offscreen image is only made on the first call, so a later call with more cells or
        // rows draws into the old, smaller image.
        if (this.offscreen == null) {
            this.offscreen = Image.createImage(this.contentWidth, this.contentHeight);
            this.gOffscreen = this.offscreen.getGraphics();
        }
        this.drawRow(labels, 0, 0, 0, 0, true, this.gOffscreen);
        Graphics g = this.gOffscreen;
        for (int i = 0; i < this.rowCount; i++) {
            this.drawRow(this.rows[i], 0, 0, i + 1, this.rowTiles[i], true, g);
        }
        this.blinkTicks = 0;
    }

    public final void resetBounds() {
        this.fitBounds();
        this.createScrollButtons();
    }

    /**
     * tile selects the background tile: the image is shifted left by that many cell
     * widths so the clip shows the wanted part of the tile strip.
     */
    private void drawRow(byte[][] cells, int x, int y, int row, int tile, boolean resetPos, Graphics g) {
        // The caller's clip is saved here and restored before each draw and at the end, because
        // clipRect can only narrow it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // rows are always laid out from the top of the offscreen image
        y = row * SlotReel.cellHeight;
        for (int i = 0; i < this.columnSpans.length; i++) {
            int textX = x + 2;
            for (int j = 0; j < this.columnSpans[i] - 1; j++) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, SlotReel.cellWidth, SlotReel.cellHeight);
                g.drawImage(SlotReel.img, x - tile * SlotReel.cellWidth, y, 20);
                x += SlotReel.cellWidth;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, y, SlotReel.cellWidth, SlotReel.cellHeight);
            // The last cell of each column is shifted one cell further along the strip, so it
            // shows the second half of a two-cell tile.
            g.drawImage(SlotReel.img, x - (tile + 1) * SlotReel.cellWidth, y, 20);
            x += SlotReel.cellWidth;
            int align = 20;
            // Header row 0 always uses anchor 20 (top-left); table rows take the column alignment,
            // where bit 8 means right-aligned and bit 1 means centred.
            if (row > 0) {
                if (((align = this.columnAnchors[i]) & 8) != 0) {
                    textX = x - 2;
                } else if ((align & 1) != 0) {
                    // The centre point is the average of the left and right text edges, since >>
                    // binds looser than +.
                    textX = textX + x - 2 >> 1;
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            mainFont.drawTextWithImage(cells[i], textX, y, align, true, g, 1);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void update() {
        int offx = bounds.left + scrollX;
        // The header row is drawn with no vertical scroll so it stays put while the table rows
        // under it scroll by scrollY.
        screenGraphics.setClip(bounds.left, bounds.top, viewWidth, SlotReel.cellHeight);
        screenGraphics.drawImage(this.offscreen, offx, bounds.top, 20);
        screenGraphics.setClip(bounds.left, bounds.top + SlotReel.cellHeight, viewWidth, viewHeight - SlotReel.cellHeight);
        screenGraphics.drawImage(this.offscreen, offx, bounds.top + scrollY, 20);
    }

    public final void selectRow(int row) {
        this.selectedRow = row;
        // Tile 2 marks the selected row; redrawRow puts back the row's own tile from rowTiles.
        this.drawRow(this.rows[this.selectedRow], 0, 0, this.selectedRow + 1, 2, false, this.gOffscreen);
        this.dirty = true;
    }

    private void redrawRow(int row) {
        this.drawRow(this.rows[row], 0, 0, row + 1, this.rowTiles[row], false, this.gOffscreen);
        this.dirty = true;
    }

    // saves the row's background tile and redraws it with tile 4
    public final void markRow(int idx) {
        // Only one saved value is kept, so a second markRow before unmarkRow overwrites the
        // first saved tile.
        this.savedTile = this.rowTiles[idx];
        this.rowTiles[idx] = 4;
        if (idx != this.selectedRow) {
            this.redrawRow(idx);
        }
    }

    // restores the background tile saved by markRow
    public final void unmarkRow(int idx) {
        this.rowTiles[idx] = this.savedTile;
        if (idx != this.selectedRow) {
            this.redrawRow(idx);
        }
    }

    /**
     * Swaps only the row texts; the offscreen image is not redrawn here.
     */
    public final void swapRows(int idx1, int idx2) {
        byte[][] arr = this.rows[idx1];
        this.rows[idx1] = this.rows[idx2];
        this.rows[idx2] = arr;
    }

    /**
     * Called once per tick. It returns the row chosen after the blink ends, or -1 otherwise, and
     * moves the view by any scroll step.
     */
    public final int poll() {
        int selected = -1;
        int dy = 0;
        int dx = 0;
        if (this.blinkTicks > 0) {
            --this.blinkTicks;
            // Odd ticks draw the normal tile and even ticks the selected one, so starting at 4 the
            // row blinks twice and ends selected.
            if ((this.blinkTicks & 1) != 0) {
                this.redrawRow(this.selectedRow);
            } else {
                this.selectRow(this.selectedRow);
            }
            if (this.blinkTicks == 0) {
                selected = this.selectedRow;
            }
        } else {
            // user input handling
            if (GameCore.keyLeft) {
                dx = this.scrollStepX;
            }
            if (GameCore.keyRight) {
                dx = -this.scrollStepX;
            }

            if (this.selectedRow >= 0) {
                if (GameCore.keyUp || GameCore.keyUpHold) {
                    GameCore.keyUp = false;
                    if (this.selectedRow > 0) {
                        this.redrawRow(this.selectedRow);
                        this.selectRow(this.selectedRow - 1);
                        // Scrolls up one row once the selection reaches the top visible row.
                        if (this.selectedRow <= (-this.scrollY) / SlotReel.cellHeight) {
                            dy = this.scrollStepY;
                        }

                        this.owner.onEvent(this, this.selectedRow);
                    }
                }
                if (GameCore.keyDown || GameCore.keyDownHold) {
                    GameCore.keyDown = false;
                    if (this.selectedRow < this.rowCount - 1) {
                        this.redrawRow(this.selectedRow);
                        this.selectRow(this.selectedRow + 1);
                        // Scrolls down one row once the selection reaches the bottom visible row.
                        if (this.selectedRow >= ((-this.scrollY + this.viewHeight) / SlotReel.cellHeight) - 1) {
                            dy = -this.scrollStepY;
                        }
                        this.owner.onEvent(this, this.selectedRow);
                    }
                }
                if (GameCore.keyFire) {
                    GameCore.keyFire = false;
                    this.blinkTicks = 4;
                }
            } else {
                if (GameCore.keyUp) {
                    dy = this.scrollStepY;
                }
                if (GameCore.keyDown) {
                    dy = -this.scrollStepY;
                }
            }
        }
        if (dy == 0 && dx == 0) {
            if (blinkSlow != prevBlinkSlow) {
                this.updateScrollButtons();
            }
        } else {
            this.scrollBy(dx, dy);
        }
        return selected;
    }

    public final void centerOnRow(int row) {
        // Puts the given row near the vertical middle of the view; setScrollY clamps the
        // result to the content.
        this.setScrollY(-(row * SlotReel.cellHeight - (this.viewHeight >> 1) + SlotReel.cellHeight));
    }

    public final void detach() {
        super.detach();
        this.offscreen = null;
        this.gOffscreen = null;
    }
}
