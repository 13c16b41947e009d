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
        byte[] expected = {(byte) (before[0] ^ 1), (byte) ((before[1] + 5) % 6), before[2], before[3]};
        byte[] record = new byte[4];
        FootballGame.readRecord("en_LFP2009CFG").readFully(record);
        assertArrayEquals(expected, record);
        assertArrayEquals("read back at the next start", expected, config(new OptionsScene()));
    }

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
            short[] script = GameScreen.getFrameData(page);
            int texts = 0;
            int images = 0;
            for (int i = 0; i < script.length; i += script[i] < 3 ? 2 : 1) {
                texts += script[i] == 1 ? 1 : 0;
                images += script[i] == 2 ? 1 : 0;
            }
            Panel2 shown = (Panel2) GameHost.widget(Panel2.class);
            Object[] parts = shown.parts;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] instanceof byte[][] && ((byte[][]) parts[i])[0].length > 0) texts--;
                if (parts[i] instanceof javax.microedition.lcdui.Image) images--;
            }
            assertEquals("texts missing on page " + page, 0, texts);
            assertEquals("diagrams missing on page " + page, 0, images);
            GameHost.press(GameHost.RIGHT);
            for (int i = 0; i < 50 && GameHost.widget(Panel2.class) == shown; i++) Thread.sleep(20);
        }
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(0, 5000);
    }

    @Test
    public void demoMatchStartsAndAKeyReturnsToTheMenu() throws Exception {
        GameHost.mainMenu();
        GameHost.choose(186);
        long end = System.currentTimeMillis() + 10000;
        while (GameHost.sceneIndex() != 3 || GameHost.match().pitch == null) {
            assertTrue("demo started", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        try {
            assertEquals(33, GameHost.match().phase);
            Thread.sleep(1000);
            GameHost.press('0'); // any key ends the demo
            GameHost.awaitMenu(0, 5000);
        } finally {
            if (GameHost.sceneIndex() == 3) GameHost.quitMatch();
        }
    }
}
