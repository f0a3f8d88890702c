/*
 * Drives the game MIDlet through its first start, its language and sound questions, its menus,
 * help, about and exit by pressing keys in MicroEmulator and polling the game's statics until the
 * expected screen, row or dialog shows. Each test hands a static scenario method to
 * Emulator.inNewVm, so every scenario starts from fresh statics. The two scenarios of one test
 * share the temporary user.home set before it, and so share its record stores. Output from both
 * streams is collected for the whole test and scanned once at the end.
 */
package app.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.pureRally3d.Mid;

/**
 * Jobs 1-4, 10 and 11 (start, language, sound, menus, help and about, exit) through the real
 * MIDlet in MicroEmulator, keys pressed through its display. A phone starts each MIDlet in a new VM;
 * the game keeps its state in statics, so each start here runs in a class loader of its own
 * (inNewVm), with the record stores in files under a temporary user.home that a later start reads.
 * Whatever the game or the emulator prints as thrown on the way fails the test.
 */
public class MenusTest {
    /**
     * Character code of '5', used to cut the intro short.
     */
    private static final int KEY_5 = 53;
    /**
     * Values of GameCanvas.menuIndex that expect waits for; the other screens the scenarios reach
     * appear as bare numbers.
     */
    private static final int MAIN = 0, OPTIONS = 2, LANGUAGE = 3, SOUND = 4, HELP = 5;

    /**
     * The streams in place before the test, put back in nothingThrown.
     */
    private PrintStream out, err;
    /**
     * Collects everything written to either stream during the test; it is read only after both
     * streams are restored.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void watchOutput() throws IOException {
        // A new directory for each test keeps record stores from earlier tests out; both inNewVm
        // runs of one test see the same directory.
        System.setProperty("user.home", Files.createTempDirectory("menus").toString());
        out = System.out;
        err = System.err;
        // Both wrapped streams autoflush and feed the same buffer, so output from the game and the
        // emulator lands in printed as it is written.
        System.setOut(new PrintStream(new Emulator.Tee(out, printed), true));
        System.setErr(new PrintStream(new Emulator.Tee(err, printed), true));
    }

    @After
    public void nothingThrown() {
        // Restoring first lets the failure message below reach the real streams, and the next test
        // starts from the original ones.
        System.setOut(out);
        System.setErr(err);
        String text = printed.toString();
        // A plain substring match, so any printed text containing "Exception" or "Error" fails,
        // not only stack traces.
        assertFalse("thrown on the way:\n" + text, text.contains("Exception") || text.contains("Error"));
    }

    @Test
    public void startPlaysTheIntroAKeySkipsItThenTheLanguageMenu() throws Throwable {
        Emulator.inNewVm(MenusTest.class, "startScenario");
    }

    public static void startScenario() throws Exception {
        Emulator.startKeepingRecords();
        Emulator.waitFor("the logo", new Emulator.Condition() {
            public boolean holds() {
                // Allows 15 s because the MIDlet has to start up before the first animation steps.
                return GameCanvas.state == 0 && GameCanvas.animStep >= 2;
            }
        }, 15000);
        Emulator.press(KEY_5);
        // the rest of the intro lasts over 2.5 s of game time, which never runs ahead of the clock
        Emulator.waitFor("the intro to be skipped", new Emulator.Condition() {
            public boolean holds() {
                // Step 7 must arrive within 1500 ms, less than the 2.5 s the rest of the intro
                // takes, so passing shows that the key cut the intro short.
                return GameCanvas.animStep >= 7;
            }
        }, 1500);
        expect(LANGUAGE);
        // On a first start the language menu has two rows and shows texts from langen.dat before
        // any language has been chosen.
        assertEquals(2, GameCanvas.rowIds.length);
        assertEquals(1, GameCanvas.softKeys);
        assertArrayEquals(texts("langen.dat"), GameCanvas.texts);
    }

    @Test
    public void languageChosenFirstIsKeptForTheNextStartAndOptionsChangeIt() throws Throwable {
        Emulator.inNewVm(MenusTest.class, "chooseSpanishAndSoundOffThenExit");
        // Runs after the first VM has exited through the dialog, and reads the records it left
        // under the shared user.home.
        Emulator.inNewVm(MenusTest.class, "nextStartAsksSoundInSpanishThenOptionsSwitchToEnglish");
    }

    public static void chooseSpanishAndSoundOffThenExit() throws Exception {
        toLanguageMenu();
        // Selecting the second row of the language menu gives language 1, whose texts come from
        // langes.dat.
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(SOUND);
        assertEquals(1, Mid.language);
        // The second row of the sound question turns sound off, as in toMainMenu(false).
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(MAIN);
        // Right soft key on the main menu opens the exit question, and left soft key confirms it.
        Emulator.press(Emulator.RIGHT_SOFT);
        expectDialog();
        Emulator.press(Emulator.LEFT_SOFT);
        // Gives the ending game up to 5 s; exitScenario asserts that the loop stops, and this
        // scenario does not.
        Emulator.gameLoop.join(5000);
    }

    public static void nextStartAsksSoundInSpanishThenOptionsSwitchToEnglish() throws Exception {
        // With a language stored, the first menu is the sound question, so toLanguageMenu's
        // expect(LANGUAGE) would time out here.
        toFirstScreen();
        expect(SOUND);
        assertEquals(1, Mid.language);
        assertFalse(Mid.soundEnabled);
        assertArrayEquals(texts("langes.dat"), GameCanvas.texts);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(MAIN);
        // Row 1 of the main menu is Options, and row 1 of Options is Language.
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(OPTIONS);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(LANGUAGE);
        // Selecting without moving picks row 0, English; it returns to Options, not to the main
        // menu.
        Emulator.press(Emulator.LEFT_SOFT);
        expect(OPTIONS);
        assertEquals(0, Mid.language);
        assertArrayEquals(texts("langen.dat"), GameCanvas.texts);
        // Switching the language also reloads the high-score texts, not only the menu texts.
        assertArrayEquals(texts("highscoresen.dat"), GameCanvas.highscoreTexts);
    }

    @Test
    public void soundQuestionAndOptionsSoundSwitchTheMusic() throws Throwable {
        Emulator.inNewVm(MenusTest.class, "soundScenario");
    }

    public static void soundScenario() throws Exception {
        toMainMenu(false);
        assertFalse(Mid.soundEnabled);
        assertFalse(musicPlays());
        // Row 1 opens Options; selecting its row 0 opens the sound question, whose row 0 turns
        // sound on and goes back to Options.
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(OPTIONS);
        Emulator.press(Emulator.LEFT_SOFT);
        expect(SOUND);
        Emulator.press(Emulator.LEFT_SOFT);
        expect(OPTIONS);
        assertTrue(Mid.soundEnabled);
        assertTrue(musicPlays());
        // Options still has row 0 selected, so this reopens the sound question; DOWN then picks
        // off.
        Emulator.press(Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(OPTIONS);
        assertFalse(Mid.soundEnabled);
        assertFalse(musicPlays());
    }

    @Test
    public void upDownSelectAndBackReachEveryMenuAndReturn() throws Throwable {
        Emulator.inNewVm(MenusTest.class, "menusScenario");
    }

    public static void menusScenario() throws Exception {
        toMainMenu(true);
        assertTrue(musicPlays());
        // Six rows and softKeys 17 on the main menu, against 5 on each screen opened from it
        // below.
        assertEquals(6, GameCanvas.rowIds.length);
        assertEquals(17, GameCanvas.softKeys);
        // Moving up is expected to leave row 0 highlighted, which the loop below needs as its
        // starting row.
        Emulator.press(Emulator.UP);
        expectRow(0);
        // play, options, high scores, help: each opens its screen, back returns to the row
        int[] rows = {0, 1, 2, 4};
        int[] screens = {11, OPTIONS, 6, HELP};
        for (int i = 0; i < rows.length; i++) {
            // Back keeps the row, so the count starts from the current selection: after row 2, two
            // presses reach row 4. It only moves down, since the rows rise.
            for (int k = selected(); k < rows[i]; k++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.LEFT_SOFT);
            expect(screens[i]);
            assertEquals(5, GameCanvas.softKeys);
            Emulator.press(Emulator.RIGHT_SOFT);
            expect(MAIN);
            // Going back restores the highlight on the row that was opened.
            expectRow(rows[i]);
        }
        // From row 4, two presses reach row 5, the last row.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        expectRow(5);
        // two steps of history: options > language, back, back
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.LEFT_SOFT);
        expect(OPTIONS);
        Emulator.press(Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(LANGUAGE);
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(OPTIONS);
        // Each level keeps its own highlight: Options is back on row 1, Language, and the main
        // menu is still on row 1.
        expectRow(1);
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(MAIN);
        expectRow(1);
        // more games asks first; "no" stays in the game
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
        expectDialog();
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(MAIN);
        assertTrue(GameCanvas.running);
    }

    @Test
    public void helpShowsTwoPagesAndAboutTheVersion() throws Throwable {
        Emulator.inNewVm(MenusTest.class, "helpAndAboutScenario");
    }

    public static void helpAndAboutScenario() throws Exception {
        toMainMenu(false);
        // Four presses down from row 0 reach row 4, Help.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
        expect(HELP);
        // Page 0 shows texts[34] and texts[36], page 1 shows texts[35] and texts[37]; after each
        // dialog closes, DOWN moves to the next help row.
        for (int page = 0; page < 2; page++) {
            Emulator.press(Emulator.LEFT_SOFT);
            expectDialog();
            assertEquals(GameCanvas.texts[34 + page], dialogText("title"));
            assertEquals(GameCanvas.texts[36 + page], dialogText("text"));
            Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN);
            expect(HELP);
        }
        // Right soft key leaves Help for the main menu, still on row 4; DOWN moves to row 5, whose
        // dialog holds the version.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.LEFT_SOFT);
        expectDialog();
        assertTrue(dialogText("text"), dialogText("text").contains("Version 1.0.0"));
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(MAIN);
    }

    @Test
    public void exitAsksNoStaysYesEndsTheMidlet() throws Throwable {
        Emulator.inNewVm(MenusTest.class, "exitScenario");
    }

    public static void exitScenario() throws Exception {
        toMainMenu(false);
        Emulator.press(Emulator.RIGHT_SOFT);
        expectDialog();
        // The exit question shows texts[50]; right soft key answers no and keeps the loop running.
        assertEquals(GameCanvas.texts[50], dialogText("text"));
        Emulator.press(Emulator.RIGHT_SOFT);
        expect(MAIN);
        assertTrue(GameCanvas.running);
        Emulator.press(Emulator.RIGHT_SOFT);
        expectDialog();
        Emulator.press(Emulator.LEFT_SOFT);
        // The loop must finish within 5 s, and the emulator must then stop reporting the game as
        // its current MIDlet.
        Emulator.gameLoop.join(5000);
        assertFalse(Emulator.gameLoop.isAlive());
        Emulator.waitFor("the emulator to leave the ended MIDlet", new Emulator.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof Mid);
            }
        }, 5000);
    }



    /**
     * Presses '5' at once, without waiting for the logo, and accepts whichever menu comes first:
     * the language menu on a first start, the sound question when a language is stored.
     */
    private static void toFirstScreen() throws Exception {
        Emulator.startKeepingRecords();
        Emulator.press(KEY_5);
        Emulator.waitFor("the first menu", new Emulator.Condition() {
            public boolean holds() {
                // Allows 20 s, which includes starting the MIDlet and the rest of the intro.
                return GameCanvas.state == 2 && GameCanvas.softKeys != 0;
            }
        }, 20000);
    }

    private static void toLanguageMenu() throws Exception {
        toFirstScreen();
        expect(LANGUAGE);
    }

    /** English, then sound on or off. */
    private static void toMainMenu(boolean sound) throws Exception {
        // Row 0 of the language menu is English; on the sound question row 0 is on, and DOWN moves
        // to off.
        toLanguageMenu();
        Emulator.press(Emulator.LEFT_SOFT);
        expect(SOUND);
        if (!sound) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.LEFT_SOFT);
        expect(MAIN);
    }

    private static void expect(final int screen) throws InterruptedException {
        Emulator.waitFor("menu screen " + screen, new Emulator.Condition() {
            public boolean holds() {
                // Also waits for no dialog, so a screen under a closing dialog counts only once
                // the dialog is gone.
                return GameCanvas.state == 2 && GameCanvas.menuIndex == screen && Mid.game.dialog == null;
            }
        }, 5000);
    }

    private static void expectRow(final int row) throws InterruptedException {
        Emulator.waitFor("row " + row + " highlighted", new Emulator.Condition() {
            public boolean holds() {
                // Reads selectedIndex anew on each poll, through reflection.
                return selected() == row;
            }
        }, 2000);
    }

    private static void expectDialog() throws InterruptedException {
        Emulator.waitFor("a dialog", new Emulator.Condition() {
            public boolean holds() {
                return Mid.game.dialog != null;
            }
        }, 5000);
    }

    /**
     * Call only while a dialog is open: with none, Field.get on a null target throws
     * NullPointerException.
     */
    private static String dialogText(String field) {
        return (String) read(PromptDialog.class, Mid.game.dialog, field);
    }

    private static int selected() {
        // selectedIndex is static, so the target passed is null.
        return ((Integer) read(GameCanvas.class, null, "selectedIndex")).intValue();
    }

    private static boolean musicPlays() {
        // A negative musicId means no menu music was loaded; this check also guards the array
        // index below.
        assertTrue("the menu music loaded", GameCanvas.musicId >= 0);
        Player[] players = (Player[]) read(SoundPlayer.class, null, "players");
        // Only the STARTED state counts as playing; a realized, prefetched or stopped player
        // counts as silent.
        return players[GameCanvas.musicId].getState() == Player.STARTED;
    }

    /**
     * Reflection failures turn into AssertionError, so they fail the test like assertions and
     * callers declare no checked exceptions.
     */
    private static Object read(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The lines of a shipped text file as the game reads them: '^' breaks a line. */
    private static String[] texts(String name) throws IOException {
        // Splitting with limit -1 keeps trailing empty strings, and the last element is then
        // dropped: "a\nb\n" splits into "a", "b" and "", which gives two texts.
        String[] lines = new String(Files.readAllBytes(new File("src/main/pack", name).toPath()), "UTF-8").split("\n", -1);
        String[] texts = new String[lines.length - 1];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = lines[i].replace('^', '\n');
        }
        return texts;
    }
}
