import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Panel extends FootballGame {

    boolean clockVisible;
    byte[] subtitle;
    byte[][] labels;
    Image[] sideImages, frameImages;
    private TankSquad[] players;
    private MatchScreen config;
    private Resources resources;
    private Camera world;
    // The small badge's size (GameScreen.loadGameData): the score bar is as high as a badge, and
    // the club names start past it.
    private int barHeight = cameraY;
    private int textMargin = cameraX;

    private int textX, textY;
    private static final int[][][] layoutTable = {
            {{3},
                    {2},
                    {0, 1},
                    null,
                    {3},
                    {3}},
            {{3},
                    {2},
                    {3, 3},
                    null,
                    {3},
                    {3}},
            {{3},
                    {0},
                    {3, 1},
                    null,
                    {3},
                    {3}}};


    private static final int[][][] layoutTableB = {
            {{3},
                    {2},
                    {0, 1},
                    null,
                    {3},
                    {3}},
            {{3},
                    {0},
                    {3, 3},
                    null,
                    {3},
                    {3}}};

    private static short[][] scriptTable;
    private short scriptOp;
    private short[] script;
    private int scriptPos;
    private int iconId;
    private int iconWidth;
    private int iconHeight;
    private int stepCount;
    private int stepSpacing;
    private int leftX;
    private int rightX;
    private int baseY;
    private int stepSize;
    private int timer;
    private int period;
    private Heading[] sprites;
    private int currentLayout;
    private int[][] drawOrder;
    private Image barImage;
    private int halfBarWidth;
    private Vector[] pendingBytes;
    byte[][][] cachedBytes;
    private Image secondBar;
    private int halfSecondBarWidth;
    int progress;
    int progressPercent;
    private int maxProgress;
    private int progressStep;
    private boolean animating;
    private Image[] knobImages;
    private int knobWidth;
    private static int[] knobAngles;
    private byte[][] keyLabels = new byte[][]{
            getText(97),
            getText(96)
    };
    private byte[][] valueLabels;
    private static short[][] sequences;
    private byte[][] pendingFrames;
    private byte[][] pendingFrame;
    private byte[] currentFrame;
    private short[] frameSeq;
    private int frameIndex;
    private short[] frameParam;
    private int pendingPriority;
    private short command;
    private int nextTick;
    private short[] commandArgs;
    private int argIndex;
    private int cursorY;
    private int cursorX;
    private int frameWidth;
    private int cursorDelta;
    private int deadline;
    private int blinkPeriod;
    private Image scrollImage;
    WaterSurface aimer;
    private static short[][] meterParams;

    static {
        scriptTable = new short[][]{
                {0,
                        28,
                        1,
                        25,
                        3,
                        34,
                        -1},
                {3,
                        34,
                        -1},
                {0,
                        28,
                        1,
                        5,
                        2,
                        32,
                        4,
                        1,
                        15,
                        3,
                        34,
                        -1}
        };
        knobAngles = new int[]{0, 180};
        sequences = new short[][]{
                {
                        0,
                        40,
                        -1
                },
                {
                        0,
                        15,
                        -1
                },
                {
                        2,
                        (short) Math.max(2, 1),
                        -1
                },
                {
                        2,
                        (short) Math.max(4, 1),
                        -1
                },
                {
                        2,
                        (short) Math.max(6, 1),
                        -1
                },
                {
                        9,
                        32,
                        4,
                        3,
                        (short) Math.max(2, 1),
                        4,
                        (short) Math.max(2, 1),
                        7,
                        (short) Math.max(2, 1),
                        0,
                        15,
                        -1
                }
        };
        meterParams = new short[][]{
                {600, 0x10},
                {500, 0xD},
                {430, 12},
                {600, 0xD}
        };
    }

    public final void refreshLabels() {
        labels[0] = stringToBytes(new StringBuffer().append("").append(players[0].stats.goals).toString());
        labels[1] = stringToBytes(new StringBuffer().append("").append(players[1].stats.goals).toString());
    }

    public final void recordFrame(GameUnit unit, boolean forRival) {
        TankSquad squad;
        int i;

        i = (squad = unit.squad).team;
        if (forRival) {
            i ^= 1;
            squad = squad.rival;
        }
        if (squad.stats.goals < 10) {
            byte[] entry = encodeLabel(unit.stats, this.config.gameTime, forRival);
            this.pendingBytes[i].addElement(entry);
            this.cachedBytes[i] = new byte[this.pendingBytes[i].size()][];
            this.pendingBytes[i].copyInto(this.cachedBytes[i]);
        }

        squad.stats.goals++;
        this.refreshLabels();
    }

    public final void startPowerBar(int max, int step) {
        this.progress = 0;
        this.maxProgress = max;
        this.progressStep = step;
        this.animating = true;
    }

    public final void reset() {
        this.animating = false;
    }

    public final void setFirstLabel(GameUnit unit) {
        this.valueLabels[0] = concatBytes(
                stringToBytes(new StringBuffer().append("").append(unit.stats.shirtNumber).append(" ").toString()), unit.stats.name);
    }

    public final void setSecondLabel(GameUnit unit) {
        this.valueLabels[1] = concatBytes(
                stringToBytes(new StringBuffer().append("").append(unit.stats.shirtNumber).append(" ").toString()), unit.stats.name);
    }

    public Panel(MatchScreen match, Image[] sideImages, Image[] frameImages) {
        this.textX = 0xa7;
        this.textY = 2;
        this.labels = new byte[2][];
        this.sprites = new Heading[6];
        this.currentLayout = 3;
        this.drawOrder = new int[][]{{1, 2, 3, 4, 5}, {0, 2, 3, 4, 5}, {0, 1, 4, 5}, {2, 3, 0, 1, 4, 5}, {2, 3, 0, 1}, {2, 3, 0, 1}};
        pendingBytes = new Vector[]{
                new Vector(),
                new Vector()
        };
        cachedBytes = new byte[2][][];
        valueLabels = new byte[2][];
        pendingFrame = new byte[1][];
        frameParam = new short[1];
        this.sideImages = sideImages;
        this.frameImages = frameImages;
        this.config = match;
        // Gets a reference to the MatchScreen's Camera
        world = this.config.renderer;
        // Gets a reference to the MatchScreen's Resources
        resources = this.config.pitch;
        // Gets a reference to the MatchScreen's TankSquads[]
        players = this.config.players;
        this.scriptOp = -1;
        // Phase 33 skips building the bars and sprites; render and playFrames also return early
        // then.
        if (this.config.phase == 33) {
            return;
        }
        Image image;
        int w = (image = getImage(36)).getWidth();
        image.getHeight();
        int height = barHeight;
        this.halfBarWidth = w >> 1;

        Genome genome = players[0].club;
        Genome genome2 = players[1].club;
        Image image2;
        (image2 = getImage(37)).getWidth();

        PixelImage pixels;
        ClipCanvas graphics;
        (graphics = (pixels = PixelImage.create(w, height, 0)).newDrawer()).drawImageAnchored(image, 0, 3, 20);
        graphics.drawImageAnchored(this.sideImages[0], 1, 0, 20);
        graphics.drawImageAnchored(this.sideImages[1], w - 1, 0, 24);
        graphics.drawImageAnchored(image2, this.halfBarWidth, 3, 17);
        mainFont.drawTextWithImage(genome.name, 1 + textMargin - 3, 4, 0x14, false, graphics, 1);
        mainFont.drawTextWithImage(genome2.name, w - 1 - textMargin - -3, 4, 24, false, graphics, 1);

        this.barImage = pixels.toImage();
        unloadImages(36, 37);

        // Centre the bar horizontally on a 176-pixel-wide screen.
        int left = (176 - w) >> 1;

        // Sprite positions and sizes are fixed-point with 10 fractional bits.
        sprites[0] = new Heading(left << 10, (195 - height) << 10, w << 10, height << 10);


        Image image4 = getImage(35);

        int gridWidth = image4.getWidth();
        int gridHeight = image4.getHeight();

        this.halfSecondBarWidth = gridWidth >> 1;

        PixelImage gridPixels = PixelImage.create(gridWidth, gridHeight, 0);
        graphics = gridPixels.newDrawer();
        graphics.drawImageAnchored(image4, 0, 0, 20);
        mainFont.drawTextWithImage(genome.name, halfSecondBarWidth - 18, 0, 24, false, graphics, 1);
        mainFont.drawText(genome2.name, halfSecondBarWidth + 18, 0, 20, false, graphics);

        secondBar = gridPixels.toImage();
        unloadImage(35);

        sprites[1] = new Heading(3 << 10, 4 << 10, gridWidth << 10, gridHeight << 10);
        this.refreshLabels();

        sprites[2] = new Heading(16 << 10, 157 << 10, 38 << 10, 38 << 10);
        sprites[3] = new Heading(73 << 10, 174 << 10, 83 << 10, 21 << 10);

        knobImages = new Image[]{getSprite(0, 0), getSprite(0, 1)};
        knobWidth = knobImages[0].getWidth();
        knobImages[0].getHeight();

        int rowHeight = knobImages[0].getHeight() + 2;
        int index = 4;
        while (index <= 5) {
            this.sprites[index] = new Heading(left << 10, (195 - rowHeight - 2) << 10, w << 10, rowHeight << 10);
            index++;
        }

        scrollImage = PixelImage.create(0xae, 0xb, Integer.MIN_VALUE).toImage();
        // MAX_VALUE means no message is playing, so any priority is accepted.
        this.pendingPriority = Integer.MAX_VALUE;
        command = -1;
    }

    public final void render() {
        if (clockVisible) {
            byte[] bytes = stringToBytes(new StringBuffer().append(this.config.gameTime).append("'").toString());
            altFont.drawText(bytes, this.textX, this.textY, 24, false, screenGraphics);
            if (this.subtitle != null) {
                mainFont.drawTextWithImage(this.subtitle, this.textX, (this.textY + 2) + 12 + 1, 24, false, screenGraphics, 0);
            }
        }

        switch (scriptOp) {
            case 0:
                this.leftX += this.stepSize;
                this.rightX -= this.stepSize;
                // Sliding halves meet only because nextScriptOp rounds the offset to a multiple of
                // stepSize.
                if (this.leftX == this.rightX) {
                    drawIcon();
                    nextScriptOp();
                    break;
                }
                drawTiled();
                break;
            case 1:
                drawIcon();
                // Holds the icon until the timer tick is reached.
                if (timer <= tick) {
                    nextScriptOp();
                }
                break;
            case 2: {
                int remaining;
                if ((remaining = timer - tick) < 0) {
                    drawIcon();
                    nextScriptOp();
                    break;
                }
                // Blink the icon while the timer runs
                if ((remaining / period & 1) == 0) {
                    drawIcon();
                }
                break;
            }
            case 3:
                this.leftX += this.stepSize;
                this.rightX -= this.stepSize;
                // Exit slide ends once the left half has moved past the screen's right edge.
                if (this.leftX > 176) {
                    nextScriptOp();
                    break;
                }
                drawTiled();
                break;
            default:
                break;
        }

        if (this.config.phase == 33) {
            return;
        }

        // Advance the slide animation of each sprite
        for (int i = 0; i < 6; i++) {
            Heading heading;
            SlideAnimation path;

            if ((heading = this.sprites[i]).path != null) {
                if (!(path = heading.path).finished) {
                    // stepSize here selects the motion kind: 0 is a linear step count, 1 eases
                    // with sine, 2 and 3 with cosine.
                    switch (path.stepSize) {
                        case 0:
                            if (--path.stepCount > 0) {
                                path.heading.velX += path.stepX;
                                path.heading.velY += path.stepY;
                                break;
                            }
                            path.finished = true;
                            break;
                        case 1:
                            path.advance(FootballGame.sinLookup(path.progress));
                            break;
                        case 2:
                        case 3:
                            path.advance(FootballGame.cosLookup(path.progress));
                            break;
                        default:
                            break;
                    }
                    // On finish the position snaps to the exact end so rounding cannot leave it
                    // short.
                    if (path.finished) {
                        path.heading.velX = path.targetX;
                        path.heading.velY = path.targetY;
                    }
                }
                if (heading.path.finished) {
                    heading.stopped = true;
                    heading.path = null;
                }
                heading.flipped = true;
            }
        }

        int[] order;
        // Walks the current layout's draw order backwards and clears moving for sprites that have
        // stopped.
        for (int i = (order = this.drawOrder[this.currentLayout]).length - 1; i >= 0; i--) {
            int i2 = order[i];
            Heading heading;
            if (sprites[i2].stopped && (heading = sprites[i2]).stopped) {
                heading.moving = false;
                heading.stopped = false;
            }
        }

        Heading heading;

        if ((heading = sprites[1]).moving && heading.flipped) {
            heading.flipped = false;
        }

        if (this.aimer != null && this.aimer.bobbing) {
            // Maps the meter's current amplitude to a percent with 10 fractional bits; e.g.
            // halfway gives 50 << 10.
            this.progressPercent = (int) (((long) ((aimer.angleX - aimer.minAmp) * 100) << 10) / (aimer.maxAmp - aimer.minAmp));
        }

        // Progress ping-pongs between 0 and maxProgress by reversing the step at each end.
        if (this.animating) {
            progress += progressStep;
            if (progress >= maxProgress) {
                progress = maxProgress;
                progressStep = -progressStep;
            } else if (this.progress <= 0) {
                this.progress = 0;
                this.progressStep = -(this.progressStep);
            }
        }

        if ((heading = sprites[0]).moving) {
            int x = heading.velX >> 10;

            int y = (heading.velY >> 10);
            resetClip(this.screenGraphics);
            screenGraphics.drawImage(this.barImage, x, y, 20);
            int y2 = y + 3 + 1;
            mainFont.drawTextWithImage(this.labels[0], (x + this.halfBarWidth) - 3, y2, 24, true, this.screenGraphics, 0);
            mainFont.drawText(this.labels[1], (x + this.halfBarWidth) + 3 + 1, y2, 20, true, this.screenGraphics);
        }

        if ((heading = sprites[1]).moving) {
            int x = heading.velX >> 10;

            int y = heading.velY >> 10;
            resetClip(this.screenGraphics);
            screenGraphics.drawImage(this.secondBar, x, y, 20);
            int y2 = y;
            mainFont.drawTextWithImage(this.labels[0], ((x + this.halfSecondBarWidth) - 3), y2, 24, true, this.screenGraphics, 0);
            mainFont.drawText(this.labels[1], (x + this.halfSecondBarWidth) + 3 + 1, y2, 20, true, this.screenGraphics);
        }

        if ((heading = sprites[2]).moving) {
            int x = heading.velX >> 10;

            int y = heading.velY >> 10;
            resetClip(screenGraphics);

            screenGraphics.drawImage(getImage(31), x, y, 20);

            screenGraphics.drawImage(getImage(32),
                    x + ((int) (this.progressPercent * 286L >> 10) >> 10), y + 14, 20);
        }

        if ((heading = sprites[3]).moving) {
            int x = heading.velX >> 10;

            int y = heading.velY >> 10;
            resetClip(screenGraphics);

            screenGraphics.drawImage(getImage(34), x, y + 14, 20);

            // Fill width in pixels: progress times 0.75 rounded, plus 3; the split draws one image
            // shifted left of the fill edge and the other unshifted past it.
            int fill = ((int) (this.progress * 768L >> 10) + 512 >> 10) + 3;
            screenGraphics.setClip(x, y, fill, 0x15);
            screenGraphics.drawImage(getImage(33), x - 0x53, y, 20);
            screenGraphics.setClip(x + fill, y, 0x53 - fill, 0x15);
            screenGraphics.drawImage(getImage(33), x, y, 20);
        }

        for (int i = 0; i <= 1; i++) {
            if ((heading = this.sprites[i + 4]).moving) {
                int x = heading.velX >> 10;
                int y = heading.velY + (heading.range >> 1) >> 10;

                resetClip(screenGraphics);
                screenGraphics.drawImage(getImage(36), x, y, 6);

                directGraphics.drawImage(this.knobImages[i], x + 10, y, 6, knobAngles[i]);

                y -= 2;
                int labelX = x + knobWidth + 16;

                this.mainFont.drawTextWithImage(this.keyLabels[i], labelX, y, 6, true, this.screenGraphics, 1);

                // Value text is right-aligned relative to the sprite centre.
                this.mainFont.drawText(this.valueLabels[i], heading.velX + (heading.speed >> 1) >> 10, y, 3, true, this.screenGraphics);
            }
        }

        switch (this.command) {
            case 0:
                if (tick >= this.deadline) {
                    nextCommand();
                }
                break;
            case 1:
                if (cursorX > 175) {
                    nextCommand();
                } else {
                    cursorX += cursorDelta;
                }
                break;
            case 2:
                // Leftward scroll ends once the text's right edge is off screen.
                if ((cursorX + frameWidth) < 1) {
                    nextCommand();
                } else {
                    cursorX += cursorDelta;
                }
                break;
            case 3:
                if (cursorY > 207) {
                    nextCommand();
                } else {
                    cursorY += cursorDelta;
                }
                break;
            case 4:
                // Upward scroll ends once the 9-pixel text is above the band starting at 196.
                if ((cursorY + 9) < 196) {
                    nextCommand();
                } else {
                    cursorY += cursorDelta;
                }
                break;
            case 5:
                if (tick > deadline) {
                    nextCommand();
                } else {
                    cursorX += cursorDelta;
                }
                break;
            case 6:
                if (tick > deadline) {
                    nextCommand();
                } else {
                    cursorX += cursorDelta;
                }
                break;
            case 7:
                if (tick > deadline) {
                    nextCommand();
                } else {
                    cursorY += cursorDelta;
                }
                break;
            case 8:
                if (tick > deadline) {
                    nextCommand();
                } else {
                    cursorY += cursorDelta;
                }
                break;
            case 9:
                if ((deadline - tick) <= 0) {
                    nextCommand();
                }
                break;
            default:
                break;
        }

        // The message band at the screen bottom is cleared before drawing text.
        screenGraphics.setClip(1, 196, 174, 11);
        screenGraphics.drawImage(this.scrollImage, 1, 196, 20);

        // During command 9 the text blinks using the remaining ticks divided by blinkPeriod.
        if (((command != 9) || (((deadline - tick) / blinkPeriod) & 1) == 0) && currentFrame != null) {
            mainFont.drawTextWithImage(currentFrame, cursorX, this.cursorY, 20, true, this.screenGraphics, 0);
        }

    }

    public final void showBanner(int id, int count, int seq) {
        this.iconId = id;
        Image image = getImage(this.iconId);
        this.iconWidth = image.getWidth();
        this.iconHeight = image.getHeight();
        this.baseY = Camera.clipY + ((Camera.clipHeight - this.iconHeight) >> 1);
        this.stepCount = count;
        // Height split into 2*count bands, rounded up; bands alternate between the left and right
        // halves.
        this.stepSpacing = (this.iconHeight + count) / (count + count);
        this.script = scriptTable[seq];
        this.scriptPos = 0;
        this.nextScriptOp();
    }

    public final void clearMessage() {
        // Jumps to the exit script only while an entry or hold is running, not during exit or when
        // idle.
        if (this.scriptOp != -1 && this.scriptOp != 3) {
            this.script = scriptTable[1];
            this.scriptPos = 0;
            this.nextScriptOp();
        }
    }

    private void drawIcon() {
        resetClip(this.screenGraphics);
        screenGraphics.drawImage(getImage(this.iconId), this.leftX, this.baseY, 20);
    }

    private void drawTiled() {
        Image image = getImage(this.iconId);
        int rowY = this.baseY;
        int rowStep = this.stepSpacing << 1;
        for (int i = 0; i < this.stepCount; i++) {
            this.screenGraphics.setClip(0, rowY, 176, this.stepSpacing);
            this.screenGraphics.drawImage(image, this.leftX, this.baseY, 20);
            rowY += rowStep;
        }

        rowY = this.baseY + this.stepSpacing;
        for (int i = this.stepCount - 1; i > 0; i--) {
            this.screenGraphics.setClip(0, rowY, 176, this.stepSpacing);
            this.screenGraphics.drawImage(image, this.rightX, this.baseY, 20);
            rowY += rowStep;
        }

        // Last band runs to the screen bottom at 208.
        this.screenGraphics.setClip(0, rowY, 176, 208 - rowY);
        this.screenGraphics.drawImage(image, this.rightX, this.baseY, 20);
    }

    private void nextScriptOp() {
        // Scripts are op codes followed by their arguments, ended by -1, which frees the script.
        this.scriptOp = this.script[this.scriptPos++];
        switch (this.scriptOp) {
            case 0: {
                this.stepSize = this.script[this.scriptPos++];

                int center = 176 - this.iconWidth >> 1;
                // Start offset rounded up to a multiple of stepSize so both halves land on centre
                // exactly; e.g. centre 60, width 56, step 28 gives 140.
                int offset = (center + this.iconWidth + this.stepSize - 1) / this.stepSize * this.stepSize;
                this.leftX = center - offset;
                this.rightX = center + offset;
                break;
            }
            case 1:
                this.timer = this.tick + this.script[this.scriptPos++];
                break;
            case 2:
                this.timer = this.tick + this.script[this.scriptPos++];
                this.period = this.script[this.scriptPos++];
                break;
            case 3:
                this.stepSize = this.script[this.scriptPos++];
                break;
            default:
                this.script = null;
                System.gc();
                break;
        }

    }

    public static byte[] encodeLabel(StatRecord stat, int time, boolean flagged) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(bytesToString(stat.name));

        buffer.append(new StringBuffer().append(" ").append(time).toString());
        buffer.append("'");
        if (flagged) {
            buffer.append(bytesToString(getText(34)));
        }
        return stringToBytes(buffer.toString());
    }

    public final void showMessage(byte[] bytes, int index, int priority) {
        // Lower numbers win; equal priority replaces what is playing.
        if (this.pendingPriority >= priority) {
            this.pendingPriority = priority;
            this.pendingFrame[0] = bytes;
            this.frameParam[0] = (short) index;
            playFrames(this.pendingFrame, this.frameParam);
        }
    }

    public final void showMessages(byte[][] frames, short[] seqs, int priority) {
        if (this.pendingPriority >= priority) {
            this.pendingPriority = priority;
            playFrames(frames, seqs);
        }
    }

    public final void playNow(byte[] bytes) {
        // Only queue once a minimum time has passed since the last playback started
        if (tick >= (nextTick + 7)) {
            showMessage(bytes, 1, 20);
        }
    }

    private void playFrames(byte[][] frames, short[] sequence) {
        if (this.config.phase == 33) {
            return;
        }

        this.pendingFrames = frames;
        frameSeq = sequence;
        this.frameIndex = 0;
        nextFrame();
        // Timestamp used by playNow to throttle.
        nextTick = tick;
    }

    private void nextFrame() {
        if (this.frameIndex < this.pendingFrames.length) {
            this.currentFrame = this.pendingFrames[this.frameIndex];
            this.frameWidth = this.mainFont.measureWidth(this.currentFrame);
            // Each frame's sequence index picks its motion commands from sequences.
            this.commandArgs = sequences[this.frameSeq[this.frameIndex++]];
            this.argIndex = 0;

            nextCommand();
        } else {
            this.pendingFrames = null;
            this.frameSeq = null;
            this.commandArgs = null;
            // The finished message leaves the band, whatever its last command left on it.
            this.currentFrame = null;
            // Playback done, so any priority may start a new message.
            this.pendingPriority = Integer.MAX_VALUE;
        }
    }

    private void nextCommand() {
        switch (this.command = this.commandArgs[this.argIndex++]) {
            case 0:
                this.cursorX = (176 - this.frameWidth) >> 1;
                this.cursorY = 0xc5;
                this.deadline = (tick + this.commandArgs[this.argIndex++]) + 1;
                break;
            case 1:
                this.cursorX = 1 - this.frameWidth;
                this.cursorY = 0xc5;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                break;
            case 2:
                this.cursorX = 175;
                this.cursorY = 0xc5;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                break;
            case 3:
                this.cursorX = (176 - frameWidth) >> 1;
                this.cursorY = 0xbb;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                break;
            case 4:
                this.cursorX = (176 - frameWidth) >> 1;
                this.cursorY = 0xd8;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                break;
            case 5:
                this.cursorX = (176 - frameWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                // Works back from the target so the text reaches it in a whole number of ticks,
                // then the deadline becomes absolute.
                deadline = (175 - this.cursorX) / -this.cursorDelta;
                this.cursorX -= this.cursorDelta * deadline;
                deadline += tick;
                break;
            case 6:
                this.cursorX = (176 - this.frameWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                deadline = ((1 - this.frameWidth) - this.cursorX) / -this.cursorDelta;
                this.cursorX -= this.cursorDelta * deadline;
                this.deadline += tick;
                break;
            case 7:
                this.cursorX = (176 - this.frameWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                deadline = (0xbb - this.cursorY) / -this.cursorDelta;
                this.cursorY -= this.cursorDelta * deadline;
                this.deadline += tick;
                break;
            case 8:
                this.cursorX = (176 - this.frameWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                deadline = (0xcf - this.cursorY) / -this.cursorDelta;
                this.cursorY -= this.cursorDelta * deadline;
                this.deadline += tick;
                break;
            case 9:
                this.cursorX = (176 - this.frameWidth) >> 1;
                this.cursorY = 0xc5;
                this.deadline = (tick + this.commandArgs[this.argIndex++]) + 1;
                this.blinkPeriod = this.commandArgs[this.argIndex++];
                break;
            default:
                // -1 or any unknown command ends this frame and moves to the next.
                nextFrame();
                break;
        }

    }

    public final void setMode(int layout) {
        int[] a1;
        if (this.currentLayout == layout) {
            return;
        }

        int oldLayout = this.currentLayout;

        // The old layout leaves with a random exit direction and the new one enters with a random
        // entry direction; layout 3 has no table row and moves nothing.
        a1 = layoutTableB[randomBelow(layoutTableB.length)][oldLayout];
        switch (oldLayout) {
            case 0:
                this.sprites[0].redirect(1, a1[0]);
                break;
            case 1:
                this.sprites[1].redirect(1, a1[0]);
                break;
            case 2:
                this.sprites[2].redirect(1, a1[0]);
                this.sprites[3].redirect(1, a1[1]);
                break;
            case 4:
                this.sprites[4].redirect(1, a1[0]);
                break;
            case 5:
                this.sprites[5].redirect(1, a1[0]);
                break;
            default:
                break;
        }

        a1 = layoutTable[randomBelow(layoutTable.length)][layout];

        switch (layout) {
            case 0:
                this.sprites[0].setDirection(a1[0]);
                break;
            case 1:
                this.sprites[1].setDirection(a1[0]);
                break;
            case 2:
                this.sprites[2].setDirection(a1[0]);
                this.sprites[3].setDirection(a1[1]);
                // Resets the meter to 50 percent in 10-bit fixed point.
                this.progressPercent = 0xC800;
                break;
            case 4:
                this.sprites[4].setDirection(a1[0]);
                break;
            case 5:
                this.sprites[5].setDirection(a1[0]);
                break;
            default:
                break;
        }

        this.currentLayout = layout;
    }

    public final void startAim(int index, int a, int b) {
        aimer = new WaterSurface(
                this.resources.posX, this.resources.posY, this.resources.posZ,
                meterParams[index][0], meterParams[index][1], 6,
                -66048, -0x1b000, 0x40000000, a, b);
        // The meter is added to both layer 0 and the world; hideAim removes it from both.
        this.world.layer(0).add(aimer);
        this.world.add(this.aimer);
    }

    public final void hideAim() {
        this.world.layer(0).remove(this.aimer);
        this.world.remove(this.aimer);
        this.aimer = null;
    }

}
