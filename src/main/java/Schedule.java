/*
 * Holds a league season: the fixtures, each club's running totals, the goals of the user club's
 * players and a sorted table order. set builds the fixtures from a resource and allocates the
 * stats, so it must run before readAllBytes. readAllBytes restores saved progress in the exact
 * order writeTo stores it, then re-sorts the table. computeRound fills in one round's scores,
 * simulated or taken from the user's own match, updates totals and advances round. The build
 * methods turn the current state into byte-string rows for display.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Schedule extends SaveEntry {
    SaveData saveData;
    byte[] leagueName;
    byte[] order;
    int roundCount;
    int matchesPerRound;
    /**
     * Indexed [round][match][k]: k 0 and 1 are the home and away club indices, k 2 and 3 their
     * goals once the round is played.
     */
    byte[][][] fixtures;
    /**
     * tableOrder[p] is the club at table position p; sortByScore rebuilds it and it is never
     * saved.
     */
    private byte[] tableOrder;
    /**
     * Number of rounds already played, from 0 to roundCount; it is also the index of the next
     * round to compute.
     */
    int round;
    int variant;
    int flags;
    TeamStats[] teamStats;
    /**
     * Goal count per player index of the user club, reached through userClub.lineup.
     */
    short[] playerGoals;

    public Schedule(SaveData data) {
        saveData = data;
    }

    public final void set(String key, String type) throws IOException {
        super.set(key, type);
        round = 0;
        DataInputStream in = new DataInputStream(openResource(key));
        leagueName = readByteArray(in);
        order = readByteArray(in);
        // Double round robin: with 10 clubs, (10 - 1) << 1 = 18 rounds of 10 >> 1 = 5 matches; the
        // shift binds after the subtraction.
        roundCount = saveData.clubCount - 1 << 1;
        matchesPerRound = saveData.clubCount >> 1;
        fixtures = new byte[roundCount][matchesPerRound][4];
        // Only the first half of the rounds is stored. Each match is mirrored into round r +
        // halfRows with home and away swapped, so 18 rounds need 9 × 5 × 2 = 90 bytes.
        byte halfRows = (byte)(roundCount >> 1);
        for (int r = 0; r < halfRows; r++) {
            for (int c = 0; c < matchesPerRound; c++) {
                fixtures[r][c][0] = fixtures[r + halfRows][c][1] = in.readByte();
                fixtures[r][c][1] = fixtures[r + halfRows][c][0] = in.readByte();
            }
        }
        tableOrder = new byte[saveData.clubCount];
        teamStats = new TeamStats[saveData.clubCount];
        // The byte counter limits clubCount to 127; ranks start equal to club indices until
        // results arrive.
        for (byte i = 0; i < saveData.clubCount; i++) {
            teamStats[i] = new TeamStats();
            teamStats[i].rank = (tableOrder[i] = i);
        }
        playerGoals = new short[saveData.squadSize];
        in.close();
    }

    public final void readAllBytes(DataInputStream in) throws IOException {
        // Field order must match writeTo: three header bytes, seven bytes per club, two per
        // player, then two score bytes per fixture.
        round = in.readByte();
        variant = in.readByte();
        flags = in.readByte();
        for (int i = 0; i < saveData.clubCount; i++) {
            teamStats[i].points = in.readByte();
            teamStats[i].wins = in.readByte();
            teamStats[i].losses = in.readByte();
            teamStats[i].goalsFor = in.readShort();
            teamStats[i].goalsAgainst = in.readShort();
        }
        for (int i = 0; i < saveData.squadSize; i++) {
            playerGoals[i] = in.readShort();
        }
        for (int i = 0; i < roundCount; i++) {
            for (int j = 0; j < matchesPerRound; j++) {
                fixtures[i][j][2] = in.readByte();
                fixtures[i][j][3] = in.readByte();
            }
        }
        // tableOrder is not stored, so it is rebuilt from the restored totals.
        sortByScore();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(round);
        out.writeByte(variant);
        out.writeByte(flags);
        for (int i = 0; i < saveData.clubCount; i++) {
            out.writeByte(teamStats[i].points);
            out.writeByte(teamStats[i].wins);
            out.writeByte(teamStats[i].losses);
            out.writeShort(teamStats[i].goalsFor);
            out.writeShort(teamStats[i].goalsAgainst);
        }
        for (int i = 0; i < saveData.squadSize; i++) {
            out.writeShort(playerGoals[i]);
        }
        for (int i = 0; i < roundCount; i++) {
            for (int j = 0; j < matchesPerRound; j++) {
                // write(int) keeps the low eight bits, giving the same byte as writeByte.
                out.write(fixtures[i][j][2]);
                out.write(fixtures[i][j][3]);
            }
        }
    }

    /**
     * Selection sort over tableOrder: each pass moves the lowest total to position i, so index 0
     * ends up with the highest total, and rank follows.
     */
    private void sortByScore() {
        // Sorting always starts from team order, so equal totals line up the same after a reload.
        for (byte i = 0; i < saveData.clubCount; i++)
            tableOrder[i] = i;
        // Example with sort keys 5, 9, 7 for clubs 0 to 2: the first pass moves club 0 to position
        // 2, and the second moves club 2 to position 1. That leaves club 1 at position 0.
        for (byte i = (byte)(saveData.clubCount - 1); i > 0; i--) {
            byte minIdx = i;
            int minVal = teamStats[tableOrder[minIdx]].sortKey();
            for (byte j = (byte)(i - 1); j >= 0; j--) {
                int val = teamStats[tableOrder[j]].sortKey();
                if (val < minVal) {
                    minIdx = j;
                    minVal = val;
                }
            }
            byte tmp = tableOrder[i];
            tableOrder[i] = tableOrder[minIdx];
            tableOrder[minIdx] = tmp;
            teamStats[tableOrder[i]].rank = i;
        }
        // The loop stops at position 1, so the club left at position 0 gets its rank here.
        teamStats[tableOrder[0]].rank = 0;
    }

    /**
     * Plays out the current round and moves on to the next; round == roundCount is the season's end,
     * after which nothing is left to play.
     */
    public final void computeRound(Standing homeScore, Standing awayScore) {
        if (round == roundCount)
            return;
        // These two are reused for every simulated match in the round; only their goals are read
        // after each call.
        Standing homeResult = new Standing();
        Standing awayResult = new Standing();
        byte[][] matches = this.fixtures[round];
        for (int i = 0; i < matchesPerRound; i++) {
            int homeGoals;
            int awayGoals;
            byte home = matches[i][0];
            byte away = matches[i][1];
            int playerSide = -1;
            // playerSide is 0 when the user club is at home, 1 when away, and -1 when it is not in
            // this match.
            if (home == saveData.userClubIndex) {
                playerSide = 0;
            } else if (away == saveData.userClubIndex) {
                playerSide = 1;
            }
            if (playerSide == -1) {
                MatchScreen.simulateScore(home, away, homeResult, awayResult);
                homeGoals = homeResult.goals;
                awayGoals = awayResult.goals;
            } else {
                // The user's match takes its score from the two passed Standings by home and away,
                // and its goal log from the user's side only.
                homeGoals = homeScore.goals;
                awayGoals = awayScore.goals;
                Vector events = homeScore.goalsLog;
                if (playerSide == 1) {
                    events = awayScore.goalsLog;
                }
                // Events are stored in triples; any event whose third value is false adds one to
                // that player's count in playerGoals.
                for (int e = 0; e < events.size(); e += 3) {
                    // The first value of each triple is a lineup slot, which userClub.lineup maps
                    // to the index in playerGoals.
                    if (!((Boolean) events.elementAt(e + 2)).booleanValue())
                        playerGoals[saveData.userClub.lineup[((Integer) events.elementAt(e)).intValue()]]++;
                }
            }
            // Scores are kept in the fixture so writeTo can save them with the totals.
            matches[i][2] = (byte)homeGoals;
            matches[i][3] = (byte)awayGoals;
            TeamStats homeSt = teamStats[home];
            TeamStats awaySt = teamStats[away];
            // Three points for a win and one each for a draw; draws are not counted here, and
            // buildStandings derives them.
            if (homeGoals > awayGoals) {
                homeSt.points += 3;
                homeSt.wins++;
                awaySt.losses++;
            } else if (homeGoals == awayGoals) {
                homeSt.points++;
                awaySt.points++;
            } else {
                awaySt.points += 3;
                awaySt.wins++;
                homeSt.losses++;
            }
            homeSt.goalsFor += homeGoals;
            homeSt.goalsAgainst += awayGoals;
            awaySt.goalsFor += awayGoals;
            awaySt.goalsAgainst += homeGoals;
        }
        // The table is sorted before round moves on, so buildStandings can show round as matches
        // played.
        sortByScore();
        round++;
    }

    /**
     * Returns matchesPerRound when the team does not play in that round.
     */
    public final int indexOfTeam(int round, byte team) {
        byte[][] matches = this.fixtures[round];
        int i;
        // Stops at the first match with the team on either side.
        for (i = 0; i < matchesPerRound && matches[i][0] != team && matches[i][1] != team; i++)
            ;
        return i;
    }

    public final byte[][][] buildRoundTable() {
        // One row per round: the round number counted from 1, and the home and away names of the
        // user club's match joined by " - ".
        byte[][][] rows = new byte[roundCount][2][];
        byte selected = (byte) saveData.userClubIndex;
        for (int i = 0; i < roundCount; i++) {
            int index = indexOfTeam(i, selected);
            rows[i][0] = stringToBytes(new StringBuffer().append("").append(i + 1).toString());
            rows[i][1] = stringToBytes(new StringBuffer().append(bytesToString(saveData.clubs[fixtures[i][index][0]].name)).append(" - ").append(bytesToString(saveData.clubs[fixtures[i][index][1]].name)).toString());
        }
        return rows;
    }

    public final byte[][][] buildRoundRows(int round) {
        byte[][][] rows = new byte[matchesPerRound][2][];
        byte[][] matches = this.fixtures[round];
        for (int i = 0; i < matchesPerRound; i++) {
            // Rows hold the clubs' own name arrays rather than new ones.
            rows[i][0] = saveData.clubs[matches[i][0]].name;
            rows[i][1] = saveData.clubs[matches[i][1]].name;
        }
        return rows;
    }

    public final byte[][][] buildStandings() {
        // Columns: position, name, points, played, wins, draws, losses, goals for, goals against.
        byte[][][] rows = new byte[saveData.clubCount][9][];
        for (int i = 0; i < saveData.clubCount; i++) {
            byte idx = tableOrder[i];
            TeamStats entry = teamStats[idx];
            rows[i][1] = saveData.clubs[idx].name;
            rows[i][0] = stringToBytes(new StringBuffer().append("").append(i + 1).toString());
            rows[i][2] = stringToBytes(new StringBuffer().append("").append(entry.points).toString());
            rows[i][3] = stringToBytes(new StringBuffer().append("").append(round).toString());
            rows[i][4] = stringToBytes(new StringBuffer().append("").append(entry.wins).toString());
            // Draws are derived: after round 10 with 6 wins and 1 loss, 10 - 6 - 1 = 3.
            rows[i][5] = stringToBytes(new StringBuffer().append("").append(round - entry.wins - entry.losses).toString());
            rows[i][6] = stringToBytes(new StringBuffer().append("").append(entry.losses).toString());
            rows[i][7] = stringToBytes(new StringBuffer().append("").append(entry.goalsFor).toString());
            rows[i][8] = stringToBytes(new StringBuffer().append("").append(entry.goalsAgainst).toString());
        }
        return rows;
    }

    public final byte[][][] buildLastRound() {
        byte[][][] rows = new byte[matchesPerRound][4][];
        // Needs round to be at least 1, so at least one computeRound must have run. Columns are
        // home name, home goals, away goals, away name.
        byte[][] matches = this.fixtures[round - 1];
        for (int i = 0; i < matchesPerRound; i++) {
            rows[i][0] = saveData.clubs[matches[i][0]].name;
            rows[i][3] = saveData.clubs[matches[i][1]].name;
            rows[i][1] = stringToBytes(new StringBuffer().append("").append(matches[i][2]).toString());
            rows[i][2] = stringToBytes(new StringBuffer().append("").append(matches[i][3]).toString());
        }
        return rows;
    }

    public final byte[][][] buildTopScorers() {
        int n = saveData.squadSize;
        byte[][][] rows = new byte[n][5][];
        // order holds lineup slots; the sort moves these slots, not the players, leaving the most
        // goals at row 0.
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        byte[] lineup = saveData.userClub.lineup;
        // Same descending selection sort as sortByScore, applied to the playerGoals of the selected
        // club.
        for (int i = n - 1; i > 0; i--) {
            int idx = i;
            short best = playerGoals[lineup[order[idx]]];
            for (int j = i - 1; j >= 0; j--) {
                short goals = playerGoals[lineup[order[j]]];
                if (goals < best) {
                    idx = j;
                    best = goals;
                }
            }
            int tmp = order[i];
            order[i] = order[idx];
            order[idx] = tmp;
        }
        for (int i = 0; i < n; i++) {
            // Columns: rank, shirt number, name, goals, and the text for the player's position.
            StatRecord rec = saveData.userClub.getPlayer(order[i]);
            rows[i][2] = rec.name;
            rows[i][0] = stringToBytes(new StringBuffer().append("").append(i + 1).toString());
            rows[i][1] = stringToBytes(new StringBuffer().append("").append(rec.shirtNumber).toString());
            rows[i][3] = stringToBytes(new StringBuffer().append("").append(playerGoals[lineup[order[i]]]).toString());
            rows[i][4] = getText(30 + rec.position);
        }
        return rows;
    }
}
