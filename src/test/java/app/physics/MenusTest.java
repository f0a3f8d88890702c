package app.physics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

public class MenusTest {
    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the language menu", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 2 && GameCanvas.menuIndex == 3;
            }
        }, 20000);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        assertEquals(1, Mid.language);
        assertEquals(4, GameCanvas.menuIndex);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
