import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Schedule extends SaveEntry {
    SaveData map;
    byte[] nodeNames;
    byte[] order;
    int rowCount;
    int colCount;
    byte[][][] pairs;
    private byte[] sortOrder;
    int round;
    int variant;
    int flags;
    TeamStats[] stats;
    short[] weights;

    public Schedule(SaveData data) {
        map = data;
    }

    public final void set(String key, String type) throws IOException {
        super.set(key, type);
        round = 0;
        DataInputStream in = new DataInputStream(openResource(key));
        nodeNames = readByteArray(in);
        order = readByteArray(in);
        // Double round robin: with n teams there are 2(n-1) rounds of n/2 matches, so 8 teams give
        // 14 rounds of 4.
        rowCount = map.clubCount - 1 << 1;
        colCount = map.clubCount >> 1;
        pairs = new byte[rowCount][colCount][4];
        byte halfRows = (byte)(rowCount >> 1);
        for (int r = 0; r < halfRows; r++) {
            for (int c = 0; c < colCount; c++) {
                // Only the first half is read from the file, and the second half is the same
                // fixtures with home and away swapped.
                pairs[r][c][0] = pairs[r + halfRows][c][1] = in.readByte();
                pairs[r][c][1] = pairs[r + halfRows][c][0] = in.readByte();
            }
        }
        sortOrder = new byte[map.clubCount];
        stats = new TeamStats[map.clubCount];
        for (byte i = 0; i < map.clubCount; i++) {
            stats[i] = new TeamStats();
            stats[i].rank = (sortOrder[i] = i);
        }
        weights = new short[map.squadSize];
        in.close();
    }

    /**
     * The field order and widths must match writeTo exactly.
     */
    public final void readAllBytes(DataInputStream in) throws IOException {
        round = in.readByte();
        variant = in.readByte();
        flags = in.readByte();
        for (int i = 0; i < map.clubCount; i++) {
            stats[i].points = in.readByte();
            stats[i].wins = in.readByte();
            stats[i].losses = in.readByte();
            stats[i].goalsFor = in.readShort();
            stats[i].goalsAgainst = in.readShort();
        }
        for (int i = 0; i < map.squadSize; i++) {
            weights[i] = in.readShort();
        }
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                pairs[i][j][2] = in.readByte();
                pairs[i][j][3] = in.readByte();
            }
        }
        sortByScore();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(round);
        out.writeByte(variant);
        out.writeByte(flags);
        for (int i = 0; i < map.clubCount; i++) {
            out.writeByte(stats[i].points);
            out.writeByte(stats[i].wins);
            out.writeByte(stats[i].losses);
            out.writeShort(stats[i].goalsFor);
            out.writeShort(stats[i].goalsAgainst);
        }
        for (int i = 0; i < map.squadSize; i++) {
            out.writeShort(weights[i]);
        }
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                // write() stores only the low byte, which matches the readByte calls on load.
                out.write(pairs[i][j][2]);
                out.write(pairs[i][j][3]);
            }
        }
    }

    /**
     * Selection sort over sortOrder: each pass moves the lowest total to position i, so index 0
     * ends up with the highest total, and rank follows.
     */
    private void sortByScore() {
        // Sorting always starts from team order, so equal totals line up the same after a reload.
        for (byte i = 0; i < map.clubCount; i++)
            sortOrder[i] = i;
        for (byte i = (byte)(map.clubCount - 1); i > 0; i--) {
            byte minIdx = i;
            int minVal = stats[sortOrder[minIdx]].sortKey();
            for (byte j = (byte)(i - 1); j >= 0; j--) {
                int val = stats[sortOrder[j]].sortKey();
                if (val < minVal) {
                    minIdx = j;
                    minVal = val;
                }
            }
            byte tmp = sortOrder[i];
            sortOrder[i] = sortOrder[minIdx];
            sortOrder[minIdx] = tmp;
            stats[sortOrder[i]].rank = i;
        }
        stats[sortOrder[0]].rank = 0;
    }

    /**
     * Plays out the current round and moves on to the next; round == rowCount is the season's end,
     * after which nothing is left to play.
     */
    public final void computeRound(Standing homeScore, Standing awayScore) {
        if (round == rowCount)
            return;
        Standing result0 = new Standing();
        Standing result1 = new Standing();
        byte[][] pairs = this.pairs[round];
        for (int i = 0; i < colCount; i++) {
            int homeGoals;
            int awayGoals;
            byte home = pairs[i][0];
            byte away = pairs[i][1];
            int playerSide = -1;
            if (home == map.userClubIndex) {
                playerSide = 0;
            } else if (away == map.userClubIndex) {
                playerSide = 1;
            }
            if (playerSide == -1) {
                // Matches without the player's team are simulated, while the player's match takes
                // the given scores.
                MatchScreen.computeStrengths(home, away, result0, result1);
                homeGoals = result0.goals;
                awayGoals = result1.goals;
            } else {
                homeGoals = homeScore.goals;
                awayGoals = awayScore.goals;
                Vector events = homeScore.goalsLog;
                if (playerSide == 1) {
                    events = awayScore.goalsLog;
                }
                // Events are stored in triples; any event whose third value is false adds one to
                // the weight of that player's slot.
                for (int e = 0; e < events.size(); e += 3) {
                    if (!((Boolean) events.elementAt(e + 2)).booleanValue())
                        weights[map.userClub.lineup[((Integer) events.elementAt(e)).intValue()]]++;
                }
            }
            // Goals are kept as bytes, so values above 127 will wrap.
            pairs[i][2] = (byte)homeGoals;
            pairs[i][3] = (byte)awayGoals;
            TeamStats homeSt = stats[home];
            TeamStats awaySt = stats[away];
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
        sortByScore();
        round++;
    }

    /**
     * Returns colCount when the team does not play in that round.
     */
    public final int indexOfTeam(int round, byte team) {
        byte[][] pairs = this.pairs[round];
        int i;
        for (i = 0; i < colCount && pairs[i][0] != team && pairs[i][1] != team; i++)
            ;
        return i;
    }

    public final byte[][][] buildRoundTable() {
        byte[][][] rows = new byte[rowCount][2][];
        byte selected = (byte) map.userClubIndex;
        for (int i = 0; i < rowCount; i++) {
            int index = indexOfTeam(i, selected);
            rows[i][0] = stringToBytes(new StringBuffer().append("").append(i + 1).toString());
            rows[i][1] = stringToBytes(new StringBuffer().append(bytesToString(map.clubs[pairs[i][index][0]].name)).append(" - ").append(bytesToString(map.clubs[pairs[i][index][1]].name)).toString());
        }
        return rows;
    }

    public final byte[][][] buildRoundRows(int round) {
        byte[][][] rows = new byte[colCount][2][];
        byte[][] pairs = this.pairs[round];
        for (int i = 0; i < colCount; i++) {
            rows[i][0] = map.clubs[pairs[i][0]].name;
            rows[i][1] = map.clubs[pairs[i][1]].name;
        }
        return rows;
    }

    public final byte[][][] buildStandings() {
        byte[][][] rows = new byte[map.clubCount][9][];
        for (int i = 0; i < map.clubCount; i++) {
            byte idx = sortOrder[i];
            TeamStats entry = stats[idx];
            rows[i][1] = map.clubs[idx].name;
            rows[i][0] = stringToBytes(new StringBuffer().append("").append(i + 1).toString());
            rows[i][2] = stringToBytes(new StringBuffer().append("").append(entry.points).toString());
            rows[i][3] = stringToBytes(new StringBuffer().append("").append(round).toString());
            rows[i][4] = stringToBytes(new StringBuffer().append("").append(entry.wins).toString());
            // Draws are derived from the rounds played: round minus wins minus losses.
            rows[i][5] = stringToBytes(new StringBuffer().append("").append(round - entry.wins - entry.losses).toString());
            rows[i][6] = stringToBytes(new StringBuffer().append("").append(entry.losses).toString());
            rows[i][7] = stringToBytes(new StringBuffer().append("").append(entry.goalsFor).toString());
            rows[i][8] = stringToBytes(new StringBuffer().append("").append(entry.goalsAgainst).toString());
        }
        return rows;
    }

    public final byte[][][] buildLastRound() {
        byte[][][] rows = new byte[colCount][4][];
        // Needs round to be at least 1; when round is 0 this reads index -1.
        byte[][] pairs = this.pairs[round - 1];
        for (int i = 0; i < colCount; i++) {
            rows[i][0] = map.clubs[pairs[i][0]].name;
            rows[i][3] = map.clubs[pairs[i][1]].name;
            rows[i][1] = stringToBytes(new StringBuffer().append("").append(pairs[i][2]).toString());
            rows[i][2] = stringToBytes(new StringBuffer().append("").append(pairs[i][3]).toString());
        }
        return rows;
    }

    public final byte[][][] buildRanking() {
        int n = map.squadSize;
        byte[][][] rows = new byte[n][5][];
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        byte[] indices = map.userClub.lineup;
        // Same descending selection sort as sortByScore, applied to the weights of the selected
        // strip.
        for (int i = n - 1; i > 0; i--) {
            int idx = i;
            short best = weights[indices[order[idx]]];
            for (int j = i - 1; j >= 0; j--) {
                short weight = weights[indices[order[j]]];
                if (weight < best) {
                    idx = j;
                    best = weight;
                }
            }
            int tmp = order[i];
            order[i] = order[idx];
            order[idx] = tmp;
        }
        for (int i = 0; i < n; i++) {
            StatRecord rec = map.userClub.getPlayer(order[i]);
            rows[i][2] = rec.name;
            rows[i][0] = stringToBytes(new StringBuffer().append("").append(i + 1).toString());
            rows[i][1] = stringToBytes(new StringBuffer().append("").append(rec.shirtNumber).toString());
            rows[i][3] = stringToBytes(new StringBuffer().append("").append(weights[indices[order[i]]]).toString());
            rows[i][4] = getText(30 + rec.position);
        }
        return rows;
    }
}
