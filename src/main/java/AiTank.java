/**
 * Runs a goalkeeper unit: it holds position, chases or challenges for the ball, dives to save,
 * rushes out at the ball, and releases the ball once it is caught. Each role update
 * (updateSupportDefence, updateSupportAttack, updateKeyControlled, updateAutoControlled,
 * updateReceiver, updateHaltedReceiver) first calls setState, which resets subState when the role
 * changes, and then steps a small sub-state machine. takePosition, tryDive and tryRushOut plan a
 * dive by filling the shared dive fields (saveClass, delayTicks, waitTicks, hand offsets, launch
 * speed and lift) and switching stance to 17. updateExtra then consumes those fields each tick to
 * start the dive, test contact once, decide parry or catch, and run the recovery. Dive planning
 * reads ball.pathX/Y/Z, so ball.computeTrajectory is called before those arrays are read.
 */
public final class AiTank extends GameUnit {

    // Longest ball distance for a rush out, by the type set in tryRushOut.
    private static int[] rushLimits = { 256000, 768000, 378880 };

    /**
     * Pose column for resetFrame and the position type passed to takePosition. onTick sets it to
     * 0, or to 1 when the own squad has neither a possession streak nor a ball holder; both checks
     * run only while match.pendingAction is -1.
     */
    int mode;

    /**
     * When this differs from aimMode, takePosition skips its normal movement and calls tryDive,
     * and tryDive replaces the predicted contact point with a fixed target chosen by aimMode.
     * commitPosition sets both fields to -1, so they match again.
     */
    int lastAimMode = -1;
    int aimMode = -1;

    /**
     * Index of the save type. tryDive picks it from saveClassGrid and tryRushOut picks 0 to 2. It
     * selects the dive animation, path curve, speed and lift caps and diveRecovery entry, and
     * values 3 and 4 can change the HUD message.
     */
    private int saveClass;
    /**
     * Copied from diveAimKinds. Kind 0 rotates the hand offset by the current heading and dives
     * along the planned dir. Other kinds face the contact point directly, and kind 1 also keeps
     * turning toward ballBearing while the dive is delayed.
     */
    private byte aimKind;
    /**
     * Ticks left before startDive runs. 0 means tryDive or tryRushOut has already started the
     * dive.
     */
    private int delayTicks;
    /**
     * Ticks from the start of the dive until the contact frame. updateExtra tests contact once, on
     * the tick this post-decremented count passes 0.
     */
    private int waitTicks;
    private int diveAnim;
    private int diveIncrement;
    /**
     * Playback speed for the get-up animation: 1024 normally, 512 when the keeper recovers with
     * the ball in hand.
     */
    private int speedScale;
    private int diveHeading;
    /**
     * Bearing the parry direction in updateExtra blends toward. aimKind 0 measures it from the
     * hand to the contact point, other kinds from the body.
     */
    private int saveBearing;
    /**
     * Offset from the unit position to the hand at the contact frame. updateExtra adds it to
     * posX/posY/posZ when it measures the distance to the ball.
     */
    private int handOffsetX;
    private int handOffsetY;
    private int handOffsetZ;
    private boolean smothering;

    /**
     * Squared contact radius in the 10-bit scale used by updateExtra. 1327104 gives a true radius
     * of 36864, because 1327104 << 10 = 36864², and 7573504 gives 88064.
     */
    private int reachSq;
    /**
     * Odds out of 500 that chooseAction acts on the sub-state chooseSubState returned. It is only
     * rewritten when chooseSubState picks 1 or 2, so a choice of 0 keeps the previous value.
     */
    private int challengeChance;

    /**
     * True once the keeper is within 400 units of its spot. setState sets it on entering state 0,
     * so the defence handler starts in the choosing branch and not in the pursuit branch.
     */
    private boolean inPosition;

    // AI state (0-5, see setState) and its sub-state (5 while MatchScreen.holdKeeper holds the keeper).
    private int state;
    /**
     * Values used here: 0 choose or hold, 1 go for the loose ball, 2 challenge, 3 wait for
     * releaseTick and then kick, 5 held by MatchScreen.holdKeeper.
     */
    int subState;

    public AiTank(StatRecord stats, int unitIndex, int rosterSlot, TankSquad squad, TankSquad rivalSquad, int paletteRow) {
        super(stats, unitIndex, rosterSlot, squad, rivalSquad, paletteRow);
    }

    /**
     * Both aim fields are cleared so that a stale aim mode cannot make takePosition dive straight
     * away after a repositioning.
     */
    public final void commitPosition() {
        super.commitPosition();
        aimMode = -1;
        lastAimMode = -1;
    }

    /**
     * ballControl >> 1 gives row 0 for ballControl 0 or 1 and row 1 for ballControl 2, the
     * ball-in-hand case. The column is the current mode.
     */
    protected final void resetFrame() {
        setPose(keeperPoses[ballControl >> 1][mode]);
    }

    public final void onTick() {
        super.onTick();
        if (match.pendingAction == -1) {
            mode = 0;
            if (squad.possessionStreak == 0 && squad.ballHolder == null)
                mode = 1;
        }
    }

    /**
     * Player control in state 2. Stances 5, 17 and 2 ignore input, so a get-up, a dive or a drop
     * kick already under way cannot be interrupted. With ballControl 1 the ball is played with the
     * direction and kick keys. With ballControl 2 the keeper can turn, drop the ball to pass, or
     * drop-kick it.
     */
    public final void updateKeyControlled() {
        setState(2);
        if (pauseTicks <= 0)
            switch (subState) {
                case 0:
                    switch (stance) {
                        case 5:
                        case 17:
                        case 2:
                            break;
                        default:
                            readDirectionKeys();
                            switch (ballControl) {
                                case 1:
                                    readKickKeys();
                                    runWithKeys();
                                    break;
                                case 2:
                                    if (inputDirection != 4) setHeading(inputHeading());
                                    // After 75 ticks of holding, the ball is released to the feet
                                    // without arming subState 3, so no pass kick follows.
                                    if (controlTicks > 75) {
                                        dropForPass();
                                        break;
                                    }
                                    // Each key flag is cleared when it is handled, so one press
                                    // triggers one action and not one per tick.
                                    if (GameCore.keyFire) {
                                        GameCore.keyFire = false;
                                        dropForPass();
                                        subState = 3;
                                        break;
                                    }
                                    if (GameCore.keyStar || GameCore.keyPound) {
                                        GameCore.keyPound = false;
                                        GameCore.keyStar = false;
                                        startDropKick(1);
                                        break;
                                    }
                                    if (GameCore.key0) {
                                        GameCore.key0 = false;
                                        startDropKick(2);
                                        break;
                                    }
                            }
                            break;
                    }
                    break;
                // dropForPass set releaseTick to tick + 3. On that tick the pass kick (type 0) is
                // made and the keeper returns to sub-state 0.
                case 3:
                    if (tick == releaseTick) {
                        tryKick(0);
                        announcePass();
                        subState = 0;
                    }
            }
    }

    /**
     * Runs only if the current stance allows action 2. The ball is sent out along the heading,
     * ballControl drops to 1 and releaseTick is set 3 ticks ahead. The nearest rival's
     * nextTouchTick is pushed 6 ticks ahead.
     */
    private void startDropKick(int type) {
        if (allowedActions[stance][2]) {
            kickType = type;
            playAnimation(2, 53, 1024);
            stance = 2;
            kickDone = false;
            ball.kick(heading, 0, 40960, 0, this, 1);
            ball.startFlight();
            ballControl = 1;
            releaseTick = tick + 1 + 2;
            if (rivalSquad != null) {
                GameUnit rival;
                if ((rival = rivalSquad.nearestUnit()) != null)
                    rival.nextTouchTick = tick + 1 + 5;
            }
        }
    }

    /**
     * Releases the ball from the hands (ballControl 1) and sets releaseTick 3 ticks ahead, which
     * is the tick that sub-state 3 waits for.
     */
    private void dropForPass() {
        announcePass();
        ballControl = 1;
        releaseTick = tick + 1 + 2;
    }

    /**
     * AI control in state 3, acting only while the stance allows action 2. With the ball at the
     * feet it clears or passes once the hold limit or a random draw fires, or when the rival
     * measured by findNearest is within pressureRanges; otherwise it halts. With the ball in hand
     * it waits for the limit or a draw, then drop-kicks if shouldClear says so, or else drops the
     * ball for a pass.
     */
    public final void updateAutoControlled() {
        setState(3);
        if (pauseTicks <= 0) {
            switch (subState) {
                case 0:
                    if (allowedActions[stance][2]) {
                        faceGoal();
                        switch (ballControl) {
                            case 1:
                                // The threshold is jittered by up to ±300 per 500 through
                                // trendRange shifted down by 10 bits.
                                if (controlTicks > holdLimits[stats.position] || chance(100 + (squad.trendRange(-307200, 307200) >> 10), 500)) {
                                    kickAway();
                                    break;
                                }
                                // targetDistance is read right after rivalSquad.findNearest has
                                // run for this unit and heading.
                                rivalSquad.findNearest(this, heading, true);
                                if (targetDistance < pressureRanges[stats.position]) {
                                    kickAway();
                                    break;
                                }
                                halt();
                                break;
                            case 2:
                                // 153600 >> 10 is 150, so this draw is 50 per 500 shifted by up to
                                // ±150, which makes releasing the ball in hand rarer than the feet
                                // case's 100.
                                if (controlTicks > holdLimits[stats.position] || chance(50 + (squad.trendRange(-153600, 153600) >> 10), 500)) {
                                    if (shouldClear()) {
                                        // 700 in 1000 picks drop kick type 2; the rest use type 1.
                                        if (chance(700, 1000)) {
                                            startDropKick(2);
                                            break;
                                        }
                                        startDropKick(1);
                                        break;
                                    }
                                    dropForPass();
                                    subState = 3;
                                }
                                break;
                        }
                    }
                    break;
                case 3:
                    if (tick == releaseTick) {
                        tryKick(0);
                        announcePass();
                        subState = 0;
                    }
                    break;
            }
        }
    }

    /**
     * States 4 and 5 only set the state and halt once any pause is over.
     */
    public final void updateReceiver() {
        setState(4);
        if (pauseTicks <= 0)
            halt();
    }

    public final void updateHaltedReceiver() {
        setState(5);
        if (pauseTicks <= 0)
            halt();
    }

    /**
     * The pass target chosen here is what shouldClear checks; with none the keeper always clears.
     */
    public final void updateTarget() {
        targetUnit = squad.findTarget(this, 0);
    }

    /**
     * Defensive role in state 0. Sub-state 0 picks an action, 1 chases a loose ball until someone
     * holds it, 2 stays near its spot and challenges, and 5 only takes position. Stances 17, 15
     * and 4 stop the pursuit branches for that tick.
     */
    public final void updateSupportDefence() {
        setState(0);
        if (pauseTicks <= 0)
            switch (subState) {
                case 0:
                    chooseAction(mode);
                    return;

                case 1:
                    switch (stance) {
                        case 17:
                        case 15:
                            return;
                        default:
                            if (ball.carrier != null) {
                                halt();
                                subState = 0;
                            } else
                                goForBall();
                    }
                    return;

                case 2:
                    switch (stance) {
                        case 17:
                        case 4:
                            return;
                        default:
                            if (!inPosition) {
                                takePosition(mode);
                                // Being within 400 units, squared as 160000, counts as arrived.
                                // Leaving 1065 units, squared as 1134225, clears inPosition so
                                // pursuit starts again.
                                if (spotDistanceSq() < 160000) {
                                    subState = 0;
                                    inPosition = true;
                                }
                                return;
                            }
                            if (spotDistanceSq() >= 1134225) {
                                inPosition = false;
                                return;
                            }
                            // The choice is refreshed every tick once the keeper is in position.
                            // Only a result of 2 goes on to challenge; otherwise subState takes
                            // the new choice.
                            if ((subState = chooseSubState()) == 2) {
                                // The target is a point 215040 units from the ball along angle,
                                // which is the midpoint of the bearings from the ball toward x =
                                // -384000 and x = 384000 on squad.goalLineZ.
                                int baseZ = squad.goalLineZ - ball.posZ;
                                int angle = angleMid(atan2Fixed(-384000 - ball.posX, baseZ), atan2Fixed(384000 - ball.posX, baseZ));
                                int endZ = ball.posZ - (int) (sinLookup(angle) * 215040L >> 10);
                                // Near the goal line the keeper rushes out at once.
                                boolean edge;
                                // 3947520 is 204800 short of the goal line value 4152320 used in
                                // tryDive. squad.direction picks which end is checked.
                                if (squad.direction == 1)
                                    edge = endZ > 3947520;
                                else
                                    edge = endZ < -3947520;
                                boolean acted;
                                if (edge) {
                                    acted = tryRushOut();
                                    if (!acted)
                                        moveToBall(1024);
                                } else {
                                    // When the ball is inside the own box a rush out is tried on
                                    // 100 in 500; otherwise, within 256000 of the ball, tryFall is
                                    // tried on 300 in 500.
                                    approach(1024, ball.posX + (int) (cosLookup(angle) * 215040L >> 10), endZ, false, false, 1);
                                    if (isInOwnBoxAt(ball.posX, ball.posZ))
                                        acted = chance(100, 500) ? tryRushOut() : false;
                                    else if (distance < 256000 && chance(300, 500))
                                        acted = tryFall();
                                    else
                                        acted = false;
                                }
                                // After a rush out or fall has started, the keeper goes back to
                                // choosing on the next tick.
                                if (acted)
                                    subState = 0;
                            }
                    }
                    return;

                case 5:
                    takePosition(mode);
            }
    }

    /**
     * Acts on a choice of 1 or 2 only when the challengeChance draw succeeds, and otherwise holds
     * position. For example, 150 gives about 30% per tick. The goal area value of 1000 is above
     * the 500 denominator.
     */
    private void chooseAction(int type) {
        int next = chooseSubState();
        switch (next) {
            case 1:
            case 2:
                if (!chance(challengeChance, 500))
                    takePosition(type);
                else
                    subState = next;
                break;

            case 0:
                takePosition(type);
        }
    }

    // Picks the sub-state: 0 hold, 1 go for the loose ball, 2 challenge the carrier.
    private int chooseSubState() {
        // Right after this unit touched the ball with kick type 0, the unit does not chase
        // it again.
        if (ball.lastToucher == this && ball.kickType == 0) return 0;

        // choice stays 0 (hold) unless a branch below sets chosen.
        int choice = 0;
        boolean chosen = false;
        boolean ballInGoalArea = isInOwnGoalArea(ball.posX, ball.posZ);
        // The keeper reacts only when it is not diving, is within 1397760 of the ball, and either
        // the ball value is under 51200 or the keeper faces within 143360 of the ball heading.
        if (stance != 17
                && distance < 1397760
                && (ball.distance < 51200
                    || angleDiff(heading, ball.heading) < 143360
                )) {
            GameUnit other;
            // When this keeper is the squad's nearest unit it decides alone: challenge a carrier,
            // hold if a shot is ready, or else go for the loose ball.
            if ((other = squad.nearestUnit()) == this) {
                if (ball.carrier != null) {
                    challengeChance = 150;
                    if (ballInGoalArea)
                        challengeChance = 1000;
                    choice = 2;
                    chosen = true;
                } else if (ball.readyShot) {
                    choice = 0;
                    chosen = true;
                } else {
                    challengeChance = 350;
                    if (ballInGoalArea)
                        challengeChance = 1000;
                    choice = 1;
                    chosen = true;
                }
            } else {
                int count;
                int rivalHeading;
                // Only a rival carrier is considered here; a teammate holding the ball leaves the
                // choice at 0.
                if ((other = ball.carrier) != null
                        && other.squad != squad) {
                    if (ballInGoalArea) {
                        challengeChance = 1000;
                        choice = 2;
                        chosen = true;
                    } else if (angleDiff(rivalHeading = other.heading, heading) > 122880) {
                        count = squad.unitCount;
                        GameUnit[] mates = squad.units;
                        GameUnit mate;
                        // The loop starts at 1, skipping unit 0 of the squad. Any teammate with
                        // less distance facing away from the carrier makes this unit stand back.
                        for (int i = 1; i < count; i++) {
                            mate = mates[i];
                            if (mate.distance < distance
                                    && allowedActions[stance][1]
                                    && angleDiff(rivalHeading, mate.heading) > 102400) {
                                choice = 0;
                                chosen = true;
                                break;
                            }
                        }
                        if (!chosen) {
                            challengeChance = 150;
                            choice = 2;
                            chosen = true;
                        }
                    }
                }
            }
        }
        // A loose ball in the own goal area with no ready shot is always chased, at odds 1000.
        if (!chosen
                && ballInGoalArea
                && !ball.readyShot) {
            challengeChance = 1000;
            choice = 1;
            chosen = true;
        }
        return choice;
    }

    /**
     * Chases a loose ball while it is near the own goal. A rush out is only considered when a
     * rival touched it last and it lies inside the own box.
     */
    private void goForBall() {
        int mx = ball.posX >> 10;
        int mz = squad.goalLineZ - ball.posZ >> 10;
        // Within 1000 units of the own goal centre, measured in units shifted down by 10 bits so the
        // squares stay in int range, the unit goes for the ball and may rush out; otherwise it
        // returns to choosing.
        if (mx * mx + mz * mz < 1000000) {
            moveToBall(1024);
            GameUnit toucher;
            if ((toucher = ball.lastToucher) == null
                    || toucher.squad == squad)
                return;
            if (!isInOwnBoxAt(ball.posX, ball.posZ)
                    || !chance(600, 500))
                return;
            if (tryRushOut())
                subState = 0;
        } else
            subState = 0;
    }

    /**
     * Attacking role in state 1. chooseAction always gets type 0 here, not mode. A ball that
     * becomes held while the keeper is chasing sends it back to its spot.
     */
    public final void updateSupportAttack() {
        setState(1);
        if (pauseTicks <= 0)
            switch (subState) {
                case 0:
                    chooseAction(0);
                    break;
                case 1:
                    switch (stance) {
                        case 15:
                        case 17:
                            return;
                        default:
                            if (ball.carrier != null) {
                                moveToSpot(1024, 0);
                                subState = 0;
                            } else
                                goForBall();
                    }
            }
    }

    // Moves to where the ball will cross the keeper's line, or dives for it.
    private void takePosition(int type) {
        if (stance == 17)
            return;
        // A pending aim change forces a dive attempt in place of movement on this tick.
        if (lastAimMode != aimMode) {
            tryDive();
            return;
        }

        // interceptX stays Integer.MIN_VALUE unless the ball is loose, active, has a non-zero
        // ball.distance, and moves toward the keeper's z.
        int interceptX = Integer.MIN_VALUE;
        if (ball.carrier == null
                && ball.active
                && ball.distance != 0) {
            int dz;
            // dz < 0 means the ball lies at greater z than the keeper. Then only headings strictly
            // between 0 and 184320 count; otherwise only headings strictly between 184320 and
            // 368640 count. A ratio dz / ball.distance beyond 35 also rejects the ball.
            if ((dz = posZ - ball.posZ) < 0) {
                if (dz / ball.distance < -35
                        || ball.heading >= 184320
                        || ball.heading <= 0)
                    interceptX = Integer.MIN_VALUE;
                else if (ball.headingSin != 0) {
                    // Slides the ball back along its heading to the keeper's z. The offset is dz *
                    // headingCos / headingSin, using 10-bit fixed point, and the long casts keep
                    // the products from overflowing. Crossings beyond ±486400 in x are dropped.
                    interceptX = ball.posX - (int) (((long) (int) ((long) dz * ball.headingCos >> 10) << 10) / ball.headingSin);
                    if (interceptX < -486400 || interceptX > 486400)
                        interceptX = Integer.MIN_VALUE;
                }
            } else if (dz / ball.distance > 35
                    || ball.heading <= 184320
                    || ball.heading >= 368640)
                interceptX = Integer.MIN_VALUE;
            else if (ball.headingSin != 0) {
                interceptX = ball.posX - (int) (((long) (int) ((long) dz * ball.headingCos >> 10) << 10) / ball.headingSin);
                if (interceptX < -486400 || interceptX > 486400)
                    interceptX = Integer.MIN_VALUE;
            }
        }
        // With no intercept the unit moves to its formation spot instead.
        if (interceptX == Integer.MIN_VALUE) {
            moveToSpot(4096, type);
            return;
        }
        // The approach point is about 90% intercept and 10% spot, since 921 + 102 is close to
        // 1024. For example, interceptX 100000 and spotX 0 give (100000 * 921) >> 10 = 89941.
        if (!tryDive() && pauseTicks <= 0)
            approach(1024, (int) (interceptX * 921L >> 10) + (int) (spotX * 102L >> 10), spotZ, false, false, type);
    }

    /**
     * Clears with kick type 2 when shouldClear agrees; otherwise makes a type 0 pass and announces
     * it.
     */
    private void kickAway() {
        if (shouldClear()) {
            tryKick(2);
            return;
        }
        tryKick(0);
        announcePass();
    }

    /**
     * headingDirty is set before any early return, so every call marks it.
     */
    private boolean shouldClear() {
        headingDirty = true;
        // With no pass target the keeper clears; otherwise it clears on a random draw near
        // 400/500, a rival within 768000 of the ball, or a rival unit near the target.
        if (targetUnit == null) return true;
        // 256000 >> 10 is 250, so this draw runs from 150 to 650 per 500.
        if (chance(400 + (squad.trendRange(-256000, 256000) >> 10), 500)) return true;
        GameUnit rival;
        if ((rival = rivalSquad.nearestUnit()) != null && rival.distance < 768000) return true;
        if (rivalSquad.unitWithin(targetUnit.posX, targetUnit.posZ, 368640000) != null) return true;
        return false;
    }

    /**
     * During a dive the line ranges are left to updateExtra, which sets them only in the last
     * pause ticks.
     */
    public final void animate() {
        super.animate();
        if (stance != 17) setLineRanges();
    }

    protected final void updateExtra() {
        switch (stance) {
            case 17:
                // kickDone guards the contact test, so each dive tests contact at most once,
                // whether it hits or misses.
                if (!kickDone) {
                    if (delayTicks > 0) {
                        if (--delayTicks == 0)
                            startDive();
                        else if (aimKind == 1)
                            setHeading(ballBearing);
                    } else if (waitTicks-- == 0) {
                        if (match.pendingAction == -1) {
                            int dx = posX + handOffsetX - ball.posX;
                            int dy = posY + handOffsetY - ball.posY;
                            int dz = posZ + handOffsetZ - ball.posZ;
                            int distSq;
                            // Each squared component is shifted down 10 bits before the sum is
                            // compared, which keeps it in int range and in the same scale as
                            // reachSq.
                            if ((distSq = (int) ((long) dx * dx >> 10) + (int) ((long) dy * dy >> 10) + (int) ((long) dz * dz >> 10)) <= reachSq) {
                                setTouchDelay(5);
                                playEffectAt(10, 3);
                                match.onTouch(this);
                                // While match.phase is 33 the registration remains; in any
                                // other phase it is undone at once.
                                if (match.phase != 33)
                                    match.onKeeperCatch(this);
                                int power = launchSpeed + launchLift;
                                // Ball speed, reach, statG, shot power and a random draw decide parry or catch.
                                if (!smothering && -(ball.distance * 12) - (int) (distSq * 1536L >> 10) + stats.statG * 12288
                                        - (int) ((long) power << 11 >> 10) + (randomBelow(1000) << 10) <= 0) {
                                    // Random lift starting at -20480 in steps of 40.
                                    int lift = randomBelow(1024) * 40 - 20480;
                                    // The direction blends from the ball's heading toward
                                    // saveBearing by a factor that grows with their angle
                                    // difference, plus a random spread of about ±35840.
                                    int dir = angleLerp(ball.heading, saveBearing, angleDiff(saveBearing, ball.heading) / 180) + randomBelow(1024) * 70 - 35840;
                                    ball.previousToucher = ball.lastToucher;
                                    ball.kick(dir, lift, ball.distance, 0, this, 1);
                                    ball.startFlight();
                                    int messageId = 60;
                                    // 3 and 4 are the only save classes that can give message 71,
                                    // and only above a launch power of 215040 on a parry or 194560
                                    // on a catch.
                                    if ((saveClass == 3 || saveClass == 4) && power > 215040)
                                        messageId = 71;
                                    hud.showMessage(formatText(messageId, stats.name), 1, 20);
                                } else {
                                    takeBall(2);
                                    camera.follow(this);
                                    int messageId = 59;
                                    if ((saveClass == 3 || saveClass == 4) && power > 194560)
                                        messageId = 71;
                                    hud.showMessages(new byte[][] {
                                            formatText(messageId, stats.name), stats.name
                                    }, new short[] {
                                            1, 1
                                    }, 20);
                                }
                            }
                        }
                        kickDone = true;
                    }
                }

                // When the dive animation ends, a save class with diveRecovery 0 resets the pose
                // at once with a 5 tick pause. Other classes wait 10 ticks, shifted by a squad
                // trend of up to ±20 and floored at 0, plus 20 with the ball in hand, and then
                // roughly halved. For example, a wait of 10 with the ball in hand gives 2 + 30 *
                // 33 / 66 = 17.
                if (animator.finished) {
                    animator.finished = false;
                    if (diveRecovery[saveClass] == 0) {
                        resetFrame();
                        camera.follow(ball);
                        pauseTicks = 5;
                    } else {
                        int wait = 10 - (squad.trendRange(-20480, 20480) >> 10);
                        pauseTicks = wait < 0 ? 0 : wait;
                        speedScale = 1024;
                        if (ballControl == 2) {
                            pauseTicks += 20;
                            speedScale = 512;
                        }
                        pauseTicks = 2 + pauseTicks * 33 / 66;
                    }
                } else if (pauseTicks == 1) {
                    camera.follow(ball);
                    stance = 5;
                    playAnimationFast(getUpAnims[ballControl >> 1][saveClass], speedScale);
                }
                if (pauseTicks > 0 && pauseTicks < 6)
                    setLineRanges();
                break;
            default:
        }
    }

    /**
     * Called either straight from tryDive or tryRushOut when delayTicks is 0, or from updateExtra
     * when the delay runs out. It uses diveHeading, diveAnim and diveIncrement as they were
     * planned.
     */
    private void startDive() {
        onPath = true;
        setHeading(diveHeading);
        playAnimationFast(diveAnim, diveIncrement);
    }

    // Dives for a ball that will cross the save line ahead of the keeper.
    private boolean tryDive() {
        // Up to two passes. Each pass finds where the ball path crosses a save line set
        // saveLineDistance ahead of the keeper across its facing. If that point lies beyond the
        // goal line at ±goalLine, dir is re-aimed toward the edge of a reach circle and the search
        // is repeated once. A point inside the goal line plans the dive.
        if (distance < 716800 && ball.active && allowedActions[stance][17]) {
            ball.computeTrajectory();
            // In 10-bit squared scale this is a reach radius of 359424, because 126157824 << 10 =
            // 359424².
            int maxReachSq = 126157824;
            int goalLine = 4152320;
            int dir = heading;
            int dirCos = cosHeading;
            int dirSin = sinHeading;
            for (int pass = 0; pass < 2; pass++) {
                int px = posX + (int) ((long) saveLineDistance * dirCos >> 10);
                int pz = posZ - (int) ((long) saveLineDistance * dirSin >> 10);
                int lineAngle = dir - 92160;
                int cosA = cosLookup(lineAngle);
                int sinA = sinLookup(lineAngle);
                int lo = 0;
                int hi = 4;
                int mid = 4;
                // Binary search for the first path point past the save line.
                while (true) {
                    // The sign of this cross product tells which side of the save line path point
                    // mid lies on; negative is the keeper's side.
                    if (-(ball.pathX[mid] - px) * -sinA
                            + (ball.pathZ[mid] - pz) * cosA < 0) {
                        lo = mid + 1;
                        if (lo > hi) {
                            // When lo reaches 5, every point lies on the near side of the line. If
                            // the last point's z is already inside ±goalLine there is nothing to
                            // intercept, so the search gives up; otherwise the last point is used.
                            if (lo == 5) {
                                if (ball.pathZ[hi] >= -goalLine && ball.pathZ[hi] <= goalLine)
                                    return false;
                                mid = hi;
                            }
                            break;
                        }
                    } else {
                        hi = mid - 1;
                        if (hi < lo) {
                            // When even point 0 lies on the far side there is no earlier point to
                            // aim at. The search fails.
                            if (mid == 0) {
                                runAtGoal(5);
                                return false;
                            }
                            mid--;
                            break;
                        }
                    }
                    mid = lo + hi >> 1;
                }
                int ex = ball.pathX[mid];
                int ey = ball.pathY[mid];
                int ez;
                // mid is incremented after reading, so the next path point (mid + 1) is used below
                // as the second end of a segment, and mid is at least 1 from here on.
                if ((ez = ball.pathZ[mid++]) < -goalLine) {
                    int mx = ex - ball.posX;
                    int mz;
                    if ((mz = ez - ball.posZ) == 0)
                        mz = 1;
                    // x where the line from the ball through the path point meets z = -goalLine.
                    int crossX = ball.posX + (int) (((long) (int) ((long) mx * (-goalLine - ball.posZ) >> 10) << 10) / mz);
                    // A crossing outside ±404480 in x is out of reach, so no dive is
                    // taken.
                    if (crossX > 404480 || crossX < -404480)
                        return false;
                    int edgeZ = -goalLine - posZ;
                    int rem;
                    // rem is maxReachSq minus edgeZ squared, in the same 10-bit fixed scale. A negative
                    // value means the edge line is farther than sqrt(maxReachSq) from this unit, so it has
                    // no real intersection.
                    if ((rem = maxReachSq - (int) ((long) edgeZ * edgeZ >> 10)) < 0)
                        return false;
                    int root = sqrtFixed(rem << 10);
                    // dir is turned by a quarter-turn value and aimSpread toward the side of the
                    // crossing, and the next pass measures the save line again along this new
                    // heading.
                    if (crossX < posX)
                        dir = atan2Fixed(-root, edgeZ) - aimSpread + 92160;
                    else
                        dir = atan2Fixed(root, edgeZ) + aimSpread - 92160;
                    dirCos = cosLookup(dir);
                    dirSin = sinLookup(dir);
                } else if (ez <= goalLine) {
                    int ex2 = ball.pathX[mid];
                    int ey2 = ball.pathY[mid];
                    int ez2 = ball.pathZ[mid];
                    // A pending aim mode replaces the contact point with a fixed target. Modes 0
                    // and 2 are 204800 to either side at height 122880, mode 1 is straight ahead
                    // at 20480, and mode 3 is straight ahead at 204800. squad.direction decides
                    // which side is which. Other values keep the predicted point.
                    if (lastAimMode != aimMode) {
                        switch (aimMode) {
                            case 0:
                                ex = ex2 = posX - squad.direction * 204800;
                                ey2 = 122880;
                                ey = 122880;
                                break;

                            case 1:
                                ex = ex2 = posX;
                                ey2 = 20480;
                                ey = 20480;
                                break;

                            case 2:
                                ex = ex2 = posX + squad.direction * 204800;
                                ey2 = 122880;
                                ey = 122880;
                                break;

                            case 3:
                                ex = ex2 = posX;
                                ey2 = 204800;
                                ey = 204800;
                                break;

                            default:
                                break;
                        }
                    }
                    match.startPlay();
                    // Both segment ends are moved into the save line frame, with lx along the line
                    // and lz across it. t = lz2 / (lz2 - lz) in 10-bit fixed point then
                    // interpolates the lateral position and the height, and the divisor is forced
                    // to at least 1.
                    int rx = ex - px;
                    int rz = ez - pz;
                    int lx = rx * cosA + rz * -sinA >> 10;
                    int lz = -rx * -sinA + rz * cosA >> 10;
                    int rx2 = ex2 - px;
                    int rz2 = ez2 - pz;
                    int lx2 = rx2 * cosA + rz2 * -sinA >> 10;
                    int lz2 = -rx2 * -sinA + rz2 * cosA >> 10;
                    int spanX = lx2 - lx;
                    int spanY = ey2 - ey;
                    int spanZ;
                    if ((spanZ = lz2 - lz) == 0)
                        spanZ = 1;
                    int t = (int) (((long) lz2 << 10) / spanZ);
                    int row;
                    int col;
                    // The interpolated height picks the grid row counted from the top, and 430080
                    // minus the lateral position picks the column. Outside the grid no dive is
                    // made.
                    if ((row = gridRows - (ey + (int) ((long) spanY * t >> 10)) / gridCellHeight - 1) >= 0 && row < gridRows
                            && (col = (430080 - (lx + (int) ((long) spanX * t >> 10))) / gridCellWidth) >= 0
                            && col < gridColumns) {
                        saveClass = saveClassGrid[row][col];
                        diveAnim = diveAnims[saveClass];
                        byte contactFrame = saveFrameGrid[row][col];
                        int handForward = ballOffsetX[diveAnim][contactFrame];
                        int handSide = GameUnit.ballOffsetZ[diveAnim][contactFrame];
                        handOffsetY = ballOffsetY[diveAnim][contactFrame];
                        diveIncrement = Event.incrementFor(speedTable[diveAnim]);
                        short span = frameTimes[diveAnim][contactFrame];
                        // Ticks to reach the contact frame, rounded to nearest. For example, span
                        // 10240 with increment 1024 gives (10240 - 512) / 1024 = 9.
                        waitTicks = (span - (diveIncrement >> 1)) / diveIncrement;
                        // mid is how many path steps the ball needs to reach the point, so the
                        // dive is delayed until the contact frame lines up with it. If the
                        // animation is too slow, it is sped up to span / mid, capped at 2048, and
                        // starts at once.
                        delayTicks = mid - waitTicks;
                        if (delayTicks < 0) {
                            diveIncrement = span / mid;
                            if (diveIncrement > 2048)
                                diveIncrement = 2048;
                            waitTicks = (span - (diveIncrement >> 1)) / diveIncrement;
                            delayTicks = 0;
                        }
                        pathCurve = divePaths[saveClass];
                        int[] curveX = pathCurveX[pathCurve];
                        int[] curveY = pathCurveY[pathCurve];
                        // pathSpeed is the grid's step count spread over waitTicks in 10-bit fixed point.
                        // frame recovers about that count, which then indexes the path curves.
                        pathSpeed = (saveStepGrid[row][col] << 10) / waitTicks;
                        int contactStep = pathSpeed * waitTicks >> 10;
                        aimKind = diveAimKinds[saveClass];
                        int reach;
                        switch (aimKind) {
                            case 0: {
                                handOffsetX = handForward * cosHeading + handSide * sinHeading >> 10;
                                handOffsetZ = -handForward * sinHeading + handSide * cosHeading >> 10;
                                int tx = ex - (posX + handOffsetX);
                                int tz = ez - (posZ + handOffsetZ);
                                diveHeading = dir;
                                saveBearing = atan2Fixed(tx, tz);
                                int bearing = saveBearing;
                                launchCos = cosLookup(bearing);
                                launchSin = sinLookup(bearing);
                                reach = hypot2(tx, tz);
                                break;
                            }
                            default: {
                                int tx = ex - posX;
                                int tz = ez - posZ;
                                int len = hypot2(tx, tz);
                                diveHeading = saveBearing = atan2Fixed(tx, tz);
                                int bearing = saveBearing;
                                launchCos = cosLookup(bearing);
                                launchSin = sinLookup(bearing);
                                handOffsetX = handForward * launchCos + handSide * launchSin >> 10;
                                handOffsetZ = -handForward * launchSin + handSide * launchCos >> 10;
                                reach = len - handForward;
                                break;
                            }
                        }
                        int rise = ey - handOffsetY;
                        launchSpeed = 0;
                        // Speed is reach divided by the table range for this frame. A non-positive
                        // table entry leaves it 0, which the clamp below raises to diveMinSpeed.
                        if (curveX[contactStep] > launchSpeed)
                            launchSpeed = (int) (((long) reach << 10) / curveX[contactStep]);
                        // diveMaxSpeed is scaled by skill, in 10-bit fixed point, to give the maximum
                        // launch speed.
                        int maxSpeed = (int) ((long) diveMaxSpeed[saveClass] * skill >> 10);
                        launchSpeed = launchSpeed < diveMinSpeed[saveClass] ? diveMinSpeed[saveClass] : launchSpeed;
                        launchSpeed = launchSpeed > maxSpeed ? maxSpeed : launchSpeed;
                        launchLift = 0;
                        if (curveY[contactStep] > launchLift)
                            launchLift = (int) (((long) rise << 10) / curveY[contactStep]);
                        int maxLift = (int) ((long) diveMaxLift[saveClass] * skill >> 10);
                        // Lift is clamped to the range 0..diveMaxLift * skill. Negative rise never
                        // produces a downward lift.
                        launchLift = launchLift < 0 ? 0 : launchLift;
                        launchLift = launchLift > maxLift ? maxLift : launchLift;
                        pathStartX = posX;
                        pathStartY = posY;
                        pathStartZ = posZ;
                        pathProgress = 0;
                        halt();
                        if (delayTicks == 0)
                            startDive();
                        smothering = false;
                        // reachSq here is the squared contact radius checked in updateExtra.
                        // It is smaller than the 7573504 set by tryRushOut.
                        reachSq = 1327104;
                        // The unit halts and, if there is no delay, starts the dive. Stance 17
                        // then hands control to updateExtra with kickDone cleared for a fresh
                        // contact test.
                        stance = 17;
                        kickDone = false;
                        return true;
                    }
                    return false;
                } else {
                    // Mirror of the -goalLine case for a path that runs past +goalLine, with the
                    // aimSpread signs swapped.
                    int mx = ex - ball.posX;
                    int mz;
                    if ((mz = ez - ball.posZ) == 0)
                        mz = 1;
                    int crossX = ball.posX + (int) (((long) (int) ((long) mx * (goalLine - ball.posZ) >> 10) << 10) / mz);
                    if (crossX > 404480 || crossX < -404480)
                        return false;
                    int edgeZ = goalLine - posZ;
                    int rem;
                    if ((rem = maxReachSq - (int) ((long) edgeZ * edgeZ >> 10)) < 0)
                        return false;
                    int root = sqrtFixed(rem << 10);
                    if (crossX < posX)
                        dir = atan2Fixed(-root, edgeZ) + aimSpread - 92160;
                    else
                        dir = atan2Fixed(root, edgeZ) - aimSpread + 92160;
                    dirCos = cosLookup(dir);
                    dirSin = sinLookup(dir);
                }
            }
        }
        return false;
    }

    /**
     * Plans a dive straight at the ball, at a carrier's feet, or at where a loose ball will be. It
     * needs stance action 17, the distance limit for its type, and a target inside the own box,
     * and it fails if the dive would need more speed or lift than the save class allows.
     */
    private boolean tryRushOut() {
        if (allowedActions[stance][17]) {
            int type = 0;
            GameUnit carrier = ball.carrier;
            if (ball.active) {
                if (carrier == null)
                    type = 1;
                else
                    type = 2;
            }

            // The rush type selects its distance limit from rushLimits: 0 means the ball is not
            // active, 1 means it is active and nobody holds it, and 2 means a player holds
            // it. A keeper farther from the ball does not rush out.
            if (distance > rushLimits[type])
                return false;

            saveClass = 0;
            delayTicks = 0;
            int targetX = ball.posX;
            int targetY = ball.posY;
            int targetZ = ball.posZ;

            // For a loose ball, save classes 2, 1 and 0 are tried in turn. The one kept has the
            // ball's height at its contact tick closest above its hand height. Because the
            // comparison is strict, ties keep the higher class, and class 2 stays if none fits.
            if (type == 1) {
                ball.computeTrajectory();
                saveClass = 2;

                int bestGap = Integer.MAX_VALUE;
                for (int i = saveClass; i >= 0; i--) {
                    byte anim = diveAnims[i];
                    byte frame = diveContactFrames[i];
                    int increment = Event.incrementFor(speedTable[anim]);
                    int heightGap;
                    // Path index equals ticks ahead, so the rounded tick count of the contact
                    // frame picks the ball position at contact.
                    if ((heightGap = ball.pathY[(frameTimes[anim][frame] - (increment >> 1)) / increment] - ballOffsetY[anim][frame]) >= 0
                            && heightGap < bestGap) {
                        bestGap = heightGap;
                        saveClass = i;
                    }
                }
            }

            diveAnim = diveAnims[saveClass];
            byte contactFrame = diveContactFrames[saveClass];
            diveIncrement = Event.incrementFor(speedTable[diveAnim]);
            waitTicks = (frameTimes[diveAnim][contactFrame] - (diveIncrement >> 1)) / diveIncrement;

            int handForward = ballOffsetX[diveAnim][contactFrame];
            int handSide = GameUnit.ballOffsetZ[diveAnim][contactFrame];
            handOffsetY = ballOffsetY[diveAnim][contactFrame];
            switch (type) {
                case 1:
                    targetY = ball.pathY[waitTicks];
                    targetX = ball.pathX[waitTicks];
                    targetZ = ball.pathZ[waitTicks];
                    break;
                case 2: {
                    // The carrier is led by its step length for each tick to contact plus 51200,
                    // along its own heading; the height stays the ball's.
                    int lead = carrier.stepLength * waitTicks + 51200;
                    targetX = carrier.posX + (int) ((long) lead * carrier.cosHeading >> 10);
                    targetY = ball.posY;
                    targetZ = carrier.posZ - (int) ((long) lead * carrier.sinHeading >> 10);
                    break;
                }
            }
            if (isInOwnBoxAt(targetX, targetZ)) {
                pathCurve = divePaths[saveClass];
                int[] curveX = pathCurveX[pathCurve];
                int[] curveY = pathCurveY[pathCurve];

                // Same step spreading as tryDive, but using diveSteps for the save class in place
                // of the grid.
                pathSpeed = (diveSteps[saveClass] << 10) / waitTicks;
                int contactStep = pathSpeed * waitTicks >> 10;
                int dx = targetX - posX;
                int dz = targetZ - posZ;
                int len = hypot2(dx, dz);
                diveHeading = atan2Fixed(dx, dz);
                int bearing = diveHeading;
                launchCos = cosLookup(bearing);
                launchSin = sinLookup(bearing);

                handOffsetX = handForward * launchCos + handSide * launchSin >> 10;
                handOffsetZ = -handForward * launchSin + handSide * launchCos >> 10;
                int reach = len - handForward;
                int rise = targetY - handOffsetY;
                launchSpeed = 0;
                if (curveX[contactStep] > launchSpeed)
                    launchSpeed = (int) (((long) reach << 10) / curveX[contactStep]);
                int maxSpeed = diveMaxSpeed[saveClass];
                // Unlike tryDive, a rush out that needs more than the unboosted cap is
                // refused rather than clamped.
                if (launchSpeed > maxSpeed)
                    return false;
                // boost is skill * 1.1, in 10-bit fixed point, so clamping may go about 10%
                // past diveMaxSpeed and diveMaxLift.
                int boost = (int) (skill * 1126L >> 10);
                int speedCap = (int) ((long) maxSpeed * boost >> 10);
                launchSpeed = launchSpeed < diveMinSpeed[saveClass] ? diveMinSpeed[saveClass] : launchSpeed;
                launchSpeed = launchSpeed > speedCap ? speedCap : launchSpeed;
                launchLift = 0;
                if (curveY[contactStep] > launchLift)
                    launchLift = (int) (((long) rise << 10) / curveY[contactStep]);
                int maxLift = diveMaxLift[saveClass];
                if (launchLift > maxLift)
                    return false;
                int liftCap = (int) ((long) maxLift * boost >> 10);
                launchLift = launchLift < 0 ? 0 : launchLift;
                launchLift = launchLift > liftCap ? liftCap : launchLift;
                pathStartX = posX;
                pathStartY = posY;
                pathStartZ = posZ;
                pathProgress = 0;
                halt();
                if (delayTicks == 0)
                    startDive();
                // smothering makes the contact in updateExtra always end in a catch for this
                // attempt.
                smothering = true;
                reachSq = 7573504;
                stance = 17;
                kickDone = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Only a change of state has an effect. Leaving states 0 to 3 resets subState to 0 unless it
     * is 5, so the new role starts by choosing. Leaving states 4 and 5 keeps it. Entering state 0
     * marks the keeper as in position.
     */
    private void setState(int newState) {
        if (state != newState) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (subState != 5)
                        subState = 0;
                    break;
            }

            switch (newState) {
                case 0:
                    inPosition = true;
                    break;
            }
            state = newState;
        }
    }

    private void setLineRanges() {
        // Ball control 1 sets this squad's range to half of the rival's and 2 the reverse. The
        // ranges are left alone while match.phase is 33.
        if (match.phase != 33)
            switch (ballControl) {
                case 1:
                    if (isInOwnBox()) {
                        // 2076160 is half of 4152320, which is also the goal line value used in
                        // tryDive. Both ranges are set only while the keeper stands in its own
                        // box.
                        squad.forcedDepth = 2076160;
                        if (rivalSquad != null)
                            rivalSquad.forcedDepth = 4152320;
                    }
                    break;
                case 2:
                    if (isInOwnBox()) {
                        squad.forcedDepth = 4152320;
                        if (rivalSquad != null)
                            rivalSquad.forcedDepth = 2076160;
                    }
                    break;
            }
    }
}
