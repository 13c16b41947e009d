import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Base class for every field unit. It holds shared tables loaded from "pconst.bin", per-unit
 * ball-handling state and the tick-by-tick stance machine. Positions and scales are fixed point
 * with 10 fraction bits, so 1024 means 1.0. Angles are degrees shifted left by 10, so 92160 is 90°
 * and 184320 is 180°.
 */
public abstract class GameUnit extends MapObject implements LayerItem {

    private static Tileset             tileMap;
    private static SpriteSheet         terrainSprites;
    private static SpriteSheet         vehicleSprites;
    static int[]                       colorPalette;
    private static int[][]             frameTable;
    private static short[][]           shortTableA;
    static short[][]                   shortTableB;
    static short[]                     speedTable;
    private static int[][]             frameOffsets;
    private static byte[]              spriteIndex;
    private static Image               healthBarImage;
    private static int                 smokeHalfWidth;
    private static int                 smokeHalfHeight;
    /**
     * Quarter turns in degrees, indexed the same way as the four smoke images in paintLayer case
     * 4.
     */
    private static int[]               rotationAngles = { 0, 270, 180, 90 };
    private static int                 aimLeft;
    private static int                 aimTop;
    private static int                 aimRight;
    private static int                 aimBottom;
    private static int                 rightReach;
    private static int                 leftReach;
    private static int                 bottomReach;
    private static int                 topReach;
    private static Image[]             rotatedImages;
    private static int                 iconWidth;
    private static int                 iconHeight;
    private static Image[]             explosionImages;
    int                                explosionFrame;
    private static Image               smokeImage;
    private static RenderLayer            unitList;
    private static RenderLayer            teamList;
    static boolean                     boundsEnabled;
    boolean                            smokeShown;
    static int[][]                     offsetX;
    static int[][]                     offsetY;
    static int[][]                     offsetZ;
    private static byte[]              frameLengths;
    private static int[]               frameScale;
    private static int                 frameCountLimit;
    static int[][]                     shellPathX;
    static int[][]                     shellPathY;
    static byte[]                      fireCodes;
    static byte[]                      burstCodes;
    private static byte[]              shellTiles;
    private static byte[]              shellTypes;
    private static int[]               shellBaseScale;
    private static int[]               shellMotionX;
    private static int[]               shellMotionY;
    private static int[]               shellMinSpread;
    private static int[]               shellMaxSpread;
    private static int[]               shellMinHeight;
    private static int[]               shellMaxHeight;
    private static int[]               shellDelay;
    private static int[]               shellSpeed;
    private static byte[]              shellMode;
    private static byte[]              shellNextState;
    private static int[]               shellDelayOffset;
    private static byte[]              shellEvent;
    static byte[]                      shellAngles;
    static byte[]                      shellFlags;
    static int[]                       shellTileX;
    static int[]                       shellTileY;
    static int[]                       shellTileZ;
    static byte[]                      shellColumns;
    static byte[]                      shellRows;
    static byte[][]                    shellFrames;
    static byte[][]                    shellPaths;
    static byte[][]                    shellStates;
    static byte[][]                    shellTargets;
    static int                         shellMaxRange;
    static int                         aimSpread;
    static byte[]                      shellTicks;
    static byte[]                      shellSounds;
    static int                         shellCount;
    static int                         shellScale;
    static int                         shellRate;
    static int                         shellSpacing;
    static byte[][][]                  pathGroups;
    static int                         pathStep;
    private static int[]               actionCosts;
    static boolean[][]                 allowedActions;
    /**
     * Heading in degrees << 10 for each cell of the 3x3 input grid (inputDirection 0..8, where 4
     * means no direction). aimAngle adds 45° to the value.
     */
    private static int[]               aimOffsets = { 138240, 92160, 46080, 184320, -1024, 0, 230400, 276480,
        322560 };
    /**
     * Indexed directly by frameOffset, so frameOffset must stay within 0..7.
     */
    private static int[]               laneOrder = { 5, 2, 1, 0, 3, 6, 7, 8 };
    private static byte[][]            aimRows;
    /**
     * Indexed [new input direction][previous input direction]. The value becomes aimStrength
     * whenever the aim changes while carrying the ball.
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
    private static int[]               sightRanges = { 900, 3600, 3600, 3600 };
    private static final int[]         hitScales = { 1024, 970, 1000 };
    static final int[]                 distanceScales = { 716, 819, 921, 1024, 1228 };
    /**
     * Squared distance, compared with targetDistance, under which a carrier in moveToward starts
     * blending in an evasive heading. It is indexed by stats.position.
     */
    private static int[]               pursueRanges = { 122500, 40000, 32400, 22500 };
    static final int[]                 rangeSquares = { 250000, 160000, 90000, 40000 };
    private static int[]               idleFrames = { 1, 6 };
    private static int[]               chargeFrames = { 0, 3 };
    private static int[]               holdFrames = { 1, 4 };
    private static int[]               spawnScales = { 1228, 1152 };
    private static int[]               moveStances;
    static final int[][]               zoneTable = { { 0, 34 }, { 35, 35 } };
    private static int[][]             pathDirs;
    private static int[]               offsetTable;
    static Panel                       soundPlayer;
    static MatchScreen                 battleField;
    private static int                 holdCounter;
    StatRecord                         stats;
    private int                        rangeScaleBase;
    private int                        rangeScale;
    int                                scaleFactor;
    int                                speedScaled;
    private int                        rotationStep;
    private int                        spinRate;
    int                                shellOffset;
    int                                burst;
    boolean                            fireDone;
    private boolean                    canFire;
    private int                        retargetTick = 0;
    private boolean                    pendingLeft;
    private boolean                    pendingRight;
    int                                lastShotTick;
    private int                        bestShell;
    private int                        shellTimer;
    private int                        shellPosX;
    private int                        shellPosY;
    private int                        shellPosZ;
    private int                        savedState;
    private int                        savedOffsetA;
    private int                        savedOffsetB;
    int                                shotHeight;
    int                                shotSide;
    int                                shotPower;
    int                                shotSpin;
    boolean                            kicking;
    boolean                            shellActive;
    int                                trajectoryType;
    int                                shellStartX;
    int                                shellStartY;
    int                                shellStartZ;
    int                                shellStep;
    int                                flightStep;
    int                                launchSpeed;
    int                                launchLift;
    int                                launchCos;
    int                                launchSin;
    int                                index;
    int                                homeY;
    // the referee's counts (MatchScreen): consecutive ticks off the pitch, fouls committed,
    // bookings (a second one is a red card)
    int                                outTicks;
    int                                foulCount;
    int                                bookings;
    int                                stance;
    TankSquad                          squad;
    TankSquad                          rivalSquad;
    int                                actionMode;
    int                                actionTimer;
    int                                cooldownEnd;
    int                                timerEnd;
    static final int[]                 unitSteps = { 50, 25, 40, 70 };
    int                                cooldown;
    int                                goalX;
    int                                goalZ;
    int                                waitTicks;
    boolean                            busy;
    int                                initialPower;
    static Resources                        controlledUnit;
    int                                distance;
    /**
     * Starts at Integer.MAX_VALUE so that any real distance compares as smaller.
     */
    int                                bestDistance = 2147483647;
    int                                desiredHeading;
    int                                targetDistance;
    int                                fallbackHeading;
    static GameUnit                    targetUnit;
    static GameUnit                    previousTarget;
    static GameUnit                    lockedTarget;
    int                                lastPosX;
    int                                lastPosY;
    int                                bonusTicks;
    boolean                            guard;
    private int                        power;
    private int                        baseSpeed;
    private int                        speedScale;
    boolean                            headingDirty;
    int                                sinHeading;
    int                                cosHeading;
    int                                attackMode;
    private boolean                    targetLocked;
    int                                inputDirection;
    private int                        lastAimIndex;
    int                                aimStrength;
    int                                spareA;
    int                                spareB;
    private int                        scriptPos;
    private short[]                    script;
    private boolean                    scriptLoop;

    static {
        int[] directionOrder = { 0, 6, 3, 5 };
        pathStep = 1945;
    }

    /**
     * Draws the body sprite with the recolor palette row chosen by anchorX. It resets the clip
     * first so that earlier clipped draws cannot cut the sprite.
     */
    public final void update() {
        int screenX = this.screenX;
        int screenY = this.screenY;
        int frame = this.animator.getFrameIndex() + this.frameOffset;
        int[] selectedFrame = frameTable[this.anchorX];
        int frameValue = frame;
        int yValue = screenY;
        int xValue = screenX;
        MapObject self = this;
        MapObject.applyClip();
        self.sprite.drawTile(xValue, yValue, frameValue, selectedFrame, self.alpha, MapObject.directGraphics);
    }

    /**
     * Applies a move of (dx, dz) and, while boundsEnabled, keeps the unit inside the play area.
     * Beyond |Z| 4741120 the Z value is hard-clamped. In the band from 4152320 to 4741120 the unit
     * is stopped at the side walls, and a unit that started inside |X| < 410624 is handled by
     * clampY only, skipping the outer X clamp.
     */
    private void clampPosition(int dx, int dz) {
        int oldX = this.posX;
        int oldZ = this.posZ;
        this.posX += dx;
        this.posZ += dz;

        if (boundsEnabled) {
            if (this.posZ < -4152320) {
                if (this.posZ < -4741120) {
                    this.posZ = -4741120;
                } else {
                    // clampX applies only when the unit was not already deep in the band, so a
                    // unit inside the band can move sideways freely there.
                    if (oldZ > -4367360) {
                        this.clampX(oldX);
                    }

                    // The early return skips the ±3148800 X clamp below. This is why units inside
                    // the central opening are bounded by clampY only.
                    if (oldX < 410624 && oldX > -410624) {
                        this.clampY(oldZ);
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
                        this.clampY(oldZ);
                        return;
                    }
                }
            }

            // Outer side limits apply to every unit that did not take the early return above.
            if (this.posX < -3148800) {
                this.posX = -3148800;
            } else if (this.posX > 3148800) {
                this.posX = 3148800;
            }
        }
    }

    /**
     * Stops a crossing of the lines at ±410624 and ±308224 from whichever side the unit was on
     * before the move. Example: oldX = 500000 and a new posX of 400000 is pushed back to 410624.
     */
    private void clampX(int oldX) {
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

    /**
     * Same crossing rule along Z for the lines at ±4367360 and ±4264960. A unit is stopped on the
     * side it came from.
     */
    private void clampY(int oldY) {
        if (posZ > -4367360 && oldY <= -4367360) {
            posZ = -4367360;
        }

        if (posZ < 4367360 && oldY >= 4367360) {
            posZ = 4367360;
        }

        if (posZ < -4264960 && oldY >= -4264960) {
            posZ = -4264960;
        }

        if (posZ > 4264960 && oldY <= 4264960) {
            posZ = 4264960;
        }
    }

    public final boolean isActive() {
        return inScene;
    }

    /**
     * Draws one overlay layer for this unit. Layer 0 is the ground sprite, drawn only when alpha
     * is 128 or more. Layer 1 is a vehicle sprite that cycles with tick % 8. Layer 2 is the bar
     * pair. Layer 3 is an explosion frame. Layer 4 is four smoke puffs. Off-screen units in layers
     * 1 and 2 get an edge marker instead.
     */
    public final void paintLayer(int layer) {
        switch (layer) {
        case 0:
            if (alpha >= 128) {
                terrainSprites.draw(screenX, screenY, spriteIndex[animator.getFrameIndex() + frameOffset], 0,
                        screenGraphics, directGraphics);
            }

            return;

        case 1:
            // Uses the sprite centre in fixed point, half the size shifted into the 10-bit
            // fraction, for the visibility test.
            int tileX = screenX + ((vehicleSprites.width >> 1) << 10);
            int tileY = screenY + ((vehicleSprites.height >> 1) << 10);

            if (tileX > clipRightFixed || tileX < clipXFixed || tileY > clipBottomFixed || tileY < clipYFixed) {
                GameUnit.drawMarker(tileX, tileY, 2);
                return;
            }

            vehicleSprites.draw(screenX, screenY, tick % 8, 0, screenGraphics, directGraphics);
            return;

        case 2:
            int screenCenterX = screenX + ((tileMap.tileWidth >> 1) << 10);
            int screenCenterY = screenY + ((tileMap.tileHeight >> 1) << 10);
            int leftBound;
            int rightBound;
            int topBound;

            // 5120 and 15360 are 5 and 15 pixels in fixed point. The bar pair sits 15 pixels above
            // the centre with one half on each side of it.
            if ((leftBound = screenCenterX - 5120 >> 10) >= clipRight || (rightBound = screenCenterX + 5120 >> 10) <= clipX
                    || (topBound = screenCenterY - 15360 >> 10) <= clipY || topBound >= clipBottom) {
                // smokeShown is cleared while the unit is off-screen. handleInput reads this flag
                // and ignores action keys while it is false.
                smokeShown = false;
                GameUnit.drawMarker(screenCenterX, screenCenterY, 0);
                return;
            }

            // phaseA selects which half-width strip of the bar image shows through the clip.
            int smokeOffset = phaseA * smokeHalfWidth;
            screenGraphics.clipRect(leftBound - smokeHalfWidth, topBound - smokeHalfHeight, smokeHalfWidth,
                    smokeHalfHeight);
            screenGraphics.drawImage(healthBarImage, leftBound + smokeOffset, topBound, 40);
            applyClip();
            screenGraphics.clipRect(rightBound, topBound - smokeHalfHeight, smokeHalfWidth, smokeHalfHeight);
            // The right half is drawn mirrored through directGraphics so that both halves come
            // from one image.
            directGraphics.drawImage(healthBarImage, rightBound - smokeOffset, topBound, 36, 8192);
            smokeShown = true;
            return;

        case 3:
            int explosionCenterX = screenX + ((tileMap.tileWidth >> 1) << 10);
            int explosionY = screenY;
            screenGraphics.drawImage(explosionImages[explosionFrame], explosionCenterX >> 10, explosionY >> 10, 33);
            return;

        case 4:
            // Smoke is drawn only while phaseA is positive.
            if (phaseA <= 0)
                return;

            int smokeBaseX = screenX + ((tileMap.tileWidth >> 1) << 10);
            int smokeBaseY = screenY + ((tileMap.tileHeight >> 1) << 10);
            Image smokeImg = smokeImage;
            int smokeY = smokeBaseY;
            int smokeX = smokeBaseX;

            for (int i = 0; i < 4; i++) {
                int drawX;
                int drawY;

                switch (i) {
                case 0:
                    // 26132 is about 25.5 pixels in fixed point. The four puffs are placed left,
                    // below, right and above the centre, each rotated by the matching
                    // rotationAngles entry.
                    drawX = smokeX - 26132;
                    drawY = smokeY;
                    break;
                case 1:
                    drawX = smokeX;
                    drawY = smokeY + 26132;
                    break;
                case 2:
                    drawX = smokeX + 26132;
                    drawY = smokeY;
                    break;
                default:
                    drawX = smokeX;
                    drawY = smokeY - 26132;
                    break;
                }

                directGraphics.drawImage(smokeImg, drawX >> 10, drawY >> 10, 3, rotationAngles[i]);
            }
            break;

        default:
            break;
        }
    }

    // Draws an edge arrow pointing toward an off-screen position.
    private static void drawMarker(int tileX, int tileY, int variant) {
        // The marker is placed where the line from the origin to the target crosses the inset
        // screen border. The longer axis decides which edge is used.
        int originDx = 0;
        int originDy = 0;
        int markerAngle = -1;
        int dx = tileX - originX;
        int dy = tileY - originY;

        if (Math.abs(dx) > Math.abs(dy)) {
            // Avoids a divide by zero. The longer axis can be 0 only when both deltas are 0.
            if (dx == 0) {
                dx = 1;
            }

            if (tileX > aimRight) {
                originDx = aimRight >> 10;
                // Scales the other coordinate by reach/dx so the marker lands on the same ray. The
                // long intermediate avoids overflow of the << 10.
                originDy = originY + (int) ((long) ((int) (((long) rightReach << 10) / dx)) * dy >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            } else if (tileX < aimLeft) {
                originDx = aimLeft >> 10;
                originDy = originY + (int) ((long) ((int) (((long) leftReach << 10) / dx)) * dy >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            }
        } else {
            if (dy == 0) {
                dy = 1;
            }

            if (tileY > aimBottom) {
                originDy = aimBottom >> 10;
                originDx = originX + (int) ((long) ((int) (((long) bottomReach << 10) / dy)) * dx >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            } else if (tileY < aimTop) {
                originDy = aimTop >> 10;
                originDx = originX + (int) ((long) ((int) (((long) topReach << 10) / dy)) * dx >> 10) >> 10;
                markerAngle = atan2Fixed(dx, dy) >> 10;
            }
        }

        // markerAngle stays -1 when the point is inside the border on the tested axis, and then
        // nothing is drawn.
        if (markerAngle >= 0) {
            int drawX = originDx - (iconWidth >> 1);
            int drawY = originDy - (iconHeight >> 1);
            // variant + phaseA indexes rotatedImages, which has four entries. Callers pass variant
            // 0 or 2, so phaseA must be 0 or 1 here.
            Image image = rotatedImages[variant + phaseA];
            // Each 90° quadrant uses strips in 15° steps. Example: an angle of 100 gives quadrant
            // 1 and strip (10 / 15) = 0.
            int offset = (markerAngle % 90 / 15) * iconWidth;
            screenGraphics.clipRect(drawX, drawY, iconWidth, iconHeight);

            // The quadrant picks the rotation. The clip rectangle set above limits drawing to one
            // icon, so the strip offset selects which frame shows.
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

    /**
     * Reads the shared tables. The readTable calls must stay in exactly the order the data is
     * stored in "pconst.bin", because each call consumes the next table. Any failure is rethrown
     * unchanged as an unchecked throwable.
     */
    public static void loadAssets() {
        try {
            DataInputStream stream = new DataInputStream(openResource("pconst.bin"));
            shortTableA = (short[][]) readTable(2, 1, stream);
            shortTableB = (short[][]) readTable(2, 1, stream);
            byte[][] flags = (byte[][]) readTable(1, 0, stream);
            // flags[0].length is used for every row, so the table is expected to be rectangular
            // and to have at least one row.
            allowedActions = new boolean[flags.length][flags[0].length];

            for (int row = 0; row < flags.length; ++row) {
                for (int col = 0; col < flags[row].length; ++col) {
                    allowedActions[row][col] = flags[row][col] != 0;
                }
            }

            actionCosts = (int[]) readTable(0, 3, stream);
            speedTable = (short[]) readTable(0, 1, stream);
            frameOffsets = (int[][]) readTable(2, 3, stream);
            spriteIndex = (byte[]) readTable(0, 0, stream);
            // One recolor palette row per anchorX value, filled by applyAnimationFrame.
            frameTable = new int[0x1C][0x31];
            DataInputStream colorStream = new DataInputStream(openResource("allcolors.bin"));
            colorPalette = (int[]) readTable(0, 2, colorStream);
            colorStream.close();
            tileMap = (Tileset) Level.assets[0];
            terrainSprites = (SpriteSheet) Level.assets[1];
            vehicleSprites = (SpriteSheet) Level.assets[2];
            // Level.items must already be loaded, because entries 0..2 are cast to their expected
            // types here.
            unitList = camera.layer(2);
            teamList = camera.layer(1);
            healthBarImage = getImage(16);
            smokeHalfHeight = healthBarImage.getHeight();
            // The bar image holds two halves side by side, so half the width is one strip.
            smokeHalfWidth = healthBarImage.getWidth() / 2;
            rotatedImages = new Image[4];
            rotatedImages[0] = getImage(17);
            // Variants 1 and 3 are color-filtered copies of variants 0 and 2. Variant 3 is derived
            // from 2, so 2 must be built first.
            rotatedImages[1] = new ColorFilter(1843, 0, 0, 921, 1024, -2560, 921, -2560, -2560)
                    .transformImage(rotatedImages[0]);
            rotatedImages[2] = new ColorFilter(921, 102, 0, 921, 102, 0, 0, 0, 1024).transformImage(rotatedImages[0]);
            rotatedImages[3] = new ColorFilter(1843, 0, 0, 921, 1024, -2560, 921, -2560, -2560)
                    .transformImage(rotatedImages[2]);
            // The marker image holds 7 frames side by side.
            iconWidth = rotatedImages[0].getWidth() / 7;
            iconHeight = rotatedImages[0].getHeight();
            // Markers are placed 8 pixels inside the clip rectangle. The reaches are measured from
            // the origin and are used by drawMarker. The clip and origin must therefore be set
            // before this method runs.
            aimLeft = clipX + 8 << 10;
            aimTop = clipY + 8 << 10;
            aimRight = clipRight - 8 << 10;
            aimBottom = clipBottom - 8 << 10;
            rightReach = aimRight - originX;
            leftReach = aimLeft - originX;
            bottomReach = aimBottom - originY;
            topReach = aimTop - originY;
            explosionImages = new Image[2];
            explosionImages[0] = getSprite(1, 3);
            explosionImages[1] = getSprite(1, 2);
            smokeImage = getSprite(2, 4);
            smokeImage.getWidth();
            smokeImage.getHeight();
            // The offset tables are read here, after images are loaded, because this is their
            // position in the file. Do not move these reads.
            offsetX = (int[][]) readTable(2, 3, stream);
            offsetY = (int[][]) readTable(2, 3, stream);
            offsetZ = (int[][]) readTable(2, 3, stream);

            for (int row = 0; row < offsetX.length; ++row) {
                // Rows may be null, meaning no offsets for that animation. A non-null X row
                // assumes matching Y and Z rows.
                if (offsetX[row] != null) {
                    for (int col = 0; col < offsetX[row].length; ++col) {
                        // Each offset is scaled by 3 (3072 / 1024). Example: 100 becomes 300.
                        offsetX[row][col] = (int) (offsetX[row][col] * 3072L >> 10);
                        offsetY[row][col] = (int) (offsetY[row][col] * 3072L >> 10);
                        offsetZ[row][col] = (int) (offsetZ[row][col] * 3072L >> 10);
                    }
                }
            }

            frameLengths = (byte[]) readTable(0, 0, stream);
            frameScale = (int[]) readTable(0, 3, stream);
            aimRows = (byte[][]) readTable(1, 0, stream);
            moveStances = (int[]) readTable(0, 2, stream);
            pathDirs = (int[][]) readTable(1, 2, stream);
            offsetTable = (int[]) readTable(0, 3, stream);
            // The group count is stored as an unsigned short, followed by that many tables.
            int groupCount = stream.readUnsignedShort();
            pathGroups = new byte[groupCount][][];

            for (int group = 0; group < groupCount; ++group) {
                pathGroups[group] = (byte[][]) readTable(1, 0, stream);
            }

            fireCodes = (byte[]) readTable(0, 0, stream);
            burstCodes = (byte[]) readTable(0, 0, stream);
            shellTiles = (byte[]) readTable(0, 0, stream);
            shellTypes = (byte[]) readTable(0, 0, stream);
            shellBaseScale = (int[]) readTable(0, 3, stream);
            shellMotionX = (int[]) readTable(0, 3, stream);
            shellMotionY = (int[]) readTable(0, 3, stream);
            shellMinSpread = (int[]) readTable(0, 3, stream);
            shellMaxSpread = (int[]) readTable(0, 3, stream);
            shellMinHeight = (int[]) readTable(0, 3, stream);
            shellMaxHeight = (int[]) readTable(0, 3, stream);
            shellDelay = (int[]) readTable(0, 3, stream);
            shellSpeed = (int[]) readTable(0, 3, stream);
            shellMode = (byte[]) readTable(0, 0, stream);
            shellNextState = (byte[]) readTable(0, 0, stream);
            shellDelayOffset = (int[]) readTable(0, 3, stream);
            shellEvent = (byte[]) readTable(0, 0, stream);
            shellAngles = (byte[]) readTable(0, 0, stream);
            shellFlags = (byte[]) readTable(0, 0, stream);
            shellRows = (byte[]) readTable(0, 0, stream);
            shellTileX = (int[]) readTable(0, 3, stream);
            shellTileY = (int[]) readTable(0, 3, stream);
            shellTileZ = (int[]) readTable(0, 3, stream);
            shellColumns = (byte[]) readTable(0, 0, stream);
            shellFrames = (byte[][]) readTable(1, 0, stream);
            shellPaths = (byte[][]) readTable(1, 0, stream);
            shellStates = (byte[][]) readTable(1, 0, stream);
            shellTargets = (byte[][]) readTable(1, 0, stream);
            // The maximum range is scaled by 3, the same as the offsets above.
            shellMaxRange = (int) (stream.readInt() * 3072L >> 10);
            aimSpread = atan2Fixed(359424, -shellMaxRange);
            shellTicks = (byte[]) readTable(0, 0, stream);
            shellSounds = (byte[]) readTable(0, 0, stream);
            shellPathX = (int[][]) readTable(1, 3, stream);
            shellPathY = (int[][]) readTable(1, 3, stream);
            stream.close();
            // Every shell path is assumed to have as many steps as path 0. updateState caps the
            // step index at this limit.
            frameCountLimit = shellPathX[0].length;
            shellCount = shellPaths[0].length;
            shellScale = shellPaths.length;
            // Per-step spacing is derived from the table shape. Example: 4 shells give 860160 / 4
            // = 215040.
            shellRate = 860160 / shellCount;
            shellSpacing = 266240 / shellScale;
        } catch (Throwable t) {
            // rethrow never returns normally. The throw keyword only satisfies the compiler.
            throw rethrow(t);
        }
    }

    /**
     * Drops references to the shared tables and statics so they can be collected. loadAssets
     * must run again before units are used. shellMaxRange, shellMinRange and the derived counts
     * keep their values.
     */
    public static void release() {
        Tileset.pixelBuffer = null;
        shortTableA = null;
        shortTableB = null;
        allowedActions = null;
        actionCosts = null;
        spriteIndex = null;
        explosionImages = null;
        smokeImage = null;
        aimRows = null;
        fireCodes = null;
        burstCodes = null;
        shellTiles = null;
        shellTypes = null;
        shellBaseScale = null;
        shellMotionX = null;
        shellMotionY = null;
        shellMinSpread = null;
        shellMaxSpread = null;
        shellMinHeight = null;
        shellMaxHeight = null;
        shellDelay = null;
        shellSpeed = null;
        shellMode = null;
        shellNextState = null;
        shellDelayOffset = null;
        shellEvent = null;
        shellTicks = null;
        shellSounds = null;
        shellRows = null;
        speedTable = null;
        frameOffsets = null;
        colorPalette = null;
        frameTable = null;
        healthBarImage = null;
        rotatedImages = null;
        unitList = null;
        teamList = null;
        tileMap = null;
        terrainSprites = null;
        vehicleSprites = null;
        offsetX = null;
        offsetY = null;
        offsetZ = null;
        frameLengths = null;
        frameScale = null;
        moveStances = null;
        pathDirs = null;
        offsetTable = null;
        pathGroups = null;
        shellPathX = null;
        shellPathY = null;
        shellAngles = null;
        shellFlags = null;
        shellTileX = null;
        shellTileY = null;
        shellTileZ = null;
        shellColumns = null;
        shellFrames = null;
        shellPaths = null;
        shellStates = null;
        shellTargets = null;
        soundPlayer = null;
        battleField = null;
        controlledUnit = null;
        refreshBoard();
    }

    public static void refreshBoard() {
        lockedTarget = null;
        targetUnit = null;
        previousTarget = null;
    }

    /**
     * Sets the animator, home slot and squads. updateRange must run after stats is set, because it
     * reads the stat fields.
     */
    public GameUnit(StatRecord stats, int x, int y, TankSquad squad, TankSquad rivalSquad, int flags) {
        super(flags);
        this.stats = stats;
        animator = new Event(this, 4, shortTableA, shortTableB, false, true);
        index = x;
        homeY = y;
        stance = 0;
        this.squad = squad;
        this.rivalSquad = rivalSquad;
        posY = 0;
        initialPower = this.stats.totalStats();
        rangeScaleBase = 102400;
        updateRange();
        lastPosX = 0;
        lastPosY = 0;
    }

    /**
     * Builds this unit's palette row from bit fields in appearance. Bits 0-1 choose slotA, bits 2-4
     * choose slotB and bits 5-6 choose slotC. Example: appearance = 0x25 gives slotA 45 + 1*3 = 48,
     * slotB 0 + 1*3 = 3 and slotC 21 + 1*6 = 27.
     */
    public final void applyAnimationFrame() {
        int[] selected = frameTable[anchorX];
        StatRecord record = this.stats;
        int[] palette = GameUnit.colorPalette;
        int[] destination = selected;
        int[] source = palette;
        StatRecord rec = record;
        int slotA = 45 + (rec.appearance & 3) * 3;
        int slotB = 0 + (rec.appearance >> 2 & 7) * 3;
        int slotC = 21 + (rec.appearance >> 5 & 3) * 6;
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

        // The squad palette sprite may overwrite entries after the per-unit colors are copied.
        squad.club.copyKitColors(this.stats.position, squad.altKit, GameUnit.colorPalette, selected);
    }

    /**
     * Clears per-possession state. The override fields use Integer.MAX_VALUE to mean not set,
     * which case 15 of updateState checks for. holdCounter is static, so resetting one unit clears
     * it for all units.
     * TankSquad calls it after placing a unit directly (walk-out, kick-off, substitution), which
     * also ends a goal celebration (stance 6).
     */
    public void commitPosition() {
        actionMode = 0;
        pendingLeft = false;
        pendingRight = false;
        shellActive = false;
        actionTimer = 0;
        cooldownEnd = 0;
        timerEnd = 0;
        cooldown = 0;
        waitTicks = 0;
        // 4 is the centre cell of the input grid, meaning no direction.
        lastAimIndex = 4;
        aimStrength = 0;
        resetFrame();
        power = 0;
        busy = false;
        bonusTicks = 0;
        spareB = 0;
        shotPower = 2147483647;
        shotSide = 2147483647;
        shotHeight = 2147483647;
        shotSpin = 0;
        guard = false;
        GameUnit.holdCounter = 0;
        stopScript();
    }

    public final void resetPower() {
        this.power = 0;
    }

    /**
     * Only the upper bound of 100000 is enforced here. tryAirstrike enforces the lower bound of
     * -100000.
     */
    public final void addPower(int amount) {
        power += amount;
        power = power > 100000 ? 100000 : power;
    }

    /**
     * Maps power from -100000..100000 onto -50..50. Example: 0 gives 0, 100000 gives 50 and
     * -100000 gives -50.
     */
    public final int thrustPercent() {
        return (power - -100000) * 100 / 200000 - 50;
    }

    protected final void playAnimation(int mode, int animId, int speedScale) {
        this.speedScale = speedScale;
        this.startAnimation(mode, animId, speedTable[animId], this.squad.busy);
    }

    protected final void playAnimationFast(int animId, int speed) {
        this.speedScale = 1024;
        this.startAnimation(2, animId, speed, this.squad.busy);
    }

    /**
     * Remembers the raw animator scale in baseSpeed so tryMoveTo can rescale it later without
     * compounding. spinRate follows the scaled value.
     */
    public final void onLoop() {
        this.baseSpeed = this.animator.increment;
        this.animator.increment = this.animator.increment * this.speedScale >> 10;
        this.spinRate = this.rangeScale * this.animator.increment / 512;
        this.rotationStep = frameScale[this.animator.segment];
    }

    /**
     * Updates the cached sin and cos only when the heading changes. A rotate request queued by
     * headingDirty is sent even when the heading is unchanged, then cleared.
     */
    public final void setHeading(int newHeading) {
        if (newHeading != this.heading) {
            this.setAngle(newHeading);
            int current = this.heading;
            this.sinHeading = FootballGame.sinLookup(current);
            this.cosHeading = FootballGame.cosLookup(current);
            if (this.actionMode != 0) {
                this.headingDirty = true;
            }
        }

        if (this.headingDirty) {
            // 358400 is 350 units, projected along the current heading.
            viewport.setOffset((int) (358400L * this.cosHeading >> 10),
                    (int) (-358400L * this.sinHeading >> 10));
            this.headingDirty = false;
        }
    }

    protected final void updateHeading() {
        this.setHeading(atan2Fixed(-this.posX, -this.squad.centerY - this.posZ));
    }

    /**
     * Releases the ball if this unit is carrying it (actionMode 1 or 2). It fails before readyAt.
     * A release in mode 2 also drops the ball. delay sets how long before tryFire can succeed
     * again.
     */
    public final boolean tryAttack(int delay) {
        if (this.tick >= this.timerEnd) {
            switch (this.actionMode) {
            case 1:
                break;
            case 2:
                this.dropBall();
                break;
            default:
                return false;
            }

            this.cooldownEnd = this.tick + delay;
            this.actionMode = 0;
            Resources ball = controlledUnit;
            this.squad.leader = null;
            ball.controlled = null;
            // The shared lists are only updated for squads with stateB 0.
            if (this.squad.side == 0) {
                if (this.stats.position == 0) {
                    this.squad.lastTarget = null;
                    unitList.remove(this);
                }

                if (targetUnit != null) {
                    teamList.remove(targetUnit);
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
     * release it through tryAttack first. A mode 1 steal fails against a mode 2 holder.
     */
    public final boolean tryFire(int mode) {
        if (this.tick >= this.cooldownEnd) {
            battleField.onTouch(this);
            GameUnit holder;
            if ((holder = controlledUnit.controlled) != null) {
                if (mode == 1 && holder.actionMode == 2) {
                    return false;
                }

                // The release delay is roughly half of 14 ticks scaled by the squad's shot scale.
                // Example: a scale of 1024 gives 14 * 33 / 66 = 7.
                int delay = (14 * distanceScales[this.squad.lane] >> 10) * 33 / 66;
                if (!holder.tryAttack(delay)) {
                    return false;
                }

                holder.cooldown = delay;
            }

            battleField.detachBall();
            this.actionMode = mode;
            this.actionTimer = 0;
            Resources ball = controlledUnit;
            Resources sameBall = controlledUnit;
            this.squad.leader = this;
            sameBall.controlled = this;
            ball.holder = this;
            controlledUnit.pursuer = null;
            lockedTarget = null;
            // The shift and divide cancel, so this is laneOrder[frameOffset]. It sets both the
            // last aim and the current input direction.
            this.lastAimIndex = this.inputDirection = laneOrder[(this.frameOffset << 3) / 8];
            this.aimStrength = 0;
            this.power = 0;
            this.busy = false;
            controlledUnit.readyShot = false;
            // In mode 2 the ball is carried, so its position is synced to the body offset at once.
            // Any other mode releases it as a dribble.
            if (mode == 2) {
                controlledUnit.stop();
                this.syncShotPosition();
            } else {
                this.dropBall();
            }

            if (this.squad.side == 1 && this.stats.position != 0) {
                this.halt();
                // Pause length falls as rangeScale and speedScaled grow. For large products the
                // result can be small or negative.
                this.cooldown = (15 - (this.rangeScale * (this.speedScaled * 716 >> 10) >> 10 >> 10)) * 33 / 66;
            }

            this.headingDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Changes stance only if allowedActions permits the move from the current stance. When the
     * stance changes, the speed is capped by spawnScales. When the stance stays the same, only the
     * animation speed is rescaled from baseSpeed.
     */
    private boolean tryMoveTo(int targetStance, int animId, int speed, int newHeading) {
        if (allowedActions[this.stance][targetStance]) {
            this.setHeading(newHeading);
            if (this.stance != targetStance) {
                this.playAnimation(1, animId, speed > spawnScales[this.squad.side] ? spawnScales[this.squad.side]
                        : speed);
                this.stance = targetStance;
            } else {
                int newSpeed = speed;
                GameUnit self = this;
                if (this.speedScale != newSpeed) {
                    self.speedScale = newSpeed;
                    self.animator.increment = self.baseSpeed * newSpeed >> 10;
                    self.spinRate = self.rangeScale * self.animator.increment / 512;
                }
            }

            return true;
        }
        return false;
    }

    protected final boolean halt() {
        if (allowedActions[this.stance][0]) {
            resetFrame();
            return true;
        }
        return false;
    }

    protected void resetFrame() {
        setMode(0);
    }

    /**
     * Restarts the animator and forces stance 0, whatever the animation is.
     */
    protected final void setMode(int animId) {
        this.animator.reset();
        this.animator.segment = animId;
        this.animator.step = 0;
        this.stance = 0;
    }

    /**
     * Stance 16 can be entered only from stances where allowedActions allows it. There is a 40%
     * chance of a longer two-part sound.
     */
    private boolean tryDodge(int animId) {
        if (allowedActions[this.stance][16]) {
            this.playAnimation(2, animId, 1024);
            this.stance = 16;
            if (this.chance(40, 100)) {
                soundPlayer.showMessages(
                        new byte[][] { this.buildSound(48, this.stats.name), this.stats.name },
                        new short[] { 1, 1 }, 20);
            } else {
                soundPlayer.showMessage(this.stats.name, 1, 20);
            }
            return true;
        }
        return false;
    }

    /**
     * Animation 22 by default, 24 when coming from stance 1 and 23 from stance 7. A unit that was
     * carrying releases the ball. Power rises by 20000.
     */
    protected final boolean tryRetreat() {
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
            if (this.actionMode != 0) {
                this.tryAttack(2);
            }

            soundPlayer.showMessage(this.buildSound(58, this.stats.name), 1, 20);
            this.addPower(20000);
            return true;
        }
        return false;
    }

    /**
     * Moves toward the ball target when it is a different squad mate not already in animation 33,
     * otherwise toward the squad offset point. result stays -1 in the first branch, so only the
     * second branch can start animation 33, and only when within a squared distance of 90000.
     */
    protected final void tryLockOn() {
        if (allowedActions[this.stance][6]) {
            int result = -1;
            GameUnit target;
            if ((target = battleField.ballTarget) != this && target != null
                    && target.animator.segment != 33 && target.squad == this.squad) {
                this.approach(921, target.posX, target.posZ, true, true, 0);
            } else {
                result = this.approach(1024, this.squad.offsetX, this.squad.offsetY, true, true, 0);
            }
            if (result >= 0 && result < 90000) {
                this.playAnimation(0, 33, 1024);
                this.stance = 6;
            }
        }
    }

    /**
     * Places the ball and this unit for a restart. State 0 positions the unit behind the ball and
     * takes it in mode 1. State 1 puts the unit on the ball facing across the field and takes it
     * in mode 2.
     */
    protected final void startKick(int state) {
        controlledUnit.setPosition(battleField.targetX, this.posY, battleField.targetZ);
        viewport.follow(controlledUnit);
        switch (state) {
        case 0:
            controlledUnit.touchDelay = 2;
            this.placeAtTarget();
            this.resetFrame();
            this.tryFire(1);
            break;
        case 1:
            this.setHeading(atan2Fixed(-battleField.targetX, 0));
            this.posX = battleField.targetX;
            this.posZ = battleField.targetZ;
            this.setMode(31);
            this.tryFire(2);
            break;
        default:
            break;
        }

        this.setSelected(true);
        battleField.refreshView();
    }

    /**
     * Puts the unit 25 units behind the ball along its heading.
     */
    private void placeAtTarget() {
        this.posX = battleField.targetX - (int) (this.cosHeading * 25600L >> 10);
        this.posZ = battleField.targetZ + (int) (this.sinHeading * 25600L >> 10);
    }

    /**
     * Runs a menu action. Action 0 aims and shoots. Action 1 kicks from a standing carry, where
     * option 0 passes to the current target and options 1 and 2 use fixed lift and power. option
     * -1 does nothing.
     */
    private boolean tryAction(int action, int option) {
        if (option != -1) {
            battleField.endPhase(action);
            switch (action) {
            case 0:
                if (this.startPlan(option)) {
                    soundPlayer.showMessage(this.buildSound(62, this.stats.name), 1, 15);
                    return true;
                }
                break;
            case 1: {
                GameUnit self = this;
                int kicked;
                if (this.stance == 0 && self.actionMode == 2) {
                    int kickHeading = self.heading;
                    int lift = 14336;
                    int kickPower = 112640;
                    switch (option) {
                    case 0:
                        if (targetUnit != null) {
                            // Adding 180° reverses the target's own heading.
                            kickHeading = targetUnit.desiredHeading + 184320;
                            int rawPower;
                            // Power grows with the target distance and is capped at 204800.
                            // Example: distance 0 gives 1228800 * 56 >> 10 = 67200. Lift is
                            // clamped to 10240..25600.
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
                    self.tryAttack(3);
                    int normalized = normalizeAngle(kickHeading);
                    // lastTouch is recorded only for headings inside a window of about 89..271° on
                    // the negative X side, or outside it on the positive side.
                    if (self.posX < 0 ? normalized > 91136 && normalized < 277504
                            : normalized < 93184 || normalized > 275456) {
                        battleField.lastTouch = self;
                    }

                    controlledUnit.fire(normalized, lift, kickPower, 0, self, 1);
                    kicked = 1;
                } else {
                    kicked = 0;
                }

                if (kicked != 0) {
                    soundPlayer.showMessage(this.buildSound(63, this.stats.name), 1, 20);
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
     * keys are ignored while smokeShown is false. Each key flag is consumed so that one press
     * triggers once.
     */
    protected final boolean handleInput(int action) {
        this.updateInputState();
        if (this.inputDirection != 4) {
            this.setHeading(this.aimAngle());
            if (action == 0) {
                this.placeAtTarget();
            }
        }

        if (this.smokeShown) {
            if (GameCore.keyFire) {
                GameCore.keyFire = false;
                return this.tryAction(action, 0);
            }
            if (GameCore.keyStar || GameCore.keyPound) {
                GameCore.keyPound = false;
                GameCore.keyStar = false;
                return this.tryAction(action, 1);
            }
            if (GameCore.key0) {
                GameCore.key0 = false;
                return this.tryAction(action, 2);
            }
        }
        return false;
    }

    /**
     * Chooses a pass target at most once per retarget interval. The teammate ahead toward goal is
     * preferred unless a guard is close to it while the other candidate is less covered. Past the
     * line, option 0 becomes a shot at goal when the nearest guard is within a squared distance of
     * 360000.
     */
    protected final boolean chooseAndAttack(int action, int option) {
        if (this.retargetTick <= this.tick) {
            GameUnit nearestGuard = null;
            int goalBearing = atan2Fixed(-this.posX, -this.squad.centerY - this.posZ);
            GameUnit ahead = this.squad.findNearest(this, goalBearing, true);
            int newHeading = this.fallbackHeading;
            GameUnit chosen = this.squad.findNearest(this, goalBearing, false);
            if (ahead != null) {
                if (chosen == null) {
                    chosen = ahead;
                } else {
                    nearestGuard = this.rivalSquad.unitAt(ahead.posX, ahead.posZ);
                    GameUnit otherGuard = this.rivalSquad.unitAt(chosen.posX, chosen.posZ);
                    // findAt is assumed to return a unit for these positions. A null result would
                    // throw here.
                    if (nearestGuard.targetDistance >= 160000
                            || nearestGuard.targetDistance >= otherGuard.targetDistance
                            || otherGuard.targetDistance <= 360000
                            || this.targetDistance >= 640000) {
                        chosen = ahead;
                    } else {
                        newHeading = this.fallbackHeading;
                    }
                }
            } else {
                newHeading = this.fallbackHeading;
            }

            if (chosen != null && option == 0 && chosen == ahead && this.isPastLine()) {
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
                this.placeAtTarget();
                // Waits 6 ticks before the next retarget.
                this.retargetTick = this.tick + 1 + 5;
            }
        }
        return this.tryAction(action, option);
    }

    /**
     * Projects X forward by amount along the heading and clamps it to ±2293760.
     */
    protected final int offsetXByVelocity(int amount) {
        int projected = this.posX + (int) ((long) this.cosHeading * amount >> 10);
        int limit = 2293760;
        int clamped;
        if ((clamped = projected < -limit ? -limit : projected) > limit) {
            return limit;
        }
        return clamped;
    }

    /**
     * Z is subtracted along sin because the Z axis runs opposite to the angle's sine.
     */
    protected final int offsetYByVelocity(int amount) {
        int projected = this.posZ - (int) ((long) this.sinHeading * amount >> 10);
        int limit = 3947520;
        int clamped;
        if ((clamped = projected < -limit ? -limit : projected) > limit) {
            return limit;
        }
        return clamped;
    }

    /**
     * Aiming stance 2. Mode 0 remembers whether a target existed, which later picks the fire
     * sound. Animations 13 and 15 are the variants used from stance 1.
     */
    protected final boolean startPlan(int mode) {
        if (allowedActions[this.stance][2]) {
            this.attackMode = mode;
            int animId;
            switch (this.attackMode) {
            case 0:
                this.targetLocked = targetUnit != null;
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
            this.fireDone = false;
            return true;
        }
        return false;
    }

    /**
     * Needs the target within 460800 and a turn of at most 100°. lastShotTick is set to
     * Integer.MAX_VALUE until contact. Each use costs 10000 power, floored at -100000.
     */
    protected final boolean tryAirstrike() {
        if (allowedActions[this.stance][4] && this.distance < 460800
                && angleDiff(this.desiredHeading, this.heading) <= 102400) {
            int animId = 18;
            switch (this.stance) {
            case 1:
                animId = 19;
                break;
            default:
                break;
            }

            this.lastShotTick = 2147483647;
            this.playAnimation(2, animId, 1024);
            this.stance = 4;
            GameUnit self = this;
            this.power -= 10000;
            self.power = self.power < -100000 ? -100000 : self.power;
            return true;
        }
        return false;
    }

    // Picks the shot pattern whose contact point lies closest to the ball's predicted path.
    protected final boolean tryShellPattern(byte[] codes, int offsetA, int offsetB) {
        // Only possible while nobody holds the ball and the target is within 716800. Each
        // candidate is scored by squared miss distance plus 20 times the turn needed. The lowest
        // score wins and stores the path state that case 15 of updateState replays.
        if (controlledUnit.controlled == null && allowedActions[this.stance][15] && this.distance < 716800) {
            controlledUnit.computeTrajectory();
            int bestScore = 2147483647;
            this.bestShell = -1;
            byte bestAnim = 0;
            int bestHeading = 0;
            int spreadScale = 0;
            int heightScale = 0;
            boolean onHalfField = this.isOnHalfField();

            for (byte code : codes) {
                byte anim = shellTypes[code];
                byte kickFrame = frameLengths[anim];
                int frameTicks = Event.frameDuration(speedTable[anim]);
                // Rounds the contact time to the nearest ball path sample. pathIndex must be at
                // least 1 because sample pathIndex - 1 is read.
                int pathIndex = (shortTableB[anim][kickFrame] + (frameTicks >> 1)) / frameTicks;
                int ballX = controlledUnit.pathX[pathIndex - 1];
                int ballZ = controlledUnit.pathZ[pathIndex - 1];
                int dx = ballX - this.posX;
                int dz = ballZ - this.posZ;
                // The squared distance in 10-bit units stays under 92160000, so the ball must be
                // within 300 units (307200).
                if ((int) ((long) dx * dx >> 10) + (int) ((long) dz * dz >> 10) < 92160000) {
                    int bearing = atan2Fixed(dx, dz);
                    int turn;
                    // The turn must stay under 130°. On the half field, the resulting shot
                    // direction must also be within 100° of the goal.
                    if ((turn = angleDiff(this.heading, bearing)) < 133120 && (!onHalfField
                            || angleDiff(bearing + shellDelayOffset[code],
                                    atan2Fixed(-ballX, -this.squad.centerY - ballZ)) <= 102400)) {
                        int ballY = controlledUnit.pathY[pathIndex - 1];
                        byte path = shellTiles[code];
                        int[] pathX = GameUnit.shellPathX[path];
                        int[] pathY = GameUnit.shellPathY[path];
                        int totalTicks = ((shortTableB[anim][shortTableB[anim].length - 1] << 10) + (frameTicks >> 1))
                                / frameTicks;
                        int stepDelta;
                        int rawPos;
                        // stepDelta advances through the whole shell path over the animation
                        // length. The contact sample is capped at the last path entry.
                        int pathPos = (rawPos = (stepDelta = (int) (((long) (pathX.length << 10) << 10) / totalTicks))
                                * pathIndex >> 10) > pathX.length - 1 ? pathX.length - 1 : rawPos;
                        int baseScale = GameUnit.shellBaseScale[code];
                        int motionX = (int) ((long) shellMotionX[code] * baseScale >> 10);
                        int motionY = (int) ((long) shellMotionY[code] * baseScale >> 10);
                        int reachX = (int) ((long) pathX[pathPos] * motionX >> 10);
                        int reachY;
                        int lowY = (int) ((long) (reachY = (int) ((long) pathY[pathPos] * motionY >> 10))
                                * shellMinHeight[code] >> 10);
                        int highY = (int) ((long) reachY * shellMaxHeight[code] >> 10);
                        int footY = offsetY[anim][kickFrame];
                        int baseY = this.posY + footY;
                        // The ball height must fall between the low and high reach, with 26 units
                        // of slack either way.
                        if (ballY <= baseY + highY + 26624 && ballY >= baseY + lowY - 26624) {
                            int bearingCopy = bearing;
                            int cos = FootballGame.cosLookup(bearing);
                            int sin = FootballGame.sinLookup(bearingCopy);
                            int footX;
                            int reach = (footX = offsetX[anim][kickFrame]) + reachX;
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
                                this.bestShell = code;
                                bestAnim = anim;
                                bestHeading = bearing;
                                this.trajectoryType = path;
                                this.flightStep = stepDelta;
                                this.shellTimer = pathIndex;
                                this.shellPosX = (int) ((long) footX * cos >> 10);
                                this.shellPosY = footY;
                                this.shellPosZ = (int) ((long) -footX * sin >> 10);
                                int travelX;
                                // travelX is zero only when the contact point is at dx. The
                                // maximum spread is used then to avoid a divide by zero.
                                if ((travelX = dx - missX) != 0) {
                                    int ratio;
                                    int capped;
                                    spreadScale = (capped = (ratio = (int) (((long) dx << 10) / travelX))
                                            > shellMaxSpread[code] ? shellMaxSpread[code] : ratio)
                                            < shellMinSpread[code] ? shellMinSpread[code] : capped;
                                } else {
                                    spreadScale = shellMaxSpread[code];
                                }
                                if (reachY != 0) {
                                    int ratio;
                                    int capped;
                                    heightScale = (capped = (ratio = (int) (((long) (ballY - baseY) << 10) / reachY))
                                            > shellMaxHeight[code] ? shellMaxHeight[code] : ratio)
                                            < shellMinHeight[code] ? shellMinHeight[code] : capped;
                                } else {
                                    heightScale = shellMaxHeight[code];
                                }
                            }
                        }
                    }
                }
            }

            // Setting the heading before copying cos and sin fixes the path frame at the moment of
            // the kick.
            if (this.bestShell >= 0) {
                this.setHeading(bestHeading);
                this.launchCos = this.cosHeading;
                this.launchSin = this.sinHeading;
                this.shellActive = true;
                this.shellStep = 0;
                this.shellStartX = this.posX;
                this.shellStartY = this.posY;
                this.shellStartZ = this.posZ;
                this.launchSpeed = (int) ((long) (int) ((long) GameUnit.shellBaseScale[this.bestShell]
                        * shellMotionX[this.bestShell] >> 10) * spreadScale >> 10);
                this.launchLift = (int) ((long) (int) ((long) GameUnit.shellBaseScale[this.bestShell]
                        * shellMotionY[this.bestShell] >> 10) * heightScale >> 10);
                this.savedState = this.stance;
                this.savedOffsetA = offsetA;
                this.savedOffsetB = offsetB;
                this.playAnimation(2, bestAnim, 1024);
                this.stance = 15;
                this.fireDone = false;
                return true;
            }
        }
        return false;
    }

    /**
     * A low, short push backwards relative to the heading.
     */
    protected final void dropBall() {
        controlledUnit.fire(this.heading + 184320, -92160, 10240, 0, this, 0);
    }

    /**
     * Diagonal keys take priority. Otherwise left and right move by one and up and down by three
     * on the 3x3 grid centred on 4. Example: up plus right gives 4 - 3 + 1 = 2.
     */
    protected final void updateInputState() {
        this.inputDirection = 4;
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

        // During the short window after a kick, steering within ±112.5° of the ball's heading adds
        // side spin and a little top spin. The window ends on the first tick without steering.
        if (GameUnit.holdCounter > 0) {
            if (this.inputDirection != 4 && controlledUnit.active
                    && controlledUnit.holder.squad.side == 0) {
                --GameUnit.holdCounter;
                int deviation;
                if ((deviation = signedAngleDiff(this.aimAngle(), controlledUnit.heading)) <= 115200
                        && deviation >= -115200) {
                    int spin = (int) ((long) deviation >> 10) * 66 / 33;
                    controlledUnit.spinRate -= spin;
                    controlledUnit.spinVelocity -= (int) (spin * 15L >> 10);
                }
                return;
            }
            GameUnit.holdCounter = 0;
        }
    }

    /**
     * Opens the 5-tick spin window only for squads with stateB 0 and only when the ball has no
     * side spin yet.
     */
    private void startCooldown() {
        if (this.squad.side == 0 && controlledUnit.spinRate == 0) {
            GameUnit.holdCounter = 5;
        }
    }

    /**
     * inputDirection must be 0..8.
     */
    protected final int aimAngle() {
        return aimOffsets[this.inputDirection] + 46080;
    }

    /**
     * Fire aims a pass in mode 0, action aims in mode 1 and special aims in mode 2. Each key is
     * consumed when used.
     */
    protected final boolean updateTrack() {
        if (GameCore.keyFire) {
            GameCore.keyFire = false;
            this.startPlan(0);
            this.releaseTarget();
            return true;
        }
        if (!GameCore.keyStar && !GameCore.keyPound) {
            if (GameCore.key0) {
                GameCore.key0 = false;
                this.startPlan(2);
                return true;
            }
            return false;
        }
        GameCore.keyPound = false;
        GameCore.keyStar = false;
        this.startPlan(1);
        return true;
    }

    /**
     * Fire tries the airstrike, special a burst pattern with extra power and lift, and action a
     * plain fire pattern.
     */
    protected final boolean tryAdvance() {
        boolean fired = false;
        if (GameCore.keyFire) {
            GameCore.keyFire = false;
            fired = this.tryAirstrike();
        } else if (!GameCore.keyPound && !GameCore.keyStar) {
            if (GameCore.key0) {
                GameCore.key0 = false;
                fired = this.tryShellPattern(burstCodes, 51200, 12288);
            }
        } else {
            GameCore.keyStar = false;
            GameCore.keyPound = false;
            fired = this.tryShellPattern(fireCodes, 0, 0);
        }

        return fired;
    }

    /**
     * While carrying, a sharp change of input (more than 90° from the desired heading) plays a
     * turn animation and pops the ball forward. Afterwards the unit runs in the input direction.
     * With no input, a dribbling carrier that goes idle releases the ball.
     */
    protected final void updateBehaviour() {
        if (this.inputDirection != 4) {
            if (allowedActions[this.stance][3]) {
                if (this.canFire) {
                    this.aimStrength = aimSteps[this.inputDirection][this.lastAimIndex];
                    byte turnAnim;
                    int newAim;
                    if ((turnAnim = aimRows[this.inputDirection][this.lastAimIndex]) != -1
                            && angleDiff(newAim = this.aimAngle(), this.desiredHeading) > 92160) {
                        this.stance = 3;
                        this.playAnimation(2, turnAnim, 1024);
                        this.setHeading(newAim);
                        controlledUnit.fire(this.heading + 184320, 92160, 12288, 0, this, 0);
                    }
                }

                this.lastAimIndex = this.inputDirection;
            }

            if (allowedActions[this.stance][1]) {
                this.tryMoveTo(1, 11, hitScales[this.actionMode] + this.burst, this.aimAngle());
                return;
            }
        } else if (this.halt() && this.actionMode == 1) {
            this.dropBall();
        }
    }

    /**
     * True only inside |X| <= 1582080 and beyond ±2754560 Z toward the squad's own end. The sign
     * is flipped for side 1.
     */
    protected final boolean isOnFrontSide() {
        int x = this.posX;
        int z = this.posZ;
        int checkX = x;
        GameUnit self = this;
        if (checkX <= 1582080 && checkX >= -1582080) {
            if (self.squad.facing == 1) {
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

    protected final boolean hasTarget() {
        return this.isInZoneAt(this.posX, this.posZ);
    }

    /**
     * The mirror of isOnFrontSide: the same X band, past ±2754560 toward the far end.
     */
    protected final boolean isInZoneAt(int x, int z) {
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

    /**
     * A narrower band, |X| <= 896000, past ±3553280 Z.
     */
    protected final boolean isInLane(int x, int z) {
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

    protected final boolean isPastLine() {
        return this.isPastLineAt(this.posZ);
    }

    protected final boolean isPastLineAt(int z) {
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
     * isPastLineAt uses, tested from the opposite side.
     */
    protected final boolean isOnHalfField() {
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
     * The complement of the X band in isOnHalfField. The band here is exclusive, so |X| equal to
     * 1582080 counts as outside it.
     */
    protected final boolean isOnEnemySide() {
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

    protected final int targetBearing() {
        return atan2Fixed(-this.posX, -this.squad.centerY - this.posZ);
    }

    /**
     * Aims at the point halfway between this unit's Z and the squad's defense line.
     */
    protected final int flankBearing() {
        int midZ = -this.squad.boxY + this.posZ >> 1;
        return atan2Fixed(-this.posX, midZ - this.posZ);
    }

    /**
     * The heading must lie between the bearings to the two posts at X ±384000. The comparison is
     * reversed for side 1.
     */
    protected final boolean isInFirePosition() {
        if (this.squad.facing == 1) {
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
     * speedScaled.
     */
    private int findFirePosition(int maxTurn) {
        int bearing = this.targetBearing();
        int turn;
        if ((turn = angleDiff(this.heading, bearing)) < maxTurn) {
            return angleMid(this.heading, bearing) + (int) ((long) (int) ((long) (randomBelow(1024) - 512)
                    * turn >> 10) * (1843 - this.speedScaled) >> 10);
        }
        return -1;
    }

    /**
     * The shared unit list and lock fields are only touched for squads with stateB 0.
     */
    public final void setSelected(boolean attached) {
        if (attached) {
            if (this.squad.side == 0) {
                unitList.add(this);
                TankSquad ownSquad = this.squad;
                this.squad.activeTarget = this;
                ownSquad.lastTarget = this;
                return;
            }
        } else {
            this.halt();
            if (this.squad.side == 0) {
                unitList.remove(this);
            }
        }
    }

    /**
     * Clamps the base to 70..100 (in 10-bit fixed point) and derives the stat-scaled values.
     * rangeScale is held within 15..25.
     */
    public final void updateRange() {
        this.rangeScaleBase = this.rangeScaleBase > 100 * 1024 ? 100 * 1024 : this.rangeScaleBase;
        this.rangeScaleBase = this.rangeScaleBase < 70 * 1024 ? 70 * 1024 : this.rangeScaleBase;
        this.rangeScale = Math.max(Math.min(this.stats.speed * this.rangeScaleBase / 300, 25 * 1024), 15 * 1024);
        this.scaleFactor = this.stats.power * this.rangeScaleBase / 10000;
        this.speedScaled = this.stats.technique * this.rangeScaleBase / 10000;
    }

    /**
     * Runs one tick: drift range base in auto play, fade near the far left edge, advance the
     * animation, move along a shell path or the per-frame offsets, then advance the stance
     * machine.
     */
    public void refreshDisplay() {
        this.canFire = false;
        if (this.actionMode != 0) {
            ++this.actionTimer;
            if (this.actionMode == 1) {
                // A dribbling carrier can act on the ball only while it is below 65 units.
                this.canFire = controlledUnit.posY < 66560;
            }
        }

        if (battleField.autoPlay) {
            this.rangeScaleBase += (int) ((long) actionCosts[this.stance] * pathStep >> 10);
        }

        if (this.posX < -3409920) {
            // Fades out past X -3409920. Example: at -3409920 the value is 256, clamped to 255. It
            // drops by about 1.35 per unit further left and reaches 0 at about 190 units out.
            this.alpha = Math.min(Math.max(262144 + (int) ((this.posX + 3409920) * 1382L >> 10), 0), 261120) >> 10;
        } else {
            this.alpha = 255;
        }

        this.animator.advance();
        if (this.shellActive) {
            int step;
            // When the shell path ends, the last step is held and the shell is cleared.
            if ((step = this.shellStep >> 10) >= frameCountLimit) {
                step = frameCountLimit - 1;
                this.shellActive = false;
            }

            this.shellOffset = (int) ((long) shellPathX[this.trajectoryType][step] * this.launchSpeed >> 10);
            int newX = this.shellStartX + (int) ((long) this.shellOffset * this.launchCos >> 10);
            int newZ = this.shellStartZ - (int) ((long) this.shellOffset * this.launchSin >> 10);
            this.posY = this.shellStartY + (int) ((long) shellPathY[this.trajectoryType][step] * this.launchLift >> 10);
            this.clampPosition(newX - this.posX, newZ - this.posZ);
            this.shellStep += this.flightStep;
        } else {
            int[] offsets;
            if ((offsets = frameOffsets[this.animator.segment]) != null) {
                this.shellOffset = offsets[this.animator.step];
                if (this.shellOffset != 0) {
                    this.shellOffset = (int) ((long) this.shellOffset * this.spinRate >> 10);
                    int direction = this.heading + this.rotationStep;
                    this.clampPosition(this.shellOffset * FootballGame.cosLookup(direction) >> 10,
                            -this.shellOffset * FootballGame.sinLookup(direction) >> 10);
                }
            }
        }

        if (this.actionMode == 2) {
            this.syncShotPosition();
        }

        switch (this.stance) {
        // The kick happens once, on the frame that frameLengths marks for this animation, and only
        // while canFire.
        case 2:
            if (!this.fireDone && this.canFire && frameLengths[this.animator.segment] == this.animator.step) {
                int lostBall = 0;
                byte[] sound = null;
                int kickHeading = this.heading;
                int kickLift;
                int kickPower;
                switch (this.attackMode) {
                case 0: {
                    kickLift = 10240;
                    int spare = 0;
                    if (targetUnit != null) {
                        kickHeading = targetUnit.desiredHeading + 184320;
                        int rawPower;
                        kickPower = (rawPower = (int) ((targetUnit.distance + 1433600) * 56L >> 10)) > 204800 ? 204800
                                : rawPower;
                        int rawLift;
                        int cappedLift;
                        kickLift = (cappedLift = (rawLift = (int) ((targetUnit.distance - 1228800) * 20L >> 10)) > 25600
                                ? 25600 : rawLift) < 10240 ? 10240 : cappedLift;
                        lockedTarget = targetUnit;
                        if (battleField.phase != 33) {
                            lostBall = 1;
                        }
                        break;
                    }
                    if (this.isOnHalfField()) {
                        if (this.isInFirePosition()) {
                            if (this.squad.side == 1) {
                                // Stance 1 squads get random heading error, reduced by a higher
                                // speedScaled.
                                kickHeading += (randomBelow(1024) - 512) * 50 * (1843 - this.speedScaled) >> 10;
                            }
                            kickPower = 280 * this.scaleFactor;
                            this.playFireSound();
                            break;
                        }
                        int aimed;
                        if ((aimed = this.findFirePosition(92160)) != -1) {
                            kickHeading = aimed;
                            kickPower = 280 * this.scaleFactor;
                            this.playFireSound();
                            break;
                        }
                        kickPower = 51200 + randomBelow(1024) * 20;
                        sound = this.buildSound(68, this.stats.name);
                        break;
                    }
                    kickPower = 51200 + randomBelow(1024) * 20;
                    sound = this.buildSound(68, this.stats.name);
                    break;
                }
                case 1:
                    kickLift = 21504;
                    kickPower = 240 * this.scaleFactor;
                    if (this.stats.position == 0) {
                        kickPower += 64512;
                        sound = this.buildSound(66, this.stats.name);
                        break;
                    }
                    if (this.isOnHalfField()) {
                        aimed: {
                            if (!this.isInFirePosition()) {
                                int bearing;
                                if ((bearing = this.findFirePosition(92160)) == -1) {
                                    sound = this.buildSound(67, this.stats.name);
                                    break aimed;
                                }
                                kickHeading = bearing;
                            } else if (this.squad.side == 1) {
                                kickHeading += (randomBelow(1024) - 512) * 50 * (1843 - this.speedScaled) >> 10;
                            }
                            kickLift = 10240 + (randomBelow(1024) * 20 * (1331 - this.speedScaled) >> 10);
                            kickPower = 310 * this.scaleFactor;
                            sound = this.buildSound(70, this.stats.name);
                            this.squad.stats.shots++;
                        }
                        controlledUnit.readyShot = true;
                        break;
                    }
                    if (this.isOnEnemySide()) {
                        int flank = this.flankBearing();
                        int turn;
                        if ((turn = angleDiff(this.heading, flank)) < 122880) {
                            kickLift = 20480 + (randomBelow(1024) * 10 * (1331 - this.speedScaled) >> 10);
                            kickHeading = flank + (((randomBelow(1024) - 512) * (turn * 20480 / 122880) >> 10)
                                    * (1843 - this.speedScaled) >> 10);
                            kickPower = 194560 + randomBelow(1024) * 30
                                    + (((randomBelow(1024) - 512) * (turn * 51200 / 122880) >> 10)
                                            * (1843 - this.speedScaled) >> 10);
                            controlledUnit.readyShot = true;
                            if (battleField.phase != 33) {
                                lostBall = 1;
                            }
                            sound = getText(84);
                            break;
                        }
                        // Stance 1 squads cancel the shot when the flank is out of reach. The ball
                        // is kept and no kick happens.
                        if (this.squad.side == 1) {
                            this.resetFrame();
                            this.busy = false;
                            return;
                        }
                        break;
                    }
                    sound = this.buildSound(67, this.stats.name);
                    break;
                default:
                    kickHeading += (randomBelow(1024) - 512) * 45 * (1843 - this.speedScaled) >> 10;
                    kickLift = 30720;
                    kickPower = 350 * this.scaleFactor;
                    if (this.stats.position == 0) {
                        kickPower += 20480;
                    }
                    sound = this.buildSound(66, this.stats.name);
                    break;
                }

                if (sound != null) {
                    soundPlayer.showMessage(sound, 1, 20);
                }

                controlledUnit.fire(kickHeading, kickLift, kickPower, 0, this, 0);
                // Follow-up order: delay, spin window, then release with no cooldown.
                this.setDelay(4);
                this.startCooldown();
                this.tryAttack(0);
                this.fireDone = true;
                if (lostBall != 0) {
                    battleField.checkInterception(this);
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
                // After an airstrike, pauseTicks sets when the recovery at pauseTicks == 1 runs. A
                // successful hit (pendingLeft) drops the ball.
                this.cooldown = 2 + idleFrames[this.squad.side];
                if (this.pendingLeft) {
                    this.cooldown = 2 + chargeFrames[this.squad.side];
                    this.dropBall();
                    soundPlayer.showMessage(this.buildSound(49, this.stats.name), 1, 20);
                    return;
                }
                if (this.pendingRight) {
                    this.cooldown = 2 + holdFrames[this.squad.side];
                    return;
                }
                break;
            }
            if (this.cooldown == 1) {
                int speed = 384;
                if (this.pendingLeft || this.pendingRight) {
                    speed = 768;
                }

                this.pendingLeft = false;
                this.pendingRight = false;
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
                this.cooldown = 9;
                return;
            }
            if (this.cooldown == 1) {
                this.playAnimation(2, 27, 1024);
                this.stance = 5;
                return;
            }
            break;
        case 15:
            // shellTimer counts down to the contact sample found in tryShellPattern. The kick is
            // tried when it reaches zero.
            if (!this.fireDone && this.shellTimer-- == 0) {
                if (!this.kicking && !controlledUnit.hit(this.posX + this.shellPosX, this.posY + this.shellPosY,
                        this.posZ + this.shellPosZ, 1557504)) {
                    // On a miss, only the deadline is set. The override fields are still cleared
                    // below.
                    this.fireDeadline(10);
                } else {
                    byte event = shellEvent[this.bestShell];
                    int kickLift = this.savedOffsetB + shellSpeed[this.bestShell]
                            + ((randomBelow(1024) - 512) * 10 * (1843 - this.speedScaled) >> 10);
                    int kickHeading = this.heading;
                    int kickPower = this.savedOffsetA + shellDelay[this.bestShell];
                    if (this.savedState == 1) {
                        kickPower += 18432;
                    }

                    if (this.isOnHalfField()) {
                        if (!this.isInFirePosition()) {
                            int aimed;
                            if ((aimed = this.findFirePosition(122880)) != -1) {
                                kickHeading = aimed;
                            } else if (this.squad.facing == 1) {
                                // With no reachable aim, a random heading is chosen in a 90° band
                                // starting at 45° or at 225°, depending on side.
                                kickHeading = randomBelow(1024) * 90 + 46080;
                            } else {
                                kickHeading = randomBelow(1024) * 90 + 230400;
                            }
                        }

                        switch (event) {
                        case 2:
                            soundPlayer.showMessage(this.buildSound(56, this.stats.name), 1, 20);
                            break;
                        case 3:
                            soundPlayer.showMessage(this.buildSound(57, this.stats.name), 1, 20);
                            break;
                        default:
                            soundPlayer.showMessage(this.buildSound(70, this.stats.name), 1, 20);
                            break;
                        }

                        this.squad.stats.shots++;
                    } else if (this.isPastLine()) {
                        kickPower += 31744;
                        kickLift += 10240;
                        if (this.squad.facing == 1) {
                            if (kickHeading > 184320) {
                                kickHeading = angleMid(kickHeading, (randomBelow(1024) - 512) * 60 + 92160);
                            }
                        } else if (kickHeading < 184320) {
                            kickHeading = angleMid(kickHeading, (randomBelow(1024) - 512) * 60 + 276480);
                        }

                        soundPlayer.showMessage(this.buildSound(50, this.stats.name), 1, 20);
                    }

                    // Overrides replace computed values when set. An override power is scaled by
                    // scaleFactor.
                    if (this.shotHeight != 2147483647) {
                        kickLift = this.shotHeight;
                    }

                    if (this.shotSide != 2147483647) {
                        kickHeading = this.shotSide;
                    }

                    if (this.shotPower != 2147483647) {
                        kickPower = this.shotPower * this.scaleFactor >> 10;
                    }

                    battleField.onTouch(this);
                    controlledUnit.fire(kickHeading, kickLift, kickPower, this.shotSpin, this, event);
                    this.setDelay(4);
                    this.startCooldown();
                    controlledUnit.startFlight();
                }
                this.kicking = false;
                this.shotPower = 2147483647;
                this.shotSide = 2147483647;
                this.shotHeight = 2147483647;
                this.shotSpin = 0;
                this.fireDone = true;
            }

            if (this.animator.finished) {
                this.animator.finished = false;
                // shellMode is roughly halved into extra pause ticks. The follow-up stance comes
                // from shellNextState.
                this.cooldown = 2 + shellMode[this.bestShell] * 33 / 66;
                return;
            }
            if (this.cooldown == 1) {
                this.setHeading(this.heading + shellDelayOffset[this.bestShell]);
                this.stance = shellNextState[this.bestShell];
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

    /**
     * Moves the carried ball to the body offset for the current frame, rotated by the heading.
     * Frames past the offset table leave the ball unchanged.
     */
    private void syncShotPosition() {
        int animId = this.animator.segment;
        int frame = this.animator.step;
        if (offsetX[animId] != null && frame < offsetX[animId].length) {
            int forward = offsetX[animId][frame];
            int side = offsetZ[animId][frame];
            controlledUnit.setPosition(
                    this.posX + (forward * this.cosHeading + side * this.sinHeading >> 10),
                    this.posY + offsetY[animId][frame],
                    this.posZ + (-forward * this.sinHeading + side * this.cosHeading >> 10));
        }
    }

    /**
     * Keeps teamList holding exactly the current target while carrying. The previous target is
     * removed before the new one is added.
     */
    protected final void updateControl() {
        if (this.actionMode != 0) {
            int index = 0;
            boolean changed;
            if (this.squad.side == 0 && !this.squad.playerFlag) {
                targetUnit = this.squad.findTarget(this, 0);
                changed = true;
            } else {
                this.updateTarget();
                changed = this.squad.playerFlag;
            }

            if (changed && targetUnit != previousTarget) {
                if (previousTarget != null) {
                    teamList.remove(previousTarget);
                }

                if (targetUnit != null) {
                    teamList.add(targetUnit);
                }

                previousTarget = targetUnit;
            }
        }
    }

    /**
     * pauseTicks is decremented first, so checks against 1 elsewhere run on the tick before it
     * reaches 0. Stance logic runs only while no pending battlefield action exists (-1).
     */
    public void onExit() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        if (controlledUnit.touchDelay > 0) {
            this.setHeading(this.desiredHeading);
        }

        switch (battleField.pendingAction) {
        case -1:
            battleField.checkOutOfBounds(this);
            if (this.actionMode != 0) {
                switch (this.stance) {
                case 0:
                    if (this.actionMode == 1) {
                        controlledUnit.stop();
                        this.moveToEnd(51200, 716);
                        // A dribbler keeps the ball only while it is within 204800 and below the
                        // height limit. Otherwise the ball is released.
                        if (this.distance <= 204800 && this.canFire) {
                            break;
                        }
                        this.tryAttack(0);
                        return;
                    }
                    break;
                case 1: {
                    if (this.distance <= 204800 && this.canFire) {
                        this.moveToEnd(this.distance, 614);
                        int reach = 692224;
                        GameUnit self = this;
                        int animId = this.animator.segment;
                        int frame = self.animator.step;
                        int forward = offsetX[animId][frame];
                        int side = offsetZ[animId][frame];
                        if (controlledUnit.hit(self.posX + (forward * self.cosHeading + side * self.sinHeading >> 10),
                                self.posY + offsetY[animId][frame],
                                self.posZ + (-forward * self.sinHeading + side * self.cosHeading >> 10), reach)) {
                            controlledUnit.fire(this.heading, 9216 + randomBelow(1024) * 3,
                                    20480 + (int) (this.shellOffset * 33 / 66 * 2150L >> 10), 0, this, 0);
                            return;
                        }
                        break;
                    }
                    this.tryAttack(0);
                    return;
                }
                case 2:
                    if (!this.fireDone && this.canFire) {
                        this.moveToEnd(51200, 614);
                        return;
                    }
                    break;
                case 3: {
                    this.moveToEnd(51200, 409);
                    if (this.distance <= 204800 && this.canFire) {
                        break;
                    }
                    this.tryAttack(0);
                    break;
                }
                default:
                    break;
                }
                return;
            }

            switch (this.stance) {
            case 0:
                if (this.canAttack() && controlledUnit.controlled == null) {
                    int turn;
                    // A loose ball is taken only when its heading differs from this unit's by more
                    // than 45°. Beyond 90°, the ball height selects one of two dodge animations.
                    if ((turn = angleDiff(controlledUnit.heading, this.heading)) > 46080 && this.tryFire(1)) {
                        if (turn > 92160) {
                            if (controlledUnit.posY < 66560) {
                                this.tryDodge(16);
                                return;
                            }
                            if (controlledUnit.posY < 189440) {
                                this.tryDodge(17);
                                return;
                            }
                        }
                        soundPlayer.showMessage(this.stats.name, 1, 20);
                    }
                    return;
                }
                if (this.squad.side != 1 && this.index == this.squad.selectedIndex) {
                    break;
                }
                this.setHeading(this.desiredHeading);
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
                if (this.canAttack()) {
                    GameUnit holder;
                    // A tackle against a rival carrier needs a shorter distance and a random power
                    // edge.
                    if ((holder = controlledUnit.controlled) == null
                            || holder.squad != this.squad && this.distance <= holder.distance
                                    && this.initialPower + randomBelow(300) > holder.initialPower) {
                        if (this.squad.side == 1) {
                            if (this.tryFire(1)) {
                                if (controlledUnit.posY < 66560) {
                                    this.tryDodge(16);
                                    return;
                                }
                                if (controlledUnit.posY < 189440) {
                                    this.tryDodge(17);
                                    return;
                                }
                                soundPlayer.showMessage(this.stats.name, 1, 20);
                                return;
                            }
                        } else if (this.tryFire(1)) {
                            soundPlayer.showMessage(this.stats.name, 1, 20);
                        }
                    }
                    return;
                }
                break;
            case 4: {
                int forward = offsetX[this.animator.segment][this.animator.step];
                int footX = this.posX + (forward * this.cosHeading >> 10);
                int footY = this.posY + offsetY[this.animator.segment][this.animator.step];
                int footZ = this.posZ + (-forward * this.sinHeading >> 10);
                if (this.pendingLeft) {
                    if (controlledUnit.controlled == null) {
                        this.moveToEnd(61440, 409);
                    }
                } else if (!this.pendingRight && controlledUnit.hit(footX, footY, footZ, 4460544)) {
                    this.lastShotTick = this.tick;
                    if (controlledUnit.controlled == null) {
                        battleField.onTouch(this);
                        this.pendingLeft = true;
                        if (this.cooldown > 0) {
                            this.dropBall();
                        } else {
                            controlledUnit.fire(this.heading, 20480 + randomBelow(1024) * 5, 40960, 0, this, 0);
                            this.setDelay(5);
                        }
                    } else {
                        GameUnit holder;
                        if ((holder = controlledUnit.controlled).actionMode != 2 && holder.tryAttack(2)) {
                            holder.cooldown = 2;
                            if (this.cooldown > 0) {
                                this.dropBall();
                                this.pendingLeft = true;
                            } else {
                                controlledUnit.fire(this.heading, 15360 + randomBelow(1024) * 5, 71680, 0,
                                        this, 0);
                                this.pendingRight = true;
                                this.setDelay(5);
                            }
                        }
                    }
                }

                GameUnit teammate;
                // Units of either squad within 5017600 of the foot are knocked back. A rival that
                // falls triggers a pass event, which ends the tick.
                if ((teammate = this.squad.findNearestWithin(this, footX, footZ, 5017600)) != null) {
                    teammate.tryRetreat();
                }

                GameUnit rival;
                if (this.rivalSquad != null
                        && (rival = this.rivalSquad.findNearestWithin(this, footX, footZ, 5017600)) != null) {
                    int rivalMode = rival.actionMode;
                    if (rival.tryRetreat()) {
                        battleField.onPass(this, rival, rivalMode);
                        return;
                    }
                    if ((this.pendingLeft || this.pendingRight) && rival.stats.position == 0) {
                        battleField.kickBall(this, rival, rival.posX, rival.posZ, 3, 0);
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
     * unless forceAttack is set.
     */
    private boolean canAttack() {
        if (this.distance <= 69632 && controlledUnit.posY <= 143360
                && (controlledUnit.distance <= 92160 || this.guard)) {
            return true;
        }
        return false;
    }

    /**
     * Pulls a slow ball toward the point reach ahead of the unit. strength is a fraction of 1024.
     */
    private void moveToEnd(int reach, int strength) {
        if (controlledUnit.distance < 92160) {
            controlledUnit.moveBy(
                    (this.posX + (reach * this.cosHeading >> 10) - controlledUnit.posX) * strength >> 10,
                    (this.posZ - (reach * this.sinHeading >> 10) - controlledUnit.posZ) * strength >> 10);
        }
    }

    /**
     * script holds (x, z) pairs in whole units. Its length must be even.
     */
    protected final void setWaypoints(short[] script, boolean scriptLoop) {
        this.script = script;
        this.scriptPos = 0;
        this.scriptLoop = scriptLoop;
    }

    protected final boolean chance(int speed) {
        if (this.script != null && allowedActions[this.stance][1]) {
            int targetX;
            int targetZ;
            // 32767 marks a waypoint at the current aim point
            if (this.script[this.scriptPos] == 32767) {
                targetX = this.goalX;
                targetZ = this.goalZ;
            } else {
                targetX = this.script[this.scriptPos] << 10;
                targetZ = this.script[this.scriptPos + 1] << 10;
            }

            // A waypoint counts as reached inside a squared distance of 1250. After the last pair
            // the script stops and reports completion.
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

    protected final void moveFacing(int speed, int pathSet) {
        this.approach(speed, this.goalX, this.goalZ, false, false, pathSet);
    }

    protected final void moveToBall(int speed) {
        this.approach(speed, controlledUnit.posX, controlledUnit.posZ, true, true, 0);
    }

    protected final int steerTowardTarget(int speed, int baseHeading) {
        if (allowedActions[this.stance][1]) {
            int dx = this.posX - this.goalX;
            int spare = 0;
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

    protected final void holdFor(int speed) {
        this.approach(speed, 0, -this.squad.centerY, true, true, 0);
    }

    /**
     * Returns the squared distance in whole units while moving, or -1 after going idle at arrival
     * or when movement is not allowed.
     */
    protected final int approach(int speed, int targetX, int targetZ, boolean keepSpeed, boolean direct, int pathSet) {
        if (allowedActions[this.stance][1]) {
            int dx = targetX - this.posX;
            int dz = targetZ - this.posZ;
            int cellX = dx >> 10;
            int cellZ = dz >> 10;
            int distanceSq = cellX * cellX + cellZ * cellZ;
            int arriveRange = 1250;
            if (this.stance == 0) {
                arriveRange = sightRanges[this.stats.position];
            }

            if (distanceSq > arriveRange) {
                if (!keepSpeed) {
                    int factor;
                    // Without keepSpeed, speed scales with distanceSq / 625, capped at 2x.
                    // Example: distanceSq 640000 keeps the speed and 1280000 or more doubles it.
                    speed = speed * ((factor = distanceSq / 625) > 2048 ? 2048 : factor) >> 10;
                }

                this.moveToward(speed, atan2Fixed(dx, dz), direct, pathSet);
                return distanceSq;
            }
        }
        this.halt();
        return -1;
    }

    private void moveToward(int speed, int direction, boolean direct, int pathSet) {
        // A carrier pressed by a nearby rival blends its direction toward an evasive heading. The
        // weight is 2 * (speedScaled - 512), floored at 0. The evasive heading is flipped by 180°
        // when it would lead past X ±2191360.
        if (this.actionMode == 1 && this.rivalSquad != null && this.rivalSquad.findNearest(this, direction, true) != null
                && this.targetDistance < pursueRanges[this.stats.position]) {
            int evade;
            int evadeCos = FootballGame.cosLookup(evade = angleMid(direction, this.fallbackHeading + 184320));
            if (this.posX > 2191360) {
                if (evadeCos > 0) {
                    evade += 184320;
                }
            } else if (this.posX < -2191360 && evadeCos < 0) {
                evade += 184320;
            }

            int skill = this.speedScaled - 512;
            int spare = 0;
            int weight;
            direction = angleLerp(direction, evade, (weight = skill + skill) < 0 ? 0 : weight);
        }

        int moveSpeed;
        if ((moveSpeed = speed << 10 >> 10) < 640) {
            if (this.actionMode != 1) {
                int rawSpeed;
                // The walk speed is (speed + 160) * 4, capped at 1152. Example: 100 gives 1040.
                int walkSpeed = (rawSpeed = moveSpeed + 160 << 12 >> 10) > 1152 ? 1152 : rawSpeed;
                if (direct) {
                    this.tryMoveTo(7, 3, walkSpeed, direction);
                    return;
                }

                // Pick the stepping direction closest to the current facing.
                int best = angleDiff(this.desiredHeading, direction);
                int diffBack90 = angleDiff(this.desiredHeading, direction - 92160);
                int diffFwd90 = angleDiff(this.desiredHeading, direction + 92160);
                int diff180 = angleDiff(this.desiredHeading, direction + 184320);
                int diffBack45 = angleDiff(this.desiredHeading, direction - 46080);
                int diffFwd45 = angleDiff(this.desiredHeading, direction + 46080);
                int diffBack135 = angleDiff(this.desiredHeading, direction - 138240);
                int diffFwd135 = angleDiff(this.desiredHeading, direction + 138240);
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
                // Any path that reaches here selects choice 7 (back 135°). The best value is not
                // needed afterwards.
                if (best > diffBack135) {
                    choice = 7;
                }

                this.tryMoveTo(moveStances[choice], pathDirs[pathSet][choice], walkSpeed,
                        direction + offsetTable[choice]);
                return;
            }
            // A carrier never walks. Low speeds are raised to a 640 run.
            moveSpeed = 640;
        }

        this.tryMoveTo(1, 11, moveSpeed > 1228 ? 1228 : moveSpeed, direction);
    }

    protected final int distanceSq() {
        int targetX = this.goalX;
        int targetZ = this.goalZ;
        int x = targetX;
        GameUnit self = this;
        int dx = x - self.posX >> 10;
        int dz = targetZ - self.posZ >> 10;
        return dx * dx + dz * dz;
    }

    /**
     * Sets the ball's touch delay after a kick; the squad counts it down each tick.
     */
    protected final void setDelay(int ticks) {
        controlledUnit.touchDelay = ticks;
    }

    /**
     * Keeps tryFire from taking the ball for the given number of ticks.
     */
    private void fireDeadline(int ticks) {
        this.cooldownEnd = this.tick + ticks;
    }

    protected final void fireWeapon(int ticks) {
        this.halt();
        this.cooldown = ticks;
    }

    public abstract void updatePatrol();

    public abstract void updateDefend();

    public abstract void updateAttack();

    public abstract void updateChase();

    public abstract void updateRetreat();

    public abstract void updateIdle();

    public abstract void updateTarget();

    protected final void releaseTarget() {
        int soundId = 64;
        if (this.chance(50, 100)) {
            soundId = 65;
        }

        soundPlayer.showMessage(this.buildSound(soundId, this.stats.name), 1, 20);
    }

    private void playFireSound() {
        if (this.targetLocked) {
            soundPlayer.showMessage(getText(88), 1, 20);
            return;
        }
        soundPlayer.showMessage(this.buildSound(70, this.stats.name), 1, 20);
        this.squad.stats.shots++;
    }

    /**
     * Throws any throwable without wrapping it. The unchecked cast to T lets checked exceptions
     * escape a method that does not declare them.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
