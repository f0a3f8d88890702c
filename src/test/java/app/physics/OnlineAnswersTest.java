/*
 * Plays the high-score dialogs against two servers. First comes HighScoreServer, whose answers
 * come from its own state. Then a scripted responder answers 0, 2, 5, 1 and 9 in order, repeating
 * the 9. Server and client state is set up by writing Mid's statics directly between key presses.
 * Each dialog is checked by a piece of its text, and each answer waits until the screen has
 * settled again.
 */
package app.physics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.HighScoreServer;
import z.playw.pureRally3d.Mid;

/** Each status a server answers, as the player meets it (statuses 0, 3 and the lost connection: OnlineTest). */
public class OnlineAnswersTest {
    /**
     * The wait needs the screen to stay free of dialogs for several ticks, so a second dialog that
     * follows after a pause is not missed.
     */
    static void answer(int key, int menuIndex) throws InterruptedException {
        Emulator.press(key);
        OnlineTest.screen(menuIndex);
    }

    @Test
    public void eachAnswerShowsItsMessage() throws Exception {
        // Port 0 gives a free port, which the Server-URL line then carries.
        HttpServer server = HighScoreServer.start(0);
        try {
            OnlineTest.start("Server-URL: " + NetworkRequestTest.url(server));
            Mid.nickname = "COD"; // registered before the server restarted: the server does not know it
            // A pending score of 500, so the Send score row has something to send.
            Mid.game.bonusTime = 500;
            OnlineTest.highScores();
            Emulator.press(Emulator.LEFT_SOFT); // Send score
            OnlineTest.dialog("Nickname not registered."); // 2: registers again, then sends
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.typeCod();
            OnlineTest.screen(7);
            assertEquals("place 1: 1 COD 500;", OnlineTest.table());
            Emulator.press(Emulator.RIGHT_SOFT);
            OnlineTest.screen(0);
            OnlineTest.highScores();

            // the server knows this device (its settings were lost)
            Mid.nickname = "";
            Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT); // View ranking
            OnlineTest.dialog("Register a nickname");
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("You are registered as COD"); // 4
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.screen(7);
            assertEquals("COD", Mid.nickname);
            Emulator.press(Emulator.RIGHT_SOFT);
            OnlineTest.screen(0);
            OnlineTest.highScores();

            // The error code from the server appears before the message, as "2:".
            Mid.deviceId = ""; // the server answers 6 with its error code
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("2: Connection error. Try again?"); // 6
            answer(Emulator.RIGHT_SOFT, 6);
        } finally {
            server.stop(0);
        }

        // Each request takes the next answer, and the last one repeats; HTTP is 200 for all of
        // them.
        server = NetworkRequestTest.answering(200, new byte[] {0}, new byte[] {2}, new byte[] {5}, new byte[] {1}, new byte[] {9});
        try {
            Mid.serverUrl = NetworkRequestTest.url(server);
            Mid.nickname = "";
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Register a nickname");
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.typeCod();
            OnlineTest.dialog("Nickname not registered."); // 2
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Nickname (3 to 14");
            // Declining the nickname prompt goes back to screen 6 and leaves the nickname empty.
            answer(Emulator.RIGHT_SOFT, 6);
            assertEquals("", Mid.nickname);

            Mid.nickname = "COD";
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Registration refused."); // 5
            answer(Emulator.LEFT_SOFT, 6);
            Emulator.press(Emulator.LEFT_SOFT);
            OnlineTest.dialog("Server busy. Try again later."); // 1
            answer(Emulator.LEFT_SOFT, 6);
            Emulator.press(Emulator.LEFT_SOFT);
            // Status 9 has no message of its own and gets the generic text without a code prefix,
            // unlike the "2:" and "-5:" forms.
            OnlineTest.dialog("Try again?"); // any other
            assertEquals("Connection error. Try again?", OnlineTest.dialogText());
            answer(Emulator.RIGHT_SOFT, 6);
        } finally {
            server.stop(0);
        }
    }
}
