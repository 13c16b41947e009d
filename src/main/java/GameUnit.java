/*
 * Models one player unit on the pitch: it loads shared animation, kick, volley and colour tables
 * into statics, draws the body, shadow and overlay markers, and runs the unit through a numbered
 * stance state machine. Each tick, onTick handles ball contact (dribbling pulls, taking a loose
 * ball, tackles and slide contact), and animate advances the animation, moves the unit and
 * resolves kicks, volleys, falls and recoveries. Possession is held in two places, ballControl on
 * the unit and carrier on the shared ball, and takeBall and releaseBall keep them and the squad's
 * ballHolder in step. The constructor passes bodyFrames and frameTimes to the animator as they
 * stand, so loadAssets has to run before units are built; release drops the tables again. The
 * static target fields, spinWindow and the shared layers are common to every unit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the seven abstract role updates and may override commitPosition, resetFrame,
 * animate, onTick and updateExtra. Every other method is final, private or static.
 */
public abstract class GameUnit extends MapObject implements LayerItem {

    private static Tileset             playerTiles;
    private static SpriteSheet         shadowSprites;
    private static SpriteSheet         markerSprites;
    /**
     * Source colours read from allcolors.bin. buildPalette copies fixed-size ranges of it into one
     * paletteRows row, so its length must cover the highest slot that appearance can select.
     */
    static int[]                       colorPalette;
    /**
     * Allocated in loadAssets as 0x1C rows of 0x31 ints. update and buildPalette both index it by
     * paletteIndex, so paletteIndex must stay below 0x1C.
     */
    private static int[][]             paletteRows;
    /**
     * Frame tables passed to the animator in the constructor. frameTimes is also read directly by
     * tryVolley, which takes its last entry as the animation's total time.
     */
    private static short[][]           bodyFrames;
    static short[][]                   frameTimes;
    /**
     * Default speed for each animation id. playAnimation passes it to startAnimation, and
     * tryVolley turns it into ticks per frame through Event.incrementFor.
     */
    static short[]                     speedTable;
    /**
     * One row of per-step move distances for each animation, read through readTable(2, 3). A null
     * row means that animation does not move the unit in animate.
     */
    private static int[][]             frameOffsets;
    /**
     * Maps the body frame index (animator frame plus frameOffset) to a shadow sprite frame for
     * paintLayer layer 0.
     */
    private static byte[]              shadowFrames;
    private static Image               indicatorImage;
    private static int                 indicatorWidth;
    private static int                 indicatorHeight;
    /**
     * Quarter turns in degrees, indexed the same way as the four penalty arrows in paintLayer case
     * 4.
     */
    private static int[]               arrowAngles = { 0, 270, 180, 90 };
    /**
     * The four edge fields are fixed-point screen coordinates set 8 pixels inside the clip
     * rectangle by loadAssets. drawEdgeArrow compares the marker position against them.
     */
    private static int                 edgeLeft;
    private static int                 edgeTop;
    private static int                 edgeRight;
    private static int                 edgeBottom;
    /**
     * Fixed-point distances from the origin to each inset edge. drawEdgeArrow scales the off-axis
     * offset by these distances to find where the arrow meets the edge.
     */
    private static int                 rightReach;
    private static int                 leftReach;
    private static int                 bottomReach;
    private static int                 topReach;
    private static Image[]             edgeArrows;
    private static int                 iconWidth;
    private static int                 iconHeight;
    private static Image[]             cardImages;
    /**
     * Index into cardImages for layer 3. loadAssets builds two entries, so only 0 and 1 are valid.
     */
    int                                card;
    private static Image               penaltyArrow;
    private static RenderLayer            indicatorLayer;
    private static RenderLayer            passTargetLayer;
    /**
     * Turns the wall and side clamping in clampPosition on or off for every unit at once. While
     * false, moves are applied unchanged.
     */
    static boolean                     boundsEnabled;
    /**
     * Set each time paintLayer layer 2 runs. It stays at its last value while that layer is not
     * painted.
     */
    boolean                            indicatorShown;
    /**
     * Ball position relative to the body for each animation and frame, as forward, height and
     * sideways values. loadAssets multiplies every entry by 3. Rows can be null, which carryBall
     * checks for.
     */
    static int[][]                     ballOffsetX;
    static int[][]                     ballOffsetY;
    static int[][]                     ballOffsetZ;
    /**
     * For each animation, the frame on which the foot meets the ball. animate case 2 kicks on it
     * and tryVolley times its contact prediction from it.
     */
    private static byte[]              contactFrames;
    /**
     * Per-animation angle that onLoop copies into moveAngle. animate adds it to the heading to get
     * the direction of the stepping motion.
     */
    private static int[]               moveAngles;
    /**
     * Step count of path curve 0, taken from the table in loadAssets. animate holds the last step
     * once pathProgress >> 10 reaches it.
     */
    private static int                 pathLength;
    static int[][]                     pathCurveX;
    static int[][]                     pathCurveY;
    /**
     * Candidate volley codes. tryVolley walks one of these lists, and every table that follows up
     * to volleyEvent is indexed by the chosen code.
     */
    static byte[]                      volleyCodes;
    static byte[]                      headerCodes;
    private static byte[]              volleyPaths;
    private static byte[]              volleyAnims;
    /**
     * Fixed-point factor, applied to volleyReachX and volleyReachY both when scoring candidates
     * and when setting launchSpeed and launchLift.
     */
    private static int[]               volleyScale;
    private static int[]               volleyReachX;
    private static int[]               volleyReachY;
    /**
     * Bounds for spreadScale and heightScale in tryVolley. The height bounds also set the vertical
     * band a ball must lie in for a candidate to be scored.
     */
    private static int[]               volleyMinSpread;
    private static int[]               volleyMaxSpread;
    private static int[]               volleyMinHeight;
    private static int[]               volleyMaxHeight;
    private static int[]               volleyPower;
    private static int[]               volleyLift;
    /**
     * Extra pause after a volley animation ends. animate adds about half of it to a base of 2
     * pause ticks.
     */
    private static byte[]              volleyRecovery;
    private static byte[]              volleyNextStance;
    /**
     * Angle added to the heading once the volley recovery ends. tryVolley also adds it to the
     * contact bearing when testing the shot direction against the goal.
     */
    private static int[]               volleyTurn;
    private static byte[]              volleyEvent;
    static byte[]                      diveAnims;
    static byte[]                      diveContactFrames;
    static int[]                       diveMinSpeed;
    static int[]                       diveMaxSpeed;
    static int[]                       diveMaxLift;
    static byte[]                      diveAimKinds;
    static byte[]                      divePaths;
    static byte[][]                    saveClassGrid;
    static byte[][]                    saveFrameGrid;
    static byte[][]                    saveStepGrid;
    static byte[][]                    getUpAnims;
    /**
     * Read from pconst.bin and multiplied by 3. release leaves it and aimSpread untouched, so they
     * keep their last values.
     */
    static int                         saveLineDistance;
    static int                         aimSpread;
    static byte[]                      diveRecovery;
    static byte[]                      diveSteps;
    /**
     * Derived in loadAssets from the shape of saveFrameGrid; gridColumns and gridRows must be
     * non-zero or the cell size division fails.
     */
    static int                         gridColumns;
    static int                         gridRows;
    static int                         gridCellWidth;
    static int                         gridCellHeight;
    /**
     * One 2D byte table per group. loadAssets reads an unsigned short group count first, then that
     * many tables.
     */
    static byte[][][]                  pressActions;
    /**
     * Fixed-point factor applied to staminaCosts each tick in auto play. 1945 is about 1.9 in the
     * code's 10-bit fixed point.
     */
    static int                         staminaRate;
    /**
     * Per-stance stamina change, indexed by the current stance in animate.
     */
    private static int[]               staminaCosts;
    /**
     * allowedActions[current][next] says whether a unit in stance current may enter stance next.
     * Each try method checks its own target stance: 0 for halt, 1 to run or walk, 2 to kick, 3 to
     * turn with the ball, 4 to slide, 6 to fall, 15 to volley, 16 to trap.
     */
    static boolean[][]                 allowedActions;
    /**
     * Heading in degrees << 10 for each cell of the 3x3 input grid (inputDirection 0..8, where 4
     * means no direction). inputHeading adds 45° to the value.
     */
    private static int[]               cellHeadings = { 138240, 92160, 46080, 184320, -1024, 0, 230400, 276480,
        322560 };
    /**
     * Maps frameOffset 0..7 to an input cell in the 3x3 grid. The centre cell 4 never appears, so
     * takeBall always records a real direction.
     */
    private static int[]               frameCells = { 5, 2, 1, 0, 3, 6, 7, 8 };
    private static byte[][]            turnAnims;
    /**
     * aimSteps[inputDirection][lastInputDirection] gives the aimStrength that runWithKeys stores
     * when the input changes direction. Row 4 and column 4, the no-direction cell, are all zero.
     */
    private static byte[][]            aimSteps = {
        { 0, 0, 0, 0, 0, 7, 5, 7, 8 },
        { 0, 0, 0, 5, 0, 5, 7, 8, 7 },
        { 0, 0, 0, 7, 0, 0, 8, 7, 5 },
        { 0, 5, 7, 0, 0, 8, 0, 5, 7 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 7, 5, 0, 8, 0, 0, 7, 5, 0 },
        { 5, 7, 8, 0, 0, 7, 0, 0, 0 },
        { 7, 8, 7, 5, 0, 5, 0, 0, 0 },
        { 8, 7, 5, 7, 0, 0, 0, 0, 0 } };
    /**
     * Squared arrival distance, in whole units, used by moveTo while standing. It is indexed by
     * stats.position.
     */
    private static int[]               arriveRanges = { 900, 3600, 3600, 3600 };
    /**
     * Running speed scale by ballControl (0 free, 1 dribbling, 2 carrying). runWithKeys adds
     * speedBonus before passing it to tryMoveTo.
     */
    private static final int[]         runScales = { 1024, 970, 1000 };
    /**
     * Indexed by squad.lane. takeBall scales the ball-release delay with it: 1024 gives the full
     * 14-tick base, 716 gives 9.
     */
    static final int[]                 distanceScales = { 716, 819, 921, 1024, 1228 };
    /**
     * Squared distance, compared with targetDistance, under which a carrier in moveToward starts
     * blending in an evasive heading. It is indexed by stats.position.
     */
    private static int[]               evadeRanges = { 122500, 40000, 32400, 22500 };
    static final int[]                 pressureRanges = { 250000, 160000, 90000, 40000 };
    /**
     * These three pairs are indexed by squad.side. They are added to a base of 2 to give the pause
     * before the slide recovery.
     */
    private static int[]               tackleMissPauses = { 1, 6 };
    private static int[]               tackleTouchPauses = { 0, 3 };
    private static int[]               tackleWinPauses = { 1, 4 };
    /**
     * Caps the animation speed scale on entering a new stance through tryMoveTo, indexed by
     * squad.side.
     */
    private static int[]               stanceSpeedCaps = { 1228, 1152 };
    /**
     * These step tables are indexed by the 0..7 choice made in moveToward. stepAnims has one row
     * per pathSet.
     */
    private static int[]               stepStances;
    static final int[][]               keeperPoses = { { 0, 34 }, { 35, 35 } };
    private static int[][]             stepAnims;
    private static int[]               stepHeadings;
    static Panel                       hud;
    static MatchScreen                 match;
    /**
     * Ticks left in which held direction keys bend the last kicked ball. It is shared by every
     * unit, and readDirectionKeys counts it down.
     */
    private static int                 spinWindow;
    StatRecord                         stats;
    /**
     * Fixed point, kept in 70..100 (71680..102400) only when applyStamina runs. animate changes it
     * without clamping.
     */
    private int                        stamina;
    /**
     * Fixed point 15..25 from stats.speed and stamina. It multiplies into strideScale, so it sets
     * how far each animation step carries the unit.
     */
    private int                        pace;
    int                                kickStrength;
    int                                skill;
    private int                        moveAngle;
    /**
     * pace times the animator increment divided by 512. Example: pace 20480 and increment 1024
     * give 40960. animate scales frameOffsets by it.
     */
    private int                        strideScale;
    /**
     * Distance moved in the current tick, either along a path curve or from frameOffsets. onTick
     * uses it to size dribble touches.
     */
    int                                stepLength;
    int                                speedBonus;
    boolean                            kickDone;
    /**
     * Recomputed at the start of each animate. It is true only while dribbling (ballControl 1)
     * with the ball below 66560 in height, and it gates kicks and dribble pulls.
     */
    private boolean                    ballPlayable;
    /**
     * The tick before which chooseSetPiece keeps its last heading instead of searching again.
     */
    private int                        retargetTick = 0;
    private boolean                    touchedBall;
    private boolean                    wonBall;
    /**
     * Set to Integer.MAX_VALUE when a slide starts and to the current tick when the foot first
     * reaches the ball.
     */
    int                                lastTackleTick;
    /**
     * Volley state chosen by tryVolley: the code, the ticks until contact and the foot offset,
     * rotated by the contact bearing, at which the ball must be found.
     */
    private int                        volleyCode;
    private int                        contactCountdown;
    private int                        contactX;
    private int                        contactY;
    private int                        contactZ;
    /**
     * Stance the volley started from. Coming from stance 1 adds 18432 to the kick power.
     */
    private int                        volleyFromStance;
    private int                        extraPower;
    private int                        extraLift;
    /**
     * Each override holds Integer.MAX_VALUE when not set, and overrideSpin holds 0. Case 15 of
     * animate uses and then resets all four, along with forceContact.
     */
    int                                overrideLift;
    int                                overrideHeading;
    int                                overridePower;
    int                                overrideSpin;
    boolean                            forceContact;
    /**
     * Path-curve motion state. While onPath is set, animate places the unit at the start point
     * plus pathCurveX and pathCurveY samples scaled by launchSpeed and launchLift along the launch
     * direction, instead of using frameOffsets.
     */
    boolean                            onPath;
    int                                pathCurve;
    int                                pathStartX;
    int                                pathStartY;
    int                                pathStartZ;
    /**
     * Fixed-point step position in the path curve, advanced by pathSpeed each tick. Its upper bits
     * select the curve step.
     */
    int                                pathProgress;
    int                                pathSpeed;
    int                                launchSpeed;
    int                                launchLift;
    int                                launchCos;
    int                                launchSin;
    int                                index;
    int                                rosterIndex;
    // the referee's counts (MatchScreen): consecutive ticks off the pitch, fouls committed,
    // bookings (a second one is a red card)
    int                                outTicks;
    int                                foulCount;
    int                                bookings;
    /**
     * Values set in this class: 0 idle after setPose, 1 running, 2 kicking, 3 turning with the
     * ball, 4 sliding, 5 recovering, 6 fallen or celebrating, 7 walking directly, 15 volleying and
     * 16 trapping. moveToward and the volley end can also set values taken from stepStances and
     * volleyNextStance.
     */
    int                                stance;
    TankSquad                          squad;
    TankSquad                          rivalSquad;
    /**
     * 0 when not holding the ball, 1 when dribbling it loose in front, 2 when carrying it, in
     * which case carryBall pins the ball to the body offsets each tick.
     */
    int                                ballControl;
    int                                controlTicks;
    /**
     * takeBall fails before nextTouchTick, and releaseBall fails before releaseTick. The first is
     * set from the delay given to releaseBall and by blockTouch.
     */
    int                                nextTouchTick;
    int                                releaseTick;
    static final int[]                 holdLimits = { 50, 25, 40, 70 };
    /**
     * Counted down by onTick. Stances 4, 6 and 15 act on the tick it reaches 1, so a value of n
     * gives about n - 1 ticks of waiting.
     */
    int                                pauseTicks;
    int                                spotX;
    int                                spotZ;
    int                                waitTicks;
    boolean                            busy;
    /**
     * Sum of the stat record from totalStats. In onTick a tackler needs rating plus a random
     * 0..299 to beat the carrier's rating.
     */
    int                                rating;
    static Resources                        ball;
    int                                distance;
    int                                bestDistance = Integer.MAX_VALUE;
    /**
     * Read by trySlideTackle, tryVolley and onTick as the distance to and bearing of the ball.
     * They are not assigned in this class.
     */
    int                                ballBearing;
    int                                targetDistance;
    int                                nearestBearing;
    /**
     * targetUnit is the current pass target, previousTarget the one last shown in passTargetLayer,
     * and lockedTarget the target of the last pass that was kicked. takeBall clears lockedTarget
     * and releaseBall clears the other two.
     */
    static GameUnit                    targetUnit;
    static GameUnit                    previousTarget;
    static GameUnit                    lockedTarget;
    int                                lastPosX;
    int                                lastPosY;
    int                                bonusTicks;
    boolean                            guard;
    /**
     * Kept in -100000..100000 by addAggression and trySlideTackle. takeBall and resetAggression
     * set it back to 0.
     */
    private int                        aggression;
    /**
     * baseSpeed is the animator increment before speedScale was applied. Keeping both lets
     * tryMoveTo change speed within a stance without compounding the scale.
     */
    private int                        baseSpeed;
    private int                        speedScale;
    /**
     * When set, setHeading moves the camera offset to lead the unit along its heading. It is set
     * on heading changes while holding the ball and by takeBall.
     */
    boolean                            headingDirty;
    int                                sinHeading;
    int                                cosHeading;
    int                                kickType;
    private boolean                    hadPassTarget;
    /**
     * Cell 0..8 of a 3x3 grid read by readDirectionKeys, row-major from the top left, with 4
     * meaning no key held. lastInputDirection keeps the previous cell for aimSteps and turnAnims.
     */
    int                                inputDirection;
    private int                        lastInputDirection;
    int                                aimStrength;
    int                                spareA;
    int                                spareB;
    private int                        scriptPos;
    private short[]                    script;
    private boolean                    scriptLoop;

    static {
        staminaRate = 1945;
    }

    /**
     * Draws the body sprite with the recolor palette row chosen by paletteIndex. It resets the clip
     * first so that earlier clipped draws cannot cut the sprite.
     */
    public final void update() {
        // The same frame sum indexes shadowFrames in paintLayer, so both tables must cover every
        // frameOffset that is used.
        int frame = this.animator.getFrameIndex() + this.frameOffset;
        MapObject.applyClip();
        this.sprite.drawTile(this.screenX, this.screenY, frame, paletteRows[this.paletteIndex], this.alpha, MapObject.directGraphics);
    }

    /**
     * Applies a move of (dx, dz) and, while boundsEnabled, keeps the unit inside the play area.
     * Beyond |Z| 4741120 the Z value is hard-clamped. In the band from 4152320 to 4741120 the unit
     * is stopped at the side walls, and a unit that started inside |X| < 410624 is handled by
     * clampZ only, skipping the outer X clamp.
     */
    private void clampPosition(int dx, int dz) {
        int oldX = this.posX;
        int oldZ = this.posZ;
        this.posX += dx;
        this.posZ += dz;

        // Worked case: oldX 0, oldZ -4200000, dz -100000 gives posZ -4300000. That is inside the
        // band, and clampX leaves X at 0. Because X is in the central opening, clampZ stops the
        // unit at -4264960 and the method returns.
        if (boundsEnabled) {
            if (this.posZ < -4152320) {
                if (this.posZ < -4741120) {
                    this.posZ = -4741120;
                } else {
                    // clampX runs only if the unit was not already past ±4367360 before this move,
                    // so a unit first entering the band is held by its side walls.
                    if (oldZ > -4367360) {
                        this.clampX(oldX);
                    }

                    // The early return skips the ±3148800 X clamp below. This is why units inside
                    // the central opening are bounded by clampZ only.
                    if (oldX < 410624 && oldX > -410624) {
                        this.clampZ(oldZ);
                        return;
                    }
                }
            } else if (this.posZ > 4152320) {
                if (this.posZ > 4741120) {
                    this.posZ = 4741120;
                } else {
                    if (oldZ < 4367360) {
                        this.clampX(oldX);
                    }

                    if (oldX < 410624 && oldX > -410624) {
                        this.clampZ(oldZ);
                        return;
                    }
                }
            }

            // Reached for moves outside the band and for units in the band outside the central
            // opening. It keeps X within ±3148800.
            if (this.posX < -3148800) {
                this.posX = -3148800;
            } else if (this.posX > 3148800) {
                this.posX = 3148800;
            }
        }
    }

    private void clampX(int oldX) {
        // The first two checks stop a unit from crossing inward past ±410624 from outside. The
        // last two stop a unit inside from crossing outward past ±308224. A unit already between
        // the two lines can move freely between them.
        if (posX < 410624 && oldX >= 410624) {
            posX = 410624;
        }

        if (posX > -410624 && oldX <= -410624) {
            posX = -410624;
        }

        if (posX > 308224 && oldX <= 308224) {
            posX = 308224;
        }

        if (posX < -308224 && oldX >= -308224) {
            posX = -308224;
        }
    }

    private void clampZ(int oldZ) {
        // The first two checks stop a unit from coming back inward past ±4367360. The last two
        // stop a unit from going outward past ±4264960 from inside. Each check compares the old Z,
        // so only crossings are stopped.
        if (posZ > -4367360 && oldZ <= -4367360) {
            posZ = -4367360;
        }

        if (posZ < 4367360 && oldZ >= 4367360) {
            posZ = 4367360;
        }

        if (posZ < -4264960 && oldZ >= -4264960) {
            posZ = -4264960;
        }

        if (posZ > 4264960 && oldZ <= 4264960) {
            posZ = 4264960;
        }
    }

    public final boolean isActive() {
        return inScene;
    }

    /**
     * Draws one overlay layer for this unit. Layer 0 is the shadow sprite, drawn only when alpha
     * is 128 or more. Layer 1 is the pass-target marker that cycles with tick % 8. Layer 2 is the
     * indicator pair. Layer 3 is a booking card. Layer 4 is four penalty arrows. Off-screen units in layers
     * 1 and 2 get an edge marker instead.
     */
    public final void paintLayer(int layer) {
        switch (layer) {
        case 0:
            if (alpha >= 128) {
                shadowSprites.draw(screenX, screenY, shadowFrames[animator.getFrameIndex() + frameOffset], 0,
                        screenGraphics, directGraphics);
            }

            return;

        case 1:
            // The marker centre is tested against the fixed-point clip edges. An off-screen pass
            // target gets an edge arrow of variant 2 in place of the cycling marker.
            int markerX = screenX + ((markerSprites.width >> 1) << 10);
            int markerY = screenY + ((markerSprites.height >> 1) << 10);

            if (markerX > clipRightFixed || markerX < clipXFixed || markerY > clipBottomFixed || markerY < clipYFixed) {
                GameUnit.drawEdgeArrow(markerX, markerY, 2);
                return;
            }

            markerSprites.draw(screenX, screenY, tick % 8, 0, screenGraphics, directGraphics);
            return;

        case 2:
            int screenCenterX = screenX + ((playerTiles.tileWidth >> 1) << 10);
            int screenCenterY = screenY + ((playerTiles.tileHeight >> 1) << 10);
            int leftBound;
            int rightBound;
            int topBound;

            // 5120 and 15360 are 5 and 15 pixels in fixed point. The indicator pair sits 15 pixels above
            // the centre with one half on each side of it.
            if ((leftBound = screenCenterX - 5120 >> 10) >= clipRight || (rightBound = screenCenterX + 5120 >> 10) <= clipX
                    || (topBound = screenCenterY - 15360 >> 10) <= clipY || topBound >= clipBottom) {
                // indicatorShown is cleared while the unit is off-screen. readSetPieceKeys reads this flag
                // and ignores action keys while it is false.
                indicatorShown = false;
                GameUnit.drawEdgeArrow(screenCenterX, screenCenterY, 0);
                return;
            }

            // blinkFast selects which half-width strip of the indicator image shows through the clip.
            int stripOffset = blinkFast * indicatorWidth;
            // Each half is drawn through a clip one strip wide. The image's anchor (BOTTOM|RIGHT
            // on the left, BOTTOM|LEFT on the right) is shifted by stripOffset, so the clip
            // exposes one strip of the two-part image.
            screenGraphics.clipRect(leftBound - indicatorWidth, topBound - indicatorHeight, indicatorWidth,
                    indicatorHeight);
            screenGraphics.drawImage(indicatorImage, leftBound + stripOffset, topBound, 40);
            // The clip is reset between the halves, because clipRect narrows the current clip and
            // the second rectangle does not overlap the first.
            applyClip();
            screenGraphics.clipRect(rightBound, topBound - indicatorHeight, indicatorWidth, indicatorHeight);
            directGraphics.drawImage(indicatorImage, rightBound - stripOffset, topBound, 36, 8192);
            indicatorShown = true;
            return;

        case 3:
            int cardX = screenX + ((playerTiles.tileWidth >> 1) << 10);
            // Anchor 33 is BOTTOM|HCENTER, so the card sits centred above the sprite's top edge.
            screenGraphics.drawImage(cardImages[card], cardX >> 10, screenY >> 10, 33);
            return;

        case 4:
            // The arrows are drawn only while blinkFast is positive.
            if (blinkFast <= 0)
                return;

            int centerX = screenX + ((playerTiles.tileWidth >> 1) << 10);
            int centerY = screenY + ((playerTiles.tileHeight >> 1) << 10);

            for (int i = 0; i < 4; i++) {
                int drawX;
                int drawY;

                switch (i) {
                case 0:
                    // 26132 is about 25.5 pixels in fixed point. The four arrows are placed left,
                    // below, right and above the centre, each rotated by the matching
                    // arrowAngles entry.
                    drawX = centerX - 26132;
                    drawY = centerY;
                    break;
                case 1:
                    drawX = centerX;
                    drawY = centerY + 26132;
                    break;
                case 2:
                    drawX = centerX + 26132;
                    drawY = centerY;
                    break;
                default:
                    drawX = centerX;
                    drawY = centerY - 26132;
                    break;
                }

                // Anchor 3 is HCENTER|VCENTER, so each arrow is centred on its offset point.
                directGraphics.drawImage(penaltyArrow, drawX >> 10, drawY >> 10, 3, arrowAngles[i]);
            }
            break;

        default:
            break;
        }
    }

    // Draws an edge arrow pointing toward an off-screen position.
    private static void drawEdgeArrow(int x, int y, int variant) {
        int originDx = 0;
        int originDy = 0;
        int markerAngle = -1;
        // dx and dy are measured from the fixed-point origin. The dominant axis picks which pair
        // of edges the arrow is clamped to, and nothing is drawn when the point is within the
        // edges along that axis.
        int dx = x - originX;
        int dy = y - originY;

        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx == 0) {
                dx = 1;
            }

            if (x > edgeRight) {
                originDx = edgeRight >> 10;
                // The edge reach divided by dx gives a fixed-point ratio, which scales dy to the
                // edge crossing. The sum with originY is shifted, giving pixels. Example:
                // rightReach 102400, dx 204800 and dy 51200 give a ratio of 512, a 25600 offset,
                // and a marker 25 pixels below the origin.
                originDy = originY + (int) ((long) ((int) (((long) rightReach << 10) / dx)) * dy >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            } else if (x < edgeLeft) {
                originDx = edgeLeft >> 10;
                originDy = originY + (int) ((long) ((int) (((long) leftReach << 10) / dx)) * dy >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            }
        } else {
            if (dy == 0) {
                dy = 1;
            }

            if (y > edgeBottom) {
                originDy = edgeBottom >> 10;
                originDx = originX + (int) ((long) ((int) (((long) bottomReach << 10) / dy)) * dx >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            } else if (y < edgeTop) {
                originDy = edgeTop >> 10;
                originDx = originX + (int) ((long) ((int) (((long) topReach << 10) / dy)) * dx >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            }
        }

        if (markerAngle >= 0) {
            int drawX = originDx - (iconWidth >> 1);
            int drawY = originDy - (iconHeight >> 1);
            // variant + blinkFast indexes edgeArrows, which has four entries. Callers pass variant
            // 0 or 2, so blinkFast must be 0 or 1 here.
            Image image = edgeArrows[variant + blinkFast];
            // The image strip holds the arrow in 15° steps. markerAngle % 90 / 15 picks a cell
            // 0..5, and the quadrant below picks a rotation of 0, 90, 180 or 270 for it.
            int offset = (markerAngle % 90 / 15) * iconWidth;
            screenGraphics.clipRect(drawX, drawY, iconWidth, iconHeight);

            switch (markerAngle % 360 / 90) {
            case 0:
                screenGraphics.drawImage(image, drawX - offset, drawY, 20);
                break;
            case 1:
                directGraphics.drawImage(image, drawX, drawY + offset + iconWidth, 36, 90);
                break;
            case 2:
                directGraphics.drawImage(image, drawX + offset + iconWidth, drawY, 24, 180);
                break;
            case 3:
                directGraphics.drawImage(image, drawX, drawY - offset - iconHeight, 20, 270);
                break;
            default:
                break;
            }
        }
    }

    public static void loadAssets() {
        try {
            // The tables are read in strict order from one stream, so adding, removing or
            // reordering a read shifts every table after it. The shape in each readTable call has
            // to match the cast.
            DataInputStream stream = new DataInputStream(openResource("pconst.bin"));
            bodyFrames = (short[][]) readTable(2, 1, stream);
            frameTimes = (short[][]) readTable(2, 1, stream);
            byte[][] flags = (byte[][]) readTable(1, 0, stream);
            // The table is assumed rectangular: every row is sized from the first row's length.
            allowedActions = new boolean[flags.length][flags[0].length];

            for (int row = 0; row < flags.length; ++row) {
                for (int col = 0; col < flags[row].length; ++col) {
                    allowedActions[row][col] = flags[row][col] != 0;
                }
            }

            staminaCosts = (int[]) readTable(0, 3, stream);
            speedTable = (short[]) readTable(0, 1, stream);
            frameOffsets = (int[][]) readTable(2, 3, stream);
            shadowFrames = (byte[]) readTable(0, 0, stream);
            // One recolor palette row per paletteIndex value, filled by buildPalette.
            paletteRows = new int[0x1C][0x31];
            DataInputStream colorStream = new DataInputStream(openResource("allcolors.bin"));
            colorPalette = (int[]) readTable(0, 2, colorStream);
            colorStream.close();
            playerTiles = (Tileset) Level.assets[0];
            shadowSprites = (SpriteSheet) Level.assets[1];
            markerSprites = (SpriteSheet) Level.assets[2];
            indicatorLayer = renderer.layer(2);
            passTargetLayer = renderer.layer(1);
            indicatorImage = getImage(16);
            indicatorHeight = indicatorImage.getHeight();
            // The indicator image holds two halves side by side, so half the width is one strip.
            indicatorWidth = indicatorImage.getWidth() / 2;
            edgeArrows = new Image[4];
            edgeArrows[0] = getImage(17);
            // Entries 1 and 3 are the same colour filter applied to entries 0 and 2. drawEdgeArrow
            // picks within a pair by adding blinkFast to the variant.
            edgeArrows[1] = new ColorFilter(1843, 0, 0, 921, 1024, -2560, 921, -2560, -2560)
                    .transformImage(edgeArrows[0]);
            edgeArrows[2] = new ColorFilter(921, 102, 0, 921, 102, 0, 0, 0, 1024).transformImage(edgeArrows[0]);
            edgeArrows[3] = new ColorFilter(1843, 0, 0, 921, 1024, -2560, 921, -2560, -2560)
                    .transformImage(edgeArrows[2]);
            // The arrow image holds seven cells side by side, so one icon is a seventh of its
            // width.
            iconWidth = edgeArrows[0].getWidth() / 7;
            iconHeight = edgeArrows[0].getHeight();
            // Markers are placed 8 pixels inside the clip rectangle. The reaches are measured from
            // the origin and are used by drawEdgeArrow. The clip and origin must therefore be set
            // before this method runs.
            edgeLeft = clipX + 8 << 10;
            edgeTop = clipY + 8 << 10;
            edgeRight = clipRight - 8 << 10;
            edgeBottom = clipBottom - 8 << 10;
            rightReach = edgeRight - originX;
            leftReach = edgeLeft - originX;
            bottomReach = edgeBottom - originY;
            topReach = edgeTop - originY;
            cardImages = new Image[2];
            cardImages[0] = getSprite(1, 3);
            cardImages[1] = getSprite(1, 2);
            penaltyArrow = getSprite(2, 4);
            // Both size calls discard their results.
            penaltyArrow.getWidth();
            penaltyArrow.getHeight();
            ballOffsetX = (int[][]) readTable(2, 3, stream);
            ballOffsetY = (int[][]) readTable(2, 3, stream);
            ballOffsetZ = (int[][]) readTable(2, 3, stream);

            // Offsets are multiplied by 3 (3072 >> 10) in place; for example, 10 becomes 30. Rows
            // that readTable left null are skipped, and the Y and Z tables are assumed to share
            // X's row shape.
            for (int row = 0; row < ballOffsetX.length; ++row) {
                if (ballOffsetX[row] != null) {
                    for (int col = 0; col < ballOffsetX[row].length; ++col) {
                        ballOffsetX[row][col] = (int) (ballOffsetX[row][col] * 3072L >> 10);
                        ballOffsetY[row][col] = (int) (ballOffsetY[row][col] * 3072L >> 10);
                        ballOffsetZ[row][col] = (int) (ballOffsetZ[row][col] * 3072L >> 10);
                    }
                }
            }

            contactFrames = (byte[]) readTable(0, 0, stream);
            moveAngles = (int[]) readTable(0, 3, stream);
            turnAnims = (byte[][]) readTable(1, 0, stream);
            stepStances = (int[]) readTable(0, 2, stream);
            stepAnims = (int[][]) readTable(1, 2, stream);
            stepHeadings = (int[]) readTable(0, 3, stream);
            int groupCount = stream.readUnsignedShort();
            pressActions = new byte[groupCount][][];

            for (int group = 0; group < groupCount; ++group) {
                pressActions[group] = (byte[][]) readTable(1, 0, stream);
            }

            volleyCodes = (byte[]) readTable(0, 0, stream);
            headerCodes = (byte[]) readTable(0, 0, stream);
            volleyPaths = (byte[]) readTable(0, 0, stream);
            volleyAnims = (byte[]) readTable(0, 0, stream);
            volleyScale = (int[]) readTable(0, 3, stream);
            volleyReachX = (int[]) readTable(0, 3, stream);
            volleyReachY = (int[]) readTable(0, 3, stream);
            volleyMinSpread = (int[]) readTable(0, 3, stream);
            volleyMaxSpread = (int[]) readTable(0, 3, stream);
            volleyMinHeight = (int[]) readTable(0, 3, stream);
            volleyMaxHeight = (int[]) readTable(0, 3, stream);
            volleyPower = (int[]) readTable(0, 3, stream);
            volleyLift = (int[]) readTable(0, 3, stream);
            volleyRecovery = (byte[]) readTable(0, 0, stream);
            volleyNextStance = (byte[]) readTable(0, 0, stream);
            volleyTurn = (int[]) readTable(0, 3, stream);
            volleyEvent = (byte[]) readTable(0, 0, stream);
            diveAnims = (byte[]) readTable(0, 0, stream);
            diveContactFrames = (byte[]) readTable(0, 0, stream);
            divePaths = (byte[]) readTable(0, 0, stream);
            diveMinSpeed = (int[]) readTable(0, 3, stream);
            diveMaxSpeed = (int[]) readTable(0, 3, stream);
            diveMaxLift = (int[]) readTable(0, 3, stream);
            diveAimKinds = (byte[]) readTable(0, 0, stream);
            saveClassGrid = (byte[][]) readTable(1, 0, stream);
            saveFrameGrid = (byte[][]) readTable(1, 0, stream);
            saveStepGrid = (byte[][]) readTable(1, 0, stream);
            getUpAnims = (byte[][]) readTable(1, 0, stream);
            // Scaled by 3 like the ball offsets. aimSpread is then the angle from atan2Fixed at
            // that distance.
            saveLineDistance = (int) (stream.readInt() * 3072L >> 10);
            aimSpread = atan2Fixed(359424, -saveLineDistance);
            diveRecovery = (byte[]) readTable(0, 0, stream);
            diveSteps = (byte[]) readTable(0, 0, stream);
            pathCurveX = (int[][]) readTable(1, 3, stream);
            pathCurveY = (int[][]) readTable(1, 3, stream);
            stream.close();
            // Every path curve is assumed to have as many steps as curve 0. animate caps the
            // step index at this limit.
            pathLength = pathCurveX[0].length;
            gridColumns = saveFrameGrid[0].length;
            gridRows = saveFrameGrid.length;
            // Per-step spacing is derived from the table shape. Example: 4 columns give 860160 / 4
            // = 215040.
            gridCellWidth = 860160 / gridColumns;
            gridCellHeight = 266240 / gridRows;
        } catch (Throwable t) {
            // The rethrow result is thrown so the compiler sees the block end. Any failure,
            // checked exceptions included, leaves loadAssets as the original throwable.
            throw rethrow(t);
        }
    }

    /**
     * Drops references to the shared tables and statics so they can be collected. loadAssets
     * must run again before units are used. saveLineDistance, aimSpread and the derived grid counts
     * keep their values.
     */
    public static void release() {
        Tileset.pixelBuffer = null;
        bodyFrames = null;
        frameTimes = null;
        allowedActions = null;
        staminaCosts = null;
        shadowFrames = null;
        cardImages = null;
        penaltyArrow = null;
        turnAnims = null;
        volleyCodes = null;
        headerCodes = null;
        volleyPaths = null;
        volleyAnims = null;
        volleyScale = null;
        volleyReachX = null;
        volleyReachY = null;
        volleyMinSpread = null;
        volleyMaxSpread = null;
        volleyMinHeight = null;
        volleyMaxHeight = null;
        volleyPower = null;
        volleyLift = null;
        volleyRecovery = null;
        volleyNextStance = null;
        volleyTurn = null;
        volleyEvent = null;
        diveRecovery = null;
        diveSteps = null;
        divePaths = null;
        speedTable = null;
        frameOffsets = null;
        colorPalette = null;
        paletteRows = null;
        indicatorImage = null;
        edgeArrows = null;
        indicatorLayer = null;
        passTargetLayer = null;
        playerTiles = null;
        shadowSprites = null;
        markerSprites = null;
        ballOffsetX = null;
        ballOffsetY = null;
        ballOffsetZ = null;
        contactFrames = null;
        moveAngles = null;
        stepStances = null;
        stepAnims = null;
        stepHeadings = null;
        pressActions = null;
        pathCurveX = null;
        pathCurveY = null;
        diveAnims = null;
        diveContactFrames = null;
        diveMinSpeed = null;
        diveMaxSpeed = null;
        diveMaxLift = null;
        diveAimKinds = null;
        saveClassGrid = null;
        saveFrameGrid = null;
        saveStepGrid = null;
        getUpAnims = null;
        hud = null;
        match = null;
        ball = null;
        // The target statics hold unit references too, so they are cleared with the tables.
        clearTargets();
    }

    public static void clearTargets() {
        lockedTarget = null;
        targetUnit = null;
        previousTarget = null;
    }

    /**
     * Sets the animator, home slot and squads. applyStamina must run after stats is set, because it
     * reads the stat fields.
     */
    public GameUnit(StatRecord stats, int unitIndex, int rosterSlot, TankSquad squad, TankSquad rivalSquad, int paletteRow) {
        super(paletteRow);
        this.stats = stats;
        // The animator gets the shared frame tables as they are now. Building a unit before
        // loadAssets, or after release, hands it null tables.
        animator = new Event(this, 4, bodyFrames, frameTimes, false, true);
        index = unitIndex;
        rosterIndex = rosterSlot;
        stance = 0;
        this.squad = squad;
        this.rivalSquad = rivalSquad;
        posY = 0;
        // rating is fixed at construction. Later stat changes do not update it unless it is
        // reassigned.
        rating = this.stats.totalStats();
        // Starting at 102400 puts stamina at the top of the range that applyStamina clamps to.
        stamina = 102400;
        applyStamina();
        lastPosX = 0;
        lastPosY = 0;
    }

    /**
     * Builds this unit's palette row from bit fields in appearance. Bits 0-1 choose slotA, bits 2-4
     * choose slotB and bits 5-6 choose slotC. Example: appearance = 0x25 gives slotA 45 + 1*3 = 48,
     * slotB 0 + 1*3 = 3 and slotC 21 + 1*6 = 27.
     */
    public final void buildPalette() {
        int[] selected = paletteRows[paletteIndex];
        StatRecord record = this.stats;
        int[] palette = GameUnit.colorPalette;
        // destination and source are the same arrays as selected and palette. All writes go into
        // this unit's palette row in place.
        int[] destination = selected;
        int[] source = palette;
        StatRecord rec = record;
        int slotA = 45 + (rec.appearance & 3) * 3;
        int slotB = 0 + (rec.appearance >> 2 & 7) * 3;
        int slotC = 21 + (rec.appearance >> 5 & 3) * 6;
        // Destination slots 1..18 are written here, and slot 0 is never touched. slotB is at most
        // 21, slotC at most 39 and slotA at most 54, so colorPalette must hold at least 57
        // entries.
        System.arraycopy(source, slotB, destination, 1, 3);
        System.arraycopy(source, slotC, destination, 4, 6);
        System.arraycopy(source, slotA, destination, 10, 3);

        // When position is zero, entries 13..18 take the fixed colors at 39 instead of repeating
        // slotC.
        if (rec.position != 0) {
            System.arraycopy(source, slotC, destination, 13, 6);
        } else {
            System.arraycopy(source, 39, destination, 13, 6);
        }

        // The kit colours are written last, so anything copyKitColors writes into this row
        // overrides the copies above.
        squad.club.copyKitColors(this.stats.position, squad.altKit, GameUnit.colorPalette, selected);
    }

    /**
     * Clears per-possession state. The override fields use Integer.MAX_VALUE to mean not set,
     * which case 15 of animate checks for. spinWindow is static, so resetting one unit clears
     * it for all units.
     * TankSquad calls it after placing a unit directly (walk-out, kick-off, substitution), which
     * also ends a goal celebration (stance 6).
     */
    public void commitPosition() {
        ballControl = 0;
        touchedBall = false;
        wonBall = false;
        onPath = false;
        controlTicks = 0;
        nextTouchTick = 0;
        releaseTick = 0;
        pauseTicks = 0;
        waitTicks = 0;
        // 4 is the no-direction cell. aimSteps column 4 is all zero, so the next direction change
        // starts with aimStrength 0.
        lastInputDirection = 4;
        aimStrength = 0;
        resetFrame();
        aggression = 0;
        busy = false;
        bonusTicks = 0;
        spareB = 0;
        overridePower = Integer.MAX_VALUE;
        overrideHeading = Integer.MAX_VALUE;
        overrideLift = Integer.MAX_VALUE;
        overrideSpin = 0;
        guard = false;
        GameUnit.spinWindow = 0;
        stopScript();
    }

    public final void resetAggression() {
        this.aggression = 0;
    }

    /**
     * Only the upper bound of 100000 is enforced here. trySlideTackle enforces the lower bound of
     * -100000.
     */
    public final void addAggression(int amount) {
        aggression += amount;
        aggression = aggression > 100000 ? 100000 : aggression;
    }

    /**
     * Maps aggression from -100000..100000 onto -50..50. Example: 0 gives 0, 100000 gives 50 and
     * -100000 gives -50.
     */
    public final int aggressionPercent() {
        return (aggression - -100000) * 100 / 200000 - 50;
    }

    protected final void playAnimation(int mode, int animId, int speedScale) {
        // speedScale is stored before the animation starts, and onLoop later applies it to the raw
        // increment.
        this.speedScale = speedScale;
        this.startAnimation(mode, animId, speedTable[animId], this.squad.updating);
    }

    protected final void playAnimationFast(int animId, int speed) {
        this.speedScale = 1024;
        this.startAnimation(2, animId, speed, this.squad.updating);
    }

    /**
     * Remembers the raw animator scale in baseSpeed so tryMoveTo can rescale it later without
     * compounding. strideScale follows the scaled value.
     */
    public final void onLoop() {
        this.baseSpeed = this.animator.increment;
        this.animator.increment = this.animator.increment * this.speedScale >> 10;
        this.strideScale = this.pace * this.animator.increment / 512;
        // moveAngle comes from the segment now playing, so every loop or start of a new segment
        // updates the stepping direction.
        this.moveAngle = moveAngles[this.animator.segment];
    }

    public final void setHeading(int newHeading) {
        if (newHeading != this.heading) {
            this.setAngle(newHeading);
            int current = this.heading;
            // sinHeading and cosHeading are cached here and used by every projection in this
            // class. Code that sets heading some other way leaves them stale.
            this.sinHeading = FootballGame.sinLookup(current);
            this.cosHeading = FootballGame.cosLookup(current);
            if (this.ballControl != 0) {
                this.headingDirty = true;
            }
        }

        if (this.headingDirty) {
            // The camera leads by 358400 along the heading. Z uses -sin because a positive sine
            // moves toward negative Z, as in aheadZ and the movement code.
            camera.setOffset((int) (358400L * this.cosHeading >> 10),
                    (int) (-358400L * this.sinHeading >> 10));
            this.headingDirty = false;
        }
    }

    protected final void faceGoal() {
        // The target is X 0, Z -goalLineZ, the same point goalBearing and runAtGoal use.
        this.setHeading(atan2Fixed(-this.posX, -this.squad.goalLineZ - this.posZ));
    }

    /**
     * Releases the ball if this unit is carrying it (ballControl 1 or 2). It fails before releaseTick.
     * A release in mode 2 also drops the ball. delay sets how long before takeBall can succeed
     * again.
     */
    public final boolean releaseBall(int delay) {
        if (this.tick >= this.releaseTick) {
            switch (this.ballControl) {
            case 1:
                break;
            case 2:
                this.dropBall();
                break;
            default:
                return false;
            }

            // The delay applies to this unit's next takeBall, so a unit that just lost or played
            // the ball cannot take it back at once.
            this.nextTouchTick = this.tick + delay;
            this.ballControl = 0;
            this.squad.ballHolder = null;
            ball.carrier = null;
            // The shared lists are only updated for squads with side 0.
            if (this.squad.side == 0) {
                // Units with stats.position 0 also stop being the squad's last active unit and
                // lose their indicator.
                if (this.stats.position == 0) {
                    this.squad.lastActiveUnit = null;
                    indicatorLayer.remove(this);
                }

                if (targetUnit != null) {
                    passTargetLayer.remove(targetUnit);
                }
            }

            targetUnit = null;
            previousTarget = null;
            return true;
        }
        return false;
    }

    /**
     * Takes the ball once the cooldown has passed. If another unit holds it, that unit must
     * release it through releaseBall first. A mode 1 steal fails against a mode 2 holder.
     */
    public final boolean takeBall(int mode) {
        if (this.tick >= this.nextTouchTick) {
            // onTouch is called before any check below, so a take that fails still reports the
            // touch.
            match.onTouch(this);
            GameUnit holder;
            if ((holder = ball.carrier) != null) {
                if (mode == 1 && holder.ballControl == 2) {
                    return false;
                }

                // Example: lane scale 1024 gives 14 * 1024 >> 10 = 14, then 14 * 33 / 66 = 7
                // ticks. Scale 716 gives 9, then 4 ticks.
                int delay = (14 * distanceScales[this.squad.lane] >> 10) * 33 / 66;
                if (!holder.releaseBall(delay)) {
                    return false;
                }

                // The unit that lost the ball also pauses for the same number of ticks.
                holder.pauseTicks = delay;
            }

            match.releaseHolds();
            this.ballControl = mode;
            this.controlTicks = 0;
            this.squad.ballHolder = this;
            ball.carrier = this;
            ball.lastToucher = this;
            ball.pursuer = null;
            lockedTarget = null;
            // The shift and divide cancel, so this is frameCells[frameOffset]. It sets both the
            // last aim and the current input direction.
            this.lastInputDirection = this.inputDirection = frameCells[(this.frameOffset << 3) / 8];
            this.aimStrength = 0;
            this.aggression = 0;
            this.busy = false;
            ball.readyShot = false;
            // A carried take stops the ball and pins it to the body. A dribbling take gives it a
            // small drop-kick so it stays loose in front.
            if (mode == 2) {
                ball.stop();
                this.carryBall();
            } else {
                this.dropBall();
            }

            if (this.squad.side == 1 && this.stats.position != 0) {
                this.halt();
                // Pause length falls as pace and skill grow. For large products the
                // result can be small or negative.
                this.pauseTicks = (15 - (this.pace * (this.skill * 716 >> 10) >> 10 >> 10)) * 33 / 66;
            }

            this.headingDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Changes stance only if allowedActions permits the move from the current stance. When the
     * stance changes, the speed is capped by stanceSpeedCaps. When the stance stays the same, only the
     * animation speed is rescaled from baseSpeed.
     */
    private boolean tryMoveTo(int targetStance, int animId, int speed, int newHeading) {
        if (allowedActions[this.stance][targetStance]) {
            this.setHeading(newHeading);
            if (this.stance != targetStance) {
                // Example: with side 0, a request of 1300 is played at 1228, and 1000 passes
                // unchanged.
                this.playAnimation(1, animId, speed > stanceSpeedCaps[this.squad.side] ? stanceSpeedCaps[this.squad.side]
                        : speed);
                this.stance = targetStance;
            } else {
                if (this.speedScale != speed) {
                    this.speedScale = speed;
                    // Rescaling from baseSpeed rather than from the current increment keeps
                    // repeated speed changes from stacking.
                    this.animator.increment = this.baseSpeed * speed >> 10;
                    this.strideScale = this.pace * this.animator.increment / 512;
                }
            }

            return true;
        }
        return false;
    }

    protected final boolean halt() {
        // A unit in a stance that may not return to 0 keeps its animation, and callers get false.
        if (allowedActions[this.stance][0]) {
            resetFrame();
            return true;
        }
        return false;
    }

    protected void resetFrame() {
        setPose(0);
    }

    protected final void setPose(int animId) {
        // The stance is forced to 0 whatever animation id is given, so setPose also ends any kick,
        // slide or volley state.
        this.animator.reset();
        this.animator.segment = animId;
        this.animator.step = 0;
        this.stance = 0;
    }

    /**
     * Stance 16 can be entered only from stances where allowedActions allows it. There is a 40%
     * chance of a longer two-part message.
     */
    private boolean tryTrap(int animId) {
        if (allowedActions[this.stance][16]) {
            this.playAnimation(2, animId, 1024);
            this.stance = 16;
            if (this.chance(40, 100)) {
                hud.showMessages(
                        new byte[][] { this.formatText(48, this.stats.name), this.stats.name },
                        new short[] { 1, 1 }, 20);
            } else {
                hud.showMessage(this.stats.name, 1, 20);
            }
            return true;
        }
        return false;
    }

    /**
     * Animation 22 by default, 24 when coming from stance 1 and 23 from stance 7. A unit that was
     * carrying releases the ball. Aggression rises by 20000.
     */
    protected final boolean tryFall() {
        if (allowedActions[this.stance][6]) {
            int animId = 22;
            switch (this.stance) {
            case 1:
                animId = 24;
                break;
            case 7:
                animId = 23;
                break;
            default:
                break;
            }

            this.playAnimation(2, animId, 1024);
            this.stance = 6;
            if (this.ballControl != 0) {
                // The delay of 2 lets the unit's own touch return two ticks after the fall.
                this.releaseBall(2);
            }

            hud.showMessage(this.formatText(58, this.stats.name), 1, 20);
            this.addAggression(20000);
            return true;
        }
        return false;
    }

    protected final void tryCelebrate() {
        if (allowedActions[this.stance][6]) {
            int result = -1;
            GameUnit target;
            // The unit first follows a squadmate who scored until the scorer is in animation 33.
            // The result stays -1 then, so it cannot start celebrating on that path.
            if ((target = match.scorer) != this && target != null
                    && target.animator.segment != 33 && target.squad == this.squad) {
                this.approach(921, target.posX, target.posZ, true, true, 0);
            } else {
                result = this.approach(1024, this.squad.celebrationX, this.squad.celebrationZ, true, true, 0);
            }
            // approach returns the squared distance only while still moving, and -1 once within
            // arriveRange. The celebration therefore starts when the unit is closer than 90000
            // squared units but has not yet arrived.
            if (result >= 0 && result < 90000) {
                this.playAnimation(0, 33, 1024);
                this.stance = 6;
            }
        }
    }

    protected final void placeForSetPiece(int state) {
        ball.setPosition(match.targetX, this.posY, match.targetZ);
        camera.follow(ball);
        switch (state) {
        case 0:
            // touchDelay 2 makes onTick turn every unit toward the ball for the next ticks.
            ball.touchDelay = 2;
            this.stepBehindBall();
            this.resetFrame();
            this.takeBall(1);
            break;
        case 1:
            // atan2Fixed with a Z of 0 gives a heading straight along X toward X 0.
            this.setHeading(atan2Fixed(-match.targetX, 0));
            this.posX = match.targetX;
            this.posZ = match.targetZ;
            this.setPose(31);
            this.takeBall(2);
            break;
        default:
            break;
        }

        this.setSelected(true);
        match.snapCamera();
    }

    private void stepBehindBall() {
        // Places the unit 25 whole units behind the ball, against its heading, so a heading change
        // moves it around the ball.
        this.posX = match.targetX - (int) (this.cosHeading * 25600L >> 10);
        this.posZ = match.targetZ + (int) (this.sinHeading * 25600L >> 10);
    }

    private boolean trySetPiece(int action, int option) {
        // -1 means no option was picked, and nothing happens.
        if (option != -1) {
            match.onRestartKick(action);
            switch (action) {
            case 0:
                if (this.tryKick(option)) {
                    hud.showMessage(this.formatText(62, this.stats.name), 1, 15);
                    return true;
                }
                break;
            case 1: {
                GameUnit self = this;
                int kicked;
                if (this.stance == 0 && self.ballControl == 2) {
                    int kickHeading = self.heading;
                    int lift = 14336;
                    int kickPower = 112640;
                    switch (option) {
                    case 0:
                        if (targetUnit != null) {
                            kickHeading = targetUnit.ballBearing + 184320;
                            int rawPower;
                            // Example: target distance 2457600 gives power (3686400 * 56) >> 10 =
                            // 201600, under the 204800 cap. The lift is (1228800 * 20) >> 10 =
                            // 24000, inside 10240..25600.
                            kickPower = (rawPower = (targetUnit.distance + 1228800) * 56 >> 10) > 204800 ? 204800
                                    : rawPower;
                            int rawLift;
                            int cappedLift;
                            lift = (cappedLift = (rawLift = (targetUnit.distance - 1228800) * 20 >> 10) > 25600
                                    ? 25600 : rawLift) < 10240 ? 10240 : cappedLift;
                            lockedTarget = targetUnit;
                        }
                        break;
                    case 1:
                        lift = 22528;
                        kickPower = 163840;
                        break;
                    case 2:
                        lift = 30720;
                        kickPower = 204800;
                        break;
                    default:
                        break;
                    }

                    self.playAnimation(2, 32, 1024);
                    self.stance = 5;
                    self.releaseBall(3);
                    int normalized = normalizeAngle(kickHeading);
                    // The bounds are 89° to 271° for a unit at negative X, and under 91° or over
                    // 269° otherwise. A heading in that band records this unit as match.lastTouch
                    // before the kick.
                    if (self.posX < 0 ? normalized > 91136 && normalized < 277504
                            : normalized < 93184 || normalized > 275456) {
                        match.lastTouch = self;
                    }

                    // releaseBall runs before the kick, so the ball has no carrier when kick is
                    // applied.
                    ball.kick(normalized, lift, kickPower, 0, self, 1);
                    kicked = 1;
                } else {
                    kicked = 0;
                }

                if (kicked != 0) {
                    hud.showMessage(this.formatText(63, this.stats.name), 1, 20);
                    return true;
                }
                break;
            }
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Reads movement first so the heading is current before a key starts an action. All action
     * keys are ignored while indicatorShown is false. Each key flag is consumed so that one press
     * triggers once.
     */
    protected final boolean readSetPieceKeys(int action) {
        this.readDirectionKeys();
        if (this.inputDirection != 4) {
            this.setHeading(this.inputHeading());
            if (action == 0) {
                this.stepBehindBall();
            }
        }

        if (this.indicatorShown) {
            if (GameCore.keyFire) {
                GameCore.keyFire = false;
                return this.trySetPiece(action, 0);
            }
            if (GameCore.keyStar || GameCore.keyPound) {
                GameCore.keyPound = false;
                GameCore.keyStar = false;
                return this.trySetPiece(action, 1);
            }
            if (GameCore.key0) {
                GameCore.key0 = false;
                return this.trySetPiece(action, 2);
            }
        }
        return false;
    }

    protected final boolean chooseSetPiece(int action, int option) {
        // Searches run at most once every 6 ticks; between searches the current heading is reused
        // and only trySetPiece runs.
        if (this.retargetTick <= this.tick) {
            GameUnit nearestGuard = null;
            int goalBearing = atan2Fixed(-this.posX, -this.squad.goalLineZ - this.posZ);
            GameUnit ahead = this.squad.findNearest(this, goalBearing, true);
            // newHeading is read right after the first search. The later reads pick up whatever
            // nearestBearing holds after the second search.
            int newHeading = this.nearestBearing;
            GameUnit chosen = this.squad.findNearest(this, goalBearing, false);
            if (ahead != null) {
                if (chosen == null) {
                    chosen = ahead;
                } else {
                    nearestGuard = this.rivalSquad.unitAt(ahead.posX, ahead.posZ);
                    GameUnit otherGuard = this.rivalSquad.unitAt(chosen.posX, chosen.posZ);
                    // unitAt is assumed to return a unit for these positions. A null result would
                    // throw here.
                    if (nearestGuard.targetDistance >= 160000
                            || nearestGuard.targetDistance >= otherGuard.targetDistance
                            || otherGuard.targetDistance <= 360000
                            || this.targetDistance >= 640000) {
                        chosen = ahead;
                    } else {
                        newHeading = this.nearestBearing;
                    }
                }
            } else {
                newHeading = this.nearestBearing;
            }

            // From its own third, a short pass to a unit ahead with a guard within 360000 becomes
            // option 2, the long lift, aimed at the goal.
            if (chosen != null && option == 0 && chosen == ahead && this.isInOwnThird()) {
                if (nearestGuard == null) {
                    nearestGuard = this.rivalSquad.unitAt(ahead.posX, ahead.posZ);
                }

                if (nearestGuard.targetDistance < 360000) {
                    option = 2;
                    newHeading = goalBearing;
                }
            }

            if (this.heading != newHeading) {
                this.setHeading(newHeading);
                this.stepBehindBall();
                // Turning and stepping behind the ball together keep the unit behind the ball for
                // the new heading.
                this.retargetTick = this.tick + 1 + 5;
            }
        }
        return this.trySetPiece(action, option);
    }

    protected final int aheadX(int amount) {
        int projected = this.posX + (int) ((long) this.cosHeading * amount >> 10);
        int limit = 2293760;
        int clamped;
        // Example: posX 2200000 projected 200000 further gives 2400000, which is clamped to
        // 2293760. aheadZ clamps to ±3947520 the same way, subtracting the sine term.
        if ((clamped = projected < -limit ? -limit : projected) > limit) {
            return limit;
        }
        return clamped;
    }

    protected final int aheadZ(int amount) {
        int projected = this.posZ - (int) ((long) this.sinHeading * amount >> 10);
        int limit = 3947520;
        int clamped;
        if ((clamped = projected < -limit ? -limit : projected) > limit) {
            return limit;
        }
        return clamped;
    }

    /**
     * Aiming stance 2. Mode 0 remembers whether a target existed, which later picks the shot
     * message. Animations 13 and 15 are the variants used from stance 1.
     */
    protected final boolean tryKick(int mode) {
        if (allowedActions[this.stance][2]) {
            this.kickType = mode;
            int animId;
            switch (this.kickType) {
            case 0:
                this.hadPassTarget = targetUnit != null;
                animId = 12;
                if (this.stance == 1) {
                    animId = 13;
                }
                break;
            default:
                animId = 14;
                if (this.stance == 1) {
                    animId = 15;
                }
                break;
            }

            this.playAnimation(2, animId, 1024);
            this.stance = 2;
            // Cleared here so that animate case 2 kicks once, on the contact frame.
            this.kickDone = false;
            return true;
        }
        return false;
    }

    /**
     * Needs the target within 460800 and a turn of at most 100°. lastTackleTick is set to
     * Integer.MAX_VALUE until contact. Each use costs 10000 aggression, floored at -100000.
     */
    protected final boolean trySlideTackle() {
        if (allowedActions[this.stance][4] && this.distance < 460800
                && angleDiff(this.ballBearing, this.heading) <= 102400) {
            int animId = 18;
            switch (this.stance) {
            case 1:
                animId = 19;
                break;
            default:
                break;
            }

            this.lastTackleTick = Integer.MAX_VALUE;
            this.playAnimation(2, animId, 1024);
            this.stance = 4;
            this.aggression -= 10000;
            this.aggression = this.aggression < -100000 ? -100000 : this.aggression;
            return true;
        }
        return false;
    }

    // Picks the shot pattern whose contact point lies closest to the ball's predicted path.
    protected final boolean tryVolley(byte[] codes, int offsetA, int offsetB) {
        // Only possible while nobody holds the ball and the target is within 716800. Each
        // candidate is scored by squared miss distance plus 20 times the turn needed. The lowest
        // score wins and stores the path state that case 15 of animate replays.
        if (ball.carrier == null && allowedActions[this.stance][15] && this.distance < 716800) {
            ball.computeTrajectory();
            int bestScore = Integer.MAX_VALUE;
            this.volleyCode = -1;
            byte bestAnim = 0;
            int bestHeading = 0;
            int spreadScale = 0;
            int heightScale = 0;
            boolean inAttackingCentre = this.isInAttackingCentre();

            for (byte code : codes) {
                byte anim = volleyAnims[code];
                byte kickFrame = contactFrames[anim];
                int frameTicks = Event.incrementFor(speedTable[anim]);
                // Rounds the contact frame's time to whole animation ticks. ball.pathX[pathIndex -
                // 1] is then the ball's predicted position at contact.
                int pathIndex = (frameTimes[anim][kickFrame] + (frameTicks >> 1)) / frameTicks;
                int ballX = ball.pathX[pathIndex - 1];
                int ballZ = ball.pathZ[pathIndex - 1];
                int dx = ballX - this.posX;
                int dz = ballZ - this.posZ;
                // Each squared term is in fixed point over 1024, so the limit is 300 whole units
                // from the unit to the ball.
                if ((int) ((long) dx * dx >> 10) + (int) ((long) dz * dz >> 10) < 92160000) {
                    int bearing = atan2Fixed(dx, dz);
                    int turn;
                    // The turn must stay under 130°. In the attacking centre, the resulting shot
                    // direction must also be within 100° of the goal.
                    if ((turn = angleDiff(this.heading, bearing)) < 133120 && (!inAttackingCentre
                            || angleDiff(bearing + volleyTurn[code],
                                    atan2Fixed(-ballX, -this.squad.goalLineZ - ballZ)) <= 102400)) {
                        int ballY = ball.pathY[pathIndex - 1];
                        byte path = volleyPaths[code];
                        int[] pathX = GameUnit.pathCurveX[path];
                        int[] pathY = GameUnit.pathCurveY[path];
                        int totalTicks = ((frameTimes[anim][frameTimes[anim].length - 1] << 10) + (frameTicks >> 1))
                                / frameTicks;
                        int stepDelta;
                        int rawPos;
                        // stepDelta advances through the whole path curve over the animation
                        // length. The contact sample is capped at the last path entry.
                        int pathPos = (rawPos = (stepDelta = (int) (((long) (pathX.length << 10) << 10) / totalTicks))
                                * pathIndex >> 10) > pathX.length - 1 ? pathX.length - 1 : rawPos;
                        int baseScale = GameUnit.volleyScale[code];
                        int motionX = (int) ((long) volleyReachX[code] * baseScale >> 10);
                        int motionY = (int) ((long) volleyReachY[code] * baseScale >> 10);
                        int reachX = (int) ((long) pathX[pathPos] * motionX >> 10);
                        int reachY;
                        int lowY = (int) ((long) (reachY = (int) ((long) pathY[pathPos] * motionY >> 10))
                                * volleyMinHeight[code] >> 10);
                        int highY = (int) ((long) reachY * volleyMaxHeight[code] >> 10);
                        int footY = ballOffsetY[anim][kickFrame];
                        int baseY = this.posY + footY;
                        // The ball's height must lie between the foot height plus lowY and plus
                        // highY, widened by 26624 on each side.
                        if (ballY <= baseY + highY + 26624 && ballY >= baseY + lowY - 26624) {
                            int cos = FootballGame.cosLookup(bearing);
                            int sin = FootballGame.sinLookup(bearing);
                            int footX;
                            int reach = (footX = ballOffsetX[anim][kickFrame]) + reachX;
                            int hitX = this.posX + (int) ((long) reach * cos >> 10);
                            int hitY = baseY + reachY;
                            int hitZ = this.posZ + (int) ((long) -reach * sin >> 10);
                            int missX = ballX - hitX;
                            int missY = ballY - hitY;
                            int missZ = ballZ - hitZ;
                            int score;
                            if ((score = (int) ((long) missX * missX >> 10) + (int) ((long) missY * missY >> 10)
                                    + (int) ((long) missZ * missZ >> 10) + (turn * 20480 >> 10)) < bestScore) {
                                bestScore = score;
                                this.volleyCode = code;
                                bestAnim = anim;
                                bestHeading = bearing;
                                this.pathCurve = path;
                                this.pathSpeed = stepDelta;
                                this.contactCountdown = pathIndex;
                                this.contactX = (int) ((long) footX * cos >> 10);
                                this.contactY = footY;
                                this.contactZ = (int) ((long) -footX * sin >> 10);
                                int travelX;
                                if ((travelX = dx - missX) != 0) {
                                    int ratio;
                                    int capped;
                                    // spreadScale is the ratio of the needed X travel to the
                                    // nominal travel, clamped. Example: dx 102400 and travelX
                                    // 81920 give 1280, which is then held within
                                    // volleyMinSpread..volleyMaxSpread.
                                    spreadScale = (capped = (ratio = (int) (((long) dx << 10) / travelX))
                                            > volleyMaxSpread[code] ? volleyMaxSpread[code] : ratio)
                                            < volleyMinSpread[code] ? volleyMinSpread[code] : capped;
                                } else {
                                    spreadScale = volleyMaxSpread[code];
                                }
                                if (reachY != 0) {
                                    int ratio;
                                    int capped;
                                    // heightScale is the needed lift over the nominal lift,
                                    // clamped to the height bounds. Both ratios fall back to their
                                    // maximum when the divisor is zero.
                                    heightScale = (capped = (ratio = (int) (((long) (ballY - baseY) << 10) / reachY))
                                            > volleyMaxHeight[code] ? volleyMaxHeight[code] : ratio)
                                            < volleyMinHeight[code] ? volleyMinHeight[code] : capped;
                                } else {
                                    heightScale = volleyMaxHeight[code];
                                }
                            }
                        }
                    }
                }
            }

            if (this.volleyCode >= 0) {
                this.setHeading(bestHeading);
                // The launch direction is fixed here, so later heading changes during the volley
                // do not bend the path.
                this.launchCos = this.cosHeading;
                this.launchSin = this.sinHeading;
                this.onPath = true;
                this.pathProgress = 0;
                this.pathStartX = this.posX;
                this.pathStartY = this.posY;
                this.pathStartZ = this.posZ;
                this.launchSpeed = (int) ((long) (int) ((long) GameUnit.volleyScale[this.volleyCode]
                        * volleyReachX[this.volleyCode] >> 10) * spreadScale >> 10);
                this.launchLift = (int) ((long) (int) ((long) GameUnit.volleyScale[this.volleyCode]
                        * volleyReachY[this.volleyCode] >> 10) * heightScale >> 10);
                this.volleyFromStance = this.stance;
                this.extraPower = offsetA;
                this.extraLift = offsetB;
                this.playAnimation(2, bestAnim, 1024);
                this.stance = 15;
                this.kickDone = false;
                return true;
            }
        }
        return false;
    }

    protected final void dropBall() {
        // The kick uses heading plus 180°, a negative lift and low power, leaving the ball loose
        // close to the unit.
        ball.kick(this.heading + 184320, -92160, 10240, 0, this, 0);
    }

    protected final void readDirectionKeys() {
        this.inputDirection = 4;
        // The diagonal keys win outright. Otherwise the arrow keys add -1, +1, -3 and +3 to the
        // centre cell. Example: left and up give 4 - 1 - 3 = 0, and left and right cancel back to
        // 4.
        if (GameCore.key1) {
            this.inputDirection = 0;
        } else if (GameCore.key3) {
            this.inputDirection = 2;
        } else if (GameCore.key7) {
            this.inputDirection = 6;
        } else if (GameCore.key9) {
            this.inputDirection = 8;
        } else {
            if (GameCore.keyLeft) {
                --this.inputDirection;
            }

            if (GameCore.keyRight) {
                ++this.inputDirection;
            }

            if (GameCore.keyUp) {
                this.inputDirection -= 3;
            }

            if (GameCore.keyDown) {
                this.inputDirection += 3;
            }
        }

        if (GameUnit.spinWindow > 0) {
            // The window only lasts while a direction is held, the ball is active and a side 0
            // unit touched it last. Any other tick closes it at once.
            if (this.inputDirection != 4 && ball.active
                    && ball.lastToucher.squad.side == 0) {
                --GameUnit.spinWindow;
                int deviation;
                if ((deviation = signedAngleDiff(this.inputHeading(), ball.heading)) <= 115200
                        && deviation >= -115200) {
                    // Within ±112.5°, spin is twice the deviation in degrees. Example: 90° gives
                    // spin 180, and spinVelocity falls by 180 * 15 >> 10 = 2.
                    int spin = (int) ((long) deviation >> 10) * 66 / 33;
                    ball.spinRate -= spin;
                    ball.spinVelocity -= (int) (spin * 15L >> 10);
                }
                return;
            }
            GameUnit.spinWindow = 0;
        }
    }

    /**
     * Opens the 5-tick spin window only for squads with side 0 and only when the ball has no
     * side spin yet.
     */
    private void openSpinWindow() {
        if (this.squad.side == 0 && ball.spinRate == 0) {
            GameUnit.spinWindow = 5;
        }
    }

    protected final int inputHeading() {
        // Example: cell 1 gives 92160 + 46080 = 138240, which is 135°. Cell 4 gives 45056.
        return cellHeadings[this.inputDirection] + 46080;
    }

    protected final boolean readKickKeys() {
        if (GameCore.keyFire) {
            GameCore.keyFire = false;
            // Fire reports a pass attempt and returns true even when tryKick cannot start. The
            // other keys likewise return true once their flag is consumed.
            this.tryKick(0);
            this.announcePass();
            return true;
        }
        if (!GameCore.keyStar && !GameCore.keyPound) {
            if (GameCore.key0) {
                GameCore.key0 = false;
                this.tryKick(2);
                return true;
            }
            return false;
        }
        GameCore.keyPound = false;
        GameCore.keyStar = false;
        this.tryKick(1);
        return true;
    }

    /**
     * Fire tries a slide tackle, special a header with extra power and lift, and action a
     * volley.
     */
    protected final boolean readTackleKeys() {
        // Unlike readKickKeys, the result reports whether the action actually started. Only one
        // key is handled per call, in the order fire, then star or pound, then 0.
        boolean acted = false;
        if (GameCore.keyFire) {
            GameCore.keyFire = false;
            acted = this.trySlideTackle();
        } else if (!GameCore.keyPound && !GameCore.keyStar) {
            if (GameCore.key0) {
                GameCore.key0 = false;
                acted = this.tryVolley(headerCodes, 51200, 12288);
            }
        } else {
            GameCore.keyStar = false;
            GameCore.keyPound = false;
            acted = this.tryVolley(volleyCodes, 0, 0);
        }

        return acted;
    }

    protected final void runWithKeys() {
        if (this.inputDirection != 4) {
            if (allowedActions[this.stance][3]) {
                if (this.ballPlayable) {
                    // aimStrength is set on every tick with a held direction while the ball is
                    // playable, from the new cell and the previous one.
                    this.aimStrength = aimSteps[this.inputDirection][this.lastInputDirection];
                    byte turnAnim;
                    int newAim;
                    if ((turnAnim = turnAnims[this.inputDirection][this.lastInputDirection]) != -1
                            && angleDiff(newAim = this.inputHeading(), this.ballBearing) > 92160) {
                        this.stance = 3;
                        this.playAnimation(2, turnAnim, 1024);
                        this.setHeading(newAim);
                        ball.kick(this.heading + 184320, 92160, 12288, 0, this, 0);
                    }
                }

                this.lastInputDirection = this.inputDirection;
            }

            if (allowedActions[this.stance][1]) {
                // Example: dribbling with speedBonus 20 gives a scale of 990.
                this.tryMoveTo(1, 11, runScales[this.ballControl] + this.speedBonus, this.inputHeading());
                return;
            }
        } else if (this.halt() && this.ballControl == 1) {
            this.dropBall();
        }
    }

    /**
     * True only inside |X| <= 1582080 and beyond ±2754560 Z toward the rival's goal. The sign
     * is flipped for side 1.
     */
    protected final boolean isInAttackingBox() {
        int x = this.posX;
        int z = this.posZ;
        if (x <= 1582080 && x >= -1582080) {
            // Facing 1 attacks toward negative Z, so its attacking box is at Z -2754560 or below.
            // Otherwise it is at +2754560 or above. The own-area tests mirror this.
            if (this.squad.facing == 1) {
                if (z > -2754560) {
                    return false;
                }
            } else if (z < 2754560) {
                return false;
            }
            return true;
        }
        return false;
    }

    protected final boolean isInOwnBox() {
        return this.isInOwnBoxAt(this.posX, this.posZ);
    }

    /**
     * The mirror of isInAttackingBox: the same X band, past ±2754560 toward its own goal.
     */
    protected final boolean isInOwnBoxAt(int x, int z) {
        if (x <= 1582080 && x >= -1582080) {
            if (this.squad.facing == 1) {
                if (z < 2754560) {
                    return false;
                }
            } else if (z > -2754560) {
                return false;
            }
            return true;
        }
        return false;
    }

    protected final boolean isInOwnGoalArea(int x, int z) {
        // Same test as the own box, with a narrower X band of ±896000 and a deeper Z line of
        // ±3553280.
        if (x <= 896000 && x >= -896000) {
            if (this.squad.facing == 1) {
                if (z < 3553280) {
                    return false;
                }
            } else if (z > -3553280) {
                return false;
            }
            return true;
        }
        return false;
    }

    protected final boolean isInOwnThird() {
        return this.isInOwnThirdAt(this.posZ);
    }

    protected final boolean isInOwnThirdAt(int z) {
        if (this.squad.facing == 1) {
            if (z < 2150400) {
                return false;
            }
        } else if (z > -2150400) {
            return false;
        }
        return true;
    }

    /**
     * True only inside the central X band and beyond ±2150400 Z. This is the same line that
     * isInOwnThirdAt uses, tested from the opposite side.
     */
    protected final boolean isInAttackingCentre() {
        if (this.posX <= 1582080 && this.posX >= -1582080) {
            if (this.squad.facing == 1) {
                if (this.posZ > -2150400) {
                    return false;
                }
            } else if (this.posZ < 2150400) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The complement of the X band in isInAttackingCentre. The band here is exclusive, so |X| equal to
     * 1582080 counts as outside it.
     */
    protected final boolean isOnAttackingWing() {
        if (this.posX < 1582080 && this.posX > -1582080) {
            return false;
        }
        if (this.squad.facing == 1) {
            if (this.posZ > -2150400) {
                return false;
            }
        } else if (this.posZ < 2150400) {
            return false;
        }
        return true;
    }

    protected final int goalBearing() {
        return atan2Fixed(-this.posX, -this.squad.goalLineZ - this.posZ);
    }

    /**
     * Aims at the point halfway between this unit's Z and the rival's penalty spot.
     */
    protected final int flankBearing() {
        // The sum is shifted, so midZ is the average of posZ and -penaltySpotZ.
        int midZ = -this.squad.penaltySpotZ + this.posZ >> 1;
        return atan2Fixed(-this.posX, midZ - this.posZ);
    }

    protected final boolean isFacingGoal() {
        if (this.squad.facing == 1) {
            // The posts are at X ±384000 on Z ∓4152320. For facing 1, atan2Fixed gives the left
            // post the larger angle, so the bounds are compared in reverse order.
            int leftPost = atan2Fixed(-384000 - this.posX, -4152320 - this.posZ);
            int rightPost = atan2Fixed(384000 - this.posX, -4152320 - this.posZ);
            if (this.heading <= leftPost && this.heading >= rightPost) {
                return true;
            }
            return false;
        }
        int leftPost = atan2Fixed(-384000 - this.posX, 4152320 - this.posZ);
        int rightPost = atan2Fixed(384000 - this.posX, 4152320 - this.posZ);
        if (this.heading >= leftPost && this.heading <= rightPost) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the goal bearing is maxTurn or more away. Otherwise it returns the midpoint
     * of heading and goal bearing plus random jitter, which grows with the turn and with a lower
     * skill.
     */
    private int aimAtGoal(int maxTurn) {
        int bearing = this.goalBearing();
        int turn;
        if ((turn = angleDiff(this.heading, bearing)) < maxTurn) {
            // Example: heading 0, goal bearing 40°, random 768 (+256) and skill 819 give 256 *
            // 40960 >> 10 = 10240, times 1024 >> 10, which is 10°. The result is the 20° midpoint
            // plus 10°, or 30°.
            return angleMid(this.heading, bearing) + (int) ((long) (int) ((long) (randomBelow(1024) - 512)
                    * turn >> 10) * (1843 - this.skill) >> 10);
        }
        return -1;
    }

    /**
     * The shared unit list and lock fields are only touched for squads with side 0.
     */
    public final void setSelected(boolean attached) {
        if (attached) {
            if (this.squad.side == 0) {
                // Both activeUnit and lastActiveUnit point at this unit. releaseBall later clears
                // lastActiveUnit for units with stats.position 0.
                indicatorLayer.add(this);
                TankSquad ownSquad = this.squad;
                this.squad.activeUnit = this;
                ownSquad.lastActiveUnit = this;
                return;
            }
        } else {
            this.halt();
            if (this.squad.side == 0) {
                indicatorLayer.remove(this);
            }
        }
    }

    /**
     * Clamps the base to 70..100 (in 10-bit fixed point) and derives the stat-scaled values.
     * pace is held within 15..25.
     */
    public final void applyStamina() {
        this.stamina = this.stamina > 100 * 1024 ? 100 * 1024 : this.stamina;
        this.stamina = this.stamina < 70 * 1024 ? 70 * 1024 : this.stamina;
        // Example: speed 80 at stamina 102400 gives 8192000 / 300 = 27306, capped to 25600. Power
        // 80 gives kickStrength 819.
        this.pace = Math.max(Math.min(this.stats.speed * this.stamina / 300, 25 * 1024), 15 * 1024);
        this.kickStrength = this.stats.power * this.stamina / 10000;
        this.skill = this.stats.technique * this.stamina / 10000;
    }

    /**
     * Runs one tick: drain stamina in auto play, fade near the far left edge, advance the
     * animation, move along a path curve or the per-frame offsets, then advance the stance
     * machine.
     */
    public void animate() {
        this.ballPlayable = false;
        if (this.ballControl != 0) {
            ++this.controlTicks;
            if (this.ballControl == 1) {
                this.ballPlayable = ball.posY < 66560;
            }
        }

        if (match.autoPlay) {
            // The table entry is added with its own sign. pace, kickStrength and skill only follow
            // the change when applyStamina runs.
            this.stamina += (int) ((long) staminaCosts[this.stance] * staminaRate >> 10);
        }

        if (this.posX < -3409920) {
            // Example: 100 units beyond -3409920, 102400 * 1382 >> 10 = 138200, so (262144 -
            // 138200) >> 10 = 121. Beyond about 190 units alpha is 0, and below 128 the shadow
            // layer is skipped.
            this.alpha = Math.min(Math.max(262144 + (int) ((this.posX + 3409920) * 1382L >> 10), 0), 261120) >> 10;
        } else {
            this.alpha = 255;
        }

        this.animator.advance();
        if (this.onPath) {
            int step;
            // When the path curve ends, the last step is held and onPath is cleared.
            if ((step = this.pathProgress >> 10) >= pathLength) {
                step = pathLength - 1;
                this.onPath = false;
            }

            this.stepLength = (int) ((long) pathCurveX[this.pathCurve][step] * this.launchSpeed >> 10);
            int newX = this.pathStartX + (int) ((long) this.stepLength * this.launchCos >> 10);
            int newZ = this.pathStartZ - (int) ((long) this.stepLength * this.launchSin >> 10);
            this.posY = this.pathStartY + (int) ((long) pathCurveY[this.pathCurve][step] * this.launchLift >> 10);
            // Moving by a delta through clampPosition keeps the wall limits in force during a
            // volley path.
            this.clampPosition(newX - this.posX, newZ - this.posZ);
            this.pathProgress += this.pathSpeed;
        } else {
            int[] offsets;
            if ((offsets = frameOffsets[this.animator.segment]) != null) {
                this.stepLength = offsets[this.animator.step];
                if (this.stepLength != 0) {
                    this.stepLength = (int) ((long) this.stepLength * this.strideScale >> 10);
                    int direction = this.heading + this.moveAngle;
                    // Example: step 8 with strideScale 2048 moves 16 whole units along heading
                    // plus moveAngle.
                    this.clampPosition(this.stepLength * FootballGame.cosLookup(direction) >> 10,
                            -this.stepLength * FootballGame.sinLookup(direction) >> 10);
                }
            }
        }

        if (this.ballControl == 2) {
            // This runs after the move, so a carried ball sits at this tick's body offsets.
            this.carryBall();
        }

        switch (this.stance) {
        // The kick happens once, on the frame that contactFrames marks for this animation, and only
        // while ballPlayable.
        case 2:
            if (!this.kickDone && this.ballPlayable && contactFrames[this.animator.segment] == this.animator.step) {
                int offsideCheck = 0;
                byte[] message = null;
                int kickHeading = this.heading;
                int kickLift;
                int kickPower;
                switch (this.kickType) {
                case 0: {
                    kickLift = 10240;
                    if (targetUnit != null) {
                        kickHeading = targetUnit.ballBearing + 184320;
                        int rawPower;
                        // Example: target distance 1024000 gives (2457600 * 56) >> 10 = 134400.
                        // The lift, (1024000 - 1228800) * 20 >> 10, is negative and is raised to
                        // 10240.
                        kickPower = (rawPower = (int) ((targetUnit.distance + 1433600) * 56L >> 10)) > 204800 ? 204800
                                : rawPower;
                        int rawLift;
                        int cappedLift;
                        kickLift = (cappedLift = (rawLift = (int) ((targetUnit.distance - 1228800) * 20L >> 10)) > 25600
                                ? 25600 : rawLift) < 10240 ? 10240 : cappedLift;
                        lockedTarget = targetUnit;
                        if (match.phase != 33) {
                            offsideCheck = 1;
                        }
                        break;
                    }
                    if (this.isInAttackingCentre()) {
                        if (this.isFacingGoal()) {
                            if (this.squad.side == 1) {
                                // Side 1 squads get random heading error, reduced by a higher
                                // skill.
                                kickHeading += (randomBelow(1024) - 512) * 50 * (1843 - this.skill) >> 10;
                            }
                            // Example: kickStrength 819 gives 229320.
                            kickPower = 280 * this.kickStrength;
                            this.announceShot();
                            break;
                        }
                        int aimed;
                        if ((aimed = this.aimAtGoal(92160)) != -1) {
                            kickHeading = aimed;
                            kickPower = 280 * this.kickStrength;
                            this.announceShot();
                            break;
                        }
                        // With no target and no way to aim at the goal, the pass becomes a soft
                        // ball of 51200 to 71660.
                        kickPower = 51200 + randomBelow(1024) * 20;
                        message = this.formatText(68, this.stats.name);
                        break;
                    }
                    kickPower = 51200 + randomBelow(1024) * 20;
                    message = this.formatText(68, this.stats.name);
                    break;
                }
                case 1:
                    kickLift = 21504;
                    kickPower = 240 * this.kickStrength;
                    // Units with stats.position 0 get extra power and message 66 instead of any
                    // aiming logic.
                    if (this.stats.position == 0) {
                        kickPower += 64512;
                        message = this.formatText(66, this.stats.name);
                        break;
                    }
                    if (this.isInAttackingCentre()) {
                        aimed: {
                            if (!this.isFacingGoal()) {
                                int bearing;
                                if ((bearing = this.aimAtGoal(92160)) == -1) {
                                    message = this.formatText(67, this.stats.name);
                                    break aimed;
                                }
                                kickHeading = bearing;
                            } else if (this.squad.side == 1) {
                                kickHeading += (randomBelow(1024) - 512) * 50 * (1843 - this.skill) >> 10;
                            }
                            // The lift jitter only adds height, and it grows as skill falls below
                            // 1331.
                            kickLift = 10240 + (randomBelow(1024) * 20 * (1331 - this.skill) >> 10);
                            kickPower = 310 * this.kickStrength;
                            message = this.formatText(70, this.stats.name);
                            this.squad.stats.shots++;
                        }
                        ball.readyShot = true;
                        break;
                    }
                    if (this.isOnAttackingWing()) {
                        int flank = this.flankBearing();
                        int turn;
                        if ((turn = angleDiff(this.heading, flank)) < 122880) {
                            kickLift = 20480 + (randomBelow(1024) * 10 * (1331 - this.skill) >> 10);
                            // Heading and power errors scale with how far the unit must turn to
                            // the flank. Example: a 60° turn gives a heading spread of 10240 and a
                            // power spread of 25600 before the skill factor.
                            kickHeading = flank + (((randomBelow(1024) - 512) * (turn * 20480 / 122880) >> 10)
                                    * (1843 - this.skill) >> 10);
                            kickPower = 194560 + randomBelow(1024) * 30
                                    + (((randomBelow(1024) - 512) * (turn * 51200 / 122880) >> 10)
                                            * (1843 - this.skill) >> 10);
                            ball.readyShot = true;
                            if (match.phase != 33) {
                                offsideCheck = 1;
                            }
                            message = getText(84);
                            break;
                        }
                        // Side 1 squads cancel the shot when the flank is out of reach. The ball
                        // is kept and no kick happens.
                        if (this.squad.side == 1) {
                            this.resetFrame();
                            this.busy = false;
                            return;
                        }
                        break;
                    }
                    message = this.formatText(67, this.stats.name);
                    break;
                default:
                    kickHeading += (randomBelow(1024) - 512) * 45 * (1843 - this.skill) >> 10;
                    kickLift = 30720;
                    kickPower = 350 * this.kickStrength;
                    if (this.stats.position == 0) {
                        kickPower += 20480;
                    }
                    message = this.formatText(66, this.stats.name);
                    break;
                }

                if (message != null) {
                    hud.showMessage(message, 1, 20);
                }

                // The ball is kicked before releaseBall clears possession, and a spin window opens
                // only for side 0 squads while the ball has no spin.
                ball.kick(kickHeading, kickLift, kickPower, 0, this, 0);
                this.setTouchDelay(4);
                this.openSpinWindow();
                this.releaseBall(0);
                this.kickDone = true;
                if (offsideCheck != 0) {
                    // The offside check runs after release, so it sees the kicker no longer
                    // holding the ball.
                    match.checkOffside(this);
                }
            }

            if (this.animator.finished) {
                this.animator.finished = false;
                this.resetFrame();
                return;
            }
            break;
        case 3:
            if (this.animator.finished) {
                this.animator.finished = false;
                this.resetFrame();
                return;
            }
            break;
        case 4:
            if (this.animator.finished) {
                this.animator.finished = false;
                // After a slide tackle, pauseTicks sets when the recovery at pauseTicks == 1 runs. A
                // successful hit (touchedBall) drops the ball.
                this.pauseTicks = 2 + tackleMissPauses[this.squad.side];
                if (this.touchedBall) {
                    this.pauseTicks = 2 + tackleTouchPauses[this.squad.side];
                    this.dropBall();
                    hud.showMessage(this.formatText(49, this.stats.name), 1, 20);
                    return;
                }
                if (this.wonBall) {
                    this.pauseTicks = 2 + tackleWinPauses[this.squad.side];
                    return;
                }
                // A miss leaves pauseTicks at 2 plus the miss pause for this side.
                break;
            }
            if (this.pauseTicks == 1) {
                int speed = 384;
                if (this.touchedBall || this.wonBall) {
                    // A slide that touched or won the ball gets back up at twice the speed.
                    speed = 768;
                }

                this.touchedBall = false;
                this.wonBall = false;
                this.playAnimationFast(20, speed);
                this.stance = 5;
                return;
            }
            break;
        case 5:
            if (this.animator.finished) {
                this.animator.finished = false;
                this.resetFrame();
                return;
            }
            break;
        case 6:
            if (this.animator.finished) {
                this.animator.finished = false;
                // After a fall the unit stays down until pauseTicks reaches 1, then animation 27
                // plays as stance 5.
                this.pauseTicks = 9;
                return;
            }
            if (this.pauseTicks == 1) {
                this.playAnimation(2, 27, 1024);
                this.stance = 5;
                return;
            }
            break;
        case 15:
            // contactCountdown counts down to the contact sample found in tryVolley. The kick is
            // tried when it reaches zero.
            if (!this.kickDone && this.contactCountdown-- == 0) {
                // forceContact skips the distance test. A miss blocks this unit from taking the
                // ball for 10 ticks instead of kicking.
                if (!this.forceContact && !ball.isNear(this.posX + this.contactX, this.posY + this.contactY,
                        this.posZ + this.contactZ, 1557504)) {
                    this.blockTouch(10);
                } else {
                    byte event = volleyEvent[this.volleyCode];
                    int kickLift = this.extraLift + volleyLift[this.volleyCode]
                            + ((randomBelow(1024) - 512) * 10 * (1843 - this.skill) >> 10);
                    int kickHeading = this.heading;
                    int kickPower = this.extraPower + volleyPower[this.volleyCode];
                    if (this.volleyFromStance == 1) {
                        kickPower += 18432;
                    }

                    if (this.isInAttackingCentre()) {
                        if (!this.isFacingGoal()) {
                            int aimed;
                            if ((aimed = this.aimAtGoal(122880)) != -1) {
                                kickHeading = aimed;
                            } else if (this.squad.facing == 1) {
                                // With no goal aim possible, the heading is random in 45°..135°
                                // for facing 1, or in 225°..315° otherwise.
                                kickHeading = randomBelow(1024) * 90 + 46080;
                            } else {
                                kickHeading = randomBelow(1024) * 90 + 230400;
                            }
                        }

                        switch (event) {
                        case 2:
                            hud.showMessage(this.formatText(56, this.stats.name), 1, 20);
                            break;
                        case 3:
                            hud.showMessage(this.formatText(57, this.stats.name), 1, 20);
                            break;
                        default:
                            hud.showMessage(this.formatText(70, this.stats.name), 1, 20);
                            break;
                        }

                        this.squad.stats.shots++;
                    } else if (this.isInOwnThird()) {
                        // In its own third a volley is a clearance: more power and lift, and a
                        // heading facing the wrong half is blended toward 90° or 270° with ±30° of
                        // randomness.
                        kickPower += 31744;
                        kickLift += 10240;
                        if (this.squad.facing == 1) {
                            if (kickHeading > 184320) {
                                kickHeading = angleMid(kickHeading, (randomBelow(1024) - 512) * 60 + 92160);
                            }
                        } else if (kickHeading < 184320) {
                            kickHeading = angleMid(kickHeading, (randomBelow(1024) - 512) * 60 + 276480);
                        }

                        hud.showMessage(this.formatText(50, this.stats.name), 1, 20);
                    }

                    // Overrides replace computed values when set. An override power is scaled by
                    // kickStrength.
                    if (this.overrideLift != Integer.MAX_VALUE) {
                        kickLift = this.overrideLift;
                    }

                    if (this.overrideHeading != Integer.MAX_VALUE) {
                        kickHeading = this.overrideHeading;
                    }

                    if (this.overridePower != Integer.MAX_VALUE) {
                        // Example: overridePower 200000 and kickStrength 819 give 159960.
                        kickPower = this.overridePower * this.kickStrength >> 10;
                    }

                    match.onTouch(this);
                    ball.kick(kickHeading, kickLift, kickPower, this.overrideSpin, this, event);
                    this.setTouchDelay(4);
                    this.openSpinWindow();
                    ball.startFlight();
                }
                this.forceContact = false;
                this.overridePower = Integer.MAX_VALUE;
                this.overrideHeading = Integer.MAX_VALUE;
                this.overrideLift = Integer.MAX_VALUE;
                this.overrideSpin = 0;
                this.kickDone = true;
            }

            if (this.animator.finished) {
                this.animator.finished = false;
                // volleyRecovery is roughly halved into extra pause ticks. The follow-up stance comes
                // from volleyNextStance.
                this.pauseTicks = 2 + volleyRecovery[this.volleyCode] * 33 / 66;
                return;
            }
            if (this.pauseTicks == 1) {
                this.setHeading(this.heading + volleyTurn[this.volleyCode]);
                // The stance comes straight from the table. Only 5 gets animation 27; every other
                // value resets to the idle pose, which forces stance 0.
                this.stance = volleyNextStance[this.volleyCode];
                switch (this.stance) {
                case 5:
                    this.playAnimation(2, 27, 1024);
                    return;
                default:
                    this.resetFrame();
                    return;
                }
            }
            break;
        case 16:
            if (this.animator.finished) {
                this.animator.finished = false;
                this.resetFrame();
                return;
            }
            break;
        default:
            this.updateExtra();
            break;
        }
    }

    protected void updateExtra() {
    }

    private void carryBall() {
        int animId = this.animator.segment;
        int frame = this.animator.step;
        // Frames past the row, or a null row, leave the ball where it was.
        if (ballOffsetX[animId] != null && frame < ballOffsetX[animId].length) {
            int forward = ballOffsetX[animId][frame];
            int side = ballOffsetZ[animId][frame];
            ball.setPosition(
                    this.posX + (forward * this.cosHeading + side * this.sinHeading >> 10),
                    this.posY + ballOffsetY[animId][frame],
                    this.posZ + (-forward * this.sinHeading + side * this.cosHeading >> 10));
        }
    }

    /**
     * Keeps passTargetLayer holding exactly the current target while carrying. The previous target is
     * removed before the new one is added.
     */
    protected final void updatePassTarget() {
        if (this.ballControl != 0) {
            boolean changed;
            // Side 0 squads without advancedControl search every tick and always sync the layer.
            // Others rely on updateTarget and sync only with advancedControl.
            if (this.squad.side == 0 && !this.squad.advancedControl) {
                targetUnit = this.squad.findTarget(this, 0);
                changed = true;
            } else {
                this.updateTarget();
                changed = this.squad.advancedControl;
            }

            if (changed && targetUnit != previousTarget) {
                if (previousTarget != null) {
                    passTargetLayer.remove(previousTarget);
                }

                if (targetUnit != null) {
                    passTargetLayer.add(targetUnit);
                }

                previousTarget = targetUnit;
            }
        }
    }

    /**
     * pauseTicks is decremented first, so checks against 1 elsewhere run on the tick before it
     * reaches 0. Stance logic runs only while no pending match action exists (-1).
     */
    public void onTick() {
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
        }

        if (ball.touchDelay > 0) {
            // While the ball's touch delay runs, every unit turns to face the ball.
            this.setHeading(this.ballBearing);
        }

        switch (match.pendingAction) {
        case -1:
            // All stance logic below runs only while the match has no pending action (-1).
            match.checkOutOfBounds(this);
            if (this.ballControl != 0) {
                switch (this.stance) {
                case 0:
                    if (this.ballControl == 1) {
                        ball.stop();
                        // A standing dribbler pulls the ball 70% of the way to a point 50 units
                        // ahead. It releases the ball once it is beyond 204800 or not playable.
                        this.pullBall(51200, 716);
                        if (this.distance <= 204800 && this.ballPlayable) {
                            break;
                        }
                        this.releaseBall(0);
                        return;
                    }
                    break;
                case 1: {
                    if (this.distance <= 204800 && this.ballPlayable) {
                        this.pullBall(this.distance, 614);
                        int reach = 692224;
                        int animId = this.animator.segment;
                        int frame = this.animator.step;
                        // Assumes the running animation has a non-null ball offset row for its
                        // frame.
                        int forward = ballOffsetX[animId][frame];
                        int side = ballOffsetZ[animId][frame];
                        if (ball.isNear(this.posX + (forward * this.cosHeading + side * this.sinHeading >> 10),
                                this.posY + ballOffsetY[animId][frame],
                                this.posZ + (-forward * this.sinHeading + side * this.cosHeading >> 10), reach)) {
                            // Example: stepLength 4096 gives a touch power of 20480 + 2048 * 2150
                            // >> 10 = 24780.
                            ball.kick(this.heading, 9216 + randomBelow(1024) * 3,
                                    20480 + (int) (this.stepLength * 33 / 66 * 2150L >> 10), 0, this, 0);
                            return;
                        }
                        break;
                    }
                    this.releaseBall(0);
                    return;
                }
                case 2:
                    // Until the kick frame, the ball is held near the foot so the contact frame
                    // finds it.
                    if (!this.kickDone && this.ballPlayable) {
                        this.pullBall(51200, 614);
                        return;
                    }
                    break;
                case 3: {
                    this.pullBall(51200, 409);
                    if (this.distance <= 204800 && this.ballPlayable) {
                        break;
                    }
                    this.releaseBall(0);
                    break;
                }
                default:
                    break;
                }
                // A unit holding the ball returns here, so none of the loose-ball or tackle logic
                // below runs for it.
                return;
            }

            switch (this.stance) {
            case 0:
                if (this.canReachBall() && ball.carrier == null) {
                    int turn;
                    // A loose ball is taken only when its heading differs from this unit's by more
                    // than 45°. Beyond 90°, the ball height selects one of two trap animations.
                    if ((turn = angleDiff(ball.heading, this.heading)) > 46080 && this.takeBall(1)) {
                        if (turn > 92160) {
                            if (ball.posY < 66560) {
                                this.tryTrap(16);
                                return;
                            }
                            if (ball.posY < 189440) {
                                this.tryTrap(17);
                                return;
                            }
                        }
                        hud.showMessage(this.stats.name, 1, 20);
                    }
                    return;
                }
                // The side 0 unit at nearestIndex keeps its own heading. All other units turn
                // toward the ball.
                if (this.squad.side != 1 && this.index == this.squad.nearestIndex) {
                    break;
                }
                this.setHeading(this.ballBearing);
                break;
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                if (this.canReachBall()) {
                    GameUnit holder;
                    // A tackle against a rival carrier needs a shorter distance and a random rating
                    // edge.
                    if ((holder = ball.carrier) == null
                            || holder.squad != this.squad && this.distance <= holder.distance
                                    && this.rating + randomBelow(300) > holder.rating) {
                        if (this.squad.side == 1) {
                            if (this.takeBall(1)) {
                                if (ball.posY < 66560) {
                                    this.tryTrap(16);
                                    return;
                                }
                                if (ball.posY < 189440) {
                                    this.tryTrap(17);
                                    return;
                                }
                                hud.showMessage(this.stats.name, 1, 20);
                                return;
                            }
                        } else if (this.takeBall(1)) {
                            hud.showMessage(this.stats.name, 1, 20);
                        }
                    }
                    return;
                }
                break;
            case 4: {
                int forward = ballOffsetX[this.animator.segment][this.animator.step];
                // The foot position uses the forward and height offsets only, ignoring the
                // sideways one.
                int footX = this.posX + (forward * this.cosHeading >> 10);
                int footY = this.posY + ballOffsetY[this.animator.segment][this.animator.step];
                int footZ = this.posZ + (-forward * this.sinHeading >> 10);
                if (this.touchedBall) {
                    if (ball.carrier == null) {
                        this.pullBall(61440, 409);
                    }
                } else if (!this.wonBall && ball.isNear(footX, footY, footZ, 4460544)) {
                    this.lastTackleTick = this.tick;
                    if (ball.carrier == null) {
                        match.onTouch(this);
                        this.touchedBall = true;
                        // Contact while pauseTicks is already running (after the slide ended) only
                        // drops the ball. Earlier contact pokes it forward with a 5-tick touch
                        // delay.
                        if (this.pauseTicks > 0) {
                            this.dropBall();
                        } else {
                            ball.kick(this.heading, 20480 + randomBelow(1024) * 5, 40960, 0, this, 0);
                            this.setTouchDelay(5);
                        }
                    } else {
                        GameUnit holder;
                        // A carried ball (mode 2) cannot be tackled free, and the carrier must
                        // pass releaseBall. On success it pauses 2 ticks.
                        if ((holder = ball.carrier).ballControl != 2 && holder.releaseBall(2)) {
                            holder.pauseTicks = 2;
                            if (this.pauseTicks > 0) {
                                this.dropBall();
                                this.touchedBall = true;
                            } else {
                                ball.kick(this.heading, 15360 + randomBelow(1024) * 5, 71680, 0,
                                        this, 0);
                                this.wonBall = true;
                                this.setTouchDelay(5);
                            }
                        }
                    }
                }

                GameUnit teammate;
                // Units of either squad within 5017600 of the foot are knocked back. A rival that
                // falls triggers a tackle event, which ends the tick.
                if ((teammate = this.squad.findNearestWithin(this, footX, footZ, 5017600)) != null) {
                    teammate.tryFall();
                }

                GameUnit rival;
                if (this.rivalSquad != null
                        && (rival = this.rivalSquad.findNearestWithin(this, footX, footZ, 5017600)) != null) {
                    int rivalMode = rival.ballControl;
                    if (rival.tryFall()) {
                        match.onTackle(this, rival, rivalMode);
                        return;
                    }
                    if ((this.touchedBall || this.wonBall) && rival.stats.position == 0) {
                        match.awardFoul(this, rival, rival.posX, rival.posZ, 3, 0);
                    }
                    return;
                }
                break;
            }
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reachable only within 69632 distance, below 140 units of height, and when the ball is slow
     * unless guard is set.
     */
    private boolean canReachBall() {
        if (this.distance <= 69632 && ball.posY <= 143360
                && (ball.distance <= 92160 || this.guard)) {
            return true;
        }
        return false;
    }

    private void pullBall(int reach, int strength) {
        if (ball.distance < 92160) {
            // Each call moves the ball a strength/1024 share of the way to a point reach ahead.
            // Example: strength 716 closes about 70% of the gap.
            ball.moveBy(
                    (this.posX + (reach * this.cosHeading >> 10) - ball.posX) * strength >> 10,
                    (this.posZ - (reach * this.sinHeading >> 10) - ball.posZ) * strength >> 10);
        }
    }

    protected final void setScript(short[] script, boolean scriptLoop) {
        // Waypoints are (x, z) pairs in whole units. The length is assumed even, and both values
        // are shifted into fixed point when used.
        this.script = script;
        this.scriptPos = 0;
        this.scriptLoop = scriptLoop;
    }

    protected final boolean followScript(int speed) {
        if (this.script != null && allowedActions[this.stance][1]) {
            int targetX;
            int targetZ;
            // 32767 marks a waypoint at the current aim point
            if (this.script[this.scriptPos] == 32767) {
                targetX = this.spotX;
                targetZ = this.spotZ;
            } else {
                targetX = this.script[this.scriptPos] << 10;
                targetZ = this.script[this.scriptPos + 1] << 10;
            }

            // scriptLoop is passed to approach as its keepSpeed flag. The script advances when
            // approach reports arrival (-1) or a squared distance under 1250.
            if (this.approach(speed, targetX, targetZ, this.scriptLoop, true, 0) < 1250) {
                if (this.scriptPos >= this.script.length - 2) {
                    this.stopScript();
                    return true;
                }

                this.scriptPos += 2;
            }
        }

        return false;
    }

    private void stopScript() {
        this.halt();
        this.script = null;
    }

    protected final void moveToSpot(int speed, int pathSet) {
        this.approach(speed, this.spotX, this.spotZ, false, false, pathSet);
    }

    protected final void moveToBall(int speed) {
        this.approach(speed, ball.posX, ball.posZ, true, true, 0);
    }

    protected final int steerTowardTarget(int speed, int baseHeading) {
        if (allowedActions[this.stance][1]) {
            int dx = this.posX - this.spotX;
            int rawAngle;
            int cappedAngle;
            // Offsets the base heading by up to ±45° in proportion to the X distance from the aim
            // point. The sign follows the squad direction.
            this.moveToward(speed, (baseHeading + ((cappedAngle = (rawAngle = (int) (((long) (int) (dx * 184320L >> 10)
                    << 10) / 2498560L)) > 46080 ? 46080 : rawAngle) < -46080 ? -46080 : cappedAngle))
                    * this.squad.direction, true, 0);
            return this.targetDistance;
        }
        return -1;
    }

    protected final void runAtGoal(int speed) {
        this.approach(speed, 0, -this.squad.goalLineZ, true, true, 0);
    }

    protected final int approach(int speed, int targetX, int targetZ, boolean keepSpeed, boolean direct, int pathSet) {
        if (allowedActions[this.stance][1]) {
            int dx = targetX - this.posX;
            int dz = targetZ - this.posZ;
            int cellX = dx >> 10;
            int cellZ = dz >> 10;
            // The squared distance is in whole units. The default arrival range of 1250 is about
            // 35 units. Standing units use the per-position range instead.
            int distanceSq = cellX * cellX + cellZ * cellZ;
            int arriveRange = 1250;
            if (this.stance == 0) {
                arriveRange = arriveRanges[this.stats.position];
            }

            if (distanceSq > arriveRange) {
                if (!keepSpeed) {
                    int factor;
                    // Without keepSpeed, the speed scales with distSq / 625, capped at 2048.
                    // Example: 640000 gives 1024 (full speed), 1280000 doubles it, and 10000
                    // leaves 16/1024.
                    speed = speed * ((factor = distanceSq / 625) > 2048 ? 2048 : factor) >> 10;
                }

                this.moveToward(speed, atan2Fixed(dx, dz), direct, pathSet);
                return distanceSq;
            }
        }
        // Arriving within range, or not being allowed to run, halts the unit and returns -1.
        this.halt();
        return -1;
    }

    private void moveToward(int speed, int direction, boolean direct, int pathSet) {
        // A carrier pressed by a nearby rival blends its direction toward an evasive heading. The
        // weight is 2 * (skill - 512), floored at 0. The evasive heading is flipped by 180°
        // when it would lead past X ±2191360.
        if (this.ballControl == 1 && this.rivalSquad != null && this.rivalSquad.findNearest(this, direction, true) != null
                && this.targetDistance < evadeRanges[this.stats.position]) {
            int evade;
            int evadeCos = FootballGame.cosLookup(evade = angleMid(direction, this.nearestBearing + 184320));
            if (this.posX > 2191360) {
                if (evadeCos > 0) {
                    evade += 184320;
                }
            } else if (this.posX < -2191360 && evadeCos < 0) {
                evade += 184320;
            }

            int margin = this.skill - 512;
            int weight;
            // Example: skill 768 gives a weight of 512, halfway between the wanted direction and
            // the evasive one. Skill 512 or lower gives no evasion.
            direction = angleLerp(direction, evade, (weight = margin + margin) < 0 ? 0 : weight);
        }

        int moveSpeed;
        if ((moveSpeed = speed << 10 >> 10) < 640) {
            if (this.ballControl != 1) {
                int rawSpeed;
                // Example: speed 100 gives (260 << 12) >> 10 = 1040. Speeds of 128 or more reach
                // the 1152 cap.
                int walkSpeed = (rawSpeed = moveSpeed + 160 << 12 >> 10) > 1152 ? 1152 : rawSpeed;
                if (direct) {
                    this.tryMoveTo(7, 3, walkSpeed, direction);
                    return;
                }

                // Pick the stepping direction closest to the current facing.
                int best = angleDiff(this.ballBearing, direction);
                int diffBack90 = angleDiff(this.ballBearing, direction - 92160);
                int diffFwd90 = angleDiff(this.ballBearing, direction + 92160);
                int diff180 = angleDiff(this.ballBearing, direction + 184320);
                int diffBack45 = angleDiff(this.ballBearing, direction - 46080);
                int diffFwd45 = angleDiff(this.ballBearing, direction + 46080);
                int diffBack135 = angleDiff(this.ballBearing, direction - 138240);
                int diffFwd135 = angleDiff(this.ballBearing, direction + 138240);
                int choice = 0;
                if (best > diffBack90) {
                    best = diffBack90;
                    choice = 1;
                }
                if (best > diffFwd90) {
                    best = diffFwd90;
                    choice = 2;
                }
                if (best > diff180) {
                    best = diff180;
                    choice = 3;
                }
                if (best > diffBack45) {
                    best = diffBack45;
                    choice = 4;
                }
                if (best > diffFwd45) {
                    best = diffFwd45;
                    choice = 5;
                }
                if (best > diffFwd135) {
                    best = diffFwd135;
                    choice = 6;
                }
                if (best > diffBack135) {
                    choice = 7;
                }

                this.tryMoveTo(stepStances[choice], stepAnims[pathSet][choice], walkSpeed,
                        direction + stepHeadings[choice]);
                return;
            }
            // A dribbler never walks: slow requests are raised to the 640 running minimum.
            moveSpeed = 640;
        }

        // Running is capped at 1228, and tryMoveTo may cap it further on a stance change.
        this.tryMoveTo(1, 11, moveSpeed > 1228 ? 1228 : moveSpeed, direction);
    }

    protected final int spotDistanceSq() {
        // Whole units, like approach, so the result can be compared with the same arrival ranges.
        int dx = this.spotX - this.posX >> 10;
        int dz = this.spotZ - this.posZ >> 10;
        return dx * dx + dz * dz;
    }

    /**
     * Sets the ball's touch delay after a kick; the squad counts it down each tick.
     */
    protected final void setTouchDelay(int ticks) {
        ball.touchDelay = ticks;
    }

    /**
     * Keeps takeBall from taking the ball for the given number of ticks.
     */
    private void blockTouch(int ticks) {
        this.nextTouchTick = this.tick + ticks;
    }

    protected final void pauseFor(int ticks) {
        this.halt();
        // halt can fail in a stance that may not return to 0. pauseTicks is set anyway.
        this.pauseTicks = ticks;
    }

    public abstract void updateSupportAttack();

    public abstract void updateReceiver();

    public abstract void updateKeyControlled();

    public abstract void updateAutoControlled();

    public abstract void updateHaltedReceiver();

    public abstract void updateSupportDefence();

    /**
     * updatePassTarget calls this and then compares the static targetUnit with previousTarget.
     */
    public abstract void updateTarget();

    protected final void announcePass() {
        int messageId = 64;
        // Half the time message 65 replaces 64.
        if (this.chance(50, 100)) {
            messageId = 65;
        }

        hud.showMessage(this.formatText(messageId, this.stats.name), 1, 20);
    }

    private void announceShot() {
        // After a pass attempt that had a target, text 88 is shown and the shot is not counted.
        if (this.hadPassTarget) {
            hud.showMessage(getText(88), 1, 20);
            return;
        }
        hud.showMessage(this.formatText(70, this.stats.name), 1, 20);
        this.squad.stats.shots++;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets any throwable, checked or not, leave without a throws
        // clause. The RuntimeException return type lets callers write throw rethrow(t), so the
        // compiler sees the block end.
        throw (T) thrown;
    }
}
