/*
 * Draws the match overlay each frame and runs its timed animations. Six Heading sprites hold
 * positions in 10-bit fixed point: the score bar, the scoreboard, two gauges and two substitution
 * rows. They slide in and out when setLayout switches layouts, and render advances their paths,
 * hides the finished ones and draws the visible ones. A banner image follows short op scripts from
 * scriptTable, and a one-line message band at the bottom runs command scripts from messageScripts;
 * render steps both of them. The constructor caches the match's camera, ball and teams, so these
 * must exist before it runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Panel extends FootballGame {

    /**
     * When set, render draws the match minute right-anchored at the clock position, with subtitle
     * below it if present.
     */
    boolean clockVisible;
    byte[] subtitle;
    /**
     * Goal counts of both teams as drawable text, rebuilt by refreshScoreLabels and drawn on both
     * the score bar and the scoreboard.
     */
    byte[][] labels;
    Image[] badgeImages, frameImages;
    private TankSquad[] teams;
    private MatchScreen match;
    private Resources ball;
    private Camera renderer;
    // The small badge's size (GameScreen.loadGameData): the score bar is as high as a badge, and
    // the club names start past it.
    private int barHeight = smallBadgeHeight;
    private int textMargin = smallBadgeWidth;

    private int clockX, clockY;
    /**
     * Slide-in directions, indexed [random variant][target layout], with one direction per sprite
     * the layout shows and two for layout 2 (sprites 2 and 3). Row 3 is null because setLayout
     * slides nothing for layout 3.
     */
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


    /**
     * Same shape as layoutTable, but used to slide the old layout's sprites out, with two variants
     * instead of three.
     */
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
    private int bannerId;
    private int bannerWidth;
    private int bannerHeight;
    /**
     * Number of strips each banner half is cut into while sliding; bandHeight is the height of
     * each strip.
     */
    private int bandCount;
    private int bandHeight;
    private int leftX;
    private int rightX;
    private int bannerY;
    private int slideStep;
    private int bannerEndTick;
    private int bannerBlinkPeriod;
    private Heading[] sprites;
    private int currentLayout;
    /**
     * Per layout, the sprites that render hides once their slide stops. A layout's own sprites are
     * absent from its list (layout 3 lists all six), so they stay drawn after sliding in.
     */
    private int[][] drawOrder;
    private Image scoreBarImage;
    private int halfBarWidth;
    /**
     * Per team, the formatted goal entries; goalLines holds the same entries, copied into an array
     * after each goal.
     */
    private Vector[] goalLists;
    byte[][][] goalLines;
    private Image scoreboardImage;
    private int halfScoreboardWidth;
    /**
     * Power bar level, bouncing between 0 and maxProgress by progressStep each frame while
     * animating.
     */
    int progress;
    /**
     * Aim position as a percentage in 10-bit fixed point (100% is 102400), taken from aimer while
     * it spins.
     */
    int progressPercent;
    private int maxProgress;
    private int progressStep;
    private boolean animating;
    private Image[] arrowImages;
    private int arrowWidth;
    /**
     * Rotation value passed with each substitution row's arrow image, one value per row.
     */
    private static int[] arrowAngles;
    private byte[][] subLabels = new byte[][]{
            getText(97),
            getText(96)
    };
    private byte[][] subNames;
    private static short[][] messageScripts;
    private byte[][] messages;
    private byte[][] singleMessage;
    private byte[] currentFrame;
    private short[] messageScriptIds;
    private int messageIndex;
    private short[] singleScriptId;
    /**
     * Priority of the message now playing. A new message is accepted only when its number is equal
     * or lower, and finishing a run resets this to Integer.MAX_VALUE.
     */
    private int messagePriority;
    /**
     * Current message-band command from the script, -1 when idle.
     */
    private short command;
    private int lastMessageTick;
    private short[] commandArgs;
    private int argIndex;
    private int cursorY;
    private int cursorX;
    private int messageWidth;
    /**
     * cursorDelta is the per-frame move in pixels with its sign set by the command; deadline is
     * the tick at which timed commands end.
     */
    private int cursorDelta;
    private int deadline;
    private int blinkPeriod;
    private Image bandImage;
    WaterSurface aimer;
    private static short[][] meterParams;

    static {
        // Banner scripts: op 0 slides in at the step that follows it, 1 holds for a tick count, 2
        // blinks for a tick count at the following period, 3 slides out at a step, and -1 ends.
        // Script 0 slides in at 28, holds 25 ticks, then slides out at 34.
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
        arrowAngles = new int[]{0, 180};
        // Message-band command scripts, each command followed by its arguments and ended by -1
        // (see nextCommand). Script 0 shows the text centred for 40 ticks. Script 5 blinks it for
        // 32 ticks at period 4, runs moves 3, 4 and 7 at speed 2, then holds for 15 ticks.
        messageScripts = new short[][]{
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
        // Two values per aim index, passed by startAim as the fourth and fifth WaterSurface
        // constructor arguments.
        meterParams = new short[][]{
                {600, 0x10},
                {500, 0xD},
                {430, 12},
                {600, 0xD}
        };
    }

    /**
     * Rebuilds both score labels from the squads' goal counts; call it after any change to a
     * count.
     */
    public final void refreshScoreLabels() {
        labels[0] = stringToBytes(new StringBuffer().append("").append(teams[0].stats.goals).toString());
        labels[1] = stringToBytes(new StringBuffer().append("").append(teams[1].stats.goals).toString());
    }

    public final void recordGoal(GameUnit scorer, boolean ownGoal) {
        TankSquad squad;
        int team;

        // An own goal counts for the other team: the team index flips and the rival squad's tally
        // rises, while the entry still names the scorer.
        team = (squad = scorer.squad).team;
        if (ownGoal) {
            team ^= 1;
            squad = squad.rival;
        }
        // Entries are added only while the credited squad has fewer than 10 goals, yet the count
        // below still rises. The Vector is copied into a fresh array each time, so goalLines[team]
        // holds exactly one line per entry.
        if (squad.stats.goals < 10) {
            byte[] entry = formatGoal(scorer.stats, this.match.gameTime, ownGoal);
            this.goalLists[team].addElement(entry);
            this.goalLines[team] = new byte[this.goalLists[team].size()][];
            this.goalLists[team].copyInto(this.goalLines[team]);
        }

        squad.stats.goals++;
        this.refreshScoreLabels();
    }

    /**
     * Starts the bar at 0. render then adds step each frame and reverses at 0 and max, so the bar
     * sweeps up and down until stopPowerBar.
     */
    public final void startPowerBar(int max, int step) {
        this.progress = 0;
        this.maxProgress = max;
        this.progressStep = step;
        this.animating = true;
    }

    public final void stopPowerBar() {
        this.animating = false;
    }

    /**
     * Text for substitution row 0: shirt number, a space, then the name. setPlayerIn fills row 1
     * the same way.
     */
    public final void setPlayerOut(GameUnit unit) {
        this.subNames[0] = concatBytes(
                stringToBytes(new StringBuffer().append("").append(unit.stats.shirtNumber).append(" ").toString()), unit.stats.name);
    }

    public final void setPlayerIn(GameUnit unit) {
        this.subNames[1] = concatBytes(
                stringToBytes(new StringBuffer().append("").append(unit.stats.shirtNumber).append(" ").toString()), unit.stats.name);
    }

    public Panel(MatchScreen match, Image[] badgeImages, Image[] frameImages) {
        // The clock is right-anchored at x 167.
        this.clockX = 0xa7;
        this.clockY = 2;
        this.labels = new byte[2][];
        this.sprites = new Heading[6];
        this.currentLayout = 3;
        this.drawOrder = new int[][]{{1, 2, 3, 4, 5}, {0, 2, 3, 4, 5}, {0, 1, 4, 5}, {2, 3, 0, 1, 4, 5}, {2, 3, 0, 1}, {2, 3, 0, 1}};
        goalLists = new Vector[]{
                new Vector(),
                new Vector()
        };
        goalLines = new byte[2][][];
        subNames = new byte[2][];
        singleMessage = new byte[1][];
        singleScriptId = new short[1];
        this.badgeImages = badgeImages;
        this.frameImages = frameImages;
        this.match = match;
        // Gets a reference to the MatchScreen's Camera
        renderer = this.match.renderer;
        // Gets a reference to the MatchScreen's Resources
        ball = this.match.ball;
        // Gets a reference to the MatchScreen's TankSquads[]
        teams = this.match.teams;
        // -1 marks that no banner script is running.
        this.scriptOp = -1;
        // Phase 33 skips building the bars and sprites; render and playMessages also return early
        // then.
        if (this.match.phase == 33) {
            return;
        }
        Image barBackground;
        // Image 36 sets the score bar's width; its height comes from the badge size.
        int w = (barBackground = getImage(36)).getWidth();
        barBackground.getHeight();
        int height = barHeight;
        this.halfBarWidth = w >> 1;

        Genome homeClub = teams[0].club;
        Genome awayClub = teams[1].club;
        Image barCentre;
        (barCentre = getImage(37)).getWidth();

        PixelImage pixels;
        ClipCanvas graphics;
        (graphics = (pixels = PixelImage.create(w, height, 0)).newCanvas()).drawImageAnchored(barBackground, 0, 3, 20);
        graphics.drawImageAnchored(this.badgeImages[0], 1, 0, 20);
        graphics.drawImageAnchored(this.badgeImages[1], w - 1, 0, 24);
        graphics.drawImageAnchored(barCentre, this.halfBarWidth, 3, 17);
        // Club names start at the badge width from each edge, pulled 3 pixels back toward the
        // badge: the home name from the left, the away name right-aligned from the right.
        mainFont.drawTextWithImage(homeClub.name, 1 + textMargin - 3, 4, 0x14, false, graphics, 1);
        mainFont.drawTextWithImage(awayClub.name, w - 1 - textMargin - -3, 4, 24, false, graphics, 1);

        // The composed pixels become one image, so render draws the whole bar with a single
        // drawImage; the source images are then unloaded.
        this.scoreBarImage = pixels.toImage();
        unloadImages(36, 37);

        // Centre the bar horizontally on the screen.
        int left = (screenWidth - w) >> 1;

        // Sprite 0's bottom edge sits at y 195, with all Heading values shifted left by 10 for
        // fixed point.
        sprites[0] = new Heading(left << 10, (195 - height) << 10, w << 10, height << 10);


        Image boardImage = getImage(35);

        int boardWidth = boardImage.getWidth();
        int boardHeight = boardImage.getHeight();

        this.halfScoreboardWidth = boardWidth >> 1;

        PixelImage boardPixels = PixelImage.create(boardWidth, boardHeight, 0);
        graphics = boardPixels.newCanvas();
        graphics.drawImageAnchored(boardImage, 0, 0, 20);
        // The names sit 18 pixels either side of the centre, leaving room for the score digits
        // that render draws there.
        mainFont.drawTextWithImage(homeClub.name, halfScoreboardWidth - 18, 0, 24, false, graphics, 1);
        mainFont.drawText(awayClub.name, halfScoreboardWidth + 18, 0, 20, false, graphics);

        scoreboardImage = boardPixels.toImage();
        unloadImage(35);

        sprites[1] = new Heading(3 << 10, 4 << 10, boardWidth << 10, boardHeight << 10);
        this.refreshScoreLabels();

        // Fixed boxes for the two gauges that render draws.
        sprites[2] = new Heading(16 << 10, 157 << 10, 38 << 10, 38 << 10);
        sprites[3] = new Heading(73 << 10, 174 << 10, 83 << 10, 21 << 10);

        arrowImages = new Image[]{getSprite(0, 0), getSprite(0, 1)};
        arrowWidth = arrowImages[0].getWidth();
        arrowImages[0].getHeight();

        // Both substitution rows share one rectangle with its bottom at y 193, as high as an arrow
        // plus 2 pixels; setLayout decides which row shows.
        int rowHeight = arrowImages[0].getHeight() + 2;
        int index = 4;
        while (index <= 5) {
            this.sprites[index] = new Heading(left << 10, (195 - rowHeight - 2) << 10, w << 10, rowHeight << 10);
            index++;
        }

        // Band backdrop of 174 by 11 pixels, the same size as the clip render sets for the message
        // band at (1, 196).
        bandImage = PixelImage.create(0xae, 0xb, Integer.MIN_VALUE).toImage();
        // Lets the first message in at any priority; command -1 keeps the band idle.
        this.messagePriority = Integer.MAX_VALUE;
        command = -1;
    }

    public final void render() {
        if (clockVisible) {
            // The clock text is the game minute followed by an apostrophe.
            byte[] bytes = stringToBytes(new StringBuffer().append(this.match.gameTime).append("'").toString());
            altFont.drawText(bytes, this.clockX, this.clockY, 24, false, screenGraphics);
            if (this.subtitle != null) {
                mainFont.drawTextWithImage(this.subtitle, this.clockX, (this.clockY + 2) + 12 + 1, 24, false, screenGraphics, 0);
            }
        }

        // Banner ops step once per call, and each case calls nextScriptOp itself when its end
        // condition is met.
        switch (scriptOp) {
            case 0:
                this.leftX += this.slideStep;
                this.rightX -= this.slideStep;
                // Sliding halves meet only because nextScriptOp rounds the offset to a multiple of
                // slideStep.
                if (this.leftX == this.rightX) {
                    drawBanner();
                    nextScriptOp();
                    break;
                }
                drawBannerBands();
                break;
            case 1:
                drawBanner();
                // Holds the banner until the end tick is reached.
                if (bannerEndTick <= tick) {
                    nextScriptOp();
                }
                break;
            case 2: {
                int remaining;
                // A negative remaining time means blinking is over, so the banner is drawn once
                // more and the script moves on.
                if ((remaining = bannerEndTick - tick) < 0) {
                    drawBanner();
                    nextScriptOp();
                    break;
                }
                // Blink the banner until the end tick
                if ((remaining / bannerBlinkPeriod & 1) == 0) {
                    drawBanner();
                }
                break;
            }
            case 3:
                // Sliding out, the left copy keeps moving right and the right copy left, until the
                // left one passes the screen's right edge.
                this.leftX += this.slideStep;
                this.rightX -= this.slideStep;
                if (this.leftX > screenWidth) {
                    nextScriptOp();
                    break;
                }
                drawBannerBands();
                break;
            default:
                break;
        }

        if (this.match.phase == 33) {
            return;
        }

        // Advance the slide animation of each sprite
        for (int i = 0; i < 6; i++) {
            Heading heading;
            SlideAnimation path;

            if ((heading = this.sprites[i]).path != null) {
                if (!(path = heading.path).finished) {
                    // mode here selects the motion kind: 0 is a linear step count, 1 eases
                    // with sine, 2 and 3 with cosine.
                    switch (path.mode) {
                        case 0:
                            // Linear mode adds a fixed step each frame until the step count runs
                            // out; the position then snaps to the target below.
                            if (--path.stepCount > 0) {
                                path.heading.x += path.stepX;
                                path.heading.y += path.stepY;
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
                    // Snapping puts the sprite exactly on its target, whatever position the
                    // stepping or easing left.
                    if (path.finished) {
                        path.heading.x = path.targetX;
                        path.heading.y = path.targetY;
                    }
                }
                // A completed path is dropped and the sprite flagged stopped; moved records that
                // the sprite was updated this frame.
                if (heading.path.finished) {
                    heading.stopped = true;
                    heading.path = null;
                }
                heading.moved = true;
            }
        }

        int[] order;
        // Walked back to front; only sprites flagged stopped are changed here.
        for (int i = (order = this.drawOrder[this.currentLayout]).length - 1; i >= 0; i--) {
            int spriteIndex = order[i];
            Heading heading;
            if (sprites[spriteIndex].stopped && (heading = sprites[spriteIndex]).stopped) {
                heading.moving = false;
                heading.stopped = false;
            }
        }

        Heading heading;

        if ((heading = sprites[1]).moving && heading.moved) {
            heading.moved = false;
        }

        if (this.aimer != null && this.aimer.spinning) {
            // Maps spin between minAmp and maxAmp to 0..100 in 10-bit fixed point; e.g. spin
            // halfway gives 50 << 10 = 51200.
            this.progressPercent = (int) (((long) ((aimer.spin - aimer.minAmp) * 100) << 10) / (aimer.maxAmp - aimer.minAmp));
        }

        // The step's sign flips at either end and the level is clamped, so the bar bounces; e.g.
        // max 10, step 4 gives 4, 8, 10, 6, 2, 0, 4.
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
            // Shifting the fixed-point position right by 10 gives pixels.
            int x = heading.x >> 10;

            int y = (heading.y >> 10);
            resetClip(this.screenGraphics);
            screenGraphics.drawImage(this.scoreBarImage, x, y, 20);
            int y2 = y + 3 + 1;
            // The scores sit either side of the bar's centre: home right-aligned 3 pixels left of
            // it, away left-aligned 4 pixels right of it.
            mainFont.drawTextWithImage(this.labels[0], (x + this.halfBarWidth) - 3, y2, 24, true, this.screenGraphics, 0);
            mainFont.drawText(this.labels[1], (x + this.halfBarWidth) + 3 + 1, y2, 20, true, this.screenGraphics);
        }

        if ((heading = sprites[1]).moving) {
            int x = heading.x >> 10;

            int y = heading.y >> 10;
            resetClip(this.screenGraphics);
            screenGraphics.drawImage(this.scoreboardImage, x, y, 20);
            int y2 = y;
            mainFont.drawTextWithImage(this.labels[0], ((x + this.halfScoreboardWidth) - 3), y2, 24, true, this.screenGraphics, 0);
            mainFont.drawText(this.labels[1], (x + this.halfScoreboardWidth) + 3 + 1, y2, 20, true, this.screenGraphics);
        }

        if ((heading = sprites[2]).moving) {
            int x = heading.x >> 10;

            int y = heading.y >> 10;
            resetClip(screenGraphics);

            screenGraphics.drawImage(getImage(31), x, y, 20);

            // Marker offset is the percentage times 286, shifted twice: 100% (102400) gives 27
            // pixels and 50% gives 13.
            screenGraphics.drawImage(getImage(32),
                    x + ((int) (this.progressPercent * 286L >> 10) >> 10), y + 14, 20);
        }

        if ((heading = sprites[3]).moving) {
            int x = heading.x >> 10;

            int y = heading.y >> 10;
            resetClip(screenGraphics);

            screenGraphics.drawImage(getImage(34), x, y + 14, 20);

            // Rounded fill width in pixels plus 3; progress 0 gives 3, and progress 10240 gives
            // ((7680 + 512) >> 10) + 3 = 11.
            int fill = ((int) (this.progress * 768L >> 10) + 512 >> 10) + 3;
            // Image 33 is drawn twice through complementary clips of the 0x53-pixel box: shifted
            // left by 0x53 inside the fill, and unshifted to its right.
            screenGraphics.setClip(x, y, fill, 0x15);
            screenGraphics.drawImage(getImage(33), x - 0x53, y, 20);
            screenGraphics.setClip(x + fill, y, 0x53 - fill, 0x15);
            screenGraphics.drawImage(getImage(33), x, y, 20);
        }

        for (int i = 0; i <= 1; i++) {
            if ((heading = this.sprites[i + 4]).moving) {
                int x = heading.x >> 10;
                // y is the row's vertical centre; anchor 6 is left with vertical centre.
                int y = heading.y + (heading.height >> 1) >> 10;

                resetClip(screenGraphics);
                screenGraphics.drawImage(getImage(36), x, y, 6);

                directGraphics.drawImage(this.arrowImages[i], x + 10, y, 6, arrowAngles[i]);

                y -= 2;
                int labelX = x + arrowWidth + 16;

                this.mainFont.drawTextWithImage(this.subLabels[i], labelX, y, 6, true, this.screenGraphics, 1);

                // The name is centred (anchor 3) on the row's horizontal centre.
                this.mainFont.drawText(this.subNames[i], heading.x + (heading.width >> 1) >> 10, y, 3, true, this.screenGraphics);
            }
        }

        // Message-band commands advance once per frame, and each case calls nextCommand when its
        // move or wait ends.
        switch (this.command) {
            case 0:
                if (tick >= this.deadline) {
                    nextCommand();
                }
                break;
            case 1:
                // Moves on until the text's left edge passes x 175.
                if (cursorX > 175) {
                    nextCommand();
                } else {
                    cursorX += cursorDelta;
                }
                break;
            case 2:
                // Moves on until the text's right edge goes left of x 1.
                if ((cursorX + messageWidth) < 1) {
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
                if ((cursorY + 9) < 196) {
                    nextCommand();
                } else {
                    cursorY += cursorDelta;
                }
                break;
            case 5:
                // Cases 5 to 8 run for a frame count worked out in nextCommand.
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

        // The band clip is set before the backdrop and the text, so the text is cut to the band's
        // 174 by 11 area.
        screenGraphics.setClip(1, 196, 174, 11);
        screenGraphics.drawImage(this.bandImage, 1, 196, 20);

        // During command 9 the text shows only in even phases of (deadline - tick) / blinkPeriod;
        // otherwise it shows whenever there is a frame.
        if (((command != 9) || (((deadline - tick) / blinkPeriod) & 1) == 0) && currentFrame != null) {
            mainFont.drawTextWithImage(currentFrame, cursorX, this.cursorY, 20, true, this.screenGraphics, 0);
        }

    }

    public final void showBanner(int id, int count, int seq) {
        this.bannerId = id;
        Image image = getImage(this.bannerId);
        this.bannerWidth = image.getWidth();
        this.bannerHeight = image.getHeight();
        // Centres the banner vertically in the camera clip.
        this.bannerY = Camera.clipY + ((Camera.clipHeight - this.bannerHeight) >> 1);
        this.bandCount = count;
        // Splits the height into count pairs of strips, rounded; e.g. height 30 and count 3 give
        // 33 / 6 = 5.
        this.bandHeight = (this.bannerHeight + count) / (count + count);
        this.script = scriptTable[seq];
        this.scriptPos = 0;
        this.nextScriptOp();
    }

    public final void hideBanner() {
        // Jumps to script 1 (slide out at 34) unless no script is running or the banner is already
        // sliding out.
        if (this.scriptOp != -1 && this.scriptOp != 3) {
            this.script = scriptTable[1];
            this.scriptPos = 0;
            this.nextScriptOp();
        }
    }

    private void drawBanner() {
        resetClip(this.screenGraphics);
        screenGraphics.drawImage(getImage(this.bannerId), this.leftX, this.bannerY, 20);
    }

    /**
     * Strips alternate between the halves. bandCount strips from the left copy start at bannerY,
     * every second strip, and bandCount - 1 strips from the right copy fill the gaps. The last
     * clip runs to the screen bottom. E.g. bannerY 0, bandHeight 5, count 3: left strips at 0, 10
     * and 20, right strips at 5, 15 and from 25 down.
     */
    private void drawBannerBands() {
        Image image = getImage(this.bannerId);
        int rowY = this.bannerY;
        int rowStep = this.bandHeight << 1;
        for (int i = 0; i < this.bandCount; i++) {
            this.screenGraphics.setClip(0, rowY, screenWidth, this.bandHeight);
            this.screenGraphics.drawImage(image, this.leftX, this.bannerY, 20);
            rowY += rowStep;
        }

        rowY = this.bannerY + this.bandHeight;
        for (int i = this.bandCount - 1; i > 0; i--) {
            this.screenGraphics.setClip(0, rowY, screenWidth, this.bandHeight);
            this.screenGraphics.drawImage(image, this.rightX, this.bannerY, 20);
            rowY += rowStep;
        }

        this.screenGraphics.setClip(0, rowY, screenWidth, screenHeight - rowY);
        this.screenGraphics.drawImage(image, this.rightX, this.bannerY, 20);
    }

    private void nextScriptOp() {
        // Reads the next op and then its arguments, advancing scriptPos past them.
        this.scriptOp = this.script[this.scriptPos++];
        switch (this.scriptOp) {
            case 0: {
                this.slideStep = this.script[this.scriptPos++];

                int center = screenWidth - this.bannerWidth >> 1;
                // Start offset rounded up to a multiple of slideStep so both halves land on centre
                // exactly; e.g. centre 60, width 56, step 28 gives 140.
                int offset = (center + this.bannerWidth + this.slideStep - 1) / this.slideStep * this.slideStep;
                // Both halves start the same offset from the centre, so they meet after offset /
                // slideStep frames; the 140 example takes 5.
                this.leftX = center - offset;
                this.rightX = center + offset;
                break;
            }
            case 1:
                this.bannerEndTick = this.tick + this.script[this.scriptPos++];
                break;
            case 2:
                this.bannerEndTick = this.tick + this.script[this.scriptPos++];
                this.bannerBlinkPeriod = this.script[this.scriptPos++];
                break;
            case 3:
                this.slideStep = this.script[this.scriptPos++];
                break;
            default:
                // -1 ends the script, and scriptOp stays at that value, so render draws no banner.
                this.script = null;
                System.gc();
                break;
        }

    }

    /**
     * Builds the name, a space, the minute and an apostrophe, then adds text 34 for an own goal.
     */
    public static byte[] formatGoal(StatRecord stat, int time, boolean ownGoal) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(bytesToString(stat.name));

        buffer.append(new StringBuffer().append(" ").append(time).toString());
        buffer.append("'");
        if (ownGoal) {
            buffer.append(bytesToString(getText(34)));
        }
        return stringToBytes(buffer.toString());
    }

    public final void showMessage(byte[] text, int script, int priority) {
        // A lower number wins, and an equal one replaces the current run. The single-entry arrays
        // are reused, so each call overwrites the previous one.
        if (this.messagePriority >= priority) {
            this.messagePriority = priority;
            this.singleMessage[0] = text;
            this.singleScriptId[0] = (short) script;
            playMessages(this.singleMessage, this.singleScriptId);
        }
    }

    public final void showMessages(byte[][] messages, short[] scripts, int priority) {
        if (this.messagePriority >= priority) {
            this.messagePriority = priority;
            playMessages(messages, scripts);
        }
    }

    public final void showMessageThrottled(byte[] text) {
        // Only queue once a minimum time has passed since the last playback started
        if (tick >= (lastMessageTick + 7)) {
            showMessage(text, 1, 20);
        }
    }

    private void playMessages(byte[][] messages, short[] scripts) {
        if (this.match.phase == 33) {
            return;
        }

        this.messages = messages;
        messageScriptIds = scripts;
        this.messageIndex = 0;
        nextMessage();
        // Timestamp used by showMessageThrottled to throttle.
        lastMessageTick = tick;
    }

    /**
     * Moves to the next message and starts its first command; once all are played it clears the
     * state and accepts any priority again.
     */
    private void nextMessage() {
        if (this.messageIndex < this.messages.length) {
            this.currentFrame = this.messages[this.messageIndex];
            this.messageWidth = this.mainFont.measureWidth(this.currentFrame);
            // Each message's script index picks its motion commands from messageScripts.
            this.commandArgs = messageScripts[this.messageScriptIds[this.messageIndex++]];
            this.argIndex = 0;

            nextCommand();
        } else {
            this.messages = null;
            this.messageScriptIds = null;
            this.commandArgs = null;
            // The finished message leaves the band, whatever its last command left on it.
            this.currentFrame = null;
            this.messagePriority = Integer.MAX_VALUE;
        }
    }

    private void nextCommand() {
        switch (this.command = this.commandArgs[this.argIndex++]) {
            case 0:
                // Command 0 centres the text on the band line at y 197 and holds it until the
                // deadline, one tick past the given count.
                this.cursorX = (screenWidth - this.messageWidth) >> 1;
                this.cursorY = 0xc5;
                this.deadline = (tick + this.commandArgs[this.argIndex++]) + 1;
                break;
            case 1:
                // Command 1 starts just off the left edge and moves right; command 2 starts at x
                // 175 and moves left.
                this.cursorX = 1 - this.messageWidth;
                this.cursorY = 0xc5;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                break;
            case 2:
                this.cursorX = 175;
                this.cursorY = 0xc5;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                break;
            case 3:
                // Commands 3 and 4 are vertical: 3 starts at y 187 moving down, and 4 starts at y
                // 216 moving up.
                this.cursorX = (screenWidth - messageWidth) >> 1;
                this.cursorY = 0xbb;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                break;
            case 4:
                this.cursorX = (screenWidth - messageWidth) >> 1;
                this.cursorY = 0xd8;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                break;
            case 5:
                this.cursorX = (screenWidth - messageWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                // Works out the frames needed to reach x 175 from the centre, then starts that far
                // right, so the text moves left and stops near the centre; e.g. centre 60, speed
                // 2: 57 frames, starting at x 174.
                deadline = (175 - this.cursorX) / -this.cursorDelta;
                this.cursorX -= this.cursorDelta * deadline;
                deadline += tick;
                break;
            case 6:
                this.cursorX = (screenWidth - this.messageWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                // Mirror of command 5: starts near 1 - messageWidth and moves right to about the
                // centre.
                deadline = ((1 - this.messageWidth) - this.cursorX) / -this.cursorDelta;
                this.cursorX -= this.cursorDelta * deadline;
                this.deadline += tick;
                break;
            case 7:
                this.cursorX = (screenWidth - this.messageWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = this.commandArgs[this.argIndex++];
                // Commands 7 and 8 are the vertical versions: 7 starts about 10 pixels above y 197
                // moving down, and 8 about 10 pixels below it moving up; speed 2 gives 5 frames.
                deadline = (0xbb - this.cursorY) / -this.cursorDelta;
                this.cursorY -= this.cursorDelta * deadline;
                this.deadline += tick;
                break;
            case 8:
                this.cursorX = (screenWidth - this.messageWidth) >> 1;
                this.cursorY = 0xc5;
                this.cursorDelta = -this.commandArgs[this.argIndex++];
                deadline = (0xcf - this.cursorY) / -this.cursorDelta;
                this.cursorY -= this.cursorDelta * deadline;
                this.deadline += tick;
                break;
            case 9:
                this.cursorX = (screenWidth - this.messageWidth) >> 1;
                this.cursorY = 0xc5;
                // Blinks the centred text until the deadline, toggling every blinkPeriod ticks.
                this.deadline = (tick + this.commandArgs[this.argIndex++]) + 1;
                this.blinkPeriod = this.commandArgs[this.argIndex++];
                break;
            default:
                // -1 or any unknown command ends this message and moves to the next.
                nextMessage();
                break;
        }

    }

    /**
     * Slides the old layout's sprites out and the new layout's in, picking a random direction
     * variant for each; layout 3 slides nothing in either step.
     */
    public final void setLayout(int layout) {
        int[] directions;
        if (this.currentLayout == layout) {
            return;
        }

        int oldLayout = this.currentLayout;

        // For layout 3 the null row is fetched here but never indexed.
        directions = layoutTableB[randomBelow(layoutTableB.length)][oldLayout];
        switch (oldLayout) {
            case 0:
                this.sprites[0].slideOut(1, directions[0]);
                break;
            case 1:
                this.sprites[1].slideOut(1, directions[0]);
                break;
            case 2:
                this.sprites[2].slideOut(1, directions[0]);
                this.sprites[3].slideOut(1, directions[1]);
                break;
            case 4:
                this.sprites[4].slideOut(1, directions[0]);
                break;
            case 5:
                this.sprites[5].slideOut(1, directions[0]);
                break;
            default:
                break;
        }

        directions = layoutTable[randomBelow(layoutTable.length)][layout];

        switch (layout) {
            case 0:
                this.sprites[0].slideIn(directions[0]);
                break;
            case 1:
                this.sprites[1].slideIn(directions[0]);
                break;
            case 2:
                this.sprites[2].slideIn(directions[0]);
                this.sprites[3].slideIn(directions[1]);
                // Starts the aim marker at 50% (50 << 10).
                this.progressPercent = 0xC800;
                break;
            case 4:
                this.sprites[4].slideIn(directions[0]);
                break;
            case 5:
                this.sprites[5].slideIn(directions[0]);
                break;
            default:
                break;
        }

        this.currentLayout = layout;
    }

    public final void startAim(int index, int heightAngle, int sideAngle) {
        // The meter starts at the ball's position; index picks its two values from meterParams.
        aimer = new WaterSurface(
                this.ball.posX, this.ball.posY, this.ball.posZ,
                meterParams[index][0], meterParams[index][1], 6,
                -66048, -0x1b000, 0x40000000, heightAngle, sideAngle);
        // The meter is added to both layer 0 and the renderer; hideAim removes it from both.
        this.renderer.layer(0).add(aimer);
        this.renderer.add(this.aimer);
    }

    public final void hideAim() {
        // Undoes startAim by removing the meter from both places; clearing aimer stops render
        // reading its spin.
        this.renderer.layer(0).remove(this.aimer);
        this.renderer.remove(this.aimer);
        this.aimer = null;
    }

}
