package app.physics;

import static org.junit.Assert.assertTrue;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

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

    /**
     * Sets up MicroEmulator's default device without starting the MIDlet, so that a plain test can
     * build lcdui images and canvases (the race loads its textures as images).
     */
    static void device() throws Exception {
        if (DeviceFactory.getDevice() != null)
            return;
        java.lang.reflect.Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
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
