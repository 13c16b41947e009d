import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The referee's and the bench's rules, decided in a running match (the user's club is side 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {
    /**
     * One match serves every test. Tests run in name order, so each inherits the state the earlier
     * ones left, which is why several put the ball back on the centre spot.
     */
    static MatchScreen match;

    @BeforeClass
    public static void kickOff() throws Exception {
        match = GameHost.startMatch();
    }

    @AfterClass
    public static void quit() throws Exception {
        GameHost.quitMatch();
    }

    @Test
    public void substitutionsKeeperForKeeperNoneLockedAtMostThree() throws Exception {
        GameHost.press(GameHost.OK); // the pause menu: substitutions
        GameHost.press(GameHost.FIRE);
        Standing stats = match.userTeam.stats;
        // A copy taken before any pick: every refused swap must leave playerOrder equal to it.
        int[] order = match.playerOrder.clone();
        // pick moves relative to this value, so it has to match the cursor's row when the list
        // opens.
        row = 0;
        pick(0, 5, 0); // the keeper for a midfielder: refused
        assertArrayEquals(order, match.playerOrder);
        // Marked in the stats directly, so the list refuses these rows without the match having
        // played them out.
        stats.sentOff.addElement(new Integer(order[2]));
        stats.subsLog.addElement(new Integer(order[13])); // taken off earlier
        pick(2, 12, 2); // a player sent off: refused
        pick(12, 13, 12); // a player taken off: refused
        assertArrayEquals(order, match.playerOrder);
        // Three made already is the limit; it is set back to two below so one more is allowed.
        stats.substitutions = 3;
        pick(3, 14, 3); // a fourth substitution: refused
        assertArrayEquals(order, match.playerOrder);
        stats.substitutions = 2;
        // A bench row, then a starter row; those two entries of playerOrder swap places.
        pick(14, 3); // the third: accepted, carried out at the next stoppage
        assertEquals(order[14], match.playerOrder[3]);
        assertEquals(order[3], match.playerOrder[14]);
        assertEquals(1, match.pendingSubs);
        GameHost.press(GameHost.OK); // resume
    }

    static int row; // the list's cursor

    /** Picks rows of the substitutions list one after another (a row picked again clears its mark). */
    private static void pick(int... rows) throws Exception {
        for (int i = 0; i < rows.length; i++) {
            // Moves by the difference from the last picked row: going from 12 to 3 presses UP nine
            // times.
            GameHost.press(rows[i] > row ? GameHost.DOWN : GameHost.UP, Math.abs(rows[i] - row));
            GameHost.press(GameHost.FIRE);
            Thread.sleep(150);
            // Kept across calls, so each pick in a test starts where the previous one ended.
            row = rows[i];
        }
    }

    @Test
    public void cpuThrowInKeepsTheUsersDefenderInView() throws Exception {
        final TankSquad cpu = match.teams[1];
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                // The user's defender touched the ball last at x -50000, so the throw-in goes to
                // the CPU.
                out(match.ball, match.teams[0].units[5], -50000);
                match.onBallEvent(3);
            }
        });
        // Restart 5 with the CPU side in mode 2, the throw-in, taken at the z where the ball
        // started.
        assertRestart(5, cpu, 2, -2524160, match.ball.startZ);
        // While the CPU's thrower holds the ball, the camera stays on it, offset halfway toward
        // the user's active player.
        final int[] seen = new int[2];
        long end = System.currentTimeMillis() + 20000;
        while (match.pendingAction == 5 && System.currentTimeMillis() < end) {
            GameHost.betweenFrames(new Runnable() {
                public void run() {
                    GameUnit thrower = match.ball.carrier;
                    // Only frames in which the CPU's thrower has held the ball for at least two
                    // ticks are judged.
                    if (thrower == null || thrower.squad != cpu || thrower.controlTicks < 2) return;
                    Vec3 ball = match.camera.target;
                    GameUnit defender = match.teams[0].activeUnit;
                    // Half the gap from ball to defender. The shift applies after the subtraction
                    // and rounds toward minus infinity, so a gap of -3001 gives -1501.
                    int dx = defender.posX - ball.posX >> 1, dz = defender.posZ - ball.posZ >> 1;
                    // The tolerance grows with the offset: dx 20000 and dz -10000 give 3000 + 1024
                    // = 4024.
                    int slack = (Math.abs(dx) + Math.abs(dz)) / 10 + 1024;
                    seen[0]++;
                    if (Math.abs(privateInt(match.camera, "goalX") - dx) < slack && Math.abs(privateInt(match.camera, "goalZ") - dz) < slack) seen[1]++;
                }
            });
            Thread.sleep(5);
        }
        // At least one frame must be judged, and at least half of them must have the camera aimed
        // within the tolerance.
        assertTrue("frames seen " + seen[0] + ", toward the defender " + seen[1], seen[0] > 0 && seen[1] * 2 >= seen[0]);
    }

    @Test
    public void setPiecesFollowTheLastTouchAndTheArea() throws Exception {
        // Whatever setPieces throws inside the frame is kept here and rethrown from the test
        // method itself.
        final Object[] failure = new Object[1];
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                try {
                    setPieces();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        // Assertion failures are Errors, so the cast holds for them.
        if (failure[0] != null) throw (Error) failure[0];
    }

    private static void setPieces() {
        // "low" defends the goal line at negative z (direction -1), "high" the other.
        TankSquad low = match.teams[match.teams[0].direction == -1 ? 0 : 1];
        // The other side's index.
        TankSquad high = match.teams[low.team ^ 1];
        Resources ball = match.ball;
        // A loose ball, so each event below is decided by the last toucher alone.
        ball.carrier = null;

        // Over the low goal line: a corner when low touched it last, else a goal kick.
        out(ball, low.units[3], 300000);
        match.onBallEvent(1);
        // The corner goes to high in mode 4; the goal kick below goes to low in mode 3.
        assertRestart(7, high, 4, 2497536, -4151296);
        out(ball, high.units[9], -300000);
        match.onBallEvent(1);
        assertRestart(6, low, 3, -896000, -3553280);
        // Over a touchline: a throw-in for the other side where the ball left.
        out(ball, low.units[5], -50000);
        // The throw-in is placed at the z taken from startZ, where the ball left.
        ball.startZ = 123904;
        match.onBallEvent(3);
        assertRestart(5, high, 2, -2524160, 123904);

        // Offside: high's foremost man beyond low's last outfield player when the pass is played.
        GameUnit passer = high.units[5];
        GameUnit forward = high.units[9];
        // Index 0 is skipped: units[0] is the keeper, as the cast further down shows, and only
        // outfield players set the line.
        for (int i = 1; i < 11; i++) {
            place(high.units[i], -500000);
            place(low.units[i], -3000000);
        }
        // A pass played now toward forward, landing beyond low's line, is what checkOffside
        // judges.
        ball.kickType = 0;
        ball.landingZ = -2000000;
        GameUnit.targetUnit = forward;
        place(forward, -2900000);
        out(ball, passer, 0);
        match.checkOffside(passer); // level with the last man: play on
        assertEquals(-1, match.pendingAction);
        place(forward, -3500000);
        int offsides = high.stats.offsides;
        match.checkOffside(passer);
        assertEquals(offsides + 1, high.stats.offsides);
        // The free kick goes to low at the forward's position; -1 skips the mode check.
        assertRestart(3, low, -1, forward.posX, -3500000);

        // A foul: a free kick where it happened; in the offender's own area a penalty (or,
        // half the time, nothing).
        high.ballHolder = null;
        low.ballHolder = null;
        out(ball, null, 0);
        // At z -1000000, outside the area: a free kick for high on the spot.
        match.awardFoul(low.units[4], high.units[9], 200000, -1000000, 2, -1);
        assertRestart(2, high, -1, 200000, -1000000);
        // The penalty is given at random, so up to 40 tries are made; at even odds, all 40 missing
        // has a chance of about one in 10^12.
        for (int i = 0; i < 40 && match.pendingAction != 4; i++) {
            out(ball, null, 0);
            match.awardFoul(low.units[4], high.units[9], 200000, -3000000, 2, -1);
            assertTrue("penalty or play on", match.pendingAction == 4 || match.pendingAction == -1);
        }
        // Penalty: restart 4, high in mode 15, the spot at x 0.
        assertRestart(4, high, 15, 0, -3230720);
        // The fouling side's keeper is held on his line, tracking the ball only, until a player
        // takes the ball; then he is free again and his guessed dive is forgotten.
        AiTank keeper = (AiTank) low.units[0];
        assertEquals(5, keeper.subState);
        // Set to values other than -1, so the reset done by takeBall can be seen.
        keeper.aimMode = 0;
        keeper.lastAimMode = 3;
        keeper.takeBall(2);
        assertEquals(0, keeper.subState);
        assertEquals(-1, keeper.aimMode);
        assertEquals(-1, keeper.lastAimMode);
    }

    @Test
    public void endLineCrossingsFarFromPostOrBar() throws Exception {
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                // Beside the post, above the bar: deflected by the bar gap's angle.
                assertArrayEquals(redirect(350000, 270000, "deflectOffBar", 0, angle(249856 - 270000, 183296), 1152),
                        redirect(350000, 270000, null));
                // Outside the post, above the bar: turned by the post gap as well.
                assertArrayEquals(redirect(380000, 270000, "deflectTurned", 0, angle(359424 - 380000, -183296), angle(249856 - 270000, 183296), 1152),
                        redirect(380000, 270000, null));
                // Outside the post, below the bar: comes down turned by the post gap.
                assertArrayEquals(redirect(380000, 230000, "deflectOffPost", 0, angle(359424 - 380000, -183296)),
                        redirect(380000, 230000, null));
                // Between the posts, below the bar (sector 1).
                assertArrayEquals(redirect(0, 230000, "deflectOffBar", 0, angle(249856 - 230000, 183296), 1152),
                        redirect(0, 230000, null));
                // Low, outside the post (sector 4).
                assertArrayEquals(redirect(380000, 100000, "deflectOffPost", 0, angle(359424 - 380000, -183296)),
                        redirect(380000, 100000, null));
                match.ball.placeAt(0, 0, 0); // back on the centre spot
            }
        });
    }

    /** The deflection a gap gives at the end line: gap * scale / 24576, taken in long. */
    private static int angle(int gap, int scale) {
        // The long keeps the product in range. Gap -20144 times scale 183296 gives -3692314624,
        // past int. Divided by 24576 this gives -150240 after truncation toward zero.
        return (int) ((long) gap * scale / 24576);
    }

    /**
     * Heading and speeds after the ball, kicked toward the low end line (heading 92160), crosses
     * it at (x, y): redirected by the crossing check, or by the named redirect with the arguments.
     */
    private static int[] redirect(int x, int y, String redirect, Object... args) {
        Resources ball = match.ball;
        // Starts 20480 short of the end line at z -4152320 and is moved 20480 past it after the
        // kick, so the check sees a crossing.
        ball.placeAt(x, y, -4152320 + 20480);
        ball.kick(92160, 0, 102400, 0, null, -1);
        ball.posZ = -4152320 - 20480;
        if (redirect == null) {
            // The crossing check chooses the redirect itself; the other branch calls the named one
            // with the expected arguments, for comparison.
            privateCall(ball, "checkEdgeEvent", 0);
        } else {
            // Arguments: x, y, the end line's z, then the caller's own.
            Object[] full = new Object[args.length + 3];
            full[0] = x;
            full[1] = y;
            full[2] = -4152320;
            System.arraycopy(args, 0, full, 3, args.length);
            privateCall(ball, redirect, full);
        }
        return new int[]{ball.heading, privateInt(ball, "speedX"), privateInt(ball, "speedY")};
    }

    @Test
    public void hudMessageLeavesTheBandWhenDone() throws Exception {
        final byte[] text = FootballGame.getText(87);
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                match.hud.showMessage(text, 1, 0); // held for 15 ticks
                // The message is on the band at once.
                assertSame(text, privateField(match.hud, "currentFrame", null));
            }
        });
        // Messages may follow it; once none is playing, none is drawn.
        final Object[] drawn = {null, Boolean.FALSE};
        long end = System.currentTimeMillis() + 10000;
        while (drawn[1] == Boolean.FALSE && System.currentTimeMillis() < end) {
            GameHost.betweenFrames(new Runnable() {
                public void run() {
                    // Messages are still queued, so playback is not done yet.
                    if (privateField(match.hud, "messages", null) != null) return;
                    drawn[0] = privateField(match.hud, "currentFrame", null);
                    drawn[1] = Boolean.TRUE;
                }
            });
            Thread.sleep(5);
        }
        assertEquals("playback done", Boolean.TRUE, drawn[1]);
        // With the queue empty, nothing may remain as the current frame.
        assertNull("text left on the band", drawn[0]);
    }

    @Test
    public void keeperDiveLiftIsCappedByHisPower() throws Exception {
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                // The CPU's keeper on his line facing play; a rising shot from 500 units out
                // passes 250 units to his side.
                TankSquad cpu = match.teams[1];
                AiTank keeper = (AiTank) cpu.units[0];
                keeper.posX = 0;
                keeper.posY = 0;
                // On his own line at either end; the heading is 92160 when direction is 1 and
                // 276480 when it is -1.
                keeper.posZ = 3871717 * cpu.direction;
                keeper.setHeading(184320 - 92160 * cpu.direction);
                keeper.stance = 7; // standing, as at kick-off
                keeper.aimMode = keeper.lastAimMode = -1;
                keeper.distance = 500000;
                Resources ball = match.ball;
                // The ball is 500000 in front of him, toward the field.
                ball.placeAt(0, 0, keeper.posZ - 500000 * cpu.direction);
                // Aimed 250000 wide across the 500000 gap.
                ball.kick(FootballGame.atan2Fixed(250000, keeper.posZ - ball.posZ), 28160, 163840, 0, null, -1);
                assertEquals(Boolean.TRUE, privateCall(keeper, "tryDive"));
                int terrainClass = privateInt(keeper, "saveClass");
                assertTrue("lift " + keeper.launchLift, keeper.launchLift > 0
                        && keeper.launchLift <= (int) ((long) GameUnit.diveMaxLift[terrainClass] * keeper.skill >> 10));
                ball.placeAt(0, 0, 0);
            }
        });
    }

    @Test
    public void trajectoryNearTheEndOfTheSampleTable() throws Exception {
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                Resources ball = match.ball;
                ball.placeAt(0, 0, 0);
                ball.kick(92160, 10240, 102400, 0, null, -1);
                // Three samples before the table's end.
                int last = privateInt(ball, "sampleCount") - 3;
                privateField(ball, "frameIndex", last);
                int x = ball.posX, y = ball.posY, z = ball.posZ;
                try {
                    ball.computeTrajectory(); // five points ahead, past the table's end
                    // The ball neither advances its sample index nor moves, and it stays in play.
                    assertEquals(last, privateInt(ball, "frameIndex"));
                    assertArrayEquals(new int[]{x, y, z}, new int[]{ball.posX, ball.posY, ball.posZ});
                    assertTrue(ball.active);
                } finally {
                    // Done in finally, so a failure still leaves the ball at the centre for later
                    // tests.
                    ball.placeAt(0, 0, 0);
                }
            }
        });
    }

    @Test
    public void cpuThrowInWithTheUsersActiveTargetCleared() throws Exception {
        final TankSquad user = match.teams[0];
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                out(match.ball, user.units[5], -50000);
                match.onBallEvent(3); // the CPU's throw-in: the user's side waits (mode 9)
            }
        });
        final boolean[] updated = new boolean[1];
        long end = System.currentTimeMillis() + 10000;
        while (!updated[0] && System.currentTimeMillis() < end) {
            GameHost.betweenFrames(new Runnable() {
                public void run() {
                    assertEquals(9, mode(user));
                    // Waits until the side's phase ends, so update runs the step that follows the
                    // wait.
                    if (FootballGame.tick < privateInt(user, "phaseEnd")) return;
                    GameUnit target = user.activeUnit;
                    user.activeUnit = null; // as a sending-off leaves it
                    try {
                        user.update();
                    } finally {
                        // Restored in finally, so later frames and tests find the active unit
                        // again.
                        user.activeUnit = target;
                    }
                    updated[0] = true;
                }
            });
            Thread.sleep(5);
        }
        assertTrue("waited past the phase end", updated[0]);
    }

    /** What a side was told to do (TankSquad.startMode's mode: 2 throw-in, 3 goal kick, 4 corner, 15 penalty). */
    private static int mode(TankSquad side) {
        return privateInt(side, "mode");
    }

    /** A private int field of the object's class (the camera's offset goal, a side's mode). */
    private static int privateInt(Object owner, String name) {
        // Only int fields: get returns them boxed as Integer.
        return ((Integer) privateField(owner, name, null)).intValue();
    }

    /** A private field of the object's class, first set to the value unless it is null. */
    private static Object privateField(Object owner, String name, Object value) {
        try {
            // Only the object's own class is searched, not its superclasses.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // A null value means read only, so no field can be set to null here.
            if (value != null) field.set(owner, value);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method of the object's class (the one of that name). */
    private static Object privateCall(Object owner, String name, Object... args) {
        try {
            // The first declared method with the name is called, whatever its parameters.
            for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
                if (!method.getName().equals(name)) continue;
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwrapped so that the called method's own failure is the one reported.
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    private static void out(Resources ball, GameUnit lastTouch, int x) {
        // Clears any restart and last touch left over, so each event is judged afresh.
        match.pendingAction = -1;
        match.lastTouch = null;
        ball.lastToucher = lastTouch;
        ball.posX = x;
    }

    private static void place(GameUnit unit, int z) {
        unit.posX = 0;
        unit.posZ = z;
    }

    private static void assertRestart(int action, TankSquad kickers, int kickersMode, int x, int z) {
        assertEquals("restart", action, match.pendingAction);
        // A negative mode skips this check.
        if (kickersMode >= 0) assertEquals("kicking side", kickersMode, mode(kickers));
        assertEquals("x", x, match.targetX);
        assertEquals("z", z, match.targetZ);
    }
}
