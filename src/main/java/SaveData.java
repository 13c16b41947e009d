import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SaveData extends SaveEntry{

    int pageCount;
    int columns;
    Genome[] pages;
    StatRecord[] cells;
    int currentIndex;
    Genome currentPage;
    int option;
    SaveEntry schedule;
    long timestamp;
    Hashtable entries = new Hashtable();

    public final void set(String name, String value) throws IOException {
        super.set(name, value);
        this.timestamp = new Date().getTime();
        this.currentIndex = -1;
        // Pages come first in the resource, then pageCount*columns stat records; the order
        // must match the file.
        DataInputStream dataInputStream = new DataInputStream(
                this.openResource(this.key));
        this.pageCount = dataInputStream.readUnsignedByte(); // number of pages
        this.columns = dataInputStream.readUnsignedByte(); // number of cells
        this.pages = new Genome[this.pageCount];
        for (byte b = 0; b < this.pageCount; b++) {
            this.pages[b] = new Genome(this, b, dataInputStream);
        }
        int i = this.pageCount * this.columns;
        this.cells = new StatRecord[i];
        for (int j = 0; j < i; j++) {
            this.cells[j] = new StatRecord(dataInputStream);
        }
        dataInputStream.close();
    }

    public final void clear() {
        super.clear();
        this.pages = null;
        this.cells = null;
        this.currentPage = null;
        this.schedule = null;
    }

    public final void readAllBytes(DataInputStream dataInputStream)
            throws IOException {
        this.timestamp = dataInputStream.readLong();
        // The saved index must be a valid page, since selectPage reads the page array without a
        // check.
        this.selectPage(dataInputStream.readUnsignedByte());
        this.option = dataInputStream.readUnsignedByte();
        for (int i = 0; i < this.pageCount; i++) {
            this.pages[i].readAllBytes(dataInputStream);
        }
        this.loadSchedule(dataInputStream.readUTF(), dataInputStream.readUTF());
        // Only one schedule value is recognised; any other leaves schedule unset and this call
        // fails.
        this.schedule.readAllBytes(dataInputStream);
    }

    public final void writeTo(DataOutputStream dataOutputStream)
            throws IOException {
        dataOutputStream.writeLong(this.timestamp);
        // Written as a single byte, so the selected page index must fit in 0..255.
        dataOutputStream.writeByte(this.currentIndex);
        dataOutputStream.writeByte(this.option);
        for (int i = 0; i < this.pageCount; i++) {
            this.pages[i].writeTo(dataOutputStream);
        }
        dataOutputStream.writeUTF(this.schedule.key);
        dataOutputStream.writeUTF(this.schedule.value);
        this.schedule.writeTo(dataOutputStream);
    }

    public final void selectPage(int i) {
        this.currentIndex = i;
        this.currentPage = this.pages[this.currentIndex];
    }

    public final void loadSchedule(String key, String value) throws IOException {
        if (value.equals("en_LFP2009_1D_LEAGUE")) {
            this.schedule = new Schedule(this);
            this.schedule.set(key, value);
        }
    }

    public final byte[][][] buildTable(Genome genome, boolean isMainPanel, int[] order) {
        int i1 = 7;
        if (isMainPanel)
            i1 = 3;
        // The main panel keeps 3 columns (shirtNumber, name, position label); the full table adds technique,
        // speed, power and appearance.
        byte[][][] main = new byte[this.columns][i1][];
        for (int i2 = 0; i2 < this.columns; i2++) {
            int pos = i2;
            if (order != null)
                pos = order[i2];
            StatRecord statRecord = genome.getCell(pos);
            main[i2][0] = SaveEntry
                    .stringToBytes(new StringBuffer().append("").append(
                            statRecord.shirtNumber).toString());
            main[i2][1] = statRecord.name;
            // Labels for position sit at text ids starting at 30.
            main[i2][2] = this.getText(30 + statRecord.position);
            if (!isMainPanel) {
                main[i2][3] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.technique).toString());
                main[i2][4] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.speed).toString());
                main[i2][5] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.power).toString());
                main[i2][6] = SaveEntry
                        .stringToBytes(new StringBuffer().append("").append(
                                statRecord.appearance).toString());
            }
        }
        return main;
    }

    public final void readEntries(DataInputStream dataInputStream)
            throws IOException {
        this.entries.clear();
        // The count is read once before the loop; a stream at its end gives -1 and no entries.
        for (int e = dataInputStream.read(), i = 0; i < e; i++) {
            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.name = dataInputStream.readUTF();
            cacheEntry.colorBytes = readByteArray(dataInputStream);
            cacheEntry.infoBytes = readByteArray(dataInputStream);
            int a = dataInputStream.readUnsignedByte();
            int c = dataInputStream.readUnsignedByte();
            cacheEntry.flag = dataInputStream.readByte();
            cacheEntry.entryBytes = new byte[a][];
            cacheEntry.entryFlags = new byte[a];
            cacheEntry.entryValues = new int[a];
            for (int i2 = 0; i2 < a; i2++) {
                cacheEntry.entryBytes[i2] = readByteArray(dataInputStream);
                cacheEntry.entryFlags[i2] = dataInputStream.readByte();
                cacheEntry.entryValues[i2] = dataInputStream.readInt();
            }
            cacheEntry.grid = new byte[c][a][];
            for (int i3 = 0; i3 < c; i3++) {
                for (int i4 = 0; i4 < a; i4++) {
                    cacheEntry.grid[i3][i4] = readByteArray(dataInputStream);
                }
            }
            this.entries.put(cacheEntry.name, cacheEntry);
        }
    }

    public final void writeEntries(
            DataOutputStream dataOutputStream) throws IOException {
        Enumeration elements = this.entries.elements();
        int size;
        // The count is stored as one byte, so no more than 255 entries are read back correctly;
        // the same holds for each entry's row and column counts.
        dataOutputStream.writeByte(size = this.entries.size());
        for (int i = 0; i < size; i++) {
            CacheEntry cacheEntry = (CacheEntry) elements.nextElement();
            dataOutputStream.writeUTF(cacheEntry.name);
            writeByteArray(cacheEntry.colorBytes, dataOutputStream);
            writeByteArray(cacheEntry.infoBytes, dataOutputStream);
            int length = cacheEntry.entryBytes.length;
            int length2 = cacheEntry.grid.length;
            dataOutputStream.writeByte(length);
            dataOutputStream.writeByte(length2);
            dataOutputStream.writeByte(cacheEntry.flag);
            for (int j = 0; j < length; j++) {
                writeByteArray(cacheEntry.entryBytes[j], dataOutputStream);
                dataOutputStream.writeByte(cacheEntry.entryFlags[j]);
                dataOutputStream.writeInt(cacheEntry.entryValues[j]);
            }
            for (int k = 0; k < length2; k++) {
                for (int l = 0; l < length; l++) {
                    writeByteArray(cacheEntry.grid[k][l], dataOutputStream);
                }
            }
        }
    }

    public final void clearEntries() {
        this.entries.clear();
    }
}
