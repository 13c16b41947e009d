import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The referee's and the bench's rules, decided in a running match (the user's club is side 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {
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
        Standing stats = match.activePlayer.stats;
        int[] order = match.playerOrder.clone();
        row = 0;
        pick(0, 5, 0); // the keeper for a midfielder: refused
        assertArrayEquals(order, match.playerOrder);
        stats.sentOff.addElement(new Integer(order[2]));
        stats.subsLog.addElement(new Integer(order[13])); // taken off earlier
        pick(2, 12, 2); // a player sent off: refused
        pick(12, 13, 12); // a player taken off: refused
        assertArrayEquals(order, match.playerOrder);
        stats.substitutions = 3;
        pick(3, 14, 3); // a fourth substitution: refused
        assertArrayEquals(order, match.playerOrder);
        stats.substitutions = 2;
        pick(14, 3); // the third: accepted, carried out at the next stoppage
        assertEquals(order[14], match.playerOrder[3]);
        assertEquals(order[3], match.playerOrder[14]);
        assertEquals(1, match.swapCount);
        GameHost.press(GameHost.OK); // resume
    }

    static int row; // the list's cursor

    /** Picks rows of the substitutions list one after another (a row picked again clears its mark). */
    private static void pick(int... rows) throws Exception {
        for (int i = 0; i < rows.length; i++) {
            GameHost.press(rows[i] > row ? GameHost.DOWN : GameHost.UP, Math.abs(rows[i] - row));
            GameHost.press(GameHost.FIRE);
            Thread.sleep(150);
            row = rows[i];
        }
    }

    @Test
    public void cpuThrowInKeepsTheUsersDefenderInView() throws Exception {
        final TankSquad cpu = match.players[1];
        GameHost.betweenFrames(new Runnable() {
            public void run() {
                out(match.pitch, match.players[0].units[5], -50000);
                match.checkSoundTimer(3);
            }
        });
        assertRestart(5, cpu, 2, -2524160, match.pitch.startZ);
        // While the CPU's thrower holds the ball, the camera stays on it, offset halfway toward
        // the user's active player.
        final int[] seen = new int[2];
        long end = System.currentTimeMillis() + 20000;
        while (match.pendingAction == 5 && System.currentTimeMillis() < end) {
            GameHost.betweenFrames(new Runnable() {
                public void run() {
                    GameUnit thrower = match.pitch.controlled;
                    if (thrower == null || thrower.squad != cpu || thrower.actionTimer < 2) return;
                    Vec3 ball = match.camera.target;
                    GameUnit defender = match.players[0].activeTarget;
                    int dx = defender.posX - ball.posX >> 1, dz = defender.posZ - ball.posZ >> 1;
                    int slack = (Math.abs(dx) + Math.abs(dz)) / 10 + 1024;
                    seen[0]++;
                    if (Math.abs(privateInt(match.camera, "goalX") - dx) < slack && Math.abs(privateInt(match.camera, "goalY") - dz) < slack) seen[1]++;
                }
            });
            Thread.sleep(5);
        }
        assertTrue("frames seen " + seen[0] + ", toward the defender " + seen[1], seen[0] > 0 && seen[1] * 2 >= seen[0]);
    }

    @Test
    public void setPiecesFollowTheLastTouchAndTheArea() throws Exception {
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
        if (failure[0] != null) throw (Error) failure[0];
    }

    private static void setPieces() {
        // "low" defends the goal line at negative z (direction -1), "high" the other.
        TankSquad low = match.players[match.players[0].direction == -1 ? 0 : 1];
        TankSquad high = match.players[low.team ^ 1];
        Resources ball = match.pitch;
        ball.controlled = null;

        // Over the low goal line: a corner when low touched it last, else a goal kick.
        out(ball, low.units[3], 300000);
        match.checkSoundTimer(1);
        assertRestart(7, high, 4, 2497536, -4151296);
        out(ball, high.units[9], -300000);
        match.checkSoundTimer(1);
        assertRestart(6, low, 3, -896000, -3553280);
        // Over a touchline: a throw-in for the other side where the ball left.
        out(ball, low.units[5], -50000);
        ball.startZ = 123904;
        match.checkSoundTimer(3);
        assertRestart(5, high, 2, -2524160, 123904);

        // Offside: high's foremost man beyond low's last outfield player when the pass is played.
        GameUnit passer = high.units[5];
        GameUnit forward = high.units[9];
        for (int i = 1; i < 11; i++) {
            place(high.units[i], -500000);
            place(low.units[i], -3000000);
        }
        ball.targetIndex = 0;
        ball.landingZ = -2000000;
        GameUnit.targetUnit = forward;
        place(forward, -2900000);
        out(ball, passer, 0);
        match.checkInterception(passer); // level with the last man: play on
        assertEquals(-1, match.pendingAction);
        place(forward, -3500000);
        int offsides = high.stats.offsides;
        match.checkInterception(passer);
        assertEquals(offsides + 1, high.stats.offsides);
        assertRestart(3, low, -1, forward.posX, -3500000);

        // A foul: a free kick where it happened; in the offender's own area a penalty (or,
        // half the time, nothing).
        high.leader = null;
        low.leader = null;
        out(ball, null, 0);
        match.kickBall(low.units[4], high.units[9], 200000, -1000000, 2, -1);
        assertRestart(2, high, -1, 200000, -1000000);
        for (int i = 0; i < 40 && match.pendingAction != 4; i++) {
            out(ball, null, 0);
            match.kickBall(low.units[4], high.units[9], 200000, -3000000, 2, -1);
            assertTrue("penalty or play on", match.pendingAction == 4 || match.pendingAction == -1);
        }
        assertRestart(4, high, 15, 0, -3230720);
        // The fouling side's keeper is held on his line, tracking the ball only, until a player
        // takes the ball; then he is free again and his guessed dive is forgotten.
        AiTank keeper = (AiTank) low.units[0];
        assertEquals(5, keeper.subState);
        keeper.aimMode = 0;
        keeper.lastAimMode = 3;
        keeper.tryFire(2);
        assertEquals(0, keeper.subState);
        assertEquals(-1, keeper.aimMode);
        assertEquals(-1, keeper.lastAimMode);
    }

    /** What a side was told to do (TankSquad.playAnimation's mode: 2 throw-in, 3 goal kick, 4 corner, 15 penalty). */
    private static int mode(TankSquad side) {
        return privateInt(side, "mode");
    }

    /** A private int field of the object's class (the camera's offset goal, a side's mode). */
    private static int privateInt(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void out(Resources ball, GameUnit lastTouch, int x) {
        match.pendingAction = -1;
        match.lastTouch = null;
        ball.holder = lastTouch;
        ball.posX = x;
    }

    private static void place(GameUnit unit, int z) {
        unit.posX = 0;
        unit.posZ = z;
    }

    private static void assertRestart(int action, TankSquad kickers, int kickersMode, int x, int z) {
        assertEquals("restart", action, match.pendingAction);
        if (kickersMode >= 0) assertEquals("kicking side", kickersMode, mode(kickers));
        assertEquals("x", x, match.targetX);
        assertEquals("z", z, match.targetZ);
    }
}
