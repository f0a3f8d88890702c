package app.physics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.HighScoreServer;
import z.playw.pureRally3d.Mid;

/** Each status a server answers, as the player meets it (statuses 0, 3 and the lost connection: OnlineTest). */
public class OnlineAnswersTest {
    static void answer(int key, int menuIndex) throws InterruptedException {
        Emulator.press(key);
        OnlineTest.screen(menuIndex);
    }

    @Test
    public void eachAnswerShowsItsMessage() throws Exception {
        HttpServer server = HighScoreServer.start(0);
        try {
            OnlineTest.start("Server-URL: " + NetworkRequestTest.url(server));
            Mid.nickname = "ZED"; // a nickname the server does not know
            OnlineTest.highScores();
            Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT); // View ranking
            OnlineTest.dialog("Server busy. Try again later."); // 1
            answer(Emulator.LEFT_SOFT, 6);

            // the server knows this device (its settings were lost): the empty ranking follows
            ByteArrayOutputStream nickname = new ByteArrayOutputStream();
            nickname.write("COD".getBytes());
            new NetworkRequest(2, nickname).run();
            Mid.nickname = "";
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Register a nickname");
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("You are registered as COD"); // 4
            answer(Emulator.LEFT_SOFT, 6);
            assertEquals("COD", Mid.nickname);
            assertEquals(0, GameCanvas.menuEntries.length);

            Mid.deviceId = ""; // the server answers 6 with its error code
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("2: Connection error. Try again?"); // 6
            answer(Emulator.RIGHT_SOFT, 6);
        } finally {
            server.stop(0);
        }

        server = NetworkRequestTest.answering(200, new byte[] {0}, new byte[] {2}, new byte[] {5}, new byte[] {9});
        try {
            Mid.serverUrl = NetworkRequestTest.url(server);
            Mid.nickname = "";
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Register a nickname");
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Nickname (3 to 14");
            OnlineTest.tap(2, 3);
            OnlineTest.tap(6, 3);
            OnlineTest.tap(3, 1);
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Nickname not valid."); // 2
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Nickname (3 to 14");
            answer(Emulator.RIGHT_SOFT, 6);
            assertEquals("", Mid.nickname);

            Mid.nickname = "COD";
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Registration refused."); // 5
            answer(Emulator.LEFT_SOFT, 6);
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Try again?"); // any other
            assertEquals("Connection error. Try again?", OnlineTest.dialogText());
            answer(Emulator.RIGHT_SOFT, 6);
        } finally {
            server.stop(0);
        }
    }
}
