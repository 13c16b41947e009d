import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotReel extends ScrollView {

    static Image img;
    static int imgWidth;
    private static int imgHeight;

    // blink ticks left before the selected reel is reported
    private int spinTicks = 0;

    // reel symbols (indexed by number of reel & number of element)
    private byte[][][] reels;
    // number of cells each column spans
    private int[] reelSizes;
    // reel symbol alignment
    private int[] reelAlign;
    // background tile of each reel
    private int[] reelPos;
    // total number of cells in a reel
    private int totalCount = 0;
    // selected reel, -1 if none
    private int active = -1;

    private Graphics gOffscreen;
    private Image offscreen;
    private int savePos;
    int midElementIdx;
    private int numReels;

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
     * first call stick for every reel.
     */
    public static void createReelImage(int imgWidth, int imgHeight, int[] fillClr, int[] strokeClr) {
        if (img != null) {
            return;
        }
        SlotReel.imgWidth = imgWidth;
        SlotReel.imgHeight = imgHeight;
        // Each tile is two cells wide, so with 3 colours and imgWidth 20 the strip is 2*20*3 = 120
        // pixels wide.
        int reel2 = 2 * imgWidth * fillClr.length;
        img = Image.createImage(reel2, imgHeight);
        Graphics g = img.getGraphics();
        if (g != null) {
            int step = imgWidth + imgWidth;
            int w = step - 1;
            int h = imgHeight - 1;
            int x = 0;
            // Tile i uses strokeClr[i] and fillClr[i], so strokeClr must be at least as long as
            // fillClr.
            for (int i = 0; x < reel2; x += step, i++) {
                // The fill goes first, so the outline drawn over it keeps all four edges.
                g.setColor(fillClr[i]);
                g.fillRect(x, 0, w, h);
                g.setColor(strokeClr[i]);
                g.drawRect(x, 0, w, h);
            }
        }
    }

    public SlotReel(GameScreen o) {
        super(o);
        // Both scroll steps equal one cell height, so each scroll step moves exactly one row.
        this.setScrollStep(SlotReel.imgHeight, SlotReel.imgHeight);
    }

    public SlotReel(GameScreen o, int x, int y, int w, int h) {
        super(o);
        this.setScrollStep(SlotReel.imgHeight, SlotReel.imgHeight);
        this.setBounds(x, y, w, h);
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Index of the last row that fits, counting from 0 and ignoring partial rows: a height of
        // 100 with 20-pixel cells gives 4.
        this.midElementIdx = h / SlotReel.imgHeight - 1;
    }

    /**
     * Row 0 of the offscreen image shows labels and rows 1..numReels show each reel, so pos needs
     * one entry per reel and labels needs one entry per column.
     */
    public final void setReels(byte[][][] reels, byte[][] labels, int[] reelSizes, int[] reelAlign, int[] weights, int[] pos) {
        this.reels = reels;
        this.reelSizes = reelSizes;
        this.reelAlign = reelAlign;
        this.numReels = this.reels.length;
        this.reelPos = pos;
        this.totalCount = 0;
        for (int i = 0; i < this.reelSizes.length; i++) {
            this.totalCount += this.reelSizes[i];
        }
        this.contentWidth = this.totalCount * SlotReel.imgWidth;
        // One extra row is kept for the label header above the reels.
        this.contentHeight = (this.numReels + 1) * SlotReel.imgHeight;
        // The offscreen image is only made on the first call, so a later call with more cells or
        // reels draws into the old, smaller image.
        if (this.offscreen == null) {
            this.offscreen = Image.createImage(this.contentWidth, this.contentHeight);
            this.gOffscreen = this.offscreen.getGraphics();
        }
        this.drawReel(labels, 0, 0, 0, 0, true, this.gOffscreen);
        Graphics g = this.gOffscreen;
        SlotReel self = this;
        int numReels = self.numReels;
        for (int i = 0; i < numReels; i++) {
            int stopyPos = self.reelPos[i];
            self.drawReel(self.reels[i], 0, 0, i + 1, stopyPos, true, g);
        }
        this.spinTicks = 0;
    }

    public final void resetBounds() {
        this.fitBounds();
        this.createScrollButtons();
    }

    /**
     * lagerThanTotal selects the background tile: the image is shifted left by that many cell
     * widths so the clip shows the wanted part of the tile strip.
     */
    private void drawReel(byte[][] elements, int x, int y, int row, int lagerThanTotal, boolean resetPos, Graphics g) {
        // The caller's clip is saved here and restored before each draw and at the end, because
        // clipRect can only narrow it.
        int ctrlW3 = g.getClipX();
        int ctrlH = g.getClipY();
        int ctrlW = g.getClipWidth();
        int ctrlH2 = g.getClipHeight();
        // rows are always laid out from the top of the offscreen image
        y = row * SlotReel.imgHeight;
        for (int i = 0; i < this.reelSizes.length; i++) {
            int texw = x + 2;
            for (int j = 0; j < this.reelSizes[i] - 1; j++) {
                g.setClip(ctrlW3, ctrlH, ctrlW, ctrlH2);
                g.clipRect(x, y, SlotReel.imgWidth, SlotReel.imgHeight);
                g.drawImage(SlotReel.img, x - lagerThanTotal * SlotReel.imgWidth, y, 20);
                x += SlotReel.imgWidth;
            }
            g.setClip(ctrlW3, ctrlH, ctrlW, ctrlH2);
            g.clipRect(x, y, SlotReel.imgWidth, SlotReel.imgHeight);
            // The last cell of each column is shifted one cell further along the strip, so it
            // shows the second half of a two-cell tile.
            g.drawImage(SlotReel.img, x - (lagerThanTotal + 1) * SlotReel.imgWidth, y, 20);
            x += SlotReel.imgWidth;
            int align = 20;
            // Header row 0 always uses anchor 20 (top-left); reel rows take the column alignment,
            // where bit 8 means right-aligned and bit 1 means centred.
            if (row > 0) {
                if (((align = this.reelAlign[i]) & 8) != 0) {
                    texw = x - 2;
                } else if ((align & 1) != 0) {
                    // The centre point is the average of the left and right text edges, since >>
                    // binds looser than +.
                    texw = texw + x - 2 >> 1;
                }
            }
            g.setClip(ctrlW3, ctrlH, ctrlW, ctrlH2);
            mainFont.drawTextWithImage(elements[i], texw, y, align, true, g, 1);
        }
        g.setClip(ctrlW3, ctrlH, ctrlW, ctrlH2);
    }

    public final void update() {
        int offx = bounds.left + scrollX;
        // The header row is drawn with no vertical scroll so it stays put while the reel rows
        // under it scroll by scrollY.
        screenGraphics.setClip(bounds.left, bounds.top, viewWidth, SlotReel.imgHeight);
        screenGraphics.drawImage(this.offscreen, offx, bounds.top, 20);
        screenGraphics.setClip(bounds.left, bounds.top + SlotReel.imgHeight, viewWidth, viewHeight - SlotReel.imgHeight);
        screenGraphics.drawImage(this.offscreen, offx, bounds.top + scrollY, 20);
    }

    // === Reel stop and update logic ===

    public final void stopReel(int row) {
        this.active = row;
        // Tile 2 marks the selected reel; redrawReel puts back the reel's own tile from reelPos.
        this.drawReel(this.reels[this.active], 0, 0, this.active + 1, 2, false, this.gOffscreen);
        this.dirty = true;
    }

    private void redrawReel(int row) {
        this.drawReel(this.reels[row], 0, 0, row + 1, this.reelPos[row], false, this.gOffscreen);
        this.dirty = true;
    }

    // saves the reel's background tile and redraws it with tile 4
    public final void lockReel(int idx) {
        // Only one saved value is kept, so a second lockReel before unlockReel overwrites the
        // first saved tile.
        this.savePos = this.reelPos[idx];
        this.reelPos[idx] = 4;
        if (idx != this.active) {
            this.redrawReel(idx);
        }
    }

    // restores the background tile saved by lockReel
    public final void unlockReel(int idx) {
        this.reelPos[idx] = this.savePos;
        if (idx != this.active) {
            this.redrawReel(idx);
        }
    }

    /**
     * Swaps only the symbol data; the offscreen image is not redrawn here.
     */
    public final void swapRows(int idx1, int idx2) {
        byte[][] arr = this.reels[idx1];
        this.reels[idx1] = this.reels[idx2];
        this.reels[idx2] = arr;
    }

    /**
     * Called once per tick. It returns the reel chosen after the blink ends, or -1 otherwise, and
     * moves the view by any scroll step.
     */
    public final int poll() {
        int selected = -1;
        int toDownForward = 0;
        int toLeftForward = 0;
        if (this.spinTicks > 0) {
            --this.spinTicks;
            // Odd ticks draw the normal tile and even ticks the selected one, so starting at 4 the
            // reel blinks twice and ends selected.
            if ((this.spinTicks & 1) != 0) {
                this.redrawReel(this.active);
            } else {
                this.stopReel(this.active);
            }
            if (this.spinTicks == 0) {
                selected = this.active;
            }
        } else {
            // user input handling
            if (GameCore.keyLeft) {
                toLeftForward = this.scrollStepX;
            }
            if (GameCore.keyRight) {
                toLeftForward = -this.scrollStepX;
            }

            if (this.active >= 0) {
                if (GameCore.keyUp || GameCore.keyUpHold) {
                    GameCore.keyUp = false;
                    if (this.active > 0) {
                        this.redrawReel(this.active);
                        this.stopReel(this.active - 1);
                        // Scrolls up one row once the selection reaches the top visible row.
                        if (this.active <= (-this.scrollY) / SlotReel.imgHeight) {
                            toDownForward = this.scrollStepY;
                        }

                        this.owner.onEvent(this, this.active);
                    }
                }
                if (GameCore.keyDown || GameCore.keyDownHold) {
                    GameCore.keyDown = false;
                    if (this.active < this.numReels - 1) {
                        this.redrawReel(this.active);
                        this.stopReel(this.active + 1);
                        // Scrolls down one row once the selection reaches the bottom visible row.
                        if (this.active >= ((-this.scrollY + this.viewHeight) / SlotReel.imgHeight) - 1) {
                            toDownForward = -this.scrollStepY;
                        }
                        this.owner.onEvent(this, this.active);
                    }
                }
                if (GameCore.keyFire) {
                    GameCore.keyFire = false;
                    this.spinTicks = 4;
                }
            } else {
                if (GameCore.keyUp) {
                    toDownForward = this.scrollStepY;
                }
                if (GameCore.keyDown) {
                    toDownForward = -this.scrollStepY;
                }
            }
        }
        if (toDownForward == 0 && toLeftForward == 0) {
            if (phaseB != prevPhaseB) {
                this.updateScrollButtons();
            }
        } else {
            this.scrollBy(toLeftForward, toDownForward);
        }
        return selected;
    }

    public final void centerOnReel(int row) {
        // Puts the given reel row near the vertical middle of the view; setScrollY clamps the
        // result to the content.
        this.setScrollY(-(row * SlotReel.imgHeight - (this.viewHeight >> 1) + SlotReel.imgHeight));
    }

    public final void detach() {
        super.detach();
        this.offscreen = null;
        this.gOffscreen = null;
    }
}
