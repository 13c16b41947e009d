public final class AiTank extends GameUnit {

    // 교전 종류별 최대 거리.
    private static int[] engageLimits = { 256000, 768000, 378880 };

    int mode;

    int lastAimMode = -1;
    int aimMode = -1;

    private int terrainClass;
    private byte shapeKind;
    private int delayTicks;
    private int waitTicks;
    private int modelIndex;
    private int stepSize;
    private int speedScale;
    private int turretHeading;
    private int targetBearing;
    private int offsetX2;
    private int offsetY2;
    private int offsetZ;
    private boolean retreating;

    private int detectRange;
    private int engageChance;

    private boolean wasIdle;

    // AI state (0-5, see setState) and its sub-state (5 while MatchScreen.attachBall holds the keeper).
    private int state;
    int subState;

    public AiTank(StatRecord unitStats, int x, int z, TankSquad squad, TankSquad rival, int active) {
        super(unitStats, x, z, squad, rival, active);
    }

    public final void commitPosition() {
        super.commitPosition();
        aimMode = -1;
        lastAimMode = -1;
    }

    protected final void resetFrame() {
        setMode(zoneTable[actionMode >> 1][mode]);
    }

    public final void onExit() {
        super.onExit();
        if (battleField.pendingAction == -1) {
            mode = 0;
            if (squad.stallCount == 0 && squad.leader == null)
                mode = 1;
        }
    }

    public final void updateAttack() {
        setState(2);
        if (cooldown <= 0)
            switch (subState) {
                case 0:
                    switch (stance) {
                        case 5:
                        case 17:
                        case 2:
                            break;
                        default:
                            updateInputState();
                            switch (actionMode) {
                                case 1:
                                    updateTrack();
                                    updateBehaviour();
                                    break;
                                case 2:
                                    if (inputDirection != 4) setHeading(aimAngle());
                                    if (actionTimer > 75) {
                                        resetPath();
                                        break;
                                    }
                                    if (GameCore.keyFire) {
                                        GameCore.keyFire = false;
                                        resetPath();
                                        subState = 3;
                                        break;
                                    }
                                    if (GameCore.keyStar || GameCore.keyPound) {
                                        GameCore.keyPound = false;
                                        GameCore.keyStar = false;
                                        startPatrol(1);
                                        break;
                                    }
                                    if (GameCore.key0) {
                                        GameCore.key0 = false;
                                        startPatrol(2);
                                        break;
                                    }
                            }
                            break;
                    }
                    break;
                case 3:
                    if (tick == timerEnd) {
                        startPlan(0);
                        releaseTarget();
                        subState = 0;
                    }
            }
    }

    private void startPatrol(int state) {
        if (allowedActions[stance][2]) {
            attackMode = state;
            playAnimation(2, 53, 1024);
            stance = 2;
            fireDone = false;
            controlledUnit.fire(heading, 0, 40960, 0, this, 1);
            controlledUnit.startFlight();
            actionMode = 1;
            timerEnd = tick + 1 + 2;
            if (rivalSquad != null) {
                GameUnit ent;
                if ((ent = rivalSquad.currentUnit()) != null)
                    ent.cooldownEnd = tick + 1 + 5;
            }
        }
    }

    private void resetPath() {
        releaseTarget();
        actionMode = 1;
        timerEnd = tick + 1 + 2;
    }

    public final void updateChase() {
        setState(3);
        if (cooldown <= 0) {
            switch (subState) {
                case 0:
                    if (allowedActions[stance][2]) {
                        updateHeading();
                        switch (actionMode) {
                            case 1:
                                // The threshold is jittered by up to ±300 per 500 through
                                // randomRange shifted down by 10 bits.
                                if (actionTimer > unitSteps[stats.position] || chance(100 + (squad.randomRange(-307200, 307200) >> 10), 500)) {
                                    finishAttack();
                                    break;
                                }
                                rivalSquad.findNearest(this, heading, true);
                                if (targetDistance < rangeSquares[stats.position]) {
                                    finishAttack();
                                    break;
                                }
                                halt();
                                break;
                            case 2:
                                if (actionTimer > unitSteps[stats.position] || chance(50 + (squad.randomRange(-153600, 153600) >> 10), 500)) {
                                    if (canContinueAttack()) {
                                        if (chance(700, 1000)) {
                                            startPatrol(2);
                                            break;
                                        }
                                        startPatrol(1);
                                        break;
                                    }
                                    resetPath();
                                    subState = 3;
                                }
                                break;
                        }
                    }
                    break;
                case 3:
                    if (tick == timerEnd) {
                        startPlan(0);
                        releaseTarget();
                        subState = 0;
                    }
                    break;
            }
        }
    }

    public final void updateDefend() {
        setState(4);
        if (cooldown <= 0)
            halt();
    }

    public final void updateRetreat() {
        setState(5);
        if (cooldown <= 0)
            halt();
    }

    public final void updateTarget() {
        targetUnit = squad.findTarget(this, 0);
    }

    public final void updateIdle() {
        setState(0);
        if (cooldown <= 0)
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
                            if (controlledUnit.controlled != null) {
                                halt();
                                subState = 0;
                            } else
                                patrolStep();
                    }
                    return;

                case 2:
                    switch (stance) {
                        case 17:
                        case 4:
                            return;
                        default:
                            if (!wasIdle) {
                                pursue(mode);
                                // Being within 400 units, squared as 160000, counts as arrived.
                                // Leaving 1065 units, squared as 1134225, clears wasIdle so
                                // pursuit starts again.
                                if (distanceSq() < 160000) {
                                    subState = 0;
                                    wasIdle = true;
                                }
                                return;
                            }
                            if (distanceSq() >= 1134225) {
                                wasIdle = false;
                                return;
                            }
                            if ((subState = chooseStance()) == 2) {
                                int baseZ = squad.centerY - controlledUnit.posZ;
                                // angle is the middle of the bearings to the two side limits at x
                                // = ±384000, and the unit steps 210 units along it.
                                int angle = angleMid(atan2Fixed(-384000 - controlledUnit.posX, baseZ), atan2Fixed(384000 - controlledUnit.posX, baseZ));
                                int endZ = controlledUnit.posZ - (int) (sinLookup(angle) * 215040L >> 10);
                                // 진영 끝에 가까우면 바로 교전을 시도합니다.
                                boolean edge;
                                if (squad.direction == 1)
                                    edge = endZ > 3947520;
                                else
                                    edge = endZ < -3947520;
                                boolean d;
                                if (edge) {
                                    d = tryEngageTarget();
                                    if (!d)
                                        moveToBall(1024);
                                } else {
                                    approach(1024, controlledUnit.posX + (int) (cosLookup(angle) * 215040L >> 10), endZ, false, false, 1);
                                    if (isInZoneAt(controlledUnit.posX, controlledUnit.posZ))
                                        d = chance(100, 500) ? tryEngageTarget() : false;
                                    else if (distance < 256000 && chance(300, 500))
                                        d = tryRetreat();
                                    else
                                        d = false;
                                }
                                if (d)
                                    subState = 0;
                            }
                    }
                    return;

                case 5:
                    pursue(mode);
            }
    }

    private void chooseAction(int state) {
        int s = chooseStance();
        switch (s) {
            case 1:
            case 2:
                if (!chance(engageChance, 500))
                    pursue(state);
                else
                    subState = s;
                break;

            case 0:
                pursue(state);
        }
    }

    // 싸울까, 쫓을까. 상태 선택.
    private int chooseStance() {
        // Right after this unit touched the ball while it is in phase 0, the unit does not chase
        // it again.
        if (controlledUnit.holder == this && controlledUnit.targetIndex == 0) return 0;

        int s1 = 0;
        boolean d = false;
        boolean isTargetUnitInside = isInLane(controlledUnit.posX, controlledUnit.posZ);
        if (stance != 17
                && distance < 1397760
                && (controlledUnit.distance < 51200
                    || angleDiff(heading, controlledUnit.heading) < 143360
                )) {
            GameUnit ent1;
            if ((ent1 = squad.currentUnit()) == this) {
                if (controlledUnit.controlled != null) {
                    engageChance = 150;
                    if (isTargetUnitInside)
                        engageChance = 1000;
                    s1 = 2;
                    d = true;
                } else if (controlledUnit.readyShot) {
                    s1 = 0;
                    d = true;
                } else {
                    engageChance = 350;
                    if (isTargetUnitInside)
                        engageChance = 1000;
                    s1 = 1;
                    d = true;
                }
            } else {
                int mt;
                int rivalHeading;
                if ((ent1 = controlledUnit.controlled) != null
                        && ent1.squad != squad) {
                    if (isTargetUnitInside) {
                        engageChance = 1000;
                        s1 = 2;
                        d = true;
                    } else if (angleDiff(rivalHeading = ent1.heading, heading) > 122880) {
                        mt = squad.unitCount;
                        GameUnit[] men = squad.units;
                        GameUnit ent2;
                        // The loop starts at 1, skipping unit 0 of the squad. Any teammate with
                        // fewer holdTicks facing away from the rival makes this unit stand back.
                        for (int i = 1; i < mt; i++) {
                            ent2 = men[i];
                            if (ent2.distance < distance
                                    && allowedActions[stance][1]
                                    && angleDiff(rivalHeading, ent2.heading) > 102400) {
                                s1 = 0;
                                d = true;
                                break;
                            }
                        }
                        if (!d) {
                            engageChance = 150;
                            s1 = 2;
                            d = true;
                        }
                    }
                }
            }
        }
        if (!d
                && isTargetUnitInside
                && !controlledUnit.readyShot) {
            engageChance = 1000;
            s1 = 1;
            d = true;
        }
        return s1;
    }

    private void patrolStep() {
        int mx = controlledUnit.posX >> 10;
        int mz = squad.centerY - controlledUnit.posZ >> 10;
        // Within 1000 units of the squad center, measured in units shifted down by 10 bits so the
        // squares stay in int range, the unit holds position facing forward; otherwise it returns
        // to choosing.
        if (mx * mx + mz * mz < 1000000) {
            moveToBall(1024);
            GameUnit ent;
            if ((ent = controlledUnit.holder) == null
                    || ent.squad == squad)
                return;
            if (!isInZoneAt(controlledUnit.posX, controlledUnit.posZ)
                    || !chance(600, 500))
                return;
            if (tryEngageTarget())
                subState = 0;
        } else
            subState = 0;
    }

    public final void updatePatrol() {
        setState(1);
        if (cooldown <= 0)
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
                            if (controlledUnit.controlled != null) {
                                moveFacing(1024, 0);
                                subState = 0;
                            } else
                                patrolStep();
                    }
            }
    }

    // 목표의 예상 위치로 이동하거나 발사 위치를 찾습니다.
    private void pursue(int type) {
        if (stance == 17)
            return;
        if (lastAimMode != aimMode) {
            findFirePosition();
            return;
        }

        int s = Integer.MIN_VALUE;
        if (controlledUnit.controlled == null
                && controlledUnit.active
                && controlledUnit.distance != 0) {
            int dz;
            // The target point is projected only when the ball is heading toward this unit's z,
            // arrives within 35 ticks, and has a heading inside the half-turn matching that side.
            if ((dz = posZ - controlledUnit.posZ) < 0) {
                if (dz / controlledUnit.distance < -35
                        || controlledUnit.heading >= 184320
                        || controlledUnit.heading <= 0)
                    s = Integer.MIN_VALUE;
                else if (controlledUnit.cosHeading != 0) {
                    s = controlledUnit.posX - (int) (((long) (int) ((long) dz * controlledUnit.sinHeading >> 10) << 10) / controlledUnit.cosHeading);
                    // Projected x positions beyond ±486400 are treated as no intercept.
                    if (s < -486400 || s > 486400)
                        s = Integer.MIN_VALUE;
                }
            } else if (dz / controlledUnit.distance > 35
                    || controlledUnit.heading <= 184320
                    || controlledUnit.heading >= 368640)
                s = Integer.MIN_VALUE;
            else if (controlledUnit.cosHeading != 0) {
                s = controlledUnit.posX - (int) (((long) (int) ((long) dz * controlledUnit.sinHeading >> 10) << 10) / controlledUnit.cosHeading);
                if (s < -486400 || s > 486400)
                    s = Integer.MIN_VALUE;
            }
        }
        // With no intercept the unit only turns to bearing instead of moving.
        if (s == Integer.MIN_VALUE) {
            moveFacing(4096, type);
            return;
        }
        if (!findFirePosition() && cooldown <= 0)
            approach(1024, (int) (s * 921L >> 10) + (int) (goalX * 102L >> 10), goalZ, false, false, type);
    }

    private void finishAttack() {
        if (canContinueAttack()) {
            startPlan(2);
            return;
        }
        startPlan(0);
        releaseTarget();
    }

    private boolean canContinueAttack() {
        headingDirty = true;
        // With no target the attack may always continue; otherwise it takes a random draw near
        // 400/500, a rival holding for less than 768000, or a rival unit near the target.
        if (targetUnit == null) return true;
        if (chance(400 + (squad.randomRange(-256000, 256000) >> 10), 500)) return true;
        GameUnit ent;
        if ((ent = rivalSquad.currentUnit()) != null && ent.distance < 768000) return true;
        if (rivalSquad.unitWithin(targetUnit.posX, targetUnit.posZ, 368640000) != null) return true;
        return false;
    }

    public final void refreshDisplay() {
        super.refreshDisplay();
        if (stance != 17) updateDisplayLayer();
    }

    protected final void updateExtra() {
        switch (stance) {
            case 17:
                if (!fireDone) {
                    if (delayTicks > 0) {
                        if (--delayTicks == 0)
                            startLaunch();
                        else if (shapeKind == 1)
                            setHeading(desiredHeading);
                    } else if (waitTicks-- == 0) {
                        if (battleField.pendingAction == -1) {
                            int dx = posX + offsetX2 - controlledUnit.posX;
                            int dy = posY + offsetY2 - controlledUnit.posY;
                            int dz = posZ + offsetZ - controlledUnit.posZ;
                            int distSq;
                            // Squared distance with each term scaled down by 1024, to stay within
                            // int, between the hand contact point and the ball.
                            if ((distSq = (int) ((long) dx * dx >> 10) + (int) ((long) dy * dy >> 10) + (int) ((long) dz * dz >> 10)) <= detectRange) {
                                setDelay(5);
                                playEffectAt(10, 3);
                                battleField.onTouch(this);
                                // While battleField.status is 33 the registration remains; in any
                                // other status it is undone at once.
                                if (battleField.phase != 33)
                                    battleField.onBallLost(this);
                                int power = launchSpeed + launchLift;
                                // 속도, 거리, 숙련도, 힘과 난수로 성공 여부를 정합니다.
                                if (!retreating && -(controlledUnit.distance * 12) - (int) (distSq * 1536L >> 10) + stats.statG * 12288
                                        - (int) ((long) power << 11 >> 10) + (randomBelow(1000) << 10) <= 0) {
                                    int lift = randomBelow(1024) * 40 - 20480;
                                    // The direction blends from the ball's heading toward
                                    // targetBearing by a factor that grows with their angle
                                    // difference, plus a random spread of about ±35840.
                                    int dir = angleLerp(controlledUnit.heading, targetBearing, angleDiff(targetBearing, controlledUnit.heading) / 180) + randomBelow(1024) * 70 - 35840;
                                    controlledUnit.previousHolder = controlledUnit.holder;
                                    controlledUnit.fire(dir, lift, controlledUnit.distance, 0, this, 1);
                                    controlledUnit.startFlight();
                                    int sound = 60;
                                    if ((terrainClass == 3 || terrainClass == 4) && power > 215040)
                                        sound = 71;
                                    soundPlayer.showMessage(buildSound(sound, stats.name), 1, 20);
                                } else {
                                    tryFire(2);
                                    viewport.follow(this);
                                    int sound = 59;
                                    if ((terrainClass == 3 || terrainClass == 4) && power > 194560)
                                        sound = 71;
                                    soundPlayer.showMessages(new byte[][] {
                                            buildSound(sound, stats.name), stats.name
                                    }, new short[] {
                                            1, 1
                                    }, 20);
                                }
                            }
                        }
                        fireDone = true;
                    }
                }

                if (animator.finished) {
                    animator.finished = false;
                    if (shellTicks[terrainClass] == 0) {
                        resetFrame();
                        viewport.follow(controlledUnit);
                        cooldown = 5;
                    } else {
                        // The base delay is 10 ± 20 ticks, floored at 0. Stance 2 adds 20 and
                        // halves the animation speed, and the result is then halved plus 2. For
                        // example, 10 becomes 2 + 10 * 33 / 66 = 7.
                        int wait = 10 - (squad.randomRange(-20480, 20480) >> 10);
                        cooldown = wait < 0 ? 0 : wait;
                        speedScale = 1024;
                        if (actionMode == 2) {
                            cooldown += 20;
                            speedScale = 512;
                        }
                        cooldown = 2 + cooldown * 33 / 66;
                    }
                } else if (cooldown == 1) {
                    viewport.follow(controlledUnit);
                    stance = 5;
                    playAnimationFast(shellTargets[actionMode >> 1][terrainClass], speedScale);
                }
                if (cooldown > 0 && cooldown < 6)
                    updateDisplayLayer();
                break;
            default:
        }
    }

    private void startLaunch() {
        shellActive = true;
        setHeading(turretHeading);
        playAnimationFast(modelIndex, stepSize);
    }

    // 발사 준비.
    private boolean findFirePosition() {
        if (distance < 716800 && controlledUnit.active && allowedActions[stance][17]) {
            controlledUnit.computeTrajectory();
            int r1 = 126157824;
            int r2 = 4152320;
            int dir = heading;
            int dirCos = cosHeading;
            int dirSin = sinHeading;
            for (int pass = 0; pass < 2; pass++) {
                int px = posX + (int) ((long) shellMaxRange * dirCos >> 10);
                int pz = posZ - (int) ((long) shellMaxRange * dirSin >> 10);
                int idx = dir - 92160;
                int cosA = cosLookup(idx);
                int sinA = sinLookup(idx);
                int lo = 0;
                int hi = 4;
                int mid = 4;
                // 궤적 점들 중 기준선을 넘는 점을 이분 탐색합니다.
                while (true) {
                    if (-(controlledUnit.pathX[mid] - px) * -sinA
                            + (controlledUnit.pathZ[mid] - pz) * cosA < 0) {
                        lo = mid + 1;
                        if (lo > hi) {
                            // When lo reaches 5, every point lies on the near side of the line. If
                            // the last point's z is already inside ±r2 there is nothing to
                            // intercept, so the search gives up; otherwise the last point is used.
                            if (lo == 5) {
                                if (controlledUnit.pathZ[hi] >= -r2 && controlledUnit.pathZ[hi] <= r2)
                                    return false;
                                mid = hi;
                            }
                            break;
                        }
                    } else {
                        hi = mid - 1;
                        if (hi < lo) {
                            // When even point 0 lies on the far side there is no earlier point to
                            // aim at. The state is logged and the search fails.
                            if (mid == 0) {
                                holdFor(5);
                                return false;
                            }
                            mid--;
                            break;
                        }
                    }
                    mid = lo + hi >> 1;
                }
                int ex = controlledUnit.pathX[mid];
                int ey = controlledUnit.pathY[mid];
                int ez;
                // mid is advanced past the chosen point here, so in the branch below slot index
                // mid refers to the next trajectory point.
                if ((ez = controlledUnit.pathZ[mid++]) < -r2) {
                    int mx = ex - controlledUnit.posX;
                    int mz;
                    // A zero z difference is bumped to 1 so the crossing projection below never
                    // divides by zero.
                    if ((mz = ez - controlledUnit.posZ) == 0)
                        mz = 1;
                    int crossX = controlledUnit.posX + (int) (((long) (int) ((long) mx * (-r2 - controlledUnit.posZ) >> 10) << 10) / mz);
                    // A crossing outside ±404480 in x is out of reach, so no fire position is
                    // taken.
                    if (crossX > 404480 || crossX < -404480)
                        return false;
                    int edgeZ = -r2 - posZ;
                    int rem;
                    // rem is r1 minus edgeZ squared, in the same 10-bit fixed scale. A negative
                    // value means the edge line is farther than sqrt(r1) from this unit, so it has
                    // no real intersection.
                    if ((rem = r1 - (int) ((long) edgeZ * edgeZ >> 10)) < 0)
                        return false;
                    int root = sqrtFixed(rem << 10);
                    if (crossX < posX)
                        dir = atan2Fixed(-root, edgeZ) - aimSpread + 92160;
                    else
                        dir = atan2Fixed(root, edgeZ) + aimSpread - 92160;
                    dirCos = cosLookup(dir);
                    dirSin = sinLookup(dir);
                } else if (ez <= r2) {
                    int ex2 = controlledUnit.pathX[mid];
                    int ey2 = controlledUnit.pathY[mid];
                    int ez2 = controlledUnit.pathZ[mid];
                    // While a new aim mode is pending, the intercept points are overridden with
                    // fixed offsets per mode instead of the real trajectory points.
                    // squad.direction picks the side for modes 0 and 2.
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
                    battleField.enableAi();
                    int rx = ex - px;
                    int rz = ez - pz;
                    // Both points are rotated into the frame of the search line so that lz and lz2
                    // measure distance across it.
                    int lx = rx * cosA + rz * -sinA >> 10;
                    int lz = -rx * -sinA + rz * cosA >> 10;
                    int rx2 = ex2 - px;
                    int rz2 = ez2 - pz;
                    int lx2 = rx2 * cosA + rz2 * -sinA >> 10;
                    int lz2 = -rx2 * -sinA + rz2 * cosA >> 10;
                    int spanX = lx2 - lx;
                    int spanY = ey2 - ey;
                    int spanZ;
                    // A zero span is bumped to 1 so the interpolation factor t never divides by
                    // zero.
                    if ((spanZ = lz2 - lz) == 0)
                        spanZ = 1;
                    // t is lz2 / (lz2 - lz) in 10-bit fixed point, used to interpolate where the
                    // segment meets the line. For example, lz = -512 and lz2 = 512 give t = 512,
                    // which is half way.
                    int t = (int) (((long) lz2 << 10) / spanZ);
                    int row;
                    int col;
                    // The crossing height and lateral offset are mapped to a grid cell; row counts
                    // down from the top. Out-of-range cells reject the shot without changing any
                    // fields.
                    if ((row = shellScale - (ey + (int) ((long) spanY * t >> 10)) / shellSpacing - 1) >= 0 && row < shellScale
                            && (col = (430080 - (lx + (int) ((long) spanX * t >> 10))) / shellRate) >= 0
                            && col < shellCount) {
                        terrainClass = shellFrames[row][col];
                        modelIndex = shellAngles[terrainClass];
                        byte slot = shellPaths[row][col];
                        int aimAx = offsetX[modelIndex][slot];
                        int aimCz = GameUnit.offsetZ[modelIndex][slot];
                        offsetY2 = offsetY[modelIndex][slot];
                        stepSize = Event.frameDuration(speedTable[modelIndex]);
                        short span = shortTableB[modelIndex][slot];
                        // waitTicks counts the animation steps until the model reaches its span,
                        // rounded to nearest by subtracting half a step. For example, span 5120
                        // with step 1024 gives (5120 - 512) / 1024 = 4.
                        waitTicks = (span - (stepSize >> 1)) / stepSize;
                        delayTicks = mid - waitTicks;
                        // When the animation would outlast the ball's arrival, step size is
                        // stretched to span / mid, capped at 2048, so contact happens by frame mid
                        // and no initial delay remains.
                        if (delayTicks < 0) {
                            stepSize = span / mid;
                            if (stepSize > 2048)
                                stepSize = 2048;
                            waitTicks = (span - (stepSize >> 1)) / stepSize;
                            delayTicks = 0;
                        }
                        trajectoryType = shellRows[terrainClass];
                        int[] winRange = shellPathX[trajectoryType];
                        int[] loseRange = shellPathY[trajectoryType];
                        // flightStep is tileSpeed spread over waitTicks in 10-bit fixed point.
                        // frame recovers about tileSpeed, which then indexes the range tables.
                        flightStep = (shellStates[row][col] << 10) / waitTicks;
                        int frame = flightStep * waitTicks >> 10;
                        shapeKind = shellColumns[terrainClass];
                        int reach;
                        // Kind 0 aims from the rotated hand offset toward the target. Any other
                        // kind aims the body straight at the target and then rotates the offset
                        // into that bearing.
                        switch (shapeKind) {
                            case 0: {
                                offsetX2 = aimAx * cosHeading + aimCz * sinHeading >> 10;
                                offsetZ = -aimAx * sinHeading + aimCz * cosHeading >> 10;
                                int tx = ex - (posX + offsetX2);
                                int tz = ez - (posZ + offsetZ);
                                turretHeading = dir;
                                targetBearing = atan2Fixed(tx, tz);
                                int bearing = targetBearing;
                                launchCos = cosLookup(bearing);
                                launchSin = sinLookup(bearing);
                                reach = hypot2((long) tx, (long) tz);
                                break;
                            }
                            default: {
                                int tx = ex - posX;
                                int tz = ez - posZ;
                                int len = hypot2((long) tx, (long) tz);
                                turretHeading = targetBearing = atan2Fixed(tx, tz);
                                int bearing = targetBearing;
                                launchCos = cosLookup(bearing);
                                launchSin = sinLookup(bearing);
                                offsetX2 = aimAx * launchCos + aimCz * launchSin >> 10;
                                offsetZ = -aimAx * launchSin + aimCz * launchCos >> 10;
                                reach = len - aimAx;
                                break;
                            }
                        }
                        int rise = ey - offsetY2;
                        launchSpeed = 0;
                        // Speed is reach divided by the table range for this frame. A non-positive
                        // table entry leaves it 0, which the clamp below raises to minRange.
                        if (winRange[frame] > launchSpeed)
                            launchSpeed = (int) (((long) reach << 10) / winRange[frame]);
                        // cap is scaled by powerScale, in 10-bit fixed point, to give the maximum
                        // launch speed.
                        int maxSpeed = (int) ((long) shellTileY[terrainClass] * speedScaled >> 10);
                        launchSpeed = launchSpeed < shellTileX[terrainClass] ? shellTileX[terrainClass] : launchSpeed;
                        launchSpeed = launchSpeed > maxSpeed ? maxSpeed : launchSpeed;
                        launchLift = 0;
                        if (loseRange[frame] > launchLift)
                            launchLift = (int) (((long) rise << 10) / loseRange[frame]);
                        int maxLift = (int) ((long) shellTileZ[terrainClass] * speedScaled >> 10);
                        // Lift is clamped to the range 0..depth * powerScale. Negative rise never
                        // produces a downward lift.
                        launchLift = launchLift < 0 ? 0 : launchLift;
                        launchLift = launchLift > maxLift ? maxLift : launchLift;
                        shellStartX = posX;
                        shellStartY = posY;
                        shellStartZ = posZ;
                        shellStep = 0;
                        halt();
                        if (delayTicks == 0)
                            startLaunch();
                        retreating = false;
                        // detectRange here is the squared contact radius checked in updateLaunch.
                        // It is smaller than the 7573504 set by tryEngageTarget.
                        detectRange = 1327104;
                        stance = 17;
                        fireDone = false;
                        return true;
                    }
                    return false;
                } else {
                    int mx = ex - controlledUnit.posX;
                    int mz;
                    if ((mz = ez - controlledUnit.posZ) == 0)
                        mz = 1;
                    int crossX = controlledUnit.posX + (int) (((long) (int) ((long) mx * (r2 - controlledUnit.posZ) >> 10) << 10) / mz);
                    if (crossX > 404480 || crossX < -404480)
                        return false;
                    int edgeZ = r2 - posZ;
                    int rem;
                    if ((rem = r1 - (int) ((long) edgeZ * edgeZ >> 10)) < 0)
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

    private boolean tryEngageTarget() {
        if (allowedActions[stance][17]) {
            int type = 0;
            GameUnit ent = controlledUnit.controlled;
            if (controlledUnit.active) {
                if (ent == null)
                    type = 1;
                else
                    type = 2;
            }

            // The engage type selects its distance limit from engageLimits: 0 means the target
            // cannot fire, 1 means it can fire with no rival slot, and 2 means it has a rival
            // slot. A unit too far along holdTicks does not engage.
            if (distance > engageLimits[type])
                return false;

            terrainClass = 0;
            delayTicks = 0;
            int targetX = controlledUnit.posX;
            int targetY = controlledUnit.posY;
            int targetZ = controlledUnit.posZ;

            if (type == 1) {
                controlledUnit.computeTrajectory();
                terrainClass = 2;

                // 가장 낮은 높이 차이를 주는 종류를 고릅니다.
                int min = Integer.MAX_VALUE;
                // The loop walks the classes from 2 down to 0 and keeps the one whose trajectory
                // height at its contact frame is closest above the model's reach height. Ties
                // favor the lower index.
                for (int i = terrainClass; i >= 0; i--) {
                    byte model = shellAngles[i];
                    byte slot = shellFlags[i];
                    int step = Event.frameDuration(speedTable[model]);
                    int heightGap;
                    if ((heightGap = controlledUnit.pathY[(shortTableB[model][slot] - (step >> 1)) / step] - offsetY[model][slot]) >= 0
                            && heightGap < min) {
                        min = heightGap;
                        terrainClass = i;
                    }
                }
            }

            modelIndex = shellAngles[terrainClass];
            byte sctmp = shellFlags[terrainClass];
            stepSize = Event.frameDuration(speedTable[modelIndex]);
            waitTicks = (shortTableB[modelIndex][sctmp] - (stepSize >> 1)) / stepSize;

            int Rtmp = offsetX[modelIndex][sctmp];
            int Etmp = GameUnit.offsetZ[modelIndex][sctmp];
            offsetY2 = offsetY[modelIndex][sctmp];
            switch (type) {
                case 1:
                    targetY = controlledUnit.pathY[waitTicks];
                    targetX = controlledUnit.pathX[waitTicks];
                    targetZ = controlledUnit.pathZ[waitTicks];
                    break;
                case 2: {
                    // The target is led by its step length over the wait ticks plus a fixed 51200,
                    // along its facing.
                    int lead = ent.shellOffset * waitTicks + 51200;
                    targetX = ent.posX + (int) ((long) lead * ent.cosHeading >> 10);
                    targetY = controlledUnit.posY;
                    targetZ = ent.posZ - (int) ((long) lead * ent.sinHeading >> 10);
                    break;
                }
            }
            if (isInZoneAt(targetX, targetZ)) {
                trajectoryType = shellRows[terrainClass];
                int[] winRange = shellPathX[trajectoryType];
                int[] loseRange = shellPathY[trajectoryType];

                flightStep = (shellSounds[terrainClass] << 10) / waitTicks;
                int trm = flightStep * waitTicks >> 10;
                int dx = targetX - posX;
                int dz = targetZ - posZ;
                int len = hypot2((long) dx, (long) dz);
                turretHeading = atan2Fixed(dx, dz);
                int s1 = turretHeading;
                launchCos = cosLookup(s1);
                launchSin = sinLookup(s1);

                offsetX2 = Rtmp * launchCos + Etmp * launchSin >> 10;
                offsetZ = -Rtmp * launchSin + Etmp * launchCos >> 10;
                int reach = len - Rtmp;
                int rise = targetY - offsetY2;
                launchSpeed = 0;
                if (winRange[trm] > launchSpeed)
                    launchSpeed = (int) (((long) reach << 10) / winRange[trm]);
                int maxSpeed = shellTileY[terrainClass];
                // Unlike findFirePosition, an engage that needs more than the unboosted cap is
                // refused rather than clamped.
                if (launchSpeed > maxSpeed)
                    return false;
                // boost is powerScale * 1.1, in 10-bit fixed point, so clamping may go about 10%
                // past cap and depth.
                int boost = (int) (speedScaled * 1126L >> 10);
                int speedCap = (int) ((long) maxSpeed * boost >> 10);
                launchSpeed = launchSpeed < shellTileX[terrainClass] ? shellTileX[terrainClass] : launchSpeed;
                launchSpeed = launchSpeed > speedCap ? speedCap : launchSpeed;
                launchLift = 0;
                if (loseRange[trm] > launchLift)
                    launchLift = (int) (((long) rise << 10) / loseRange[trm]);
                int maxLift = shellTileZ[terrainClass];
                if (launchLift > maxLift)
                    return false;
                int liftCap = (int) ((long) maxLift * boost >> 10);
                launchLift = launchLift < 0 ? 0 : launchLift;
                launchLift = launchLift > liftCap ? liftCap : launchLift;
                shellStartX = posX;
                shellStartY = posY;
                shellStartZ = posZ;
                shellStep = 0;
                halt();
                if (delayTicks == 0)
                    startLaunch();
                // The retreating flag makes the launch in updateLaunch always take the failure
                // branch for this attempt.
                retreating = true;
                detectRange = 7573504;
                stance = 17;
                fireDone = false;
                return true;
            }
        }
        return false;
    }

    private void setState(int newState) {
        if (state != newState) {
            // Leaving any of the states 0 to 3 resets subState unless it is 5, which carries over.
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
                    wasIdle = true;
                    break;
            }
            state = newState;
        }
    }

    private void updateDisplayLayer() {
        // Stance 1 sets this squad's range to half of the rival's and stance 2 the reverse. The
        // ranges are left alone while status is 33.
        if (battleField.phase != 33)
            switch (actionMode) {
                case 1:
                    if (hasTarget()) { // 적 있.
                        squad.forcedRange = 2076160;
                        if (rivalSquad != null)
                            rivalSquad.forcedRange = 4152320;
                    }
                    break;
                case 2:
                    if (hasTarget()) {
                        squad.forcedRange = 4152320;
                        if (rivalSquad != null)
                            rivalSquad.forcedRange = 2076160;
                    }
                    break;
            }
    }
}
