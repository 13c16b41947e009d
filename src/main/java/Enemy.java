/// An outfield player: each state method decides movement, shots and plans
/// for the current tick.
public final class Enemy extends GameUnit {

    // Action last picked from the action table (0-2 and the default branch).
    private int lastAction;
    private int[] actionCounts = new int[4]; // repeat count per action
    private int pressTicks;
    // Per-lane chance (out of 1000) of selecting targets with an aim offset.
    private static int[] AIM_OFFSET_CHANCES = {100, 400, 700, 100, 0};

    // Offset passed to target selection: 10240 or 0.
    private int aimOffset;
    // Tick after which the aim offset is rolled again.
    private int nextCheckTick;
    // Whether the idle unit has closed in on its formation spot.
    private boolean closedIn;
    // AI state (0-5, see setState) and its sub-state.
    private int state;
    private int phase;

    public Enemy(StatRecord stats, int unitIndex, int rosterSlot, TankSquad squad, TankSquad rivalSquad, int paletteRow) {
        super(stats, unitIndex, rosterSlot, squad, rivalSquad, paletteRow);
    }

    public final void updateKeyControlled() {
        setState(2);
        if (this.pauseTicks <= 0) {
            switch (phase) {
                case 0:
                    readDirectionKeys();
                    switch (this.ballControl) {
                        case 0:
                            readTackleKeys();
                            break;

                        case 1:
                            if (stance == 1) {
                                if (this.squad.lane >= 3 && Math.abs(posX) >= 1582080) {
                                    int toGoal, turn;
                                    toGoal = goalBearing();
                                    turn = angleDiff(toGoal, heading);
                                    if (turn < 61440) {
                                        if (this.speedBonus < 256) {
                                            this.speedBonus += 24;
                                        }
                                    } else if (this.speedBonus > 0) {
                                        this.speedBonus -= 24;
                                    }
                                } else if (this.speedBonus > 0) {
                                    this.speedBonus -= 24;
                                }
                            } else {
                                this.speedBonus = 0;
                            }
                            readKickKeys();

                            if (this.controlTicks == 15) {
                                hud.showMessage(formatText(53, stats.name), 1, 20);
                            }
                            break;
                        default:
                            break;
                    }
                    runWithKeys();
                    break;
            }
        }
    }

    public final void updateAutoControlled() {
        setState(3);
        if (this.pauseTicks <= 0) {
            boolean acted;
            switch (phase) {
                case 0:
                    if (this.squad.advancedControl) {
                        readDirectionKeys();
                    }
                    switch (this.ballControl) {
                        case 0:
                            acted = false;
                            if (this.squad.advancedControl) {
                                acted = readTackleKeys();
                            }
                            if (acted) {
                                break;
                            }
                            GameUnit holder;
                            if ((holder = ball.carrier) != null) {
                                if (holder.ballControl == 2) {
                                    // When the holder has the ball in hands the unit just moves and
                                    // returns, so the tick counter is not advanced.
                                    moveToSpot(819, 0);
                                    return;
                                }
                                int timeStep, stallStep;
                                this.pressTicks++;
                                addAggression(300);
                                // Both indices are clamped: timeStep by ticks (10 ticks per step,
                                // max 7) and stallStep by squad stalls (50 per step, max 3), so
                                // the action table lookup never leaves [lane][0..3][0..7].
                                timeStep = this.pressTicks / 10 > 7 ? 7 : this.pressTicks / 10;
                                stallStep = this.squad.possessionStreak / 50 > 3 ? 3 : this.squad.possessionStreak / 50;
                                int action = pressActions[this.squad.lane][stallStep][timeStep];
                                // The counter is bumped first and then zeroed if the action
                                // changed, so a fresh action starts at 0 and each repeat adds one.
                                this.actionCounts[action]++;
                                if (action != this.lastAction) {
                                    this.actionCounts[action] = 0;
                                }
                                this.lastAction = action;
                                int delay = 665;
                                switch (action) {
                                    case 0:
                                        // Action 0 aims ahead of the controlled unit along the
                                        // squad direction and returns without touching the delay
                                        // logic.
                                        approach(1126, ball.posX, ball.posZ + 204800 * this.squad.direction, false, false, 0);
                                        return;
                                    case 1:
                                        break;
                                    case 2:
                                        delay += 153;
                                        break;
                                    default:
                                        // Any column other than 0-2 presses at a fixed 1228 with no
                                        // repeat penalty.
                                        press(1228);
                                        return;
                                }
                                // Repeating the same action raises the delay, capped at 50 repeats.
                                int repeats = this.actionCounts[action] > 50 ? 50 : this.actionCounts[action];
                                // Scales the repeat count to 0..1024; 25 repeats gives (25 << 10)
                                // / 50 = 512, so 204 * 512 >> 10 adds 102 to the delay.
                                repeats = (int) (((long) repeats << 10) / 50L);
                                // The extra delay is at most 204, reached at 50 or more repeats;
                                // action 1 then presses with 665..869 and action 2 with 818..1022.
                                delay += 204 * repeats >> 10;
                                press(delay);
                                return;
                            } else {
                                // With no holder the press counter restarts, so the next holder
                                // is met again from the first column of the action table.
                                this.pressTicks = 0;
                                moveToBall(921 + this.squad.trendRange(0, 102));
                                // Because && binds tighter than ||, this breaks when the full
                                // close-range tackle test passes, or when the ball is not in
                                // play, the random check fails or the unit is outside its box; only otherwise
                                // does it try a volley.
                                if (distance < 307200 && (bestDistance - distance) > 30720 && ball.posY <= 189440 && ball.pursuer != this
                                        && chance(5 + (this.squad.trendRange(-51200, 51200) >> 10), 500) && trySlideTackle()
                                        || !ball.active || !chance(200, 500) || !isInOwnBox()) {
                                    break;
                                }
                                tryVolley(volleyCodes, 0, 0);
                            }
                            break;
                        case 1:
                            if (this.squad.advancedControl) {
                                // busy is OR-ed so a kick already started stays marked even if
                                // readKickKeys reports nothing.
                                this.busy |= readKickKeys();
                            }
                            if (!this.busy) {
                                if (this.squad.openingPlays > 0) {
                                    steerTowardTarget(614, -92160);
                                    if (chance(200, 500)) {
                                        chooseAction();
                                        if (this.busy) {
                                            // The squad's opening plays only count down when a plan
                                            // actually started.
                                            this.squad.openingPlays--;
                                        }
                                    }
                                    return;
                                }
                                if (isOnAttackingWing()) {
                                    // In player mode with no opening plays left, the unit skips plans
                                    // and only steers or holds by lane.
                                    if (!this.squad.advancedControl || this.squad.openingPlays != 0) {
                                        int angleToTarget, headingOffset;
                                        angleToTarget = flankBearing();
                                        headingOffset = angleDiff(heading, angleToTarget);
                                        // Lane 4 has its own odds (120 and 80 of 500) and always
                                        // returns, so the shared odds below apply to lanes 0-3
                                        // only.
                                        if (this.squad.lane == 4) {
                                            if (headingOffset < 112640 && chance(120, 500)) {
                                                this.busy = tryKick(1);
                                                return;
                                            } else if (targetUnit != null && chance(80, 500)) {
                                                this.busy = tryKick(0);
                                                announcePass();
                                                return;
                                            } else {
                                                runAtGoal(819);
                                                hud.showMessageThrottled(formatText(51, stats.name));
                                                return;
                                            }
                                        }
                                        if (headingOffset < 112640) {
                                            if (chance(20, 500)) {
                                                this.busy = tryKick(1);
                                                return;
                                            }
                                        }
                                        if (targetUnit != null && chance(120, 500)) {
                                            this.busy = tryKick(0);
                                            announcePass();
                                        } else {
                                            steerTowardTarget(1024, 92160);
                                            hud.showMessageThrottled(formatText(52, stats.name));
                                        }
                                        return;
                                    }
                                    switch (this.squad.lane) {
                                        case 4:
                                            runAtGoal(819);
                                            return;
                                        default:
                                            steerTowardTarget(1024, 92160);
                                            return;
                                    }
                                } else if (isInAttackingCentre()) {
                                    if (!this.squad.advancedControl || this.squad.openingPlays != 0) {
                                        if (isFacingGoal()) {
                                            // The closer the unit, the likelier it starts a plan.
                                            int toGoalLine = 4152320 - Math.abs(posZ);
                                            int goalDistance = FootballGame.hypot2(posX, toGoalLine);
                                            // Under 716800 a plan always starts; farther out the
                                            // chance falls as (2048000 - d) >> 10 out of 7000,
                                            // e.g. d = 1024000 gives 1000 of 7000.
                                            if (goalDistance < 716800 || chance(2048000 - goalDistance >> 10, 7000)) {
                                                if (isInAttackingBox() && chance(300, 1000)) {
                                                    this.busy = tryKick(0);
                                                } else {
                                                    this.busy = tryKick(1);
                                                }
                                                return;
                                            }
                                        }

                                        if (targetUnit != null && chance(60, 500)) {
                                            this.busy = tryKick(0);
                                            announcePass();
                                        } else {
                                            runAtGoal(1024);
                                            hud.showMessage(formatText(51, stats.name), 1, 20);
                                        }
                                        return;
                                    }
                                    runAtGoal(1024);
                                    return;
                                } else {
                                    int role, range, controlThreshold, secondChance;
                                    // position is taken as 1-3; any other value indexes the
                                    // three-entry tables out of range.
                                    role = stats.position - 1;

                                    int steerResult;

                                    {
                                        range = new int[]{716, 716, 819}[role];
                                        controlThreshold = new int[]{50, 50, 40}[role];
                                        secondChance = new int[]{150, 130, 100}[role];
                                    }

                                    {
                                        steerResult = steerTowardTarget(range, 92160);
                                        // Acts either when controlTicks passes holdLimits, or when
                                        // steering succeeded and a random roll or a short-steer
                                        // roll passes.
                                        if (this.controlTicks > holdLimits[this.stats.position] || steerResult >= 0 && (chance(controlThreshold, 500) || steerResult < pressureRanges[this.stats.position] && chance(secondChance, 500))) {
                                            chooseAction();
                                        }
                                        return;
                                    }
                                }
                            } else {
                                return;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    return;
            }
        }
    }

    private void press(int speed) {
        moveToBall(speed);
        // A negative distance is treated as no valid target, so nothing happens beyond the turn
        // delay.
        if (distance < 0 || distance >= 307200) {
            return;
        }
        GameUnit holder = ball.carrier;

        // The close-range attack takes priority and returns even when trySlideTackle refuses.
        if ((bestDistance - distance) > 30720 && ball.posY <= 189440
                && chance(5 + aggressionPercent(), 500)) {
            trySlideTackle();
            return;
        }

        // Squared distance in units shifted by 10, so 6400 means within 80 of those units.
        if (holder.stance != 0
                && (holder.posX - posX >> 10) * (holder.posX - posX >> 10) + (holder.posZ - posZ >> 10)
                * (holder.posZ - posZ >> 10) < 6400) {
            if (holder.pauseTicks > 0) {
                // Speed scale is fixed point with 1024 as 1.0.
                pauseFor((holder.pauseTicks * distanceScales[squad.lane]) >> 10);
                addAggression(2500);
            } else if (chance(70 * 2, 500)) {
                // A random pause of 6..11 ticks is scaled by lane and then halved (33 / 66).
                pauseFor((((6 + randomBelow(6)) * distanceScales[squad.lane]) >> 10) * 33 / 66);
                addAggression(5000);
            } else if (chance(45, 500)) {
                tryFall();
            }
        }
    }

    public final void updateReceiver() {
        setState(4);
        if (this.pauseTicks <= 0) {
            if (distance > 174080) {
                approach(819, ball.posX, ball.posZ, false, true, 0);
                return;
            }
            halt();
            // The locked target is dropped once it leaves the unit's range.
            if (distance > saveLineDistance) {
                lockedTarget = null;
            }
        }
    }

    public final void updateHaltedReceiver() {
        setState(5);
        if (this.pauseTicks <= 0) {
            halt();
        }
    }

    public final void updateTarget() {
        // The aim offset is rerolled at most every 5 ticks; target picking still runs every tick.
        if (this.nextCheckTick < tick) {
            // Chance per 1000 comes from the lane; lane 4 is 0, so it never gets the offset.
            if (this.squad.openingPlays == 0 && Math.abs(posX) < 896000 && chance(AIM_OFFSET_CHANCES[this.squad.lane], 1000)) {
                this.aimOffset = 10240;
            } else {
                this.aimOffset = 0;
            }
            this.nextCheckTick = tick + 5;
        }
        targetUnit = this.squad.findTarget(this, this.aimOffset);
    }

    public final void updateSupportDefence() {
        setState(0);
        if (this.pauseTicks <= 0) {

            switch (phase) {
                case 0:
                    switch (this.stats.position) {
                        case 1:
                        case 2:
                            if (this.squad.lane == 0 && ball.carrier != null) {
                                // Advances until within spotDistanceSq 22500, then presses while within
                                // 160000; leaving that wider band resets to advancing, so the two
                                // limits give hysteresis.
                                if (!this.closedIn) {
                                    moveToSpot(1024, 0);
                                    if (distance < 819200 && spotDistanceSq() < 22500) {
                                        this.closedIn = true;
                                    }
                                } else if (distance < 819200 && spotDistanceSq() < 160000) {
                                    press(1024);
                                } else {
                                    moveToSpot(1024, 0);
                                    this.closedIn = false;
                                }
                                return;
                            }
                            moveToSpot(1024, 0);
                            return;
                        case 3:
                            moveToSpot(1024, 0);
                            break;
                        default:
                            return;
                    }
                    break;
                default:
                    return;
            }

        }
    }

    public final void updateSupportAttack() {
        setState(1);

        switch (phase) {
            case 0:
                if (this.pauseTicks > 0) {
                } else {
                    // In the attacking centre the chance is distance-based ((614400 - d) >> 10 out of
                    // 400); elsewhere it needs a 300 of 500 roll and the unit in its own third.
                    if (ball.active && squad.side == 1 && allowedActions[stance][15]
                            && (isInAttackingCentre()
                            ? (chance(614400 - FootballGame.hypot2(posX, posZ - 3553280 * -squad.direction) >> 10, 400))
                            : (chance(300, 500)
                            && isInOwnThird()))) {
                        moveToBall(1024);
                        tryVolley(volleyCodes, 0, 0);
                    } else {
                        // Only positions 1-3 move; other positions do nothing this tick.
                        switch (this.stats.position) {
                            case 1:
                                moveToSpot(716, 0);
                                return;
                            case 2:
                                moveToSpot(819, 0);
                                return;
                            case 3:
                                moveToSpot(921, 0);
                                return;
                            default:
                                return;
                        }
                    }
                    break;
                }
            default:
                return;
        }
    }

    /// Picks between starting a plan, steering or holding, depending on the
    /// squad mode, the unit's position and the lane.
    private void chooseAction() {
        // Outside player mode, or with opening plays left, behavior depends on position; otherwise only
        // the lane decides.
        if (!this.squad.advancedControl || this.squad.openingPlays != 0) {
            switch (this.stats.position) {
                case 1:
                    // The chance is 20 out of 500 plus a random shift of -80..80.
                    if (this.squad.lane < 1 && chance(20 + (this.squad.trendRange(-81920, 81920) >> 10), 500)) {
                        hud.showMessage(formatText(54, stats.name), 1, 15);
                        this.busy = tryKick(2);
                    } else if (targetUnit != null) {
                        this.busy = tryKick(0);
                        announcePass();
                    } else if (this.squad.lane <= 1 && chance(70, 500)) {
                        this.busy = tryKick(2);
                    } else {
                        steerTowardTarget(768, 92160);
                        hud.showMessageThrottled(formatText(53, stats.name));
                    }
                    break;

                case 2:
                    if (targetUnit != null) {
                        this.busy = tryKick(0);
                        announcePass();
                    } else {
                        steerTowardTarget(716, 92160);

                        hud.showMessageThrottled(formatText(53, stats.name));
                    }
                    break;

                case 3:
                    if (targetUnit != null) {
                        this.busy = tryKick(0);
                        announcePass();
                    } else {
                        steerTowardTarget(921, 92160);

                        hud.showMessageThrottled(formatText(53, stats.name));
                    }
            }
        } else {
            switch (this.squad.lane) {
                case 0:
                    steerTowardTarget(768, 92160);
                    break;

                case 1:
                case 2:
                    steerTowardTarget(716, 92160);
                    break;

                case 3:
                case 4:
                    runAtGoal(921);
                    break;
            }
        }
    }

    /// Stores the new state. Leaving state 3 calls resetAggression; entering
    /// state 3 resets the tick counter, the per-action counters and the busy flag.
    private void setState(int newState) {
        // Exit handling runs before entry handling; re-setting the current state does neither.
        if (this.state != newState) {
            switch (this.state) {
                case 3:
                    resetAggression();
                    break;
            }
            switch (newState) {
                case 3:
                    this.pressTicks = 0;
                    // Entering state 3 clears all four repeat counters so the delay penalty starts
                    // from zero.
                    this.actionCounts[3] = this.actionCounts[2] = this.actionCounts[1] = this.actionCounts[0] = 0;
                    this.busy = false;
                    break;
            }
            this.state = newState;
        }
    }
}
