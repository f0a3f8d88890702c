package app.physics;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.microemu.app.ui.Message;

import z.playw.pureRally3d.Mid;

/** Job 9 with rally3d.jad (More-Games: true, Portal-URL http://localhost:8765/games, Link-Code 0010A0B0C0D). */
public class MoreGamesTest {
    static void moreGames() throws InterruptedException {
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
    }

    @Test
    public void noReturnsToTheMenuYesOpensThePortalAndEnds() throws Exception {
        final AtomicReference<String> requested = new AtomicReference<>();
        // the Headless host reports a platformRequest as this message
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: "))
                requested.set(text.substring(text.indexOf(": ") + 2));
        });
        OnlineTest.start();
        moreGames();
        OnlineTest.dialog("Visit the games site? The game will close.");
        Emulator.press(Emulator.RIGHT_SOFT);
        OnlineTest.screen(0);

        moreGames();
        OnlineTest.dialog("Visit the games site?");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the game to end", () -> !GameCanvas.running, 10000);
        Emulator.waitFor("the platform request", () -> requested.get() != null, 10000);
        // 00 01 (version 001), 0A 0B 0C 0D, 7B, 01, 00 00 03 E9 (1001); each byte XOR 5A; lower-case hex
        assertEquals("http://localhost:8765/games?dat=5a5b50515657215b5a5a59b3", requested.get());
    }
}
