import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The lookup tables (sin.bin, arcsin.bin) against java.lang.Math; 368640 units a turn, 1024 a degree. */
public class TrigTest {

    @BeforeClass
    public static void host() throws Exception {
        GameHost.start(); // FootballGame.init reads the tables
    }

    @Test
    public void sineCosineAndArctangentFollowMath() {
        for (int degrees = -45; degrees <= 405; degrees += 5) {
            double radians = Math.toRadians(degrees + 0.4);
            // 410 units is 0.4 of a degree at 1024 a degree, matching the radians, so angles fall
            // between table slots.
            int angle = degrees * 1024 + 410;
            // The lookup rounds to one of 1024 slots a turn (towards zero: one more slot below zero).
            double slots = degrees < 0 ? 13 : 7;
            assertEquals("sin " + degrees, 1024 * Math.sin(radians), FootballGame.sinLookup(angle), slots);
            assertEquals("cos " + degrees, 1024 * Math.cos(radians), FootballGame.cosLookup(angle), slots);
            int x = (int) Math.round(5000 * Math.cos(radians));
            int y = (int) Math.round(5000 * Math.sin(radians));
            // atan2Fixed(x, y) measures the angle of (x, -y): y grows downwards.
            int turn = 368640;
            // The difference is folded into -184320 to 184319 so an answer a full turn away counts
            // as near; 100 units is about a tenth of a degree.
            int error = ((FootballGame.atan2Fixed(x, -y) - angle) % turn + turn + turn / 2) % turn - turn / 2;
            assertEquals("atan2 " + degrees, 0, error, 100);
        }
    }
}
