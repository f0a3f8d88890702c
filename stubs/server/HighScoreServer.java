// Stand-in for the game's online high-score server, the host the MIDlet's Server-URL property names
// (rally3d.jad: http://localhost:8765/ranking). It is not the real server: it is written from the client
// code (app.physics.NetworkRequest, GameCanvas.writeRecord/readRecord/ensureSession/registerSession/
// sendAction/handleResponse, Mid.encode/decode/toBytes/readString) and answers from its own state, kept
// in memory while it runs: the nickname of each device and the best score of each nickname per game code.
//
// Started by hand:   java -cp target/classes server.HighScoreServer PORT   (PORT defaults to 8765)
// It listens on 127.0.0.1 only and answers a POST on any path. Tests run it in-process:
//   HttpServer s = HighScoreServer.start(0);  int port = s.getAddress().getPort();  ...  s.stop(0);
//
// Request (the HTTP body NetworkRequest.sendRequest writes):
//   5, 5, 5, int n, then n bytes: the packet as hexadecimal ASCII (Mid.encode). The packet:
//   int length (the client declares one more than the bytes after this int; both are accepted),
//   short command, byte 0, byte 0, byte protocol version (1), userId, deviceId, sessionKey (each
//   zero-terminated), long timestamp, then the body. Players are told apart by deviceId.
// Commands (NetworkRequest type -> command):
//   3   (type 3, ensureSession)   "is this device known?", empty body:
//        status 4 + nickname if the device has one, else status 0 (the client then asks for one).
//   1   (type 2, registerSession) body = the nickname's bytes:
//        0 registered; 4 + nickname if the device already has one; 2 if the nickname is not 3 to 14
//        printable characters, or is taken and no free variant exists; 3 + a free variant (the nickname
//        with a number) if another device holds it.
//   123 (type 0, sendAction)      body = GameCanvas.writeRecord: byte action (1 send score, 3 view
//        ranking), 22 bytes of NetworkRequest.writeStats, byte 5, game code, version (zero-terminated),
//        int score. Action 1 keeps the score if it beats the nickname's best (scores above 0 only);
//        both answer status 0 + the ranking table of that game code (below); status 2 if the device
//        has no nickname here (it registered before this stand-in restarted, as it keeps nothing
//        across restarts): the client then asks for a nickname, registers it and asks again.
// Ranking table (GameCanvas.readRecord / setEntryScreen / drawScoreRow): byte count (0 ends it), int
//   place of the player (0 if he has no score), then per row: int place, nickname (zero-terminated),
//   3 bytes country code (the client sends none: the server machine's locale, "---" if unknown),
//   int score. Rows: the top 5; for a player placed 6th or worse, then his own row twice (the client
//   draws a "..." row and then row 5 in place of row 6, and never draws row 6); otherwise the 6th place
//   if there is one (a player placed 5th after "send score" always gets a 6th row, his own if nobody
//   is 6th, because the client then draws six rows).
// Answer (HTTP 200): 5, 5, 5, int n, then n hexadecimal ASCII bytes of: int length (1 + payload),
//   byte status, payload. Status 1 (server busy) is never sent, nor 5 (nothing in the client says
//   when). A malformed request gets status 6 and one code byte: 1 bad frame or hex, 2 bad packet
//   header, 3 unknown command, 4 bad body. A method other than POST gets HTTP 405.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HighScoreServer implements HttpHandler {
    private static final int ERR_FRAME = 1, ERR_HEADER = 2, ERR_COMMAND = 3, ERR_BODY = 4;

    private final Map<String, String> nicknameOfDevice = new HashMap<>();
    private final Map<String, String> deviceOfNickname = new HashMap<>();
    private final Map<String, String> countryOfNickname = new HashMap<>();
    private final Map<String, List<Score>> scoresOfGame = new HashMap<>();
    private long arrivals;

    private static final class Score {
        String nickname;
        int points;
        long arrival; // an earlier best ranks first on equal points
    }

    private static final class Malformed extends Exception {
        final int code;

        Malformed(int code) {
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("High-score server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts a server with empty state on 127.0.0.1 (port 0 picks a free one); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HighScoreServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] answer;
            try {
                answer = answer(readAll(exchange.getRequestBody()));
            } catch (Malformed m) {
                log("malformed request, error " + m.code);
                answer = reply(6, new byte[] {(byte) m.code});
            }
            byte[] hex = hex(answer);
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(framed);
            out.write(new byte[] {5, 5, 5});
            out.writeInt(hex.length);
            out.write(hex);
            byte[] body = framed.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream httpOut = exchange.getResponseBody();
            httpOut.write(body);
            httpOut.close();
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] answer(byte[] request) throws IOException, Malformed {
        if (request.length < 7 || request[0] != 5 || request[1] != 5 || request[2] != 5)
            throw new Malformed(ERR_FRAME);
        int n = new DataInputStream(new ByteArrayInputStream(request, 3, 4)).readInt();
        if (n != request.length - 7 || n % 2 != 0)
            throw new Malformed(ERR_FRAME);
        byte[] packet = new byte[n / 2];
        for (int i = 0; i < packet.length; i++) {
            int hi = Character.digit((char) request[7 + 2 * i], 16), lo = Character.digit((char) request[8 + 2 * i], 16);
            if (hi < 0 || lo < 0)
                throw new Malformed(ERR_FRAME);
            packet[i] = (byte) (hi << 4 | lo);
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        short command;
        String deviceId;
        try {
            int declared = in.readInt();
            if (declared != packet.length - 4 && declared != packet.length - 3)
                throw new Malformed(ERR_HEADER);
            command = in.readShort();
            in.readByte();
            in.readByte();
            if (in.readByte() != 1)
                throw new Malformed(ERR_HEADER);
            readString(in, ERR_HEADER); // user id
            deviceId = readString(in, ERR_HEADER);
            readString(in, ERR_HEADER); // session key
            in.readLong(); // timestamp
        } catch (EOFException e) {
            throw new Malformed(ERR_HEADER);
        }
        if (deviceId.length() == 0)
            throw new Malformed(ERR_HEADER);
        byte[] body = new byte[in.available()];
        in.readFully(body);

        String known = nicknameOfDevice.get(deviceId);
        switch (command) {
        case 3:
            if (body.length != 0)
                throw new Malformed(ERR_BODY);
            log("device " + deviceId + (known != null ? " is " + known : " is unknown"));
            return known != null ? reply(4, toBytes(known)) : reply(0, new byte[0]);
        case 1:
            return register(deviceId, known, new String(body, StandardCharsets.ISO_8859_1));
        case 123:
            return scores(deviceId, known, body);
        default:
            throw new Malformed(ERR_COMMAND);
        }
    }

    private byte[] register(String deviceId, String known, String wanted) throws IOException {
        if (known != null) {
            log("device " + deviceId + " already registered as " + known);
            return reply(4, toBytes(known));
        }
        String nickname = wanted.toUpperCase(Locale.ROOT);
        if (!valid(nickname)) {
            log("nickname refused: \"" + wanted + "\"");
            return reply(2, new byte[0]);
        }
        if (deviceOfNickname.containsKey(nickname)) {
            for (int k = 1; k < 1000; k++) {
                String number = String.valueOf(k);
                String base = nickname.length() + number.length() > 14 ? nickname.substring(0, 14 - number.length()) : nickname;
                String suggestion = base + number;
                if (!deviceOfNickname.containsKey(suggestion)) {
                    log("nickname " + nickname + " taken, suggesting " + suggestion);
                    return reply(3, toBytes(suggestion));
                }
            }
            log("nickname " + nickname + " taken");
            return reply(2, new byte[0]);
        }
        nicknameOfDevice.put(deviceId, nickname);
        deviceOfNickname.put(nickname, deviceId);
        countryOfNickname.put(nickname, country());
        log("device " + deviceId + " registered as " + nickname);
        return reply(0, new byte[0]);
    }

    private byte[] scores(String deviceId, String nickname, byte[] body) throws IOException, Malformed {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int action, points;
        String game, version;
        try {
            action = in.readByte();
            in.readFully(new byte[22]); // NetworkRequest.writeStats
            if (in.readByte() != 5)
                throw new Malformed(ERR_BODY);
            game = readString(in, ERR_BODY);
            version = readString(in, ERR_BODY);
            points = in.readInt();
        } catch (EOFException e) {
            throw new Malformed(ERR_BODY);
        }
        if (in.available() != 0 || (action != 1 && action != 3))
            throw new Malformed(ERR_BODY);
        if (nickname == null) {
            log("device " + deviceId + " has no nickname");
            return reply(2, new byte[0]);
        }

        List<Score> table = scoresOfGame.get(game);
        if (table == null) {
            table = new ArrayList<>();
            scoresOfGame.put(game, table);
        }
        if (action == 1 && points > 0) {
            Score own = null;
            for (Score s : table)
                if (s.nickname.equals(nickname))
                    own = s;
            if (own == null) {
                own = new Score();
                own.nickname = nickname;
                table.add(own);
            }
            if (points > own.points) {
                own.points = points;
                own.arrival = arrivals++;
            }
        }
        table.sort((a, b) -> a.points != b.points ? Integer.compare(b.points, a.points) : Long.compare(a.arrival, b.arrival));
        log((action == 1 ? "score " + points + " from " : "ranking for ") + nickname + " (" + game + " " + version + ")");
        return reply(0, ranking(table, nickname, action == 1));
    }

    private byte[] ranking(List<Score> table, String nickname, boolean sent) throws IOException {
        int place = 0;
        for (int i = 0; i < table.size(); i++)
            if (table.get(i).nickname.equals(nickname))
                place = i + 1;
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < 5 && i < table.size(); i++)
            rows.add(i);
        if (place >= 6) {
            rows.add(place - 1);
            rows.add(place - 1);
        } else if (table.size() >= 6) {
            rows.add(5);
        } else if (sent && place == 5) {
            rows.add(4);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(rows.size());
        if (rows.isEmpty())
            return bytes.toByteArray();
        out.writeInt(place);
        for (int i : rows) {
            Score s = table.get(i);
            out.writeInt(i + 1);
            out.write(toBytes(s.nickname));
            out.write(countryOfNickname.get(s.nickname).getBytes(StandardCharsets.ISO_8859_1));
            out.writeInt(s.points);
        }
        return bytes.toByteArray();
    }

    private static boolean valid(String nickname) {
        if (nickname.length() > 14 || nickname.trim().length() < 3)
            return false;
        for (int i = 0; i < nickname.length(); i++)
            if (nickname.charAt(i) < 0x20 || nickname.charAt(i) > 0x7E)
                return false;
        return true;
    }

    private static String country() {
        String code;
        try {
            code = Locale.getDefault().getISO3Country();
        } catch (RuntimeException e) {
            code = "";
        }
        return code.length() == 3 ? code.toUpperCase(Locale.ROOT) : "---";
    }

    /** int length (status + payload), status, payload: what NetworkRequest.execute reads after decoding. */
    private static byte[] reply(int status, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1 + payload.length);
        out.writeByte(status);
        out.write(payload);
        return bytes.toByteArray();
    }

    private static byte[] hex(byte[] data) {
        String digits = "0123456789ABCDEF";
        byte[] text = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            text[2 * i] = (byte) digits.charAt(data[i] >> 4 & 15);
            text[2 * i + 1] = (byte) digits.charAt(data[i] & 15);
        }
        return text;
    }

    private static byte[] toBytes(String s) {
        byte[] text = s.getBytes(StandardCharsets.ISO_8859_1);
        byte[] result = new byte[text.length + 1];
        System.arraycopy(text, 0, result, 0, text.length);
        return result;
    }

    private static String readString(DataInputStream in, int error) throws IOException, Malformed {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != 0) {
            if (b < 0)
                throw new Malformed(error);
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static void log(String message) {
        System.out.println("[high scores] " + message);
    }
}
