import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// Scrollable panel showing a list of parts: fonts (which apply to the
/// following parts), text lines, wrapped text blocks, images and empty lines.
public final class Panel2 extends ScrollView {
    private static Vector pool;
    private int alignment;
    private int imageIndex;
    private int partCount;
    Object[] parts;

    /// Appends a part to the temporary pool.
    public static void push(Object part) {
        if (pool == null) {
            pool = new Vector();
        }

        pool.addElement(part);
    }

    /// Appends an empty (null) part to the pool; it takes one line of height.
    public static void pushBlank() {
        if (pool == null) {
            pool = new Vector();
        }

        pool.addElement(null);
    }

    /// Returns all pooled parts as an array and clears the pool.
    public static Object[] drain() {
        // Must follow at least one push or pushBlank; otherwise pool is null.
        Object[] drained = new Object[pool.size()];
        pool.copyInto(drained);
        // Clearing the pool lets the next push start a new list.
        pool = null;
        return drained;
    }

    /// Fills the pool from a token script: 0,n selects a font (0 default,
    /// 1 alt, 2 small) and pushes it; 1,id pushes wrapped text; 2,id pushes
    /// an image; any other token pushes an empty line.
    public static void playScript(short[] script, int mode) {
        BitmapFont font = mainFont;
        int pos = 0;

        while (pos < script.length) {
            switch (script[pos++]) {
                case 0:
                    // An unknown font code keeps the current font but still pushes it.
                    switch (script[pos++]) {
                        case 0:
                            font = mainFont;
                            break;
                        case 1:
                            font = altFont;
                            break;
                        case 2:
                            font = smallFont;
                            break;
                        default:
                            break;
                    }
                    push(font);
                    continue;
                case 1:
                    // Text is wrapped at width 125 with the font selected so far.
                    push(wrapText(script[pos++], font, 125));
                    continue;
                case 2:
                    push(getImage((byte) script[pos++]));
                    continue;
                default:
                    pushBlank();
                    continue;
            }
        }

    }

    public Panel2(GameScreen owner, int x, int y, int w, int h, int alignment, int imageIndex, Object[] parts) {
        super(owner, x, y, w, h);
        this.alignment = alignment;
        this.imageIndex = imageIndex;
        this.parts = parts;
        this.partCount = this.parts.length;
        // Size must be measured before scroll buttons are created, since they depend on content
        // height.
        this.recalcSize();
        this.createScrollButtons();
    }

    /// Measures all parts: the widest part and the summed height.
    private void recalcSize() {
        this.contentWidth = 0;
        this.contentHeight = 0;
        BitmapFont font = mainFont;

        for (int index = 0; index < this.partCount; ++index) {
            Object part = this.parts[index];
            int partWidth = 0;
            // A font part has no width or height of its own; it only changes how later parts are
            // measured.
            if (part instanceof BitmapFont) {
                font = (BitmapFont) part;
            } else if (part instanceof byte[]) {
                partWidth = font.measureWidth((byte[]) part);
                this.contentHeight += font.getLineAdvance();
            } else if (part instanceof byte[][]) {
                partWidth = font.maxLineWidth((byte[][]) part);
                this.contentHeight += ((byte[][]) part).length * font.getLineAdvance();
            } else if (part instanceof Image) {
                partWidth = ((Image) part).getWidth();
                this.contentHeight += ((Image) part).getHeight();
            } else {
                this.contentHeight += font.getLineAdvance();
            }

            this.contentWidth = partWidth > this.contentWidth ? partWidth : this.contentWidth;
        }

    }

    /// Replaces one part by index.
    public final void setPart(int index, Object part) {
        this.parts[index] = part;
        // A null part skips the remeasure, so content size keeps its previous value.
        if (part != null) {
            this.recalcSize();
        } else {
            this.removeScrollButtons();
            this.gameCore.repaintNeeded = true;
        }

        this.dirty = true;
    }

    /// Re-layout after parts change.
    public final void reflow() {
        this.fitBounds();
        this.createScrollButtons();
    }

    public final int poll() {
        int delta = 0;
        if (GameCore.keyUp) {
            delta = this.scrollStepY;
        }

        if (GameCore.keyDown) {
            delta = -this.scrollStepY;
        }

        if (delta != 0) {
            this.scrollBy(0, delta);
        } else if (this.blinkSlow != this.prevBlinkSlow) {
            this.updateScrollButtons();
        }

        // Scrolls while the keys are held; the down key wins if both are held.
        return -1;
    }

    /// Lays out and draws every part inside the bounds according to the alignment.
    public final void update() {
        BitmapFont font = mainFont;
        int top = this.bounds.top;
        // Bit 32 anchors at the bottom and bit 2 at the vertical middle; bit 8 anchors right and
        // bit 1 at the horizontal center.
        if ((this.alignment & 32) != 0) {
            top = this.bounds.bottom;
        } else if ((this.alignment & 2) != 0) {
            top = this.bounds.bottom + this.bounds.top >> 1;
        }

        int left = this.bounds.left;
        if ((this.alignment & 8) != 0) {
            left = this.bounds.right;
        } else if ((this.alignment & 1) != 0) {
            left = this.bounds.right + this.bounds.left >> 1;
        }

        int x = left + this.scrollX;
        int y = top + this.scrollY;
        this.bounds.clipTo(screenGraphics);

        for (int index = 0; index < this.partCount; ++index) {
            Object part = this.parts[index];
            if (part instanceof BitmapFont) {
                font = (BitmapFont) part;
            } else if (part instanceof byte[]) {
                font.drawTextWithImage((byte[]) part, x, y, this.alignment, true, screenGraphics, this.imageIndex);
                y += font.getLineAdvance();
            } else if (part instanceof byte[][]) {
                byte[][] lines = (byte[][]) part;
                font.imageIndex = this.imageIndex;
                Graphics graphics = screenGraphics;
                int lineHeight = font.getLineAdvance();
                int end = lines.length;
                int blockHeight = lines.length * font.getLineAdvance();
                int anchor = this.alignment;
                int lineY = y;
                // For wrapped blocks the vertical anchor is applied to the whole block, then
                // removed so each line is drawn top-anchored.
                if ((anchor & 0x20) != 0) {
                    lineY -= blockHeight;
                    anchor &= ~0x20;
                } else if ((anchor & 2) != 0) {
                    lineY -= blockHeight >> 1;
                    anchor &= ~2;
                }
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipRight = clipX + graphics.getClipWidth();
                int clipBottom = clipY + graphics.getClipHeight();
                int blockBottom = lineY + blockHeight;
                // Only the lines that intersect the clip rectangle are drawn.
                if (lineY < clipBottom && x < clipRight && blockBottom > clipY && x + font.maxLineWidth(lines) > clipX) {
                    int first = 0;
                    int hiddenAbove = clipY - lineY;
                    if (hiddenAbove >= lineHeight) {
                        // Skips whole lines above the clip; a partly hidden line is still drawn.
                        first = hiddenAbove / lineHeight;
                        lineY += first * lineHeight;
                    }
                    int hiddenBelow = blockBottom - clipBottom;
                    if (hiddenBelow >= lineHeight) {
                        // Drops whole lines below the clip in the same way.
                        end -= hiddenBelow / lineHeight;
                    }
                    for (int line = first; line < end; line++) {
                        font.drawText(lines[line], x, lineY, anchor, true, graphics);
                        lineY += lineHeight;
                    }
                }
                // The whole block height is added even when lines are skipped, so later parts stay
                // in place.
                y += lines.length * font.getLineAdvance();
            } else if (part instanceof Image) {
                screenGraphics.drawImage((Image) part, x, y, this.alignment);
                y += ((Image) part).getHeight();
            } else {
                y += font.getLineAdvance();
            }
        }

    }
}
