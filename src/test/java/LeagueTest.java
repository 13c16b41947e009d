/*
 * Tests the league through a season built by GameHost.season and played by GameHost.play, where
 * the user's fixture ends with the given home and away goals and the other fixtures are simulated.
 * The first test seeds the team statistics by hand, then writes the save to bytes and reads it
 * back so the table is re-sorted. The second plays every round and rebuilds the expected totals
 * from the stored fixtures with tally. The third writes a season to the record store twice and
 * reads the last write into a fresh SaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/** The league's rules: the table order, a season played to its end, the season's record store. */
public class LeagueTest {

    @Test
    public void tableOrdersByPointsThenWinsMinusLossesThenGoalDifference() throws Exception {
        SaveData save = GameHost.season(0);
        Schedule schedule = (Schedule) save.schedule;
        // club: points, wins, losses, goals for, goals against
        int[][] rows = {{9, 12, 4, 0, 10, 2}, {7, 10, 2, 1, 4, 6}, {4, 10, 3, 3, 9, 4}, {3, 9, 3, 5, 2, 12},
                {5, 8, 2, 2, 6, 3}, {2, 8, 2, 2, 6, 5}, {0, 0, 0, 4, 1, 5}, {1, 0, 0, 4, 1, 6}, {6, 0, 0, 4, 0, 6},
                {8, 0, 0, 4, 0, 7}};
        // The rows are listed in their expected rank order. For example, clubs 7 and 4 both have
        // 10 points, but 7 is ranked higher because its wins minus losses is 1 against 0. Clubs 5
        // and 2 tie on points and on 2-2, so goal difference decides it: 3 against 1.
        for (int i = 0; i < rows.length; i++) {
            TeamStats team = schedule.teamStats[rows[i][0]];
            team.points = (byte) rows[i][1];
            team.wins = (byte) rows[i][2];
            team.losses = (byte) rows[i][3];
            team.goalsFor = (short) rows[i][4];
            team.goalsAgainst = (short) rows[i][5];
        }
        // The table is sorted when a season is read back (and after each round).
        save.readAllBytes(new DataInputStream(new ByteArrayInputStream(GameHost.bytes(save))));
        schedule = (Schedule) save.schedule;
        byte[][][] table = schedule.buildStandings();
        for (int i = 0; i < rows.length; i++) {
            assertEquals("rank of club " + rows[i][0], i, schedule.teamStats[rows[i][0]].rank);
            assertArrayEquals("row " + i + " of the table", save.clubs[rows[i][0]].name, table[i][1]);
        }
    }

    @Test
    public void seasonRecordsEveryResultAndStopsAtItsEnd() throws Exception {
        SaveData save = GameHost.season(4);
        Schedule schedule = (Schedule) save.schedule;
        // A double round robin: each club meets every other club home and away, so 20 clubs would
        // give 38 rounds.
        assertEquals(2 * (save.clubCount - 1), schedule.roundCount);
        GameHost.play(save, schedule.roundCount, 3, 1);
        assertEquals(schedule.roundCount, schedule.round);

        // The table holds exactly the results of the fixtures; the user's match keeps its score.
        int[][] expected = new int[save.clubCount][5];
        for (int r = 0; r < schedule.roundCount; r++) {
            for (int c = 0; c < schedule.matchesPerRound; c++) {
                byte[] match = schedule.fixtures[r][c];
                // Club 4 is the user's club chosen by season(4), so its fixture must keep the
                // forced 3-1 score.
                if (match[0] == 4 || match[1] == 4) {
                    assertEquals("user's home goals, round " + r, 3, match[2]);
                    assertEquals("user's away goals, round " + r, 1, match[3]);
                }
                tally(expected[match[0]], match[2], match[3]);
                tally(expected[match[1]], match[3], match[2]);
            }
        }
        for (int i = 0; i < save.clubCount; i++) {
            TeamStats team = schedule.teamStats[i];
            assertArrayEquals("club " + i, expected[i],
                    new int[]{team.points, team.wins, team.losses, team.goalsFor, team.goalsAgainst});
        }

        // Past the last round nothing is left to play.
        byte[] ended = GameHost.bytes(save);
        // Playing past the last round must leave the save byte for byte unchanged.
        GameHost.play(save, 1, 2, 0);
        assertArrayEquals(ended, GameHost.bytes(save));
    }

    private static void tally(int[] team, int scored, int conceded) {
        // A 3-1 win adds 3 points, 1 win, 3 goals for and 1 against. A draw adds 1 point.
        team[0] += scored > conceded ? 3 : scored == conceded ? 1 : 0;
        team[1] += scored > conceded ? 1 : 0;
        team[2] += scored < conceded ? 1 : 0;
        team[3] += scored;
        team[4] += conceded;
    }

    @Test
    public void seasonSavedToTheRecordStoreReadsBackTheSame() throws Exception {
        SaveData save = GameHost.season(7);
        GameHost.play(save, 2, 0, 2);
        assertTrue(FootballGame.writeRecord("test_season", GameHost.bytes(save)));
        save.userClub.swap(0, 12); // the tactics are part of the save
        save.userClub.formation = 6;
        GameHost.play(save, 3, 1, 1);
        // This write replaces the first one under the same name, so it holds 2 + 3 = 5 rounds and
        // the changed tactics.
        assertTrue(FootballGame.writeRecord("test_season", GameHost.bytes(save)));

        SaveData back = new SaveData();
        back.set(GameHost.CLUBS, "en_LFP2009_INDIVIDUAL");
        back.readAllBytes(FootballGame.readRecord("test_season"));
        assertEquals(7, back.userClubIndex);
        assertEquals(5, ((Schedule) back.schedule).round);
        assertEquals(6, back.userClub.formation);
        assertEquals(12, back.userClub.lineup[0]);
        // Ranks are compared separately because they are recomputed on reading, not taken from the
        // bytes.
        assertArrayEquals(GameHost.bytes(save), GameHost.bytes(back));
        for (int i = 0; i < save.clubCount; i++)
            assertEquals(((Schedule) save.schedule).teamStats[i].rank, ((Schedule) back.schedule).teamStats[i].rank);
    }
}
