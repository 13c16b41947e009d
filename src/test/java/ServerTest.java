/*
 * Checks ServerClient's result codes against a RankingServer run on GameHost.serverPort and
 * listing the season's club names. The codes are 2 created, 4 already exists, 1 logged in, 0
 * refused, 6 no season, 5 rankings fetched, and 3 once the server is stopped. It then reads the
 * ranking store to check the downloaded table.
 */
import java.util.Arrays;

import org.junit.Test;

import rankingserver.RankingServer;

import static org.junit.Assert.*;

/** ServerClient's result codes against the stand-in ranking server on a local port. */
public class ServerTest {

    @Test
    public void registerLoginRankingsAndNoConnection() throws Exception {
        GameHost.start();
        SaveData save = GameHost.season(2);
        GameHost.play(save, 3, 2, 0);
        // Has clubs but no season, which gives the no-season code 6.
        SaveData noSeason = new SaveData();
        noSeason.set(GameHost.CLUBS, "en_LFP2009_INDIVIDUAL");
        String club = new String(save.userClub.name, "ISO-8859-1");
        int points = ((Schedule) save.schedule).teamStats[2].points;

        RankingServer server = new RankingServer(Arrays.asList(clubNames(save)));
        server.start(GameHost.serverPort);
        ServerClient client = new ServerClient();
        try {
            assertEquals("created", 2, client.register("ann", "secret", 28001));
            assertEquals("already exists", 4, client.register("ann", "other", 28001));
            assertEquals("login", 1, client.login("ann", "secret", new byte[1][]));
            assertEquals("wrong password", 0, client.login("ann", "wrong", new byte[1][]));
            // A space, '&' and '=' in a name or password stay part of the value.
            assertEquals("created, delimiters", 2, client.register("ann lee&x", "a=b c", 28001));
            assertEquals("login, delimiters", 1, client.login("ann lee&x", "a=b c", new byte[1][]));
            // Refused because the registered name is "ann lee&x", so the '&' did not end the name
            // on the server side.
            assertEquals("name cut at '&'", 0, client.login("ann lee", "a=b c", new byte[1][]));
            assertEquals("no season", 6, client.syncRankings("ann", "secret", noSeason));
            assertEquals("rankings", 5, client.syncRankings("ann", "secret", save));
        } finally {
            server.stop();
        }
        // The downloaded table is kept in the ranking store.
        save.readRankings(FootballGame.readRecord("en_LFP2009RAK"));
        // The single stored table highlights row 0, which holds the user's name, club and points
        // in columns 1 to 3.
        assertEquals(1, save.rankings.size());
        CacheEntry table = (CacheEntry) save.rankings.elements().nextElement();
        assertEquals(0, table.highlightRow);
        assertEquals("ann", new String(table.cells[0][1]));
        assertEquals(club, new String(table.cells[0][2], "ISO-8859-1"));
        assertEquals("" + points, new String(table.cells[0][3]));

        // Sent after server.stop, so nothing answers on the port.
        assertEquals("no connection", 3, client.login("ann", "secret", new byte[1][]));
    }

    /**
     * Decodes each club's bytes as ISO-8859-1, keeping the season's club index order.
     */
    private static String[] clubNames(SaveData save) throws Exception {
        String[] names = new String[save.clubCount];
        for (int i = 0; i < names.length; i++) names[i] = new String(save.clubs[i].name, "ISO-8859-1");
        return names;
    }
}
