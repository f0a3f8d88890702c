/*
 * Starts the game with More-Games set to false and opens More games. It checks for the information
 * dialog, and that FIRE closes it back to the main menu while the game runs on.
 */
package app.physics;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9 switched off by the properties. */
public class MoreGamesOffTest {
    @Test
    public void showsTheInformationDialogAndStays() throws Exception {
        OnlineTest.start("More-Games: false");
        MoreGamesTest.moreGames();
        OnlineTest.dialog("More games are not available.");
        Emulator.press(Emulator.FIRE);
        OnlineTest.screen(0);
        assertTrue(GameCanvas.running);
    }
}
