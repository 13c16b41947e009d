/*
 * Drives the game through its main menu with GameHost and checks three menu jobs. The first test
 * checks that changed options reach the config record and are read back by a new options scene.
 * The second checks that each help page shows as many texts and diagrams as its script asks for.
 * The third checks that the demo match can be steered, puts the ball back on the centre spot after
 * it leaves the pitch, and can be quit from the pause menu. Each test starts at the main menu and
 * waits to be back at it before finishing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** The menu's own jobs: options kept, the help pages, the demo match. */
public class MenuJobsTest {

    @Test
    public void optionsKeptInTheConfigRecord() throws Exception {
        GameHost.mainMenu();
        byte[] before = config(GameHost.menuScene());
        GameHost.choose(183);
        GameHost.awaitMenu(2, 5000);
        GameHost.press(GameHost.RIGHT); // sound on/off
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.LEFT); // volume down a step
        GameHost.press(GameHost.FIRE);
        GameHost.awaitMenu(0, 5000);
        // Byte 0 is the sound flag, toggled by XOR 1. Byte 1 is the volume, stepped down one of
        // six levels with wrap-around: 3 becomes 2 and 0 becomes 5. Bytes 2 and 3 must stay
        // unchanged.
        byte[] expected = {(byte) (before[0] ^ 1), (byte) ((before[1] + 5) % 6), before[2], before[3]};
        byte[] record = new byte[4];
        FootballGame.readRecord("en_LFP2009CFG").readFully(record);
        assertArrayEquals(expected, record);
        // A newly built OptionsScene saves the same four bytes only if it loads the stored record
        // when created.
        assertArrayEquals("read back at the next start", expected, config(new OptionsScene()));
    }

    /**
     * Serializes a scene's options through its own save method, giving the same byte layout that
     * is compared with the record.
     */
    private static byte[] config(OptionsScene scene) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scene.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void helpPagesShowTheirTextsAndDiagrams() throws Exception {
        GameHost.mainMenu();
        GameHost.choose(184);
        for (int page = 0; page < 6; page++) {
            GameHost.awaitMenu(3, 5000);
            short[] script = GameScreen.getHelpScript(page);
            int texts = 0;
            int images = 0;
            // Script codes below 3 take one operand, so the index moves 2; other codes move 1. For
            // example, {1, 7, 2, 4, 5} counts one text (code 1) and one image (code 2), then steps
            // once over code 5.
            for (int i = 0; i < script.length; i += script[i] < 3 ? 2 : 1) {
                texts += script[i] == 1 ? 1 : 0;
                images += script[i] == 2 ? 1 : 0;
            }
            Panel2 shown = (Panel2) GameHost.widget(Panel2.class);
            Object[] parts = shown.parts;
            for (int i = 0; i < parts.length; i++) {
                // A text part counts only when it is a byte[][] whose first line is non-empty.
                // Both counts must end at exactly zero, so extra parts fail the test as well as
                // missing ones.
                if (parts[i] instanceof byte[][] && ((byte[][]) parts[i])[0].length > 0) texts--;
                if (parts[i] instanceof javax.microedition.lcdui.Image) images--;
            }
            assertEquals("texts missing on page " + page, 0, texts);
            assertEquals("diagrams missing on page " + page, 0, images);
            GameHost.press(GameHost.RIGHT);
            // Waits up to 50 × 20 ms for the panel to be replaced, so that the next awaitMenu does
            // not find the old page still showing.
            for (int i = 0; i < 50 && GameHost.widget(Panel2.class) == shown; i++) Thread.sleep(20);
        }
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(0, 5000);
    }

    @Test
    public void demoMatchIsSteeredResetsWhenTheBallLeavesAndQuitsFromThePauseMenu() throws Exception {
        GameHost.mainMenu();
        GameHost.choose(186);
        long end = System.currentTimeMillis() + 10000;
        // The match scene is index 3. Its ball is created after the scene switch, so both
        // conditions are checked, with a 10 s limit.
        while (GameHost.sceneIndex() != 3 || GameHost.match().ball == null) {
            assertTrue("demo started", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        final MatchScreen match = GameHost.match();
        try {
            assertEquals(33, match.phase);
            assertNull("one club alone", match.teams[0].rival);
            Thread.sleep(500);
            GameUnit marked = match.teams[0].activeUnit;
            int x = marked.posX, z = marked.posZ;
            GameHost.hold(GameHost.UP, 500);
            assertTrue("the arrows steer the marked player", marked.posX != x || marked.posZ != z);

            final Resources ball = (Resources) match.ball;
            GameHost.betweenFrames(new Runnable() {
                public void run() {
                    // Moves the ball far off to the side and out of the scene. Within 300 ms the
                    // game must bring it back with |x| below 102400.
                    ball.posX = 3300000;
                    ball.inScene = false; // dropped behind the boards
                }
            });
            Thread.sleep(300);
            assertTrue("back in play", ball.inScene);
            assertTrue("placed on the centre spot", Math.abs(ball.posX) < 102400);

            GameHost.press(GameHost.OK);
            assertFalse("no substitutions in the demo", match.carousel.items[0].enabled);
            assertFalse("no tactics in the demo", match.carousel.items[1].enabled);
            assertEquals("resume first", 2, match.carousel.selected);
            GameHost.quitMatch();
            GameHost.awaitMenu(0, 5000);
        } finally {
            // Quits only if the match is still running, so that a failed assertion does not leave
            // the demo open for later tests.
            if (GameHost.sceneIndex() == 3) GameHost.quitMatch();
        }
    }
}
