import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

/**
 * The one MIDlet of the test JVM: started once in MicroEmulator's headless device on the system
 * class loader, so the tests read the game's statics directly. Its JAD points the online rankings
 * at a free local port, where the server test starts the stand-in ranking server.
 */
final class GameHost {
    static final String CLUBS = "league_clubs.bin";
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    static int serverPort;
    // The scene indices seen, in order, while the start was driven to the menu.
    static final Vector scenesSeen = new Vector();
    // On reaching the menu: the menu's soundChoice, plus 10 if the sound was on.
    static int soundAnswered = -1;
    private static GameCore canvas;

    static synchronized GameCore start() throws Exception {
        if (canvas == null) {
            // Port 0 lets the system pick a free port. The socket is closed again so the ranking
            // server can bind that port later.
            ServerSocket socket = new ServerSocket(0);
            serverPort = socket.getLocalPort();
            socket.close();
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: midlet,,midlet\nMIDlet-Name: Football\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                    + "Server-URL: http://127.0.0.1:" + serverPort + "/juego/\n");
            out.close();
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.getPath(), "midlet"});
            long end = System.currentTimeMillis() + 10000;
            while (sceneIndex() < 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            canvas = FootballGame.gameCore;
        }
        return canvas;
    }

    /** Answers "No" to the sound question and skips the splash with keys, as a user does, up to scene 2. */
    static synchronized GameCore menu() throws Exception {
        GameCore core = start();
        // In scene 0, RIGHT moves the choice to "No" before OK confirms it.
        if (sceneIndex() == 0) press(RIGHT);
        long end = System.currentTimeMillis() + 30000;
        while (sceneIndex() != 2 && System.currentTimeMillis() < end) {
            // Scenes are noted both before and after each key, so short-lived scenes still appear
            // in scenesSeen.
            note();
            // OK answers scene 0; every other scene up to the menu gets '0', which skips it.
            press(sceneIndex() == 0 ? OK : '0');
            note();
        }
        note();
        assertTrue("menu reached, scenes seen " + scenesSeen, sceneIndex() == 2);
        // The answer is recorded only the first time the menu is reached, so later calls keep it.
        if (soundAnswered < 0) soundAnswered = menuScene().soundChoice + (GameCore.soundManager.enabled ? 10 : 0);
        return core;
    }

    private static void note() {
        Integer scene = new Integer(sceneIndex());
        // Only changes of scene are recorded, never the same index twice in a row.
        if (scenesSeen.isEmpty() || !scenesSeen.lastElement().equals(scene)) scenesSeen.addElement(scene);
    }

    /** A key pressed and released on the device (MIDP codes: soft keys -6/-7, arrows -1..-4, fire -5). */
    static void press(int key) throws InterruptedException {
        hold(key, 80); // a few frames
    }

    static void hold(int key, long millis) throws InterruptedException {
        // Keys go through the emulator's display, so the game sees them exactly as device keys.
        DisplayAccess display = MIDletBridge.getMIDletAccess(canvas.midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        // This pause after the release keeps the next key from being seen as part of the same
        // press.
        Thread.sleep(80);
    }

    static OptionsScene menuScene() {
        return (OptionsScene) canvas.scenes[2];
    }

    /** Waits until the menu scene is active, in the given state and its tree menu (if any) at rest. */
    static void awaitMenu(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!(sceneIndex() == 2 && menuScene().currentState == state && (tree() == null || !tree().scrolling))) {
            assertTrue("menu state " + state + ", now scene " + sceneIndex() + " state " + menuScene().currentState,
                    System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
        Thread.sleep(100);
    }

    /** The menu scene's widget of the given class, or null. */
    static Node widget(Class type) {
        Vector items = menuScene().items;
        for (int i = items.size() - 1; i >= 0; i--) {
            // The game thread may shrink items during this walk, so each index is checked against
            // the current size. Walking from the end means the widget added last wins.
            Object item = i < items.size() ? items.elementAt(i) : null;
            if (type.isInstance(item)) return (Node) item;
        }
        return null;
    }

    /** Whether a panel of the menu scene shows the text (wrapped as the menu's messages are). */
    static boolean shows(int text) {
        // Font and width 150 must match the menu's own wrapping, or the compared lines differ.
        // Wrapping both sides in Object[] lets deepEquals compare nested line arrays.
        Object lines = FootballGame.wrapText(text, FootballGame.mainFont, 150);
        Vector items = menuScene().items;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof Panel2) {
                Object[] parts = ((Panel2) items.elementAt(i)).parts;
                for (int j = 0; j < parts.length; j++)
                    if (java.util.Arrays.deepEquals(new Object[]{lines}, new Object[]{parts[j]})) return true;
            }
        }
        return false;
    }

    static TileMap tree() {
        return (TileMap) widget(TileMap.class);
    }

    /** Walks the tree menu (up a level first if the entry is not on the cursor's) and takes the entry. */
    static void choose(int text) throws InterruptedException {
        byte[] label = FootballGame.getText(text);
        for (int tries = 0; tries < 40; tries++) {
            TileMap menu = tree();
            long end = System.currentTimeMillis() + 2000;
            while (menu.scrolling && System.currentTimeMillis() < end) Thread.sleep(20);
            SkeletonNode level = menu.cursor;
            int target = -1;
            for (int i = 0; i < level.children.length; i++)
                if (java.util.Arrays.equals(level.children[i].data, label)) target = i;
            if (target < 0) {
                // An entry not found at the root level fails the test, since there is no level
                // above to go to.
                assertTrue("no menu entry " + new String(label), level.parent != null);
                press(BACK);
            } else if (target == level.childIndex) {
                press(FIRE);
                return;
            } else {
                boolean next = target > level.childIndex;
                // Vertical levels move with UP and DOWN, horizontal ones with LEFT and RIGHT.
                press(level.isVertical() ? (next ? DOWN : UP) : (next ? RIGHT : LEFT));
            }
        }
        throw new AssertionError("menu entry not reached " + new String(label));
    }

    static MatchScreen match() {
        return (MatchScreen) canvas.scenes[3];
    }

    /**
     * Starts a match of the user's club (the first club when no season is loaded) as the menu
     * does, and waits until the ball is in play after the kick-off.
     */
    static MatchScreen startMatch() throws Exception {
        mainMenu();
        SaveData game = GameScreen.game;
        if (game.clubs == null) GameScreen.loadGame("league");
        if (game.userClubIndex < 0) game.selectClub(0);
        // The opponent is the next club, wrapping round, so with more than one club it is never
        // the user's own.
        match().setup(game.userClubIndex, (game.userClubIndex + 1) % game.clubCount, 0, 1, 0, 3, 0);
        menuScene().matchTitle = FootballGame.getText(206);
        menuScene().pushAndSwitch(0);
        long end = System.currentTimeMillis() + 30000;
        while (!(sceneIndex() == 3 && match().phase == 11 && match().pendingAction == -1)) {
            assertTrue("ball in play, phase " + match().phase + " action " + match().pendingAction, System.currentTimeMillis() < end);
            press('0'); // skips the presentation
        }
        return match();
    }

    /** Quits a match from its pause menu, back to the menu scene. */
    static void quitMatch() throws Exception {
        MatchScreen match = match();
        // Up to three OK presses open the pause carousel. Its entry 3 is the one taken to quit.
        for (int i = 0; i < 3 && match.carousel == null; i++) press(OK);
        while (match.carousel.selected != 3) press(DOWN);
        press(FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (sceneIndex() != 2 && System.currentTimeMillis() < end) Thread.sleep(30);
    }

    /**
     * Runs the body while the game thread waits between two frames (it waits on the canvas, so
     * holding the canvas keeps it there).
     */
    static void betweenFrames(Runnable body) throws InterruptedException {
        Thread game = null;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (gameLoopAt(thread.getStackTrace()) >= 0) game = thread;
        assertTrue("game thread", game != null);
        while (true) {
            // While the canvas monitor is held here, a waiting game thread cannot get back into
            // its loop, so the body runs between two frames.
            synchronized (canvas) {
                StackTraceElement[] stack = game.getStackTrace();
                int loop = gameLoopAt(stack);
                // Waiting in the loop's wait on the canvas, or blocked entering it.
                if (game.getState() == Thread.State.BLOCKED ? loop == 0 : loop >= 1 && loop <= 2 && stack[0].getMethodName().startsWith("wait")) {
                    body.run();
                    return;
                }
            }
            Thread.sleep(3);
        }
    }

    /** The depth of GameCore.run in a thread's stack, -1 if absent. */
    private static int gameLoopAt(StackTraceElement[] stack) {
        for (int i = 0; i < stack.length; i++)
            if (stack[i].getClassName().equals("GameCore") && stack[i].getMethodName().equals("run")) return i;
        return -1;
    }

    /** Back to the main menu from any menu screen. */
    static void mainMenu() throws Exception {
        if (sceneIndex() == 3) quitMatch(); // left running by a test that failed
        menu();
        // At most 8 presses are tried. State 9 is left with FIRE, every other state with BACK.
        for (int i = 0; i < 8 && menuScene().currentState != 0; i++) press(menuScene().currentState == 9 ? FIRE : BACK);
        awaitMenu(0, 5000);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(key);
    }

    /** The active scene's index (a scene's sceneIndex), -1 before any. */
    static int sceneIndex() {
        GameCore core = FootballGame.gameCore;
        return core == null || core.activeScene == null ? -1 : core.activeScene.sceneIndex;
    }

    /** A new season in the league with the given club, as the menu starts one. */
    static SaveData season(int club) throws Exception {
        start();
        SaveData save = new SaveData();
        save.set(CLUBS, "en_LFP2009_INDIVIDUAL");
        save.selectClub(club);
        save.loadSchedule("league_fix.bin", "en_LFP2009_1D_LEAGUE");
        return save;
    }

    /** Plays rounds, the user's match ending homeGoals - awayGoals, the others simulated. */
    static void play(SaveData save, int rounds, int homeGoals, int awayGoals) {
        SaveData shared = GameScreen.game;
        GameScreen.game = save; // the simulation rates the clubs of the shared season
        try {
            for (int i = 0; i < rounds; i++) {
                Standing home = new Standing();
                Standing away = new Standing();
                home.goals = homeGoals;
                away.goals = awayGoals;
                ((Schedule) save.schedule).computeRound(home, away);
            }
        } finally {
            // The shared season is restored even when a round throws.
            GameScreen.game = shared;
        }
    }

    static byte[] bytes(SaveEntry entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entry.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
