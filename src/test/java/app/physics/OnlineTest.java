package app.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import server.HighScoreServer;
import z.playw.pureRally3d.Mid;

/** Job 8 as a player does it, against the server stand-in on a free local port. */
public class OnlineTest {
    static final int KEY_0 = 48;

    /** Starts the MIDlet with rally3d.jad where the given "Name: value" lines replace the shipped ones, then picks English and sound off. */
    static void start(String... properties) throws Exception {
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(new File("rally3d.jad").toPath(), StandardCharsets.ISO_8859_1)) {
            for (String p : properties)
                if (line.startsWith(p.substring(0, p.indexOf(':') + 1)))
                    line = p;
            jad.add(line);
        }
        File file = File.createTempFile("rally3d", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad, StandardCharsets.ISO_8859_1);
        Headless.main(new String[] {"--propertiesjad", file.getPath(), "--appclassloader", "system", Mid.class.getName()});
        screen(3);
        Emulator.press(Emulator.LEFT_SOFT);
        screen(4);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        screen(0);
    }

    /**
     * Waits until the menu screen shows with no dialog over it and the game loop has ticked twice
     * since (a command runs inside a tick: one dialog may follow another after a pause).
     */
    static void screen(final int menuIndex) throws InterruptedException {
        final long[] seen = {-1, 0}; // last gameTime, ticks seen
        Emulator.waitFor("menu screen " + menuIndex, () -> {
            if (!(Mid.game != null && GameCanvas.running && GameCanvas.state == 2 && GameCanvas.menuIndex == menuIndex
                    && Mid.game.dialog == null))
                seen[1] = 0;
            else if (GameCanvas.gameTime != seen[0])
                seen[1]++;
            seen[0] = GameCanvas.gameTime;
            return seen[1] > 2;
        }, 20000);
    }

    /** Waits for a dialog whose text contains the given part. */
    static void dialog(final String part) throws InterruptedException {
        Emulator.waitFor("a dialog with \"" + part + "\"", () -> dialogText().contains(part), 10000);
    }

    static String dialogText() {
        try {
            PromptDialog d = Mid.game == null ? null : Mid.game.dialog;
            if (d == null)
                return "";
            Field text = PromptDialog.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the digit keys, count times each: tap(2, 2) gives B. */
    static void tap(int digit, int count) throws InterruptedException {
        for (int i = 0; i < count; i++)
            Emulator.press(KEY_0 + digit);
    }

    /** Answers the nickname prompt with COD, typed by multi-tap. */
    static void typeCod() throws InterruptedException {
        dialog("Nickname (3 to 14");
        tap(2, 3);
        tap(6, 3);
        tap(3, 1);
        Emulator.press(Emulator.LEFT_SOFT);
    }

    static void highScores() throws InterruptedException {
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
        screen(6);
    }

    static String table() {
        StringBuilder s = new StringBuilder("place " + GameCanvas.menuCount + ":");
        for (GameCanvas.MenuEntry e : GameCanvas.menuEntries)
            s.append(' ').append(e.value).append(' ').append(e.text).append(' ').append(e.extra).append(';');
        return s.toString();
    }

    @Test
    public void registerSendViewThenServerDown() throws Exception {
        HttpServer server = HighScoreServer.start(0);
        start("Server-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/ranking");
        try {
            Mid.game.bonusTime = 500; // a championship's score not sent yet
            highScores();
            Emulator.press(Emulator.LEFT_SOFT); // Send score
            dialog("Register a nickname");
            Emulator.press(Emulator.LEFT_SOFT);
            dialog("Nickname (3 to 14");
            tap(2, 3);
            tap(6, 3);
            assertEquals("CO", GameCanvas.keypad.text.toString());
            Emulator.press(Emulator.LEFT_SOFT); // two letters: refused, still typing
            tap(3, 1);
            Emulator.press(Emulator.LEFT_SOFT);
            screen(7);
            assertEquals("COD", Mid.nickname);
            assertEquals("place 1: 1 COD 500;", table());

            // another device takes the suggested free variant of a taken nickname
            Emulator.press(Emulator.RIGHT_SOFT); // the ranking returns to the main menu
            screen(0);
            Mid.deviceId = "DEVICE-2";
            Mid.nickname = "";
            Mid.game.bonusTime = 300;
            highScores();
            Emulator.press(Emulator.LEFT_SOFT);
            dialog("Register a nickname");
            Emulator.press(Emulator.LEFT_SOFT);
            typeCod();
            dialog("Nickname in use. Take instead: COD1");
            Emulator.press(Emulator.LEFT_SOFT);
            screen(7);
            assertEquals("COD1", Mid.nickname);
            assertEquals("place 2: 1 COD 500; 2 COD1 300;", table());

            // view ranking sends no score
            Emulator.press(Emulator.LEFT_SOFT);
            screen(0);
            Mid.game.bonusTime = 900;
            highScores();
            Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
            screen(7);
            assertEquals("place 2: 1 COD 500; 2 COD1 300;", table());
            Emulator.press(Emulator.RIGHT_SOFT);
            screen(0);
            highScores();
        } finally {
            server.stop(0);
        }

        // server stopped: the error with its code, retry, give up, and the game goes on
        Emulator.press(Emulator.LEFT_SOFT);
        dialog("-5: Connection error. Try again?");
        final PromptDialog first = Mid.game.dialog;
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the retry", () -> Mid.game.dialog != first, 10000);
        dialog("-5: Connection error. Try again?");
        Emulator.press(Emulator.RIGHT_SOFT);
        screen(6);
        Emulator.press(Emulator.RIGHT_SOFT);
        screen(0);
        assertTrue(GameCanvas.running);
    }
}
