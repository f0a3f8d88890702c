package app.physics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import z.playw.pureRally3d.Mid;

/**
 * The championship's rules without racing: the points a race gives by place, the points needed
 * after each circuit (the standings' confirm key leads on, to "you lose" or to the congratulations)
 * and the saved record read back when Championship is chosen. MicroEmulator runs (its launcher
 * only, no game) for canvases, images and record stores; the game's private steps are reached by
 * reflection, as only six real races would reach them otherwise.
 */
public class ChampionshipRulesTest {
    private static final int[] NEEDED = {5, 10, 16, 24, 30}; // after circuits 1 to 5
    private static GameCanvas game;

    @BeforeClass
    public static void startEmulator() throws IOException {
        System.setProperty("user.home", Files.createTempDirectory("championship").toString());
        Headless.main(new String[0]);
        GameCanvas.fontMain = AjoFont.load(ResourceStore.getInstance().getBytes("Font.ajofont"));
        game = new GameCanvas();
        Mid.game = game;
    }

    @Test
    public void eachRaceGivesTenEightSixFiveFourThreeTwoOnePointsByTime() throws Exception {
        GameState.initTables();
        GameCanvas.mode = 0;
        race(0, 88000); // circuit 1: between J.ROBERTS (87900) and Z.ZHAN (88400)
        String[] times = GameState.getTimeRanking();
        assertTrue(times[0], times[0].startsWith("1\u00BA R.POLSON\n\t\b01:27:"));
        assertEquals("3\u00BA PLAYER\n\t\b01:28:00\n", times[2]);
        assertEquals("8\u00BA ", times[7].substring(0, 3));
        assertEquals("01:32:00\n", times[7].substring(times[7].length() - 9));
        assertArrayEquals(new int[] {6, 10, 8, 5, 4, 3, 2, 1}, GameState.scores);
        GameState.getScoreRanking(); // as the standings do, which leaves the order by points
        // circuit 4: its preset times are not in column order (D.MACKAN 112010 before S.LAMB 112630)
        race(3, 200000);
        assertArrayEquals(new int[] {6 + 1, 10 + 10, 8 + 8, 5 + 6, 4 + 4, 3 + 5, 2 + 3, 1 + 2}, GameState.scores);
        String[] standings = GameState.getScoreRanking();
        assertEquals("1\u00BA R.POLSON\n\t\b 20 points", standings[0]);
        assertEquals("2\u00BA J.ROBERTS\n\t\b 16 points", standings[1]);
        assertEquals("3\u00BA Z.ZHAN\n\t\b 11 points", standings[2]);
        assertEquals(8, standings.length);
    }

    @Test
    public void belowThePointsNeededAfterACircuitYouLoseAndWinningAllSixAsLeaderCongratulates() throws Exception {
        for (int circuit = 1; circuit <= 5; circuit++) {
            assertEquals("circuit " + circuit + " with " + NEEDED[circuit - 1] + " points", "next circuit",
                    confirmStandings(circuit, NEEDED[circuit - 1], true));
            assertEquals(circuit, GameCanvas.unlockCount);
            assertEquals(NEEDED[circuit - 1], GameState.scores[0]);
            assertEquals("circuit " + circuit + " with " + (NEEDED[circuit - 1] - 1) + " points", "you lose",
                    confirmStandings(circuit, NEEDED[circuit - 1] - 1, true));
            assertNewChampionshipSaved();
        }
        assertEquals("congratulations", confirmStandings(6, 31, true));
        assertNewChampionshipSaved();
        assertEquals("second after six circuits", "you lose", confirmStandings(6, 60, false));
        assertNewChampionshipSaved();
    }

    @Test
    public void badOrMissingSavedDataStartsANewChampionship() throws Exception {
        try {
            RecordStore.deleteRecordStore("sgcs");
        } catch (RecordStoreNotFoundException e) {
            // not saved yet
        }
        chooseChampionship("missing");
        byte[] good = saved(2, new int[] {1, 18, 0, 16, 2, 14, 3, 10, 4, 8, 5, 6, 6, 4, 7, 2});
        save(good);
        chooseChampionship("good");
        assertEquals(1, GameCanvas.menuIndex); // continue or new
        assertEquals(2, GameCanvas.unlockCount);
        assertEquals(16, GameState.scores[0]);
        assertEquals("1\u00BA R.POLSON\n\t\b 18 points", GameState.getScoreRanking()[0]);
        byte[][] bad = {
            {}, // empty
            {2}, // circuits only
            Arrays.copyOf(good, good.length - 3), // cut short
            saved(2, new int[] {1, 18, 0, 16, 9, 14, 3, 10, 4, 8, 5, 6, 6, 4, 7, 2}), // no driver 9
            saved(2, new int[] {1, 18, 0, 16, -1, 14, 3, 10, 4, 8, 5, 6, 6, 4, 7, 2}),
            // six circuits done: saved when the MIDlet ends on the last standings; no seventh circuit
            saved(6, new int[] {1, 18, 0, 16, 2, 14, 3, 10, 4, 8, 5, 6, 6, 4, 7, 2}),
            saved(-2, new int[] {1, 18, 0, 16, 2, 14, 3, 10, 4, 8, 5, 6, 6, 4, 7, 2}),
        };
        for (int i = 0; i < bad.length; i++) {
            save(bad[i]);
            chooseChampionship("bad record " + i);
        }
    }

    /** Races circuit (0-based) in the player's time, as the end of a race does. */
    private static void race(int circuit, int millis) throws Exception {
        GameCanvas.unlockCount = circuit;
        GameState.raceTimeMs = millis;
        call(GameState.class, null, "recordRaceTime", new Class<?>[0]);
    }

    /**
     * The standings after the given number of circuits, the player with points and one rival with
     * one point more or less; returns what the confirm key leads to.
     */
    private static String confirmStandings(int circuits, int points, boolean leading) throws Exception {
        GameState.initTables();
        GameState.scores[0] = points;
        GameState.scores[1] = leading ? points - 1 : points + 1;
        Field names = GameCanvas.class.getDeclaredField("playerNames");
        names.setAccessible(true);
        names.set(null, GameState.getScoreRanking());
        GameCanvas.unlockCount = circuits;
        GameCanvas.state = 4;
        GameCanvas.subScreen = 4;
        GameCanvas.menuSub = 6;
        call(GameCanvas.class, game, "handleMenuKey", new Class<?>[] {char.class}, '\0');
        if (GameCanvas.state == 2 && GameCanvas.menuIndex == 13)
            return "you lose";
        if (GameCanvas.state == 2 && GameCanvas.menuIndex == 12)
            return "congratulations";
        if (GameCanvas.state == 4 && GameCanvas.subScreen == 1 && GameCanvas.menuSub == 0)
            return "next circuit";
        return "state " + GameCanvas.state + " screen " + GameCanvas.menuIndex + "/" + GameCanvas.subScreen;
    }

    private static void assertNewChampionshipSaved() throws IOException {
        assertEquals(0, GameCanvas.unlockCount);
        assertArrayEquals(new int[8], GameState.scores);
        DataInputStream in = Mid.openRecord("sgcs");
        assertEquals(0, in.readByte());
        for (int i = 0; i < 8; i++) {
            assertEquals(i, in.readInt());
            assertEquals(0, in.readInt());
        }
    }

    /** Play > Championship with the given saved record; a new one goes straight to circuit 1. */
    private static void chooseChampionship(String record) throws Exception {
        GameCanvas.state = 2;
        GameCanvas.menuIndex = 11;
        GameState.scores[0] = 99;
        call(GameCanvas.class, game, "handleCommand", new Class<?>[] {int.class}, 8);
        if (record.equals("good"))
            return;
        assertEquals(record + ": circuit 1 shown", "4/1", GameCanvas.state + "/" + GameCanvas.subScreen);
        assertEquals(record, 0, GameCanvas.unlockCount);
        assertArrayEquals(record, new int[8], GameState.scores);
        assertEquals(record, "1\u00BA PLAYER\n\t\b 0 points", GameState.getScoreRanking()[0]);
    }

    private static byte[] saved(int circuits, int[] pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(circuits);
        for (int value : pairs)
            out.writeInt(value);
        return bytes.toByteArray();
    }

    private static void save(byte[] record) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(record);
        Mid.saveRecord("sgcs", buffer);
    }

    private static Object call(Class<?> type, Object target, String name, Class<?>[] params, Object... args) throws Exception {
        Method method = type.getDeclaredMethod(name, params);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
