/*
 * Tests game pieces directly, without starting the MIDlet. startEmulator runs once before all the
 * tests, under a temporary user.home, so Font, Graphics subclasses and record stores are
 * available. AjoFont draws into a Graphics stub, Lines, that records text per y. PromptDialog gets
 * its keys queued on GameCanvas.keypad before it is shown. Mid's packet, string and settings
 * methods are checked by round trips. ResourceStore is compared byte by byte with the files in
 * src/main/pack. The tests share Mid's and GameCanvas's statics, such as Mid.game and the saved
 * settings.
 */
package app.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import z.playw.pureRally3d.Mid;

/**
 * The rules the menus rest on: AjoFont's line breaking, PromptDialog's answers, Mid's hexadecimal
 * packets, zero-terminated strings and settings record, and ResourceStore's pack. MicroEmulator runs
 * (its launcher only, no game) for fonts, canvases and record stores.
 */
public class MenuRulesTest {
    private static final int KEY_5 = 53;

    @BeforeClass
    public static void startEmulator() throws IOException {
        // The settings record is written under this temporary directory, not in the real home.
        System.setProperty("user.home", Files.createTempDirectory("rules").toString());
        Headless.main(new String[0]);
    }

    @Test
    public void ajoFontBreaksLinesAtTheLastSpaceThatFitsAndAtNewlines() {
        AjoFont font = AjoFont.load(ResourceStore.getInstance().getBytes("Font.ajofont"));
        String first = "The car speeds up by itself and you steer it with four and six";
        // The newline forces one break; the long word is wider than the box and cannot be broken
        // at all.
        String text = first + "\nBrake: eight Unbreakablewordwiderthanthebox";
        Lines g = new Lines();
        // A box at x 4, y 20, 60 wide and 100 high.
        font.drawText(g, text, 4, 20, 60, 100, Graphics.TOP | Graphics.LEFT);
        List<String> lines = new ArrayList<String>(g.lines.values());
        // Joining the lines with spaces gives back the text with the newline made a space, so each
        // break drops exactly one space or the newline and nothing else.
        assertEquals(text.replace('\n', ' '), String.join(" ", lines));
        assertTrue(lines.toString(), lines.size() > 4);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A line may be wider than 60 only when it is a single word.
            assertTrue(line, g.font.stringWidth(line) <= 60 || line.indexOf(' ') < 0);
            // Greedy breaking: the next word would not have fit; the break before "Brake" is
            // skipped because the newline forced it.
            if (i + 1 < lines.size() && !lines.get(i + 1).startsWith("Brake")) {
                String nextWord = lines.get(i + 1).split(" ")[0];
                assertTrue("broke too early: " + line, g.font.stringWidth(line + " " + nextWord) > 60);
            }
        }
        assertTrue(lines.contains("Unbreakablewordwiderthanthebox"));
        Integer[] ys = g.lines.keySet().toArray(new Integer[0]);
        // The first line sits at the box's top, and the second one font.height lower.
        assertEquals(20, ys[0].intValue());
        assertEquals(font.height, ys[1] - ys[0]);

        Lines one = new Lines();
        // drawString has no width, so it keeps the sentence on one line even though it is wider
        // than 60.
        font.drawString(one, first, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(1, one.lines.size());
    }

    @Test(timeout = 10000)
    public void promptDialogAnswersOneForTheLeftSoftKeyAndTwoForTheRight() {
        GameCanvas game = new GameCanvas();
        Mid.game = game; // keyToChar asks the game canvas for the fire key's game action
        // For question 1, only the soft keys answer: left gives 1 and right gives 2.
        assertEquals(1, answer(game, 1, Emulator.LEFT_SOFT));
        assertEquals(2, answer(game, 1, Emulator.RIGHT_SOFT));
        // For question 1, FIRE and '5' are passed over until RIGHT_SOFT answers 2.
        assertEquals(2, answer(game, 1, Emulator.FIRE, KEY_5, Emulator.RIGHT_SOFT));
        // For question 0, FIRE or '5' also answer 1.
        assertEquals(1, answer(game, 0, Emulator.FIRE));
        assertEquals(1, answer(game, 0, KEY_5));
        assertEquals(2, answer(game, 0, Emulator.RIGHT_SOFT));
        // answering closes the dialog and drops the keys pressed after the answer
        assertEquals(1, answer(game, 1, Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT));
        assertNull(game.dialog);
        assertFalse(GameCanvas.keypad.hasPending);
    }

    private static int answer(GameCanvas game, int question, int... keys) {
        for (int key : keys) {
            // The keys are queued before show, so it answers from them; the test timeout catches a
            // dialog that keeps waiting.
            GameCanvas.keypad.onKeyPress(key);
            GameCanvas.keypad.onKeyRelease(key);
        }
        return PromptDialog.show(question, 1, "Sure?".toCharArray(), "Exit".toCharArray(), null, null, game, 3);
    }

    @Test
    public void midPacketsRoundTripAsHexAndStringsEndAtZero() throws IOException {
        // Every byte value from 0 to 255, so each hex digit pair is checked.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, Mid.decode(Mid.encode(all)));
        assertArrayEquals(all, Mid.decode(Mid.encode(all, false).getBytes()));
        // Two uppercase hex digits per byte, with -128 as 80 and -1 as FF.
        assertEquals("00017F80FF", new String(Mid.encode(new byte[] {0, 1, 127, -128, -1})));

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(Mid.toBytes("RALLY3D"));
        // The empty string still gives its terminator, so the next string is read separately.
        packet.write(Mid.toBytes(""));
        packet.write(Mid.toBytes("1.0.0"));
        ByteArrayInputStream in = new ByteArrayInputStream(packet.toByteArray());
        assertEquals("RALLY3D", Mid.readString(in));
        assertEquals("", Mid.readString(in));
        assertEquals("1.0.0", Mid.readString(in));
        // Reading at the end of the stream gives the empty string.
        assertEquals("", Mid.readString(in));
    }

    @Test
    public void settingsAreWrittenOverAndReadBack() throws Exception {
        Mid.language = 1;
        Mid.soundEnabled = false;
        Mid.nickname = "ZED";
        Mid.saveSettings();
        Mid.language = 0;
        Mid.soundEnabled = true;
        Mid.nickname = "\u00d1ANDU";
        // The second save must replace the first; Ñ checks that a character beyond ASCII survives.
        Mid.saveSettings();
        // These values differ from both saves, so the asserts only pass if loading reads the
        // record back.
        Mid.language = -1;
        Mid.soundEnabled = false;
        Mid.nickname = "";
        Method load = Mid.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(0, Mid.language);
        assertTrue(Mid.soundEnabled);
        assertEquals("\u00d1ANDU", Mid.nickname);
    }

    @Test
    public void resourceStoreFindsEveryEntryOfThePackReadOrPreloaded() throws IOException {
        // The pack's source files, relative to the directory the tests run in.
        File[] files = new File("src/main/pack").listFiles(File::isFile);
        String[] names = new String[files.length];
        ResourceStore store = ResourceStore.getInstance();
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
            assertArrayEquals(names[i], Files.readAllBytes(files[i].toPath()), store.getBytes(names[i]));
        }
        // Each entry is read once before preload and once after it, and both reads must match the
        // file.
        store.preload(names);
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(names[i], Files.readAllBytes(files[i].toPath()), store.getBytes(names[i]));
        }
    }

    /** Collects the text drawn at each y, and the font it is drawn with. */
    private static final class Lines extends Graphics {
        /**
         * Keeps the y values in first-drawn order; pieces drawn at the same y are appended to one
         * line.
         */
        final Map<Integer, String> lines = new LinkedHashMap<Integer, String>();
        Font font;

        public void setFont(Font font) {
            this.font = font;
        }

        /**
         * Ignored: only the text and its position matter here.
         */
        public void setColor(int rgb) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            String before = lines.get(y);
            lines.put(y, before == null ? s : before + s);
        }
    }
}
