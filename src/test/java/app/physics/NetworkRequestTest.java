/*
 * Tests NetworkRequest against a local HttpServer that answers from a script: the request frame
 * and hex packet it sends, and the status and payload it reads from answers, HTTP errors and a
 * closed port. answering keeps the body of the latest request in a shared static, which the
 * framing test decodes field by field with Mid's hex helpers.
 */
package app.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import z.playw.pureRally3d.Mid;

/** The request the client sends and how it reads answers, against a scripted local responder. */
public class NetworkRequestTest {
    /**
     * Set by the server thread and read by the test thread, hence volatile.
     */
    static volatile byte[] lastRequest;

    /**
     * A server on a free loopback port that answers the n-th POST with HTTP code and the n-th answer
     * (status byte, then payload; the last one repeats), framed as the protocol notes of
     * stubs/server/HighScoreServer.java say: 5, 5, 5, int n, n hex digits of (int length, answer).
     */
    static HttpServer answering(final int code, final byte[]... answers) throws IOException {
        // Port 0 takes a free port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        final AtomicInteger next = new AtomicInteger();
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestBody().readAllBytes();
            // Clamps the answer index so the last answer repeats: with two answers, the third and
            // later requests get answers[1].
            byte[] answer = answers[Math.min(next.getAndIncrement(), answers.length - 1)];
            // Length as 8 upper-case hex digits, then each byte as two; answer {0} gives
            // "0000000100".
            StringBuilder hex = new StringBuilder(String.format("%08X", answer.length));
            for (byte b : answer)
                hex.append(String.format("%02X", b & 255));
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frame);
            out.write(new byte[] {5, 5, 5});
            // The int counts hex characters, 10 in that example; writeBytes sends the low byte of
            // each character.
            out.writeInt(hex.length());
            out.writeBytes(hex.toString());
            // The content length equals the whole frame: 3 marker bytes, the 4-byte int and the
            // hex text.
            exchange.sendResponseHeaders(code, frame.size());
            OutputStream body = exchange.getResponseBody();
            body.write(frame.toByteArray());
            body.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ranking";
    }

    static NetworkRequest run(int type, String body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ISO-8859-1 maps each character of the body to exactly one byte.
        bytes.write(body.getBytes("ISO-8859-1"));
        NetworkRequest request = new NetworkRequest(type, bytes);
        request.run();
        return request;
    }

    static byte[] rest(NetworkRequest request) {
        // A null responseStream stands for an empty payload.
        return request.responseStream == null ? new byte[0] : request.responseStream.readAllBytes();
    }

    @Test
    public void requestFramingAndHexRoundTrip() throws Exception {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte) i;
        // All 256 byte values survive a round trip through both encode forms; hex is upper case,
        // and -128 encodes as 80.
        assertArrayEquals(all, Mid.decode(Mid.encode(all)));
        assertArrayEquals(all, Mid.decode(Mid.encode(all, false).getBytes()));
        assertEquals("007F80FF", new String(Mid.encode(new byte[] {0, 127, -128, -1})));

        HttpServer server = answering(200, new byte[] {0});
        try {
            Mid.serverUrl = url(server);
            Mid.userId = "7";
            Mid.deviceId = "DEV";
            Mid.sessionKey = "KEY";
            Mid.timestamp = 0x0102030405060708L;
            // Type 2 sends command 1 with the 3-byte body "COD"; type 3 sends command 3 with an
            // empty body.
            int[][] typeAndCommand = {{2, 1, 3}, {3, 3, 0}}; // type, command, body length
            for (int[] t : typeAndCommand) {
                assertEquals(0, run(t[0], "COD".substring(0, t[2])).status);
                DataInputStream frame = new DataInputStream(new ByteArrayInputStream(lastRequest));
                assertEquals(5, frame.read());
                assertEquals(5, frame.read());
                assertEquals(5, frame.read());
                // 7 bytes precede the hex: three 5s and the int giving the length of the hex.
                assertEquals(lastRequest.length - 7, frame.readInt());
                byte[] hex = Arrays.copyOfRange(lastRequest, 7, lastRequest.length);
                assertTrue(new String(hex).matches("([0-9A-F]{2})+"));
                byte[] packet = Mid.decode(hex);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
                int declared = in.readInt();
                // Accepts a declared length of either the packet minus 4 or the packet minus 3.
                assertTrue("declared " + declared, declared == packet.length - 4 || declared == packet.length - 3);
                assertEquals(t[1], in.readShort());
                // After the command come the bytes 0, 0 and 1, then the three strings and the
                // timestamp set above.
                assertEquals(0, in.readByte());
                assertEquals(0, in.readByte());
                assertEquals(1, in.readByte());
                assertEquals("7", Mid.readString(in));
                assertEquals("DEV", Mid.readString(in));
                assertEquals("KEY", Mid.readString(in));
                assertEquals(0x0102030405060708L, in.readLong());
                // Whatever follows the fixed header is the body exactly as given to run.
                assertEquals("COD".substring(0, t[2]), new String(in.readAllBytes(), "ISO-8859-1"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void answersAndFailuresGiveStatusAndPayload() throws Exception {
        // Status byte 3 becomes request.status, and the remaining five bytes become the payload.
        HttpServer server = answering(200, new byte[] {3, 'C', 'O', 'D', '1', 0});
        // Chained assignment sets all three fields to "X".
        Mid.userId = Mid.deviceId = Mid.sessionKey = "X";
        try {
            Mid.serverUrl = url(server);
            NetworkRequest request = run(2, "COD");
            assertEquals(3, request.status);
            assertArrayEquals(new byte[] {'C', 'O', 'D', '1', 0}, rest(request));
        } finally {
            server.stop(0);
        }

        server = answering(500, new byte[] {0});
        try {
            Mid.serverUrl = url(server);
            NetworkRequest request = run(3, "");
            // HTTP 500 yields status 6 with the single payload byte -6.
            assertEquals(6, request.status);
            assertArrayEquals(new byte[] {-6}, rest(request));
        } finally {
            server.stop(0);
        }

        // nobody listens there any more
        NetworkRequest request = run(3, "");
        assertEquals(6, request.status);
        assertArrayEquals(new byte[] {-5}, rest(request));
    }
}
