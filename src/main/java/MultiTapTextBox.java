/*
 * A single-line text entry that turns keypad presses into text, multi-tap style, and draws it with
 * a bitmap font and a block cursor. updateText consumes GameCore.lastKey, picks a row of the
 * static key tables by mode, and then either cycles the last character or appends a new one.
 * display is rebuilt from the private buffer, with its first character upper-cased, only when
 * something changed. setPosition must run before update, which draws at the point and bounds that
 * setPosition sets.
 */
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextBox extends Node {
    private BitmapFont font;
    private int cursorX;
    private int cursorY;
    private int charWidth;
    private int boxWidth;
    private int maxLength;
    private int length;
    private int keyIndex;
    private int nextCommitTime;
    private int cursorColor;
    private int lineHeight;
    private int flags;
    byte[] display;
    private byte[] text;
    private byte[] lastTable;
    private int mode;
    /**
     * Indexed by mode, then by key row; mode 0 has eleven rows and mode 1 only the ten digit rows.
     */
    private static byte[][][] keyTables;

    static {
        byte[][] letterKeys = {{48}, {49}, {97, 98, 99, 50}, {100, 101, 102, 51}, {103, 104, 105, 52}, {106, 107, 108, 53}, {109, 110, 111, 54}, {112, 113, 114, 115, 55}, {116, 117, 118, 56}, {119, 120, 121, 122, 57}, {32, 46, 44, 45, 63, -3, 33, -3, 58, 47, 40, 41}};
        byte[] digit0 = {48};
        byte[] digit1 = {49};
        byte[] digit2 = {50};
        byte[] digit3 = {51};
        byte[] digit4 = {52};
        byte[] digit5 = {53};
        byte[] digit6 = {54};
        byte[] digit7 = {55};
        byte[] digit8 = {56};
        byte[] digit9 = {57};
        byte[][] digitKeys = {digit0, digit1, digit2, digit3, digit4, digit5, digit6, digit7, digit8, digit9};
        keyTables = new byte[][][]{letterKeys, digitKeys};
    }

    public MultiTapTextBox(GameScreen screen, int id, BitmapFont font, int maxLength, int mode) {
        super(screen, -1);
        this.font = font;
        this.maxLength = maxLength;
        this.text = new byte[this.maxLength];
        // 20 is the Graphics TOP|LEFT anchor; setPosition tests the same anchor bits.
        this.flags = 20;
        BitmapFont glyphFont;
        // charWidth is the widest glyph, so boxWidth fits maxLength characters of any glyph; e.g.
        // a widest glyph of 7 and maxLength 10 give a 70-pixel box.
        byte widest = (glyphFont = this.font).glyphWidths[0];
        for (int glyph = glyphFont.glyphWidths.length - 1; glyph > 0; --glyph) {
            if (glyphFont.glyphWidths[glyph] > widest) widest = glyphFont.glyphWidths[glyph];
        }
        this.charWidth = (int) widest;
        this.boxWidth = this.charWidth * this.maxLength;
        this.lineHeight = this.font.lineHeight;
        this.cursorColor = -1;
        this.mode = mode;
        this.owner.items.addElement(this);
    }

    public final void setPosition(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;
        // cursorX and cursorY keep the unshifted point, which update passes to the font with the
        // flags, while the bounds are shifted by the anchor bits and run one charWidth past the
        // box to hold the cursor; e.g. x 100 with HCENTER, a 70-pixel box and 7-pixel glyphs give
        // left 65 and right 142.
        if ((this.flags & 32) != 0) y -= this.lineHeight;
        else if ((this.flags & 2) != 0) y -= this.lineHeight >> 1;
        if ((this.flags & 8) != 0) x -= this.boxWidth;
        else if ((this.flags & 1) != 0) x -= this.boxWidth >> 1;
        this.bounds.set(x, y, x + this.boxWidth + this.charWidth, y + this.lineHeight);
    }

    public final int poll() {
        // The right soft key deletes one character and the left soft key confirms.
        return updateText(GameCore.keyRightSoft, GameCore.keyLeftSoft);
    }

    public final int updateText(boolean clear, boolean confirm) {
        this.markDirty();
        boolean changed = false;
        if (GameCore.lastKey != 0) {
            byte key = -1;
            switch (GameCore.lastKey) {
                case 35:
                case 42:
                    // Row 10 exists only in the mode 0 table, so these two codes do nothing in
                    // mode 1.
                    if (this.mode == 0) key = 10;
                    break;
                case 48:
                    key = 0;
                    break;
                case 49:
                    key = 1;
                    break;
                case 50:
                    key = 2;
                    break;
                case 51:
                    key = 3;
                    break;
                case 52:
                    key = 4;
                    break;
                case 53:
                    key = 5;
                    break;
                case 54:
                    key = 6;
                    break;
                case 55:
                    key = 7;
                    break;
                case 56:
                    key = 8;
                    break;
                case 57:
                    key = 9;
                    break;
            }
            if (key >= 0) {
                byte[] table = keyTables[this.mode][key];
                // Pressing the same key again in time cycles the last character
                if (this.nextCommitTime >= tick && this.lastTable == table && table.length > 1) {
                    // A press counts as a repeat up to eight ticks after the last one; e.g. three
                    // quick presses of key 2 leave keyIndex at 2. Rows with a single entry always
                    // append.
                    this.keyIndex = (this.keyIndex + 1) % table.length;
                    this.text[this.length - 1] = table[this.keyIndex];
                } else {
                    this.keyIndex = 0;
                    // When the buffer is full, the write index clamps to the last slot, so a new
                    // key replaces the final character and length is clamped back to maxLength.
                    this.text[Math.min(this.length++, this.maxLength - 1)] = table[this.keyIndex];
                    this.length = this.length > this.maxLength ? this.maxLength : this.length;
                }
                this.lastTable = table;
                this.nextCommitTime = tick + 8;
                changed = true;
            }
            GameCore.lastKey = 0;
        }
        // Each call removes one character; lastTable is cleared so the next press appends instead
        // of cycling a character that is gone.
        if (clear && this.length > 0) {
            --this.length;
            this.keyIndex = 0;
            this.lastTable = null;
            changed = true;
        }
        // Left null when the text is empty; toUpperCase changes only the first byte and leaves
        // non-letters as they are.
        if (changed) {
            this.display = null;
            if (this.length > 0) {
                this.display = new byte[this.length];
                System.arraycopy(this.text, 0, this.display, 0, this.length);
                this.display[0] = (byte) Character.toUpperCase((char) this.display[0]);
            }
        }
        // Confirmation returns 0 whatever the text length; any other call returns -1.
        if (confirm) return 0;
        return -1;
    }

    public final void update() {
        Graphics graphics = screenGraphics;
        int textEnd = this.font.drawTextWithImage(this.display, this.cursorX, this.cursorY, this.flags, false, graphics, 0);
        if (blinkFast != 0) {
            this.bounds.clipTo(graphics);
            graphics.setColor(this.cursorColor);
            // The cursor block is drawn at the x returned for the end of the text, only while
            // blinkFast is not zero.
            graphics.fillRect(textEnd, this.bounds.top, this.charWidth - 1, this.lineHeight);
        }
    }
}
