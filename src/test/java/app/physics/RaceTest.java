/*
 * Drives the whole MIDlet through Emulator: press sends keys through the menus, and waitFor blocks
 * until a condition holds, failing after its limit in ms. Game state is read from the statics of
 * GameCanvas, GameState and Mid. The tests run in name order because b starts from the Play menu
 * where a leaves the game. startAtThePlayMenu reaches that menu once for the class.
 */
package app.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.pureRally3d.Mid;

/**
 * Jobs 5 and 6 through the MIDlet in Headless: a quick race with car 2 on circuit 3 from the menu
 * to the results and the best time, then the pause menu of a second race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * Key code of the 5 key, the character code of '5' as in MIDP, which switches the camera view
     * during a race.
     */
    private static final int KEY_5 = 53;

    @BeforeClass
    public static void startAtThePlayMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the language menu", new Emulator.Condition() {
            public boolean holds() {
                // State 2 with menuIndex 3 is the language menu.
                return GameCanvas.state == 2 && GameCanvas.menuIndex == 3;
            }
        }, 20000);
        Emulator.press(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT); // English, sound on, Play
        // menuIndex 11 is the Play menu, where both tests begin.
        assertEquals(11, GameCanvas.menuIndex);
    }

    /** From the Play menu: Quick race, car 2 (one step right), circuit 3 (two steps right). */
    private static void startQuickRace() throws Exception {
        // The first press opens car selection (state 7). Right is then pressed until the wanted
        // index shows: carIndex 1 is car 2 and circuitIndex 2 is circuit 3. The caps of 4 and 6
        // presses turn a selection that never comes into a failed assertion rather than an endless
        // loop.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(7, GameCanvas.state);
        for (int i = 0; i < 4 && GameCanvas.carIndex != 1; i++)
            Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        for (int i = 0; i < 6 && GameCanvas.circuitIndex != 2; i++)
            Emulator.press(Emulator.RIGHT);
        assertEquals(2, GameCanvas.circuitIndex);
        Emulator.press(Emulator.LEFT_SOFT);
        // The first wait catches the race screen with the track loaded while the countdown still
        // runs, when the clock must read 0. The second waits for step 4, which is GO.
        Emulator.waitFor("the countdown", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 3 && GameCanvas.track != null && GameCanvas.countdownStep < 4;
            }
        }, 30000);
        assertEquals(1, GameCanvas.carIndex);
        assertEquals("no time before GO", 0, GameState.raceTimeMs);
        Emulator.waitFor("3-2-1-GO", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 3 && GameCanvas.countdownStep == 4;
            }
        }, 30000);
    }

    /**
     * ms is final so the anonymous condition can read it. The wait ends once the clock passes ms
     * and fails after 10 s.
     */
    private static void waitForClock(final int ms) throws InterruptedException {
        Emulator.waitFor("the race clock at " + ms, new Emulator.Condition() {
            public boolean holds() {
                return GameState.raceTimeMs > ms;
            }
        }, 10000);
    }

    @Test
    public void a_quickRaceRunsFromTheCountdownToTheResultsAndKeepsTheBestTime() throws Exception {
        startQuickRace();
        GameState hud = Mid.game.hud;
        assertTrue("circuit 3 is snow", ((Checkpoint) GameState.segments.elementAt(0)).kind == 'S');
        waitForClock(1000);
        assertTrue("the car speeds up by itself", hud.car.forwardSpeed > 0 && hud.car.rpm > 1000);
        int[] views = new int[4];
        // fov is sampled before each of four presses. Three distinct values, with the fourth equal
        // to the first, show that the views cycle in threes.
        for (int i = 0; i < 4; i++) {
            views[i] = hud.renderCamera.fov;
            Emulator.press(KEY_5);
        }
        assertTrue("5 cycles three views", views[0] != views[1] && views[1] != views[2] && views[2] != views[0] && views[3] == views[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("a soft key pauses", 1, GameCanvas.phase);
        // The clock must stand still through half a second of pause and move on after Continue.
        int paused = GameState.raceTimeMs;
        Thread.sleep(500);
        assertEquals("the clock stops", paused, GameState.raceTimeMs);
        Emulator.press(Emulator.LEFT_SOFT); // Continue
        assertEquals(0, GameCanvas.phase);
        waitForClock(paused);

        Driver.driveToResults();
        Emulator.waitFor("the results list", new Emulator.Condition() {
            public boolean holds() {
                // The results list is state 7 with menuSub 5 once loading has ended.
                return GameCanvas.state == 7 && GameCanvas.menuSub == 5 && !GameCanvas.loading;
            }
        }, 10000);
        int time = GameState.raceTimeMs;
        assertTrue("race time " + time, time > 20000 && time < 87200);
        String[] results = GameState.getTimeRanking();
        assertEquals(8, results.length);
        String player = null;
        for (int i = 0; i < results.length; i++) {
            if (results[i].contains("PLAYER"))
                player = results[i];
            if (i > 0) // mm:ss:tt after the tab, in ascending order
                assertTrue(results[i], time(results[i - 1]).compareTo(time(results[i])) <= 0);
        }
        assertNotNull(player);
        assertEquals(GameState.formatMillis(time), time(player));

        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("back to the Play menu", 2, GameCanvas.state);
        assertEquals(11, GameCanvas.menuIndex);
        // The record "sgrr" holds six ints, one best time per circuit. Circuit 3's slot, index 2,
        // gets this time, and circuit 1's slot reads 0.
        DataInputStream record = Mid.openRecord("sgrr");
        int[] stored = new int[6];
        for (int i = 0; i < 6; i++)
            stored[i] = record.readInt();
        assertEquals("stored for circuit 3", time, stored[2]);
        assertEquals(0, stored[0]);
        Emulator.press(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT); // Quick race reads the record again
        assertEquals("circuit 3 shows BEST", 1, GameCanvas.subScreen);
        // bestTimes is private, so reflection reads it to check that the menu loaded the stored
        // time.
        Field best = GameCanvas.class.getDeclaredField("bestTimes");
        best.setAccessible(true);
        assertEquals(time, ((int[]) best.get(null))[2]);
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        assertEquals(2, GameCanvas.state);
    }

    private static String time(String result) {
        // Takes the text after the '\b' separator, trimmed. Such mm:ss:tt strings sort by time as
        // plain text as long as each field has two digits.
        return result.substring(result.indexOf('\b') + 1).trim();
    }

    @Test
    public void b_pauseMenuContinuesSwitchesTheSoundAndQuitsAfterAsking() throws Exception {
        startQuickRace(); // test a ends at the Play menu
        waitForClock(500);
        Mid.game.hideNotify(); // the phone hides the game
        assertEquals(1, GameCanvas.phase);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back continues", 0, GameCanvas.phase);
        Emulator.press(Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.LEFT_SOFT); // pause, Sound
        assertEquals(4, GameCanvas.phase);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT); // Off
        // Choosing Off turns the sound flag off and returns to the pause menu (phase 1); phase 4
        // is the sound submenu.
        assertFalse(Mid.gameSoundEnabled);
        assertEquals("back in the pause menu", 1, GameCanvas.phase);
        // Right soft resumes the race, as checked above, so the left soft key pauses again before
        // two downs reach Quit.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT); // Quit
        // Quit opens a dialog instead of leaving at once; confirming it leads to state 4,
        // subScreen 3.
        assertNotNull("asks first", Mid.game.dialog);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the Retired screen", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 4 && GameCanvas.subScreen == 3 && Mid.game.dialog == null;
            }
        }, 5000);
        assertEquals(15, GameCanvas.rowIds[0]); // Exit, Retry
        assertEquals(46, GameCanvas.rowIds[1]);
    }
}
