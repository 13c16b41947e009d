/*
 * A two-choice sound prompt. onEnter lays out the title and the Yes and No rows, centered
 * horizontally on x 88 and vertically on y 104. onUpdate flips the choice or moves on, and refresh
 * draws the layout with a filled box behind the chosen row. onExit stores the choice and turns
 * sound on or off to match it. selectedIndex 0 means Yes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SoundOptionScreen extends GameScreen {
    private String[] labels;
    private Font[] fonts;
    private int[] rowY;
    private int[] colors;
    private int optionX;
    private int optionWidth;
    private int rowHeight;
    private int selectedIndex;

    public SoundOptionScreen() {
        this.labels = new String[]{"Sound on?", "Yes", "No"};
        this.fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
        this.rowY = new int[3];
        this.colors = new int[]{13695198, 16376269};
        this.selectedIndex = 0;
    }

    public final void onEnter() {
        super.onEnter();
        this.optionWidth = Math.max(this.fonts[1].stringWidth(this.labels[1]), this.fonts[1].stringWidth(this.labels[2])) + 8;
        this.rowHeight = this.fonts[1].getHeight() + 2 + 2;
        this.optionX = 88 - (this.optionWidth >> 1);
        // E.g. a title font 14 high and an option font 12 high give rowHeight 16 and a block of
        // 51, so the rows start at y 79, 98 and 114.
        int blockHeight = this.fonts[0].getHeight() + 5 + (this.rowHeight + this.rowHeight);
        this.rowY[0] = 104 - (blockHeight >> 1);
        this.rowY[1] = this.rowY[0] + (this.fonts[0].getHeight() + 5);
        this.rowY[2] = this.rowY[1] + this.rowHeight;
        gameCore.repaintNeeded = true;
    }

    public final void onExit() {
        super.onExit();
        gameCore.scenes[0] = null;
        ((OptionsScene) gameCore.scenes[2]).soundChoice = this.selectedIndex;
        // Sound is toggled only when the choice disagrees with its current state, e.g. Yes while
        // sound is disabled.
        if (this.selectedIndex == 0 != GameCore.soundManager.enabled) GameCore.soundManager.toggleEnabled();
        System.gc();
    }

    public final void onUpdate() {
        if (!GameCore.keyFire && !GameCore.keyRightSoft && !GameCore.keyLeftSoft) {
            if (GameCore.keyLeft || GameCore.keyRight) {
                GameCore.keyRight = false;
                GameCore.keyLeft = false;
                // The keys are cleared so that one press flips the choice once; XOR swaps 0 and 1.
                this.selectedIndex = this.selectedIndex ^ 1;
                gameCore.repaintNeeded = true;
            }
        } else {
            GameCore.keyLeftSoft = false;
            GameCore.keyRightSoft = false;
            GameCore.keyFire = false;
            // Fire or either soft key accepts the current choice and requests the next scene.
            gameCore.setRequestedScene(gameCore.activeScene.sceneIndex + 1);
        }
    }

    public final void refresh(boolean full) {
        if (full) {
            Graphics graphics = screenGraphics;
            resetClip(graphics);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(this.fonts[0]);
            graphics.setColor(0);
            graphics.drawString(this.labels[0], 88, this.rowY[0], 17);
            graphics.setFont(this.fonts[1]);
            for (int row = 1; row <= 2; ++row) {
                if (row - 1 == this.selectedIndex) {
                    // Each row has its own highlight color, indexed by the row number minus one.
                    graphics.setColor(this.colors[row - 1]);
                    graphics.fillRect(this.optionX, this.rowY[row], this.optionWidth, this.rowHeight);
                    graphics.setColor(0);
                    graphics.drawRect(this.optionX, this.rowY[row], this.optionWidth - 1, this.rowHeight - 1);
                }
                // Anchor 17 is Graphics TOP|HCENTER, so each label is centered on x 88, two pixels
                // below the top of its row.
                graphics.drawString(this.labels[row], 88, this.rowY[row] + 2, 17);
            }
        }
    }

    public final void onEvent(Node node, int event) {
    }
}
