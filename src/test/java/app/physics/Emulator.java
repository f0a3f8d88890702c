package app.physics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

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

    /** The thread running GameCanvas.gameLoop, found by startKeepingRecords. */
    static Thread gameLoop;

    interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet with its record stores in files under user.home, so that a later start (see
     * inNewVm) reads what this one saved.
     */
    static void startKeepingRecords() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "rally3d.jad", "--appclassloader", "system", Mid.class.getName()});
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                return GameCanvas.running;
            }
        }, 10000);
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : t.getStackTrace())
                if (frame.getMethodName().equals("gameLoop"))
                    gameLoop = t;
        assertNotNull(gameLoop);
    }

    /**
     * Runs test's public static scenario in a class loader of its own: fresh statics, as a phone
     * starts each MIDlet in a new VM. The game loop it started is ended afterwards.
     */
    static void inNewVm(Class<?> test, String scenario) throws Throwable {
        List<URL> path = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (entry.length() > 0)
                path.add(new File(entry).toURI().toURL());
        URLClassLoader vm = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(vm);
        try {
            Class.forName(test.getName(), true, vm).getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Method end = Class.forName(Emulator.class.getName(), true, vm).getDeclaredMethod("end");
            end.setAccessible(true);
            end.invoke(null);
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    /** Ends the game loop if the scenario left it running, so that the next start runs alone. */
    static void end() throws InterruptedException {
        GameCanvas.running = false;
        if (gameLoop != null)
            gameLoop.join(5000);
    }

    /** Copies what is printed to a second stream, so a test can read what was thrown on the way. */
    static final class Tee extends OutputStream {
        private final OutputStream a, b;

        Tee(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public void write(int c) throws IOException {
            a.write(c);
            b.write(c);
        }

        public void write(byte[] data, int off, int len) throws IOException {
            a.write(data, off, len);
            b.write(data, off, len);
        }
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
