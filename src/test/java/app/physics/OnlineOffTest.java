package app.physics;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

/** Job 8 switched off by the properties: the main menu has no High scores row. */
public class OnlineOffTest {
    @Test
    public void mainMenuHasNoHighScoresRow() throws Exception {
        OnlineTest.start("Online: false");
        assertArrayEquals(new short[] {1, 10, 12, 13, 14}, GameCanvas.rowIds);
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        Emulator.waitFor("the More games icon", () -> GameCanvas.headerIcon == Mid.game.menuIcons[3], 5000);
        Emulator.press(Emulator.LEFT_SOFT);
        OnlineTest.dialog("Visit the games site?");
    }
}
