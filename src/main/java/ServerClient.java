/*
 * Talks to a game server over HTTP for three requests: registering an account, logging in, and
 * uploading the season to fetch ranking tables. Each public method stores the request type and
 * arguments in fields, starts this object as a worker thread, and polls until run clears busy or
 * the deadline set when the connection opens passes. The worker writes the outcome into result.
 * Ranking tables that come back are merged into the save's table and written to a record store as
 * one serialized block.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerClient extends FootballGame implements Runnable {

    /**
     * Returns 2 or 4 when the server's first response byte has that value. Otherwise it returns 3,
     * which also covers connection failures and timeouts.
     */
    final int register(String user, String pass, int postalCode) {
        return execute(0, new Object[]{user, pass, new Integer(postalCode)});

    }

    final int login(String user, String pass, byte[][] outBuffer) {
        return execute(1, new Object[]{user, pass, outBuffer});

    }

    /**
     * Returns 5 after rankings are received and stored, 6 when the save has no schedule, and 3
     * otherwise, including when user is null.
     */
    final int syncRankings(String user, String pass, SaveData save) {
        return execute(2, new Object[]{user, pass, save});

    }

    /**
     * deadline starts at Long.MAX_VALUE, so the wait has no limit until openConnection sets it 120
     * seconds ahead. busy is set before the thread starts, so the loop cannot see a stale false.
     */
    private int execute(int type, Object[] args) {
        requestType = type;
        requestArgs = args;
        worker = new Thread(this);
        busy = true;
        deadline = Long.MAX_VALUE;
        worker.start();
        // Polls every 100 ms. busy and deadline are volatile, so this thread sees the worker's
        // updates.
        while (busy && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
        // A request that is still busy means the deadline passed, so the caller gets 3 while the
        // worker thread may still be running.
        if (busy) {
            result = 3;
        }
        worker = null;
        return result;
    }

    public final void run() {
        // 3 is the default, so any path that sets no other code, and any exception, reports
        // failure.
        result = 3;
        HttpConnection conn = null;
        InputStream is = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            switch (requestType) {
                case 0: {
                    String user = (String) requestArgs[0];
                    String pass = (String) requestArgs[1];
                    int postalCode = ((Integer) requestArgs[2]).intValue();
                    String url = "Usuarios?usuario=" + encode(user) + "&clave=" + encode(pass) + "&cp=" + postalCode;
                    conn = openConnection(url, 3, "POST", requestHeaders);
                    if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                        is = conn.openInputStream();
                        // Only the first byte of the body is read, and any value other than 2 or 4
                        // leaves 3.
                        switch (is.read()) {
                            case 2:
                                result = 2;
                                break;
                            case 4:
                                result = 4;
                                break;
                        }
                    }
                    break;
                }
                case 1: {
                    String user = (String) requestArgs[0];
                    String pass = (String) requestArgs[1];
                    String url = "Login?usuario=" + encode(user) + "&clave=" + encode(pass);
                    conn = openConnection(url, 3, "POST", requestHeaders);
                    if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                        is = conn.openInputStream();
                        switch (is.read()) {
                            case 2:
                                result = 1;
                                break;
                            case 4:
                                result = 0;
                                break;
                        }
                    }
                    break;
                }
                case 2: {
                    String user = (String) requestArgs[0];
                    String pass = (String) requestArgs[1];
                    SaveData save = (SaveData) requestArgs[2];
                    // With a null user no request is made and result stays 3.
                    if (user != null) {
                        Schedule schedule = (Schedule) save.schedule;
                        if (schedule != null) {
                            String url = "Rankings?usuario=" + encode(user) + "&clave=" + encode(pass);
                            conn = openConnection(url, 3, "POST", requestHeaders);
                            // Upload layout, in the big-endian order DataOutputStream writes: the
                            // save timestamp as a long; then round count, matches per round, club
                            // count, squad size, current round and user club index as ints. After
                            // these come six bytes per club, one short of goals per squad slot,
                            // four bytes per fixture, and finally the language as an int length
                            // followed by its bytes.
                            dos = conn.openDataOutputStream();
                            dos.writeLong(schedule.saveData.timestamp);
                            dos.writeInt(schedule.roundCount);
                            dos.writeInt(schedule.matchesPerRound);
                            dos.writeInt(schedule.saveData.clubCount);
                            dos.writeInt(schedule.saveData.squadSize);
                            dos.writeInt(schedule.round);
                            dos.writeInt(schedule.saveData.userClubIndex);
                            for (int i = 0; i < schedule.saveData.clubCount; i++) {
                                dos.writeByte(schedule.teamStats[i].goalsFor);
                                dos.writeByte(schedule.teamStats[i].rank);
                                dos.writeByte(schedule.teamStats[i].goalsAgainst);
                                dos.writeByte(schedule.teamStats[i].points);
                                dos.writeByte(schedule.teamStats[i].wins);
                                dos.writeByte(schedule.teamStats[i].losses);
                            }
                            for (int i = 0; i < schedule.saveData.squadSize; i++) {
                                dos.writeShort(schedule.playerGoals[i]);
                            }
                            for (int i = 0; i < schedule.roundCount; i++) {
                                for (int j = 0; j < schedule.matchesPerRound; j++) {
                                    for (int k = 0; k < 4; k++) {
                                        dos.writeByte(schedule.fixtures[i][j][k]);
                                    }
                                }
                            }
                            byte[] language = stringToBytes("en");
                            dos.writeInt(language.length);
                            dos.write(language, 0, language.length);
                            dos.flush();
                            // The request body written and flushed above is completed once the
                            // response code is read.
                            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                                dis = conn.openDataInputStream();
                                // The response is an int table count followed by that many tables
                                // in readRanking's layout.
                                int tableCount = dis.readInt();
                                CacheEntry[] tables = new CacheEntry[tableCount];
                                for (int i = 0; i < tableCount; i++) {
                                    tables[i] = readRanking(dis);
                                }
                                Hashtable rankings = save.rankings;
                                for (int i = 0; i < tables.length; i++) {
                                    String key = tables[i].name;
                                    // A table with the same name replaces the stored one.
                                    if (rankings.containsKey(key)) {
                                        rankings.remove(key);
                                    }
                                    rankings.put(key, tables[i]);
                                }
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream w = new DataOutputStream(baos);
                                try {
                                    save.writeRankings(w);
                                    byte[] cache = baos.toByteArray();
                                    // The whole rankings table, including tables kept from earlier
                                    // syncs, is serialized into one record. The in-memory table is
                                    // cleared and 5 returned only when writeRecord reports
                                    // success.
                                    if (writeRecord("en_LFP2009RAK", cache)) {
                                        save.rankings.clear();
                                        result = 5;
                                    }
                                } catch (Exception ignored) {
                                } finally {
                                    try {
                                        baos.close();
                                    } catch (Exception ignored) {
                                    }
                                    try {
                                        w.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } else {
                            result = 6;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed response or a failed cast of the arguments,
            // reports 3.
            result = 3;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignored) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Clearing busy last, after every stream is closed, is what releases the polling loop in
        // execute.
        busy = false;
    }

    /**
     * Reads one table: an int-prefixed name, title and subtitle, then the column and row counts,
     * then the sizes of the flag and width arrays. After that, each column has an int-prefixed
     * header, a flag byte and an int width. Both array sizes must be at least the column count for
     * the column loop to fill them.
     */
    private static CacheEntry readRanking(DataInputStream in) throws IOException {
        CacheEntry entry = new CacheEntry();
        int nameLength = in.readInt();
        entry.name = bytesToString(readBytes(in, nameLength));
        int titleLength = in.readInt();
        entry.title = readBytes(in, titleLength);
        int subtitleLength = in.readInt();
        entry.subtitle = readBytes(in, subtitleLength);
        int columns = in.readInt();
        int rows = in.readInt();
        entry.columnFlags = new byte[in.readInt()];
        entry.columnWidths = new int[in.readInt()];
        entry.headers = new byte[columns][];
        for (int i = 0; i < columns; i++) {
            int headerLength = in.readInt();
            entry.headers[i] = readBytes(in, headerLength);
            entry.columnFlags[i] = in.readByte();
            entry.columnWidths[i] = in.readInt();
        }
        entry.cells = new byte[rows][columns][];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Each cell starts with an unsigned byte length. Lengths 0 and 255 read no bytes
                // and leave the cell null, so a cell carries at most 254 bytes.
                int cellLength = in.readUnsignedByte();
                if (cellLength > 0 && cellLength < 255) {
                    entry.cells[i][j] = readBytes(in, cellLength);
                }
            }
        }
        // A trailing int gives the row to highlight.
        entry.highlightRow = in.readInt();
        return entry;
    }

    /** A query value percent-encoded: A-Z a-z 0-9 - _ . ~ kept, every other UTF-8 byte as %XX. */
    private static String encode(String value) throws IOException {
        byte[] data = value.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            char c = (char) (data[i] & 255);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                // Adding 256 forces three hex digits, so substring(1) keeps two digits with any
                // leading zero. A space, byte 32, gives 288, hex 120, which becomes %20. Byte 0xC3
                // gives 451, hex 1c3, which becomes %C3.
                out.append('%').append(Integer.toHexString(c + 256).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }

    /**
     * mode is passed to Connector.open, where 3 is READ_WRITE, and true asks for timeout
     * exceptions. Opening also starts the 120-second deadline that execute waits on.
     */
    private HttpConnection openConnection(String path, int mode, String method, String[][] headers) throws IOException {
        // A Server-URL attribute in the JAD or manifest replaces the built-in base address.
        String base = gameCore.midlet.getAppProperty("Server-URL");
        HttpConnection conn = (HttpConnection) Connector.open((base != null ? base : "http://www.game-server.example:8080/juego/") + path, mode, true);
        deadline = System.currentTimeMillis() + 120000L; // 120 seconds
        conn.setRequestMethod(method);
        // Headers are set in array order, each as a name and value pair.
        for (int i = 0; i < headers.length; i++) {
            conn.setRequestProperty(headers[i][0], headers[i][1]);
        }
        return conn;
    }

    private String[][] requestHeaders = new String[][]{{"User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0"}, {"Builder_Version", "NOKIA_6600"}, {"Accept_Language", "en-US"}, {"Cache-Control", "no-cache"}};
    private Thread worker;
    private volatile long deadline;
    private volatile boolean busy;
    private int requestType;
    private Object[] requestArgs;
    private int result;
}
