/*
 * Keeps a season's state. set loads club and player data from the resource named by key.
 * readAllBytes and writeTo restore and store the saved part (timestamp, user club, option, each
 * club's state and the schedule) in one matching order. buildSquadTable turns a club's players
 * into text cells for a table, and readRankings/writeRankings store cached ranking tables keyed by
 * name. set must run before readAllBytes, which needs the clubCount and clubs array that set
 * creates.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SaveData extends SaveEntry{

    /**
     * Read as an unsigned byte, so 0..255.
     */
    int clubCount;
    int squadSize;
    Genome[] clubs;
    /**
     * Flat list of clubCount*squadSize records in resource order.
     */
    StatRecord[] players;
    /**
     * -1 means no club chosen yet; selectClub sets it.
     */
    int userClubIndex;
    Genome userClub;
    int option;
    /**
     * Created only by loadSchedule, and only for the one schedule value it accepts.
     */
    SaveEntry schedule;
    /**
     * Milliseconds since the epoch, from Date.getTime.
     */
    long timestamp;
    /**
     * Keyed by each CacheEntry's name; a later entry with the same name replaces the earlier one.
     */
    Hashtable rankings = new Hashtable();

    /**
     * super.set runs first so that this.key is available as the resource name. Each call restarts
     * the season: new timestamp and no user club.
     */
    public final void set(String name, String value) throws IOException {
        super.set(name, value);
        this.timestamp = new Date().getTime();
        this.userClubIndex = -1;
        // Clubs come first in the resource, then clubCount*squadSize player records; the order
        // must match the file.
        DataInputStream dataInputStream = new DataInputStream(
                this.openResource(this.key));
        this.clubCount = dataInputStream.readUnsignedByte(); // number of clubs
        this.squadSize = dataInputStream.readUnsignedByte(); // number of players
        this.clubs = new Genome[this.clubCount];
        for (byte b = 0; b < this.clubCount; b++) {
            this.clubs[b] = new Genome(this, b, dataInputStream);
        }
        // For example, 20 clubs with 25 players each gives 500 player records.
        int playerCount = this.clubCount * this.squadSize;
        this.players = new StatRecord[playerCount];
        for (int j = 0; j < playerCount; j++) {
            this.players[j] = new StatRecord(dataInputStream);
        }
        dataInputStream.close();
    }

    /**
     * Drops the season's references; rankings are kept and have their own clearRankings.
     */
    public final void clear() {
        super.clear();
        this.clubs = null;
        this.players = null;
        this.userClub = null;
        this.schedule = null;
    }

    public final void readAllBytes(DataInputStream dataInputStream)
            throws IOException {
        // Fields are read in exactly the order writeTo writes them.
        this.timestamp = dataInputStream.readLong();
        // The saved index must be a valid club, since selectClub reads the club array without a
        // check.
        this.selectClub(dataInputStream.readUnsignedByte());
        this.option = dataInputStream.readUnsignedByte();
        for (int i = 0; i < this.clubCount; i++) {
            this.clubs[i].readAllBytes(dataInputStream);
        }
        // The schedule is rebuilt from its saved key and value before its own state is read. The
        // saved value must be the one loadSchedule accepts, or schedule is not created by this
        // call.
        this.loadSchedule(dataInputStream.readUTF(), dataInputStream.readUTF());
        this.schedule.readAllBytes(dataInputStream);
    }

    public final void writeTo(DataOutputStream dataOutputStream)
            throws IOException {
        dataOutputStream.writeLong(this.timestamp);
        // Written as a single byte, so the user club index must fit in 0..255.
        dataOutputStream.writeByte(this.userClubIndex);
        dataOutputStream.writeByte(this.option);
        for (int i = 0; i < this.clubCount; i++) {
            this.clubs[i].writeTo(dataOutputStream);
        }
        // Key and value go out before the schedule's state so readAllBytes can rebuild it with
        // loadSchedule first.
        dataOutputStream.writeUTF(this.schedule.key);
        dataOutputStream.writeUTF(this.schedule.value);
        this.schedule.writeTo(dataOutputStream);
    }

    /**
     * Sets the index and the club reference together; an index outside the clubs array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void selectClub(int i) {
        this.userClubIndex = i;
        this.userClub = this.clubs[this.userClubIndex];
    }

    /**
     * Any other value leaves schedule as it was.
     */
    public final void loadSchedule(String key, String value) throws IOException {
        if (value.equals("en_LFP2009_1D_LEAGUE")) {
            this.schedule = new Schedule(this);
            this.schedule.set(key, value);
        }
    }

    /**
     * order maps each table row to a player index within the club, and null keeps natural order;
     * with order {2,0,1}, row 0 shows player 2. Numbers become text by appending to an empty
     * string, so byte stats print signed.
     */
    public final byte[][][] buildSquadTable(Genome genome, boolean compact, int[] order) {
        int columnCount = 7;
        if (compact)
            columnCount = 3;
        // The compact table keeps 3 columns (shirtNumber, name, position label); the full table adds technique,
        // speed, power and appearance.
        byte[][][] rows = new byte[this.squadSize][columnCount][];
        for (int row = 0; row < this.squadSize; row++) {
            int pos = row;
            if (order != null)
                pos = order[row];
            StatRecord statRecord = genome.getPlayer(pos);
            rows[row][0] = SaveEntry
                    .stringToBytes(new StringBuffer().append("").append(
                            statRecord.shirtNumber).toString());
            rows[row][1] = statRecord.name;
            // Labels for position sit at text ids starting at 30.
            rows[row][2] = this.getText(30 + statRecord.position);
            if (!compact) {
                rows[row][3] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.technique).toString());
                rows[row][4] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.speed).toString());
                rows[row][5] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.power).toString());
                rows[row][6] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.appearance).toString());
            }
        }
        return rows;
    }

    public final void readRankings(DataInputStream dataInputStream)
            throws IOException {
        this.rankings.clear();
        // read() gives one unsigned count byte, or -1 at end of stream, in which case the loop
        // does not run.
        for (int e = dataInputStream.read(), i = 0; i < e; i++) {
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.name = dataInputStream.readUTF();
            cacheEntry.title = readByteArray(dataInputStream);
            cacheEntry.subtitle = readByteArray(dataInputStream);
            int columnCount = dataInputStream.readUnsignedByte();
            int rowCount = dataInputStream.readUnsignedByte();
            // Signed byte, read as written by writeRankings.
            cacheEntry.highlightRow = dataInputStream.readByte();
            cacheEntry.headers = new byte[columnCount][];
            cacheEntry.columnFlags = new byte[columnCount];
            cacheEntry.columnWidths = new int[columnCount];
            for (int j = 0; j < columnCount; j++) {
                cacheEntry.headers[j] = readByteArray(dataInputStream);
                cacheEntry.columnFlags[j] = dataInputStream.readByte();
                cacheEntry.columnWidths[j] = dataInputStream.readInt();
            }
            // Cells are read row by row, each row holding one byte array per column.
            cacheEntry.cells = new byte[rowCount][columnCount][];
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    cacheEntry.cells[row][column] = readByteArray(dataInputStream);
                }
            }
            this.rankings.put(cacheEntry.name, cacheEntry);
        }
    }

    /**
     * Writes exactly the layout readRankings reads: count, then for each entry its name, title,
     * subtitle, sizes, highlight row, column headers with flags and widths, then the cells row by
     * row.
     */
    public final void writeRankings(
            DataOutputStream dataOutputStream) throws IOException {
        Enumeration elements = this.rankings.elements();
        int size;
        // The count is one byte and readRankings reads it unsigned, so the stream holds at most
        // 255 entries.
        dataOutputStream.writeByte(size = this.rankings.size());
        for (int i = 0; i < size; i++) {
            CacheEntry cacheEntry = (CacheEntry) elements.nextElement();
            dataOutputStream.writeUTF(cacheEntry.name);
            writeByteArray(cacheEntry.title, dataOutputStream);
            writeByteArray(cacheEntry.subtitle, dataOutputStream);
            // Column and row counts come from the array lengths and go out as single bytes that
            // are read back unsigned (0..255).
            int columnCount = cacheEntry.headers.length;
            int rowCount = cacheEntry.cells.length;
            dataOutputStream.writeByte(columnCount);
            dataOutputStream.writeByte(rowCount);
            dataOutputStream.writeByte(cacheEntry.highlightRow);
            for (int j = 0; j < columnCount; j++) {
                writeByteArray(cacheEntry.headers[j], dataOutputStream);
                dataOutputStream.writeByte(cacheEntry.columnFlags[j]);
                dataOutputStream.writeInt(cacheEntry.columnWidths[j]);
            }
            for (int k = 0; k < rowCount; k++) {
                for (int l = 0; l < columnCount; l++) {
                    writeByteArray(cacheEntry.cells[k][l], dataOutputStream);
                }
            }
        }
    }

    public final void clearRankings() {
        this.rankings.clear();
    }
}
