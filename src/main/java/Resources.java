/*
 * Simulates the match ball's flight in fixed point, where 1024 stands for one. kick turns
 * direction, lift, power and spin into launch speeds and precomputes where the flight first comes
 * down. stepFlight then moves one sample of the shared static table per call through integrate,
 * which also bounces off the ground. computeTrajectory predicts the next five points and restores
 * the flight fields it changed. tick runs after the movement: it tests both end lines, where
 * checkEdgeEvent deflects off the frame or keeps the ball inside or outside the net; it then
 * handles side lines, walls and stands, turns the heading by spin, picks a roll frame and reports
 * the event to the match. startX/Y/Z hold the previous tick's position, so every crossing test
 * uses the segment from there to the current position, and loadSamples must run before any kick.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Resources extends Pickup implements LayerItem {

    /**
     * The roll animation has one segment of five frames with cumulative timings; tick writes the
     * step directly from rollAngle.
     */
    private static short[][] frameOffsets = new short[][]{{(short)0, (short)1, (short)2, (short)3, (short)4}};
    private static short[][] frameSteps = new short[][]{{(short)1024, (short)2048, (short)3072, (short)4096, (short)5120}};
    /**
     * Read by index frameIndex; sampleCount caches its length, and each flight loop stops at
     * sampleCount - 1.
     */
    private static int[] sampleValues;
    private static int sampleCount;
    private MatchScreen match;
    private Pickup shadow;
    private boolean redirected;
    boolean active;
    /**
     * The position at the end of the previous tick (or where placeAt put the ball), used as the
     * start of the segment for the line and wall tests.
     */
    int startX;
    private int startY;
    int startZ;
    /**
     * Grows by 818 per sample; it feeds the 201483 * flightTime term that pulls travelY down.
     */
    private int flightTime;
    private int frameIndex;
    private int sampleValue;
    private int invSample;
    /**
     * Launch speeds along the heading (speedX) and upward (speedY); maxSpeed caps the upward speed
     * after a ground bounce.
     */
    private int speedX;
    private int speedY;
    private int maxSpeed;
    /**
     * In kick these hold the travel after the first sample; integrate sets them to the change over
     * the last step. distance combines the two and is read as the ball's speed.
     */
    private int deltaX;
    private int deltaY;
    int distance;
    /**
     * Displacement since the base point: along the heading and upward.
     */
    private int travelX;
    private int travelY;
    /**
     * A flight touches ground when travelY drops below this; kick sets it to -baseY, so ground
     * sits at posY 0.
     */
    private int floorLimit;
    int headingCos;
    int headingSin;
    /**
     * Counts steps since the kick; stepFlight stops the flight at 1024.
     */
    private int flightTicks;
    /**
     * The point where the current arc started; kick, bounces and deflections move it.
     */
    private int baseX;
    private int baseY;
    private int baseZ;
    /**
     * Each tick adds spinRate to the heading; spinVelocity feeds spinRate and decays with it.
     */
    int spinRate;
    int spinVelocity;
    /**
     * Kept in 0..179 by tick.
     */
    private int rollAngle;
    private boolean pathStale;
    int[] pathX;
    int[] pathY;
    int[] pathZ;
    boolean landed;
    GameUnit carrier;
    GameUnit lastToucher;
    GameUnit previousToucher;
    int kickType;
    private boolean inNet;
    int touchDelay;
    int landingZ;
    // 5 while the ball waits on its restart spot (MatchScreen.holdBall), 0 once in play;
    // aimX/aimZ are -1 when no aim point is set.
    int state;
    int aimX = -1;
    int aimZ = -1;
    // set by the kicker when a shot or a long ball leaves, cleared when a player takes the ball
    boolean readyShot;
    GameUnit pursuer;
    /**
     * The sector of the last crossing on each end line, -1 when none; it tells a repeated crossing
     * from a first one.
     */
    private int[] lastSectors;
    /**
     * Cleared when the ball passes a wall or end barrier above height 221184; paintLayer and
     * isActive read it.
     */
    private boolean inStadium;


    /**
     * kick, stepFlight and computeTrajectory read these samples, so this must run before any flight and
     * again after unloadSamples.
     */
    public static void loadSamples() throws IOException {
        sampleValues = (int[])readArrayTyped(0, 3, 4, new DataInputStream(openResource("shot.bin")));
        // unloadSamples leaves this count as it is, so only loadSamples brings the table back.
        sampleCount = sampleValues.length;
    }

    public static void unloadSamples() {
        // A kick after this needs loadSamples again, since kick reads sampleValues[0].
        sampleValues = null;
    }

    public Resources(MatchScreen matchScreen) {
        super(7, 4608, 6144);
        // -1 on both ends means no crossing has been recorded yet.
        this.lastSectors = new int[]{-1, -1};
        this.inStadium = true;
        // The shadow is a separate one-frame object; paintLayer moves it under the ball each
        // paint.
        this.shadow = new Pickup(8, 2560, 1228);
        this.shadow.animator = new Event(this, 1, Event.singleFrame, Event.oneStepTiming, false, false);
        this.match = matchScreen;
        this.animator = new Event(this, 1, frameOffsets, frameSteps, false, false);
        // Five points, matching the five simulated steps in computeTrajectory.
        this.pathX = new int[5];
        this.pathY = new int[5];
        this.pathZ = new int[5];
    }

    /**
     * Puts the ball at rest. The start and current positions are equal, so the next tick sees no
     * crossing. pathStale is set so the predicted path is rebuilt.
     */
    public final void placeAt(int x, int y, int z) {
        this.stop();
        this.startX = x;
        this.posX = this.startX;
        this.startY = y;
        this.posY = this.startY;
        this.startZ = z;
        this.posZ = this.startZ;
        // A restart must not count as a repeat of the previous crossing sector.
        this.lastSectors[0] = -1;
        this.lastSectors[1] = -1;
        this.redirected = false;
        this.pathStale = true;
        this.landed = false;
        this.inStadium = true;
        this.inScene = true;
        this.previousToucher = null;
        this.lastToucher = null;
        this.carrier = null;
        this.kickType = -1;
        this.inNet = false;
    }

    public final void setPosition(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    /**
     * While flying, the base point moves too, so the arc keeps its shape from the shifted origin;
     * height is not touched.
     */
    public final void moveBy(int dx, int dz) {
        this.posX += dx;
        this.posZ += dz;
        if(this.active) {
            this.baseX += dx;
            this.baseZ += dz;
        }

    }

    /**
     * Returns the carrier while the ball is held, otherwise the last kicker, or null if neither is
     * set.
     */
    public final GameUnit getTarget() {
        return this.carrier != null?this.carrier:this.lastToucher;
    }

    /**
     * Compares the squared distance divided by 1024 with range, so range is in those squared
     * units. dx 1024, dy and dz 0 gives 1024, which is near for range 1024 or more. Each product
     * is taken in long before the shift.
     */
    public final boolean isNear(int x, int y, int z, int range) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        int dz = z - this.posZ;
        return (int)((long)dx * (long)dx >> 10) + (int)((long)dy * (long)dy >> 10) + (int)((long)dz * (long)dz >> 10) <= range;
    }

    /**
     * Must follow loadSamples. It resets the arc at the current position and marks the ball
     * active, and only kickType, lastToucher and the flight state change.
     */
    public final void kick(int direction, int lift, int power, int spin, GameUnit kicker, int kickType) {
        this.lastToucher = kicker;
        this.kickType = kickType;
        this.setHeading(direction);
        // lift splits power between the horizontal and the vertical speed: lift with cosine 1024
        // puts all of power into speedX.
        this.speedX = (int)((long)FootballGame.cosLookup(lift) * (long)power >> 10);
        this.speedY = (int)((long)FootballGame.sinLookup(lift) * (long)power >> 10);
        this.maxSpeed = Integer.MAX_VALUE;
        int absSpin = Math.abs(spin);
        // Math.min(0, 1024) is 0, so this is |spin| * 12 / 1024: spin 2048 gives 24, and the sign
        // of spin is restored below.
        this.spinRate = (int)((long)((int)((long)Math.min(0, 1024) * (long)absSpin >> 10) + absSpin) * 12L >> 10);
        if(spin < 0) {
            this.spinRate = -this.spinRate;
        }

        // power * spinRate is divided by 1024 twice: power 10240 with spinRate 12 gives 120 and
        // then 0.
        this.spinVelocity = (int)((long)((int)((long)power * (long)this.spinRate >> 10)) >> 10);
        this.baseX = this.posX;
        this.baseY = this.posY;
        this.baseZ = this.posZ;
        this.floorLimit = -this.baseY;
        // The first sample is taken at time 818, as integrate does after each step.
        this.flightTime = 818;
        this.frameIndex = 0;
        this.flightTicks = 0;
        this.travelX = 0;
        this.travelY = 0;
        this.active = true;
        this.sampleValue = sampleValues[this.frameIndex];
        this.invSample = 1024 - this.sampleValue;
        // Sample 0 gives scale 20560; a larger sample value gives a smaller scale and a shorter
        // arc.
        int scale = (int)(20560L * (long)this.invSample >> 10);
        this.deltaX = (int)((long)this.speedX * (long)scale >> 10);
        this.deltaY = (int)((long)scale * (long)(this.speedY + 201483) >> 10) - (int)(201483L * (long)this.flightTime >> 10);
        this.distance = FootballGame.hypot2((long)this.deltaX, (long)this.deltaY);
        // Where the flight first comes down, stepping the samples as integrate does (spin left
        // out); the offside check reads it.
        for(int i = 0, time = 818; i < sampleCount - 1; ++i, time += 818) {
            scale = (int)(20560L * (long)(1024 - sampleValues[i]) >> 10);
            this.landingZ = this.baseZ - (int)((long)this.headingSin * (long)((int)((long)this.speedX * (long)scale >> 10)) >> 10);
            if((int)((long)scale * (long)(this.speedY + 201483) >> 10) - (int)(201483L * (long)time >> 10) < this.floorLimit) {
                break;
            }
        }
    }

    /**
     * Only the motion stops; the position stays where it is.
     */
    public final void stop() {
        this.active = false;
        this.distance = 0;
        this.spinVelocity = 0;
        this.spinRate = 0;
    }

    /**
     * The 1024 / 1024 factor leaves the difference whole: posX 5000 and startX 3000 move the ball
     * by -2000, back to the last tick's x and z, and the base point moves along.
     */
    public final void startFlight() {
        if(this.active) {
            this.moveBy((int)((long)(this.startX - this.posX) * 1024L >> 10), (int)((long)(this.startZ - this.posZ) * 1024L >> 10));
        }

    }

    /**
     * Runs only once after each real step. It clears pathStale, so stepFlight has to run before the
     * path is recorded again.
     */
    public final void computeTrajectory() {
        // Works on the live fields, so every one integrate changes is saved first and written back
        // after the loop.
        if(this.pathStale) {
            int savedFlightTime = this.flightTime;
            int savedFrame = this.frameIndex;
            int savedTicks = this.flightTicks;
            int savedTravelX = this.travelX;
            int savedTravelY = this.travelY;
            int savedDeltaX = this.deltaX;
            int savedDeltaY = this.deltaY;
            int savedDistance = this.distance;
            int savedSpeedX = this.speedX;
            int savedSpeedY = this.speedY;
            int savedMaxSpeed = this.maxSpeed;
            int savedBaseX = this.baseX;
            int savedBaseY = this.baseY;
            int savedBaseZ = this.baseZ;
            int savedX = this.posX;
            int savedY = this.posY;
            int savedZ = this.posZ;
            int savedFloor = this.floorLimit;

            // simulate the next points of the flight, then restore the state
            for(int i = 0; i < 5; ++i) {
                // Once the flight has stopped or the samples run out, the remaining points repeat
                // the current position.
                if(this.active && this.frameIndex < sampleCount - 1) {
                    this.integrate();
                }

                this.pathX[i] = this.posX;
                this.pathY[i] = this.posY;
                this.pathZ[i] = this.posZ;
                // Mirrors stepFlight's bookkeeping, so a simulated ground bounce (frameIndex -1)
                // restarts at sample 0 on the next point.
                this.flightTime += 818;
                ++this.frameIndex;
                ++this.flightTicks;
            }

            this.flightTime = savedFlightTime;
            this.frameIndex = savedFrame;
            this.flightTicks = savedTicks;
            this.travelX = savedTravelX;
            this.travelY = savedTravelY;
            this.deltaX = savedDeltaX;
            this.deltaY = savedDeltaY;
            this.distance = savedDistance;
            this.speedX = savedSpeedX;
            this.speedY = savedSpeedY;
            this.maxSpeed = savedMaxSpeed;
            this.baseX = savedBaseX;
            this.baseY = savedBaseY;
            this.baseZ = savedBaseZ;
            this.posX = savedX;
            this.posY = savedY;
            this.posZ = savedZ;
            this.floorLimit = savedFloor;
            // A simulated bounce sets redirected; clearing it keeps tick from turning the heading
            // for a bounce that has not happened. sampleValue, invSample and landed are not
            // restored.
            this.redirected = false;
            this.pathStale = false;
        }

    }

    public final void stepFlight() {
        if(this.inScene && this.active) {
            this.integrate();
            this.pathStale = true;
            this.flightTime += 818;
            ++this.frameIndex;
            ++this.flightTicks;
            // Stops after 1024 steps, when the samples run out, or when the ball is slow and low:
            // distance 500 with posY 300 stops it.
            if(this.flightTicks >= 1024 || this.frameIndex >= sampleCount - 1 || this.distance < 1024 && this.posY <= this.distance) {
                this.stop();
            }
        }

    }

    // advances the flight by one sample and bounces off the ground
    private void integrate() {
        // frameIndex is in range here, because a bounce's -1 is raised to 0 by the caller before
        // the next call.
        this.sampleValue = sampleValues[this.frameIndex];
        this.invSample = 1024 - this.sampleValue;
        int scale = (int)(20560L * (long)this.invSample >> 10);
        int previousX = this.travelX;
        int previousY = this.travelY;
        this.travelX = (int)((long)this.speedX * (long)scale >> 10);
        // Height is the launch term minus a gravity term that grows with flightTime, so travelY
        // rises and then falls below the floor.
        this.travelY = (int)((long)scale * (long)(this.speedY + 201483) >> 10) - (int)(201483L * (long)this.flightTime >> 10);
        // The change over this step is the speed used by bounces and deflections.
        this.deltaX = this.travelX - previousX;
        this.deltaY = this.travelY - previousY;
        this.distance = FootballGame.hypot2((long)this.deltaX, (long)this.deltaY);
        if(this.travelY < this.floorLimit) {
            // The next arc's horizontal speed is the last step scaled by 1249/1024, and its upward
            // speed is the reversed fall scaled by 949/1024. It is never above maxSpeed.
            this.speedX = (int)(1249L * (long)this.deltaX >> 10);
            this.speedY = Math.min((int)(949L * (long)(-this.deltaY) >> 10), this.maxSpeed);
            // Each bounce can reach at most 8/10 of the previous one: speedY 1000 caps the next at
            // 800.
            this.maxSpeed = (this.speedY << 3) / 10;
            // flightTime 0 and frameIndex -1 because stepFlight and computeTrajectory add 818 and
            // 1 straight after, so the new arc starts at sample 0, time 818.
            this.flightTime = 0;
            this.frameIndex = -1;
            this.baseX += (int)((long)this.headingCos * (long)this.travelX >> 10);
            // floorLimit is -baseY on the first arc, so baseY becomes 0 and the new base lies on
            // the ground. The floor is then 0.
            this.baseY += this.floorLimit;
            this.baseZ -= (int)((long)this.headingSin * (long)this.travelX >> 10);
            this.posX = this.baseX;
            this.posY = this.baseY;
            this.posZ = this.baseZ;
            this.floorLimit = 0;
            this.travelX = 0;
            this.travelY = 0;
            // A bounce with a horizontal step below 61 zeroes distance; with posY 0 that makes
            // stepFlight stop the ball.
            if(Math.abs(this.deltaX) < 61) {
                this.distance = 0;
            }

            // Tells tick to apply the strong spin damping and the heading turn.
            this.redirected = true;
            this.landed = false;
        } else {
            // setHeading stores the cosine in headingCos and the sine in headingSin. travelX is
            // projected onto x with the first and onto -z with the second.
            this.posX = this.baseX + (int)((long)this.headingCos * (long)this.travelX >> 10);
            this.posY = this.baseY + this.travelY;
            this.posZ = this.baseZ - (int)((long)this.headingSin * (long)this.travelX >> 10);
        }

    }

    public final void tick() {
        int sideEvent;
        // Side 0's end line is tested first; side 1's only when side 0 reports nothing. Codes 6 to
        // 11 come from frame hits and give effect 6 and a vibration.
        switch(sideEvent = this.checkEdgeEvent(0)) {
        case -1:
            switch(sideEvent = this.checkEdgeEvent(1)) {
            case 7:
            case 9:
            case 11:
                this.playEffect(6);
                this.vibrate();
                break;
            default:
                break;
            }
            break;
        case 6:
        case 8:
        case 10:
            this.playEffect(6);
            this.vibrate();
            break;
        default:
            break;
        }

        // Crossing a side line at x ±2498560 this tick sets event 3, which replaces the end-line
        // result. The wall at ±3183616 is tested only when the side line was crossed on an earlier
        // tick; a low ball bounces off it and a high one leaves the stadium.
        if(this.posX < -2498560) {
            if(this.startX >= -2498560) {
                sideEvent = 3;
            } else if(this.posX < -3183616) {
                if(this.startX >= -3183616) {
                    if(this.posY <= 221184) {
                        this.bounceOffWall(-3183616, this.posY, this.posZ, 92160, 307);
                    } else {
                        this.inStadium = false;
                    }
                } else {
                    // Already past the wall last tick, so the ball leaves the scene once it is low
                    // enough beyond it.
                    this.disableIfLow(this.posX + 3200000);
                }
            }
        } else if(this.posX > 2498560) {
            if(this.startX <= 2498560) {
                sideEvent = 3;
            } else if(this.posX > 3183616) {
                if(this.startX <= 3183616) {
                    if(this.posY <= 221184) {
                        this.bounceOffWall(3183616, this.posY, this.posZ, 92160, 307);
                    } else {
                        this.inStadium = false;
                    }
                } else {
                    this.disableIfLow(-this.posX + 3200000);
                }
            }
        }

        // The walls behind the ends at z ±4775936 work like the side walls but give no event.
        if(this.posZ < -4775936) {
            if(this.startZ >= -4775936) {
                if(this.posY <= 221184) {
                    this.bounceOffWall(this.posX, this.posY, -4775936, 0, 307);
                } else {
                    this.inStadium = false;
                }
            } else {
                this.disableIfLow(this.posZ + 4792320);
            }
        } else if(this.posZ > 4775936) {
            if(this.startZ <= 4775936) {
                if(this.posY <= 221184) {
                    this.bounceOffWall(this.posX, this.posY, 4775936, 0, 307);
                } else {
                    this.inStadium = false;
                }
            } else {
                this.disableIfLow(-this.posZ + 4792320);
            }
        }

        // redirected marks a redirect since the last call. After one, the heading turns by 25 times
        // spinRate, and both spin values keep only 409/1024 instead of 950/1024.
        if(this.redirected) {
            this.setHeading(this.heading + (int)((long)this.spinRate * 25600L >> 10));
            this.spinRate = (int)((long)(this.spinRate + this.spinVelocity) * 409L >> 10);
            this.spinVelocity = (int)((long)this.spinVelocity * 409L >> 10);
            this.redirected = false;
        } else {
            this.setHeading(this.heading + this.spinRate);
            this.spinRate = (int)((long)(this.spinRate + this.spinVelocity) * 950L >> 10);
            this.spinVelocity = (int)((long)this.spinVelocity * 950L >> 10);
        }

        // 307200 >> 10 is 300 and 3072 >> 10 is 3, so turn = (distance + 300 * |spinRate|) * 3 /
        // 1024 modulo 180: distance 2048 and no spin turn the roll by 6.
        int turn = ((int)((long)(this.distance + (int)((long)Math.abs(this.spinRate) * 307200L >> 10)) * 3072L >> 10) >> 10) % 180;
        // Adding 180 keeps the sum positive for turns down to -179.
        this.rollAngle = (this.rollAngle + turn + 180) % 180;
        // The roll angle stays in 0..179, so the step is 0..4, one of the five frames.
        this.animator.step = this.rollAngle / 36;
        // The match gets -1 when nothing happened, and also 0 when the ball stays beyond an end
        // line without crossing it.
        this.match.onBallEvent(sideEvent);
        // Must come after every crossing test, since these become the start of the next tick's
        // segment.
        this.startX = this.posX;
        this.startY = this.posY;
        this.startZ = this.posZ;
    }

    /**
     * Mirrors the heading about wallAngle, since 2 * wallAngle - heading, and scales the last step
     * by bounce/1024: deltaX 1000 with bounce 307 gives speedX 299. A new arc starts at the
     * contact point, with the floor set so ground stays at posY 0.
     */
    private void bounceOffWall(int x, int y, int z, int wallAngle, int bounce) {
        this.setHeading(-this.heading + wallAngle + wallAngle);
        this.speedY = (int)((long)this.deltaY * (long)bounce >> 10);
        this.speedX = (int)((long)this.deltaX * (long)bounce >> 10);
        this.flightTime = 818;
        this.frameIndex = 0;
        this.floorLimit = -y;
        this.baseY = y;
        this.posY = y;
        this.baseX = x;
        this.posX = x;
        this.baseZ = z;
        this.posZ = z;
        this.travelX = 0;
        this.travelY = 0;
        this.redirected = true;
    }

    /**
     * Like bounceOffWall, but turned by an extra turnB and with the speed scaled by 1152/1024.
     */
    private void deflectOffPost(int x, int y, int z, int turnA, int turnB) {
        this.setHeading(-this.heading + turnA + turnA + turnB);
        // deltaX 1000 gives speedX 1125.
        this.speedY = (int)((long)this.deltaY * 1152L >> 10);
        this.speedX = (int)((long)this.deltaX * 1152L >> 10);
        this.flightTime = 818;
        this.frameIndex = 0;
        this.floorLimit = -y;
        this.baseY = y;
        this.posY = y;
        this.baseX = x;
        this.posX = x;
        this.baseZ = z;
        this.posZ = z;
        this.travelX = 0;
        this.travelY = 0;
        this.redirected = true;
    }

    /**
     * distance must be non-zero: it divides the delta to get a unit direction, which is then
     * rotated by angle.
     */
    private void deflectOffBar(int x, int y, int z, int unused, int angle, int angle2) {
        // angle2 is not used: the speed is always scaled by 1152
        int unitY = (int)(((long)this.deltaY << 10) / (long)this.distance);
        int unitX = (int)(((long)this.deltaX << 10) / (long)this.distance);
        int sin = FootballGame.sinLookup(angle);
        int cos = FootballGame.cosLookup(angle);
        int speed = (int)((long)this.distance * 1152L >> 10);
        this.speedY = (int)((long)(unitY * cos - sin * unitX >> 10) * (long)speed >> 10);
        this.speedX = (int)((long)(unitX * cos + unitY * sin >> 10) * (long)speed >> 10);
        // A backward horizontal speed is made positive by flipping the heading; the negation below
        // then cancels the flip. The heading is kept in that case and mirrored otherwise.
        if(this.speedX < 0) {
            this.speedX = -this.speedX;
            this.heading = -this.heading;
        }

        this.flightTime = 818;
        this.frameIndex = 0;
        this.floorLimit = -y;
        this.baseY = y;
        this.posY = y;
        this.baseX = x;
        this.posX = x;
        this.baseZ = z;
        this.posZ = z;
        this.travelX = 0;
        this.travelY = 0;
        this.setHeading(-this.heading);
        this.redirected = true;
    }

    /**
     * Same as deflectOffBar, but the speed is scaled by magnitude/1024 and the heading is turned by
     * turnA twice plus turnB. turnB is mirrored together with the angle.
     */
    private void deflectTurned(int x, int y, int z, int turnA, int turnB, int angle, int magnitude) {
        int unitY = (int)(((long)this.deltaY << 10) / (long)this.distance);
        int unitX = (int)(((long)this.deltaX << 10) / (long)this.distance);
        int sin = FootballGame.sinLookup(angle);
        int cos = FootballGame.cosLookup(angle);
        int speed = (int)((long)this.distance * (long)magnitude >> 10);
        this.speedY = (int)((long)(unitY * cos - sin * unitX >> 10) * (long)speed >> 10);
        this.speedX = (int)((long)(unitX * cos + unitY * sin >> 10) * (long)speed >> 10);
        // turnB flips with the heading, so the final turn stays on the same side of the mirrored
        // direction.
        if(this.speedX < 0) {
            this.speedX = -this.speedX;
            this.heading = -this.heading;
            turnB = -turnB;
        }

        this.flightTime = 818;
        this.frameIndex = 0;
        this.floorLimit = -y;
        this.baseY = y;
        this.posY = y;
        this.baseX = x;
        this.posX = x;
        this.baseZ = z;
        this.posZ = z;
        this.travelX = 0;
        this.travelY = 0;
        this.setHeading(-this.heading + turnA + turnA + turnB);
        this.redirected = true;
    }

    private void disableIfLow(int margin) {
        // The shift on a long doubles the height above 221184. margin 10000 at posY 0 gives
        // -442368 + 10000, below 0, so the ball leaves the scene and stepFlight stops moving it.
        if((int)((long)(this.posY - 221184) << 11 >> 10) + margin <= 0) {
            this.inScene = false;
        }

    }

    // checks the crossing of the end line on the given side; returns an event code or -1
    private int checkEdgeEvent(int side) {
        int result = -1;
        int lineZ;
        boolean beyond;
        boolean crossedNow;
        int sideSpin;
        switch(side) {
        case 0:
            // Each side has its own line and crossing test; sideSpin's sign follows the side so
            // post turns mirror between ends.
            lineZ = -4152320;
            beyond = this.posZ < lineZ;
            crossedNow = this.startZ >= lineZ;
            sideSpin = -183296;
            break;
        default:
            lineZ = 4152320;
            beyond = this.posZ > lineZ;
            crossedNow = this.startZ <= lineZ;
            sideSpin = 183296;
            break;
        }

        if(beyond) {
            result = 0;
            // crossedNow means the ball started this tick on the field side, so this tick's
            // segment crosses the line.
            if(crossedNow) {
                int dx = this.posX - this.startX;
                int dy = this.posY - this.startY;
                int dz = this.posZ - this.startZ;
                int toLine = lineZ - this.startZ;
                // Interpolates the crossing point: toLine / dz is the share of the step before the
                // line. dz cannot be 0 here, since the line lies between startZ and posZ. dx 2000,
                // toLine -10000 and dz -20000 give offsetX 1000.
                int offsetX = (int)((long)dx * (long)toLine / (long)dz);
                int offsetY = (int)((long)dy * (long)toLine / (long)dz);
                int hitX = this.startX + offsetX;
                int hitY = this.startY + offsetY;
                // x adds 1 inside ±334848, 2 outside ±384000 and 0 in the post band between them;
                // y adds 4 below 225280, 8 above 274432 and 0 in the bar band. Sector 5 is clear
                // under the bar, 1 the bar band, 4 the post band and 0 where both meet.
                int sector = 0;
                if(hitX > -334848 && hitX < 334848) {
                    ++sector;
                } else if(hitX < -384000 || hitX > 384000) {
                    sector += 2;
                }

                if(hitY < 225280) {
                    sector += 4;
                } else if(hitY > 274432) {
                    sector += 8;
                }

                // A deflection leaves the ball on the line, so it can cross again on the next
                // tick; a crossing in the same sector is then judged in or out instead of
                // deflecting again.
                boolean repeated = sector == this.lastSectors[side];
                this.lastSectors[side] = sector;
                switch(sector) {
                case 0: {
                    if(repeated) {
                        if(hitY < 249856) {
                            if(hitX > 0) {
                                if(hitX < 359424) {
                                    this.inNet = true;
                                    this.keepInNet(side);
                                    result = side + 4;
                                    break;
                                }
                            } else if(hitX > -359424) {
                                this.inNet = true;
                                this.keepInNet(side);
                                result = side + 4;
                                break;
                            }
                        }

                        this.keepOutOfNet(side);
                        result = side + 1;
                        break;
                    }

                    // corner adds 1 when the hit is outside the post line and 2 when it is under
                    // the bar: 0 deflects off the bar, 3 off the post, and 1 or 2 by the turned
                    // corner rule. barGap -12288 gives angle -91648.
                    int corner = 0;
                    int postGap;
                    if(hitX > 0) {
                        postGap = 359424 - hitX;
                        if(postGap < 0) {
                            ++corner;
                        }
                    } else {
                        postGap = -359424 - hitX;
                        if(postGap > 0) {
                            ++corner;
                        }
                    }

                    int barGap = 249856 - hitY;
                    if(barGap > 0) {
                        corner += 2;
                    }

                    switch(corner) {
                    case 0:
                        this.deflectOffBar(hitX, hitY, lineZ, 0, (int)((long)barGap * 183296L / 24576L), 1152);
                        break;
                    case 1:
                    case 2:
                        this.deflectTurned(hitX, hitY, lineZ, this.heading - 92160, (int)((long)postGap * (long)sideSpin / 24576L), (int)((long)barGap * 183296L / 24576L), 1152);
                        break;
                    case 3:
                        this.deflectOffPost(hitX, hitY, lineZ, this.heading - 92160, (int)((long)postGap * (long)sideSpin / 24576L));
                        break;
                    default:
                        break;
                    }

                    // Result side + 10 marks a frame corner hit.
                    this.match.hud.showMessage(this.getText(87), 1, 20);
                    result = side + 10;
                    break;
                }
                case 1:
                    if(repeated) {
                        if(hitY < 249856) {
                            this.inNet = true;
                            this.keepInNet(side);
                            result = side + 4;
                            break;
                        }

                        this.keepOutOfNet(side);
                        result = side + 1;
                        break;
                    }

                    // Result side + 8 marks a bar hit.
                    this.deflectOffBar(hitX, hitY, lineZ, 0, (int)((long)(249856 - hitY) * 183296L / 24576L), 1152);
                    this.match.hud.showMessage(this.getText(86), 1, 20);
                    result = side + 8;
                    break;
                case 4: {
                    if(repeated) {
                        if(hitX > 0) {
                            if(hitX < 359424) {
                                this.inNet = true;
                                this.keepInNet(side);
                                result = side + 4;
                                break;
                            }
                        } else if(hitX > -359424) {
                            this.inNet = true;
                            this.keepInNet(side);
                            result = side + 4;
                            break;
                        }

                        this.keepOutOfNet(side);
                        result = side + 1;
                        break;
                    }

                    int postGap;
                    if(hitX > 0) {
                        postGap = 359424 - hitX;
                    } else {
                        postGap = -359424 - hitX;
                    }

                    // Result side + 6 marks a post hit.
                    this.deflectOffPost(hitX, hitY, lineZ, this.heading - 92160, (int)((long)postGap * (long)sideSpin / 24576L));
                    this.match.hud.showMessage(this.getText(85), 1, 20);
                    result = side + 6;
                    break;
                }
                case 5:
                    // With a carrier holding it in the hands, the crossing is left at result 0 and inNet is
                    // not set.
                    if(this.carrier != null && this.carrier.ballControl == 2) {
                        break;
                    }

                    // A clear crossing under the bar goes straight in, without the repeated test.
                    this.inNet = true;
                    this.keepInNet(side);
                    result = side + 4;
                    break;
                default:
                    // Every other sector is outside the frame.
                    this.keepOutOfNet(side);
                    result = side + 1;
                    break;
                }
            } else {
                // Beyond the line after an earlier crossing, the ball stays on its side of the net
                // and the sector memory is cleared.
                if(this.inNet) {
                    this.keepInNet(side);
                } else {
                    this.keepOutOfNet(side);
                }

                this.lastSectors[side] = -1;
            }
        } else {
            this.lastSectors[side] = -1;
            // inNet is cleared only when the ball comes back across the line onto the field.
            if(!crossedNow) {
                this.inNet = false;
            }
        }

        return result;
    }

    /**
     * Holds the ball inside the net box, x ±359424, height 249856, depth to z ±4316160, with
     * bounce 102/1024. The roof uses magnitude 10: distance 10240 becomes speed 100.
     */
    private void keepInNet(int side) {
        if(this.posX > 359424) {
            this.bounceOffWall(359424, this.posY, this.posZ, 92160, 102);
        } else if(this.posX < -359424) {
            this.bounceOffWall(-359424, this.posY, this.posZ, 92160, 102);
        }

        if(this.posY > 249856) {
            this.deflectTurned(this.posX, 249856, this.posZ, 92160, 184320, 184320, 10);
        }

        boolean beyond;
        int limitZ;
        switch(side) {
        case 0:
            beyond = this.posZ < -4316160;
            limitZ = -4316160;
            break;
        default:
            beyond = this.posZ > 4316160;
            limitZ = 4316160;
            break;
        }

        if(beyond) {
            this.bounceOffWall(this.posX, this.posY, limitZ, 0, 102);
        }

    }

    /**
     * If a ball coming from outside the box ends up inside, it is pushed back out through the face
     * it came from. The top uses magnitude 1638, which scales the speed by 1638/1024.
     */
    private void keepOutOfNet(int side) {
        boolean inside;
        boolean wasOutside;
        int limitZ;
        switch(side) {
        case 0:
            inside = this.posZ >= -4316160;
            wasOutside = this.startZ < -4316160;
            limitZ = -4316160;
            break;
        default:
            inside = this.posZ <= 4316160;
            wasOutside = this.startZ > 4316160;
            limitZ = 4316160;
            break;
        }

        if(inside && this.posY <= 249856 && this.posX >= -359424 && this.posX <= 359424) {
            if(this.startX > 359424) {
                this.bounceOffWall(359424, this.posY, this.posZ, 92160, 102);
            } else if(this.startX < -359424) {
                this.bounceOffWall(-359424, this.posY, this.posZ, 92160, 102);
            }

            if(this.startY >= 249856) {
                this.deflectTurned(this.posX, 249856, this.posZ, 92160, 184320, 184320, 1638);
            }

            if(wasOutside) {
                this.bounceOffWall(this.posX, this.posY, limitZ, 0, 102);
            }
        }

    }

    /**
     * heading is read back after setAngle, so the cosine and sine match the value setAngle stored.
     */
    private void setHeading(int angle) {
        this.setAngle(angle);
        angle = this.heading;
        this.headingCos = FootballGame.cosLookup(angle);
        this.headingSin = FootballGame.sinLookup(angle);
    }

    public final boolean isActive() {
        return this.inScene && this.inStadium;
    }

    /**
     * The shadow follows the ball in x and z only, so it keeps its own height.
     */
    public final void paintLayer(int unused) {
        if(this.inStadium) {
            this.shadow.posX = this.posX;
            this.shadow.posZ = this.posZ;
            this.shadow.collectVisible((Vector)null);
            this.shadow.update();
        }

    }
}
