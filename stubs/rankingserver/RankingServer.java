/*
 * Stand-in for the game's online ranking server (a game server cannot be had here).
 * A small HTTP server on this machine, answering the three POST requests that ServerClient
 * sends under /juego/: Usuarios (register), Login and Rankings (upload a season, download
 * ranking tables). Users and uploaded seasons are kept in memory while it runs.
 *
 * Start: java -cp target/classes rankingserver.RankingServer [port]   (default 8080, loopback)
 * and point the game at it with the MIDlet property Server-URL=http://127.0.0.1:<port>/juego/
 */
package rankingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {

    /** Answers of Usuarios and Login: the first byte of the body. */
    static final int ACCEPTED = 2;
    static final int REFUSED = 4;

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Season> seasons = new HashMap<String, Season>();
    private final List<String> clubNames;
    private HttpServer server;

    /** One user's uploaded season: the user's club and its row of the league table. */
    static class Season {
        String user;
        int club;
        int points;
        int goalsFor;
        int goalsAgainst;
    }

    public RankingServer(List<String> clubNames) {
        this.clubNames = clubNames;
    }

    public static void main(String[] args) throws IOException {
        RankingServer rankingServer = new RankingServer(readClubNames("/league_clubs.bin"));
        int port = rankingServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ranking server on http://127.0.0.1:" + port + "/juego/");
    }

    /** Starts listening on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/juego/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        byte[] answer;
        int status = 200;
        synchronized (this) {
            String user = query.get("usuario");
            String password = query.get("clave");
            if (!"POST".equals(exchange.getRequestMethod()) || user == null || password == null) {
                status = 400;
                answer = new byte[0];
            } else if (path.endsWith("/Usuarios")) {
                answer = new byte[]{(byte) register(user, password)};
            } else if (path.endsWith("/Login")) {
                answer = new byte[]{(byte) (password.equals(passwords.get(user)) ? ACCEPTED : REFUSED)};
            } else if (path.endsWith("/Rankings")) {
                if (!password.equals(passwords.get(user))) {
                    status = 403;
                    answer = new byte[0];
                } else {
                    seasons.put(user, readSeason(user, body));
                    answer = rankingTables(user);
                }
            } else {
                status = 404;
                answer = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private int register(String user, String password) {
        if (passwords.containsKey(user)) {
            return REFUSED;
        }
        passwords.put(user, password);
        return ACCEPTED;
    }

    /** Reads the season ServerClient uploads and keeps the user's club row of the table. */
    static Season readSeason(String user, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        in.readLong();
        in.readInt();
        in.readInt();
        int clubs = in.readInt();
        in.readInt();
        Season season = new Season();
        season.user = user;
        in.readInt();
        season.club = in.readInt();
        for (int i = 0; i < clubs; i++) {
            int goalsFor = in.readByte();
            in.readByte();
            int goalsAgainst = in.readByte();
            int points = in.readByte();
            in.readByte();
            in.readByte();
            if (i == season.club) {
                season.goalsFor = goalsFor;
                season.goalsAgainst = goalsAgainst;
                season.points = points;
            }
        }
        return season;
    }

    /** The ranking tables: every uploaded season, ordered by points, then goal difference. */
    byte[] rankingTables(String user) throws IOException {
        List<Season> ranked = new ArrayList<Season>(seasons.values());
        Collections.sort(ranked, (a, b) -> a.points != b.points ? b.points - a.points
                : (b.goalsFor - b.goalsAgainst) - (a.goalsFor - a.goalsAgainst));
        String[] headers = {"Pos", "User", "Club", "Pts"};
        int[] widths = {22, 50, 70, 24};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        writeText(out, "RANKING");
        writeText(out, "Ranking");
        writeText(out, "Points of all users");
        out.writeInt(headers.length);
        out.writeInt(ranked.size());
        out.writeInt(headers.length);
        out.writeInt(headers.length);
        for (int column = 0; column < headers.length; column++) {
            writeText(out, headers[column]);
            out.writeByte(0);
            out.writeInt(widths[column]);
        }
        int highlight = -1;
        for (int row = 0; row < ranked.size(); row++) {
            Season season = ranked.get(row);
            if (season.user.equals(user)) {
                highlight = row;
            }
            writeCell(out, String.valueOf(row + 1));
            writeCell(out, season.user);
            writeCell(out, season.club < clubNames.size() ? clubNames.get(season.club) : "Club " + (season.club + 1));
            writeCell(out, String.valueOf(season.points));
        }
        out.writeInt(highlight);
        return bytes.toByteArray();
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] data = text.getBytes("ISO-8859-1");
        out.writeInt(data.length);
        out.write(data);
    }

    /** A cell is 1 to 254 bytes: the game reads a length of 0 or 255 as an empty cell. */
    private static void writeCell(DataOutputStream out, String text) throws IOException {
        byte[] data = (text.isEmpty() ? "-" : text).getBytes("ISO-8859-1");
        int length = Math.min(data.length, 254);
        out.writeByte(length);
        out.write(data, 0, length);
    }

    /** The club names of the game's league file, in club order (u8 clubs, u8 players, then each club's name first). */
    static List<String> readClubNames(String resource) throws IOException {
        List<String> names = new ArrayList<String>();
        InputStream stream = RankingServer.class.getResourceAsStream(resource);
        if (stream == null) {
            return names;
        }
        DataInputStream in = new DataInputStream(stream);
        int clubs = in.readUnsignedByte();
        in.readUnsignedByte();
        for (int i = 0; i < clubs; i++) {
            names.add(readByteString(in));
            readByteString(in);
            readByteString(in);
            readByteString(in);
            in.skipBytes(2 + 16);
            readByteString(in);
        }
        in.close();
        return names;
    }

    private static String readByteString(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readUnsignedByte()];
        in.readFully(data);
        return new String(data, "ISO-8859-1");
    }

    /** The query's values, percent-decoded (ServerClient encodes them as UTF-8). */
    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
