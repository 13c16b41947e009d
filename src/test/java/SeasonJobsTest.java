import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rankingserver.RankingServer;

import static org.junit.Assert.*;

/**
 * The season's jobs through the menu, in the order a user does them: a new season with a chosen
 * club, tactics and a swap kept after continue, the last round played to full time and continued,
 * then online: register, log in, send the season and see the rankings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonJobsTest {
    /**
     * The menu states the tests wait for. The t1 to t4 prefixes fix the run order, and each test
     * starts where the previous one left the menu.
     */
    static final int MAIN = 0, SEASON = 1, CONFIRM = 4, CLUBS = 5, FORMATION = 6, LINEUP = 7, MESSAGE = 9;

    @Test
    public void t1_newSeasonWithAChosenClub() throws Exception {
        GameHost.mainMenu();
        GameHost.choose(180);
        Thread.sleep(500);
        if (GameHost.menuScene().currentState == CONFIRM) { // a saved season is replaced only when confirmed
            GameHost.press(GameHost.UP);
            GameHost.press(GameHost.FIRE);
        }
        GameHost.awaitMenu(CLUBS, 5000);
        // Three rows down picks club index 3, which is checked below and in the saved record.
        GameHost.press(GameHost.DOWN, 3);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitMenu(SEASON, 5000);
        assertEquals(3, GameScreen.game.userClubIndex);
        assertEquals(0, ((Schedule) GameScreen.game.schedule).round);
        SaveData saved = new SaveData();
        // Reads the saved season back to show that the chosen club was written.
        saved.set(GameHost.CLUBS, "en_LFP2009_INDIVIDUAL");
        saved.readAllBytes(FootballGame.readRecord("en_LFP2009SAV"));
        assertEquals(3, saved.userClubIndex);
    }

    @Test
    public void t2_tacticsAndSwapKeptAfterContinue() throws Exception {
        GameHost.awaitMenu(SEASON, 5000);
        GameHost.choose(201);
        GameHost.awaitMenu(FORMATION, 5000);
        Genome club = GameScreen.game.userClub;
        // Two rows down in a list of 9 wraps around: formation 8 becomes 1.
        int formation = (club.formation + 2) % 9;
        byte first = club.lineup[1];
        byte second = club.lineup[12];
        GameHost.press(GameHost.DOWN, 2);
        GameHost.press(GameHost.FIRE);
        GameHost.awaitMenu(LINEUP, 5000);
        // Row 1 is picked, then row 12, so lineup[1] and lineup[12] swap.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN, 11);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(FORMATION, 5000);
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(SEASON, 5000);
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(MAIN, 5000);
        GameHost.choose(181);
        GameHost.awaitMenu(SEASON, 5000);
        club = GameScreen.game.userClub;
        assertEquals(formation, club.formation);
        assertEquals(second, club.lineup[1]);
        assertEquals(first, club.lineup[12]);
    }

    @Test
    public void t3_lastRoundPlayedToFullTimeEndsTheSeason() throws Exception {
        GameHost.awaitMenu(SEASON, 5000);
        SaveData game = GameScreen.game;
        Schedule schedule = (Schedule) game.schedule;
        // Plays every remaining round except the last, which is played through the menu below.
        GameHost.play(game, schedule.roundCount - 1 - schedule.round, 1, 1); // the rounds before the last
        GameHost.choose(200);
        long end = System.currentTimeMillis() + 90000;
        while (GameHost.sceneIndex() != 3 && System.currentTimeMillis() < end) Thread.sleep(50);
        final MatchScreen match = GameHost.match();
        boolean inPlay = false;
        while (GameHost.sceneIndex() == 3 && System.currentTimeMillis() < end) {
            inPlay |= match.phase == 22; // the second half
            if (match.phase != 11 && match.phase != 22 && match.phase != 12 && match.phase != 23) {
                GameHost.press('0'); // skips presentations, popups and banners
            } else if (match.pendingAction != -1) {
                GameHost.press(GameHost.FIRE); // takes a set piece
            } else if (match.gameTime % 45 > 3) {
                // After a few minutes of each half, the clock runs a minute a frame to keep the test short.
                GameHost.betweenFrames(new Runnable() {
                    public void run() {
                        match.clockTicks += 20 << 10;
                    }
                });
            }
            Thread.sleep(30);
        }
        assertTrue("second half played", inPlay);
        GameHost.awaitMenu(MESSAGE, 10000);
        assertEquals(0, GameHost.menuScene().exitCode);
        // The user's fixture in the last round; its bytes 2 and 3 hold the goals shown in the
        // result.
        byte[] fixture = schedule.fixtures[schedule.roundCount - 1][schedule.indexOfTeam(schedule.roundCount - 1, (byte) game.userClubIndex)];
        assertEquals(GameHost.menuScene().homeStats.goals, fixture[2]);
        assertEquals(GameHost.menuScene().awayStats.goals, fixture[3]);
        assertEquals(schedule.roundCount, schedule.round);
        GameHost.press(GameHost.FIRE); // the final table
        GameHost.awaitMenu(8, 5000);
        // The season as saved at full time, compared again after continue.
        byte[] saved = GameHost.bytes(game);
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(SEASON, 5000);
        GameHost.press(GameHost.BACK);
        GameHost.awaitMenu(MAIN, 5000);
        GameHost.choose(181); // continue: the same round and table, no next match
        GameHost.awaitMenu(SEASON, 5000);
        assertArrayEquals(saved, GameHost.bytes(GameScreen.game));
        // No entry under the cursor may be the next-match item chosen earlier.
        for (int i = 0; i < GameHost.tree().cursor.children.length; i++)
            assertFalse("no next match", java.util.Arrays.equals(FootballGame.getText(200), GameHost.tree().cursor.children[i].data));
    }

    @Test
    public void t4_registerLoginUploadAndRankingsOnline() throws Exception {
        SaveData game = GameScreen.game;
        String[] clubs = new String[game.clubCount];
        // Names are decoded as ISO-8859-1, matching how the table's club cell is decoded below.
        for (int i = 0; i < clubs.length; i++) clubs[i] = new String(game.clubs[i].name, "ISO-8859-1");
        RankingServer server = new RankingServer(java.util.Arrays.asList(clubs));
        server.start(GameHost.serverPort);
        try {
            online(274, "23", "45", 281); // "Ad" registered
            online(275, "23", "46", 279); // a wrong password refused
            online(275, "23", "45", 280); // logged in
            online(276, null, null, 284); // the season sent, the tables fetched
        } finally {
            server.stop();
        }
        // Runs after the server has stopped, so the tables come from the local store.
        online(277, null, null, -1); // the tables kept, shown
        SaveData kept = new SaveData();
        kept.readRankings(FootballGame.readRecord("en_LFP2009RAK"));
        CacheEntry table = (CacheEntry) kept.rankings.elements().nextElement();
        assertEquals("Ad", new String(table.cells[table.highlightRow][1]));
        assertEquals(clubs[game.userClubIndex], new String(table.cells[table.highlightRow][2], "ISO-8859-1"));
        assertEquals("" + ((Schedule) game.schedule).teamStats[game.userClubIndex].points, new String(table.cells[table.highlightRow][3]));
        // The server is stopped by now.
        online(275, "23", "45", 282); // no connection
    }

    /** One online entry: the name, password (and postal code to register) typed, and the message. */
    private static void online(int entry, String name, String password, int message) throws Exception {
        GameHost.mainMenu();
        GameHost.choose(182);
        GameHost.choose(entry);
        if (name != null) {
            GameHost.awaitMenu(10, 5000);
            // Registering (entry 274) has a third box, the postal code.
            String[] boxes = entry == 274 ? new String[]{name, password, "1"} : new String[]{name, password};
            for (int i = 0; i < boxes.length; i++) {
                for (int k = 0; k < boxes[i].length(); k++) GameHost.press(boxes[i].charAt(k));
                GameHost.press(GameHost.OK);
            }
        }
        Thread.sleep(500);
        // A negative message means none is expected; the rankings screen, state 8, is awaited
        // instead.
        GameHost.awaitMenu(message < 0 ? 8 : MESSAGE, 10000);
        assertTrue("message " + message, message < 0 || GameHost.shows(message));
    }
}
