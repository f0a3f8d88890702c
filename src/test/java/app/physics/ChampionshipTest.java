/*
 * Plays a championship end to end through key presses and checks what the game shows against a
 * tally the test keeps itself. The JUnit test routes both output streams through Emulator.Tee into
 * one buffer and runs two scenarios one after the other, each through Emulator.inNewVm. The first
 * scenario saves its final standings and scores in system properties. The second scenario, run
 * after it, compares them with what the game reloads from the record store files. Game state is
 * read straight from GameCanvas and GameState statics, with reflection for private members.
 */
package app.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

/**
 * Job 7, the championship, through the real MIDlet in MicroEmulator as a new user plays it: two
 * circuits raced by Driver through the keys, results by time, standings with points, then the
 * MIDlet ended and started again (a class loader of its own, as a phone starts a new VM, with the
 * record stores in files under a temporary user.home) where Championship offers continue and new.
 * Whatever the game or the emulator prints as thrown on the way fails the test.
 */
public class ChampionshipTest {
    /**
     * KEY_5 is key code 53, the character '5'; the others are values of GameCanvas.menuIndex that
     * expect waits for.
     */
    private static final int KEY_5 = 53, MAIN = 0, CONTINUE_OR_NEW = 1, SOUND = 4, PLAY = 11;
    /**
     * Points for each finishing place, read at index place - 1: first gets 10, third 6, eighth 1.
     */
    private static final int[] POINTS = {10, 8, 6, 5, 4, 3, 2, 1};
    /**
     * A player's running total must reach these: 5 is at least fourth place on circuit 1, for
     * example.
     */
    private static final int[] NEEDED = {5, 10}; // to go on after circuits 1 and 2

    @Test
    public void twoCircuitsAreSavedThenANewStartContinuesOrStartsAnew() throws Throwable {
        // A fresh, empty home for the file record stores, set before either start so that both see
        // the same directory.
        System.setProperty("user.home", Files.createTempDirectory("championship").toString());
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so every print reaches the buffer and is not left waiting when the streams
        // are put back.
        System.setOut(new PrintStream(new Emulator.Tee(out, printed), true));
        System.setErr(new PrintStream(new Emulator.Tee(err, printed), true));
        try {
            // The order matters: the second start reads the records and properties that the first
            // one left.
            Emulator.inNewVm(ChampionshipTest.class, "firstStartRacesTwoCircuitsThenEnds");
            Emulator.inNewVm(ChampionshipTest.class, "nextStartContinuesAtCircuitThreeOrStartsAnew");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        // A plain text search: any printed line containing either word fails the test, whatever
        // printed it.
        assertFalse("thrown on the way:\n" + text, text.contains("Exception") || text.contains("Error"));
    }

    public static void firstStartRacesTwoCircuitsThenEnds() throws Exception {
        toMainMenu(true);
        Emulator.press(Emulator.LEFT_SOFT);
        expect(PLAY);
        // With nothing saved, Championship opens circuit 1 directly, with no continue-or-new
        // screen in between.
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT); // Championship: nothing saved, circuit 1
        // The test's own sum of points per name, over all circuits so far, to check the standings
        // against.
        Map<String, Integer> total = new HashMap<String, Integer>();
        for (int circuit = 1; circuit <= 2; circuit++) {
            expectCircuit(circuit);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("the car choice", () -> GameCanvas.subScreen == 0, 2000);
            // RIGHT moves the car choice, then LEFT_SOFT confirms it.
            Emulator.press(Emulator.RIGHT, Emulator.LEFT_SOFT);
            Driver.driveToResults();
            Emulator.waitFor("the results", () -> GameCanvas.state == 4 && GameCanvas.menuSub == 5, 10000);
            String[] results = shownRows();
            String previous = "";
            for (int place = 1; place <= 8; place++) {
                String[] row = row(results, place);
                // The formatted times are compared as strings; the first row is compared with the
                // empty string, so it always passes.
                assertTrue("by time: " + Arrays.toString(results), row[1].compareTo(previous) >= 0);
                previous = row[1];
                Integer sum = total.get(row[0]);
                // For example, a name in third place gets POINTS[2] = 6 added to its total.
                total.put(row[0], (sum == null ? 0 : sum) + POINTS[place - 1]);
            }
            // The highlighted row, the player's, must show this race's time.
            assertEquals(GameState.formatMillis(GameState.raceTimeMs), row(results, highlighted())[1]);
            // Read while the results are still shown, because the next press replaces playerNames
            // with the standings.
            int place = highlighted();
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor("the standings", () -> GameCanvas.menuSub == 6, 5000);
            String[] standings = shownRows();
            int before = Integer.MAX_VALUE;
            for (int rank = 1; rank <= 8; rank++) {
                String[] row = row(standings, rank);
                // "18 points" becomes 18.
                int points = Integer.parseInt(row[1].replace(" points", "").trim());
                assertEquals(row[0] + " in " + Arrays.toString(standings), total.get(row[0]).intValue(), points);
                // before starts at Integer.MAX_VALUE, so the first rank always passes, and each
                // rank after it may only equal or drop.
                assertTrue("by points: " + Arrays.toString(standings), points <= before);
                before = points;
            }
            // Index 0 of scores holds the player's total.
            assertEquals(total.get("PLAYER").intValue(), GameState.scores[0]);
            assertTrue("a decent driver placed " + place + " on circuit " + circuit + ", " + GameState.scores[0]
                    + " points, below the " + NEEDED[circuit - 1] + " needed", GameState.scores[0] >= NEEDED[circuit - 1]);
            System.out.println("circuit " + circuit + ": place " + place + " in " + GameState.formatMillis(GameState.raceTimeMs)
                    + ", " + GameState.scores[0] + " points");
            Emulator.press(Emulator.LEFT_SOFT);
        }
        expectCircuit(3);
        // System properties belong to the JVM, not to a class loader, so these values reach the
        // next start, where every game static is new.
        System.setProperty("championship.standings", String.join("|", GameState.getScoreRanking()));
        System.setProperty("championship.scores", Arrays.toString(GameState.scores));
        // Back to the main menu, then RIGHT_SOFT raises the exit question, and LEFT_SOFT answers
        // it.
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(MAIN);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the exit question", () -> Mid.game.dialog != null, 5000);
        Emulator.press(Emulator.LEFT_SOFT);
        // Answering must end the game loop thread within 5 s.
        Emulator.gameLoop.join(5000);
        assertFalse(Emulator.gameLoop.isAlive());
    }

    public static void nextStartContinuesAtCircuitThreeOrStartsAnew() throws Exception {
        // false: the language was saved by the first start, so no language screen is expected.
        toMainMenu(false);
        Emulator.press(Emulator.LEFT_SOFT);
        expect(PLAY);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(CONTINUE_OR_NEW);
        // Two rows: the later presses show that the first continues and the second starts anew.
        assertArrayEquals(new short[] {21, 20}, GameCanvas.rowIds);
        Emulator.press(Emulator.LEFT_SOFT);
        expectCircuit(3);
        // The continued championship must match what the first start had just before it exited.
        assertEquals(System.getProperty("championship.scores"), Arrays.toString(GameState.scores));
        assertEquals(System.getProperty("championship.standings"), String.join("|", GameState.getScoreRanking()));
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(MAIN);
        Emulator.press(Emulator.LEFT_SOFT);
        expect(PLAY);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(CONTINUE_OR_NEW);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expectCircuit(1);
        // Starting anew sets all eight scores to zero.
        assertArrayEquals(new int[8], GameState.scores);
        DataInputStream saved = Mid.openRecord("sgcs");
        // The record is written at once, so its first byte reads 0.
        assertEquals("the new championship is saved", 0, saved.readByte());
    }

    /** The rows of the results or standings: "place\u00BA NAME\n\t\bvalue". */
    private static String[] shownRows() throws Exception {
        // playerNames is private, so it is read through reflection; both screens draw their eight
        // rows from it.
        java.lang.reflect.Field names = GameCanvas.class.getDeclaredField("playerNames");
        names.setAccessible(true);
        String[] rows = (String[]) names.get(null);
        assertEquals(8, rows.length);
        assertEquals(8, GameCanvas.rowIds.length);
        return rows;
    }

    /** Name and value of the row at place (1-based), which must be numbered so. */
    private static String[] row(String[] rows, int place) {
        String[] parts = rows[place - 1].trim().split("\n\t\b");
        assertTrue(rows[place - 1], parts[0].startsWith(place + "\u00BA "));
        // The name is whatever follows the first space, after the place mark.
        return new String[] {parts[0].substring(parts[0].indexOf(' ') + 1), parts[1]};
    }

    /** The place of the row drawn highlighted, which must be the player's. */
    private static int highlighted() throws Exception {
        Method find = GameCanvas.class.getDeclaredMethod("findPlayerIndex");
        find.setAccessible(true);
        // The result is used as a 1-based place.
        int place = (Integer) find.invoke(null);
        assertEquals("PLAYER", row(shownRows(), place)[0]);
        return place;
    }

    private static void expectCircuit(final int circuit) throws InterruptedException {
        // The circuit screen for circuit n shows n - 1 unlocked circuits, so circuit 3 waits for
        // unlockCount 2.
        Emulator.waitFor("circuit " + circuit + " shown", () -> GameCanvas.state == 4 && GameCanvas.subScreen == 1
                && GameCanvas.unlockCount == circuit - 1, 15000);
        assertEquals(0, GameCanvas.menuSub);
    }

    /** Start, skip the intro, English the first time (then remembered), the sound question. */
    private static void toMainMenu(boolean firstStart) throws Exception {
        Emulator.startKeepingRecords();
        Emulator.press(KEY_5);
        // Up to 20 s, for the MIDlet to start and reach its first menu with soft keys set.
        Emulator.waitFor("the first menu", () -> GameCanvas.state == 2 && GameCanvas.softKeys != 0, 20000);
        if (firstStart)
            Emulator.press(Emulator.LEFT_SOFT);
        expect(SOUND);
        // DOWN, then LEFT_SOFT, answers the sound question with its second row.
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(MAIN);
    }

    private static void expect(final int screen) throws InterruptedException {
        // An open dialog would take the next key, so a screen only counts once no dialog is
        // showing.
        Emulator.waitFor("menu screen " + screen, () -> GameCanvas.state == 2 && GameCanvas.menuIndex == screen
                && Mid.game.dialog == null, 5000);
    }



}
