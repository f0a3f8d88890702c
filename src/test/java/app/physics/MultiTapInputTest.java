/*
 * Feeds key codes straight to the game's shared keypad in text mode and checks the text it builds.
 * It covers cycling letters and digit per key, symbol keys, the one-second timeout and the length
 * limit.
 */
package app.physics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's keypad in text mode (the nickname prompt). */
public class MultiTapInputTest {
    /**
     * A static keypad shared by both tests; setTextMode clears the text, so the order of the tests
     * does not matter.
     */
    final MultiTapInput keypad = GameCanvas.keypad;

    void tap(int... digits) {
        // Digits 0 to 9 become their character codes, 48 + d; values such as '*' (42) and '#' (35)
        // pass through as they are.
        for (int d : digits)
            keypad.onKeyPress(d < 10 ? 48 + d : d);
    }

    @Test
    public void pressesOfOneKeyCycleItsLetters() throws Exception {
        keypad.setTextMode(true, 14);
        // Key 2 cycles A, B, C, then the digit 2, then wraps back to A, as the next asserts show.
        tap(2, 2, 2);
        assertEquals("C", keypad.text.toString());
        tap(2);
        assertEquals("2", keypad.text.toString());
        tap(2);
        assertEquals("A", keypad.text.toString());
        tap(3, 6, 6, 6, 6);
        // Key 6 pressed four times gives Ñ after M, N and O.
        assertEquals("AD\u00d1", keypad.text.toString());
        tap(1, 1, '*', '#');
        assertEquals("AD\u00d111", keypad.text.toString());
        Thread.sleep(1100); // the same key after a second starts a new letter
        tap(1);
        assertEquals("AD\u00d1111", keypad.text.toString());
    }

    @Test
    public void aFullTextReplacesItsLastLetter() {
        keypad.setTextMode(true, 3);
        // With room for 3 letters the fourth, J, replaces G; the next press on 5 cycles that last
        // letter from J to K.
        tap(2, 3, 4, 5);
        assertEquals("ADJ", keypad.text.toString());
        tap(5);
        assertEquals("ADK", keypad.text.toString());
        keypad.setTextMode(true, 14);
        for (int i = 0; i < 20; i++)
            tap(2 + i % 2);
        assertEquals("ADADADADADADAD", keypad.text.toString());
    }
}
