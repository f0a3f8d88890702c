package app.physics;

import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import z.playw.pureRally3d.Mid;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host (record stores in memory, the
 * properties of rally3d.jad) and presses keys through its display.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        Headless.main(new String[] {"--propertiesjad", "rally3d.jad", "--appclassloader", "system", Mid.class.getName()});
        waitFor("the game loop runs", new Condition() {
            public boolean holds() {
                return Mid.game != null && GameCanvas.running;
            }
        }, 10000);
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            Thread.sleep(120);
            display.keyReleased(key);
            Thread.sleep(120);
        }
    }

    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
