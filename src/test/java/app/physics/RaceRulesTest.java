/*
 * Runs races without the MIDlet, stepping the game by hand. race fills GameCanvas's static
 * selection, then loads the circuit map into a fresh GameState and hooks it into the shared
 * Mid.game. frames sets the keys, calls update and moves gameTime 40 ms per frame, so each test
 * must call race before stepping. While countdownStep is below 4 the car is held; setting it to 4
 * releases it. Positions are 16.16 fixed point, which x and z turn into plain units.
 */
package app.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.pureRally3d.Mid;

/**
 * The rules a race rests on, on the shipped circuits and cars, without the MIDlet: a race is
 * loaded as GameCanvas loads it and run frame by frame (40 ms each) by GameState.update. The last
 * but one test drives all 24 races with Driver: the race data must let a decent driver finish.
 */
public class RaceRulesTest {
    /**
     * The race under test; each call to race replaces it.
     */
    private GameState hud;

    /**
     * car and circuit are 1-based here and stored 0-based in GameCanvas. Mid.game is made once and
     * reused across races, while keyState, the phase and the countdown are reset each time so that
     * no earlier test leaks into this one.
     */
    private void race(int car, int circuit) throws Exception {
        Emulator.device();
        if (Mid.game == null)
            Mid.game = new GameCanvas();
        GameCanvas.carIndex = car - 1;
        GameCanvas.mode = 1;
        GameCanvas.circuitIndex = circuit - 1;
        GameCanvas.phase = 0;
        GameCanvas.countdownStep = 0;
        GameState.keyState = 0;
        hud = new GameState();
        hud.setRaceData(TrackLoader.loadTrack("circuit" + circuit + ".map"));
        Mid.game.hud = hud;
    }

    private void frames(int n, int keys) {
        for (int i = 0; i < n; i++) {
            // keyState is set before every update because update reads it from the static field.
            // The clock moves after the update, so n frames make n × 40 ms; for example, 25 frames
            // are one second.
            GameState.keyState = keys;
            hud.update();
            GameCanvas.gameTime += 40;
        }
    }

    /** Puts the car (held as during the countdown) in the middle of tile i and runs a frame. */
    private void moveToTile(int i) {
        Checkpoint tile = (Checkpoint) GameState.segments.elementAt(i);
        // posX / 128 is the tile's grid cell, and 6553600 is 100 × 65536, so cells sit 100 units
        // apart. For example, posX 256 gives cell 2, which gives x = 200.0. The height is set to
        // 1.0.
        hud.car.chassis.position.set(tile.posX / 128 * 6553600, 0x10000, tile.posZ / 128 * 6553600);
        // The caller's countdown step is saved and restored, so this placement frame runs the same
        // way at any point of the race.
        byte step = GameCanvas.countdownStep;
        GameCanvas.countdownStep = 0;
        frames(1, 0);
        GameCanvas.countdownStep = step;
    }

    private double x() {
        return hud.car.chassis.position.x / 65536.0;
    }

    private double z() {
        return hud.car.chassis.position.z / 65536.0;
    }

    /** Sideways part of the heading; the start tile heads along +z, and +x is to its left. */
    private double headingX() {
        // Axis 2 points backward, hence the minus sign; a turn to the left makes the value
        // positive.
        return -hud.car.chassis.getAxis(2).x / 65536.0;
    }

    @Test
    public void wheelRaysFindTheFloorSoTheCarRestsOnItAndDrivesForwardUnderThrottle() throws Exception {
        // Car 2 on circuit 3. For one second at countdown step 0 the car must not move along z.
        race(2, 3);
        double x0 = x(), z0 = z();
        frames(25, 0);
        assertEquals("held during the countdown", z0, z(), 0.01);
        GameCanvas.countdownStep = 4;
        frames(1, 0);
        // failCount is the number of wheel rays that found no floor in the last update. It is 0
        // once the car settles, and 4, every wheel, once the car is lifted 20 units.
        assertEquals("wheels off the ground", 0, SteeringBody.failCount);
        // No key is held for these 3 s, yet the car must settle between 0.4 and 0.8 high and run
        // more than 10 units forward. Its speed must also exceed 20.0, since the throttle works
        // without a key.
        frames(75, 0);
        double y = hud.car.chassis.position.y / 65536.0;
        assertTrue("resting height " + y, y > 0.4 && y < 0.8);
        assertTrue("forward " + (z() - z0), z() - z0 > 10 && Math.abs(x() - x0) < 2);
        assertTrue("speed " + hud.car.forwardSpeed, hud.car.forwardSpeed > 20 << 16);
        hud.car.chassis.position.y += 20 << 16;
        frames(1, 0);
        assertEquals("rays of 1.3 m reach no floor 20 m below", 4, SteeringBody.failCount);
    }

    @Test
    public void steeringLeftTurnsLeftRightTurnsRightAndBrakingStopsThenReverses() throws Exception {
        race(1, 1);
        GameCanvas.countdownStep = 4;
        // Two seconds of straight driving, then one second of steering, before the heading's
        // sideways part must pass 0.3 one way or the other.
        frames(50, 0);
        frames(25, Driver.LEFT);
        assertTrue("heading " + headingX(), headingX() > 0.3);
        race(1, 1);
        GameCanvas.countdownStep = 4;
        frames(50, 0);
        frames(25, Driver.RIGHT);
        assertTrue("heading " + headingX(), headingX() < -0.3);
        // Four seconds of braking must stop the car and engage reverse. Reverse shows as
        // currentGear equal to maxGear, with negative forwardSpeed and velocity along the backward
        // axis 2 above 1.0.
        frames(100, Driver.BRAKE);
        assertEquals("gear R", hud.car.maxGear, hud.car.currentGear);
        FixedVec3 v = hud.car.chassis.velocity, back = hud.car.chassis.getAxis(2);
        assertTrue("backwards " + hud.car.forwardSpeed, hud.car.forwardSpeed < 0 && FixedVec3.dot(v, back) > 1 << 16);
    }

    @Test
    public void windowOfThreeTilesFollowsTheCarForwardAndBackAndGoingBackStartsThePenalty() throws Exception {
        race(3, 2);
        assertEquals(1, hud.racerPositions[1][1]);
        moveToTile(1);
        assertEquals(1, GameState.segmentIndex);
        moveToTile(2);
        moveToTile(3);
        assertEquals(3, GameState.segmentIndex);
        assertEquals(0L, hud.penaltyDeadline);
        // racerPositions holds three (cell x, cell z) slots around the current tile. At tile 3,
        // slots 0 to 2 are tiles 2, 3 and 4.
        for (int i = 0; i < 3; i++) {
            Checkpoint tile = (Checkpoint) GameState.segments.elementAt(2 + i);
            assertEquals("slot " + i, tile.posX / 128, hud.racerPositions[i][0]);
            assertEquals("slot " + i, tile.posZ / 128, hud.racerPositions[i][1]);
        }
        moveToTile(2);
        assertEquals(2, GameState.segmentIndex);
        // Stepping back sets the deadline 3 s after the time the frame ran at, which is gameTime −
        // 40, because frames advances the clock after update. Stepping forward clears the
        // deadline; backing up in reverse (maxGear) never sets one.
        assertEquals("wrong way", GameCanvas.gameTime + 3000 - 40, hud.penaltyDeadline);
        moveToTile(3);
        assertEquals("forward again", 0L, hud.penaltyDeadline);
        hud.car.currentGear = hud.car.maxGear;
        moveToTile(2);
        assertEquals("backing up in reverse is no penalty", 0L, hud.penaltyDeadline);
    }

    @Test
    public void lastTileEndsTheRaceAndFourSecondsLaterTheResultsAreDue() throws Exception {
        race(4, 6);
        // Fonts are loaded because render draws the end screens, and render cannot run without
        // them.
        GameCanvas.fontMain = GameCanvas.fontNum = GameCanvas.fontDefault = AjoFont.load(ResourceStore.getInstance().getBytes("Font.ajofont"));
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameCanvas.subState = 0;
        GameCanvas.countdownStep = 4;
        // Ten seconds of driving, so the race clock is running before the car jumps from tile to
        // tile.
        frames(250, 0);
        int n = GameState.segments.size();
        for (int i = 1; i < n - 1; i++)
            moveToTile(i);
        // 99 while racing; reaching the last tile sets 6.
        assertEquals(99, hud.raceState);
        moveToTile(n - 1);
        assertEquals(6, hud.raceState);
        int time = GameState.raceTimeMs;
        // render and a frame alternate until subState leaves 0, for at most 150 frames (6 s). It
        // must reach 2, the clock must stay at the finish time, and the 8 ranking lines must start
        // with "1º PLAYER" and that time.
        for (int i = 0; i < 150 && GameCanvas.subState == 0; i++) {
            hud.render(g);
            frames(1, 0);
        }
        assertEquals(2, GameCanvas.subState);
        assertEquals("the clock stopped at the finish", time, GameState.raceTimeMs);
        assertTrue(GameState.finished);
        String[] results = GameState.getTimeRanking();
        assertEquals(8, results.length);
        assertTrue(results[0], results[0].startsWith("1\u00BA PLAYER") && results[0].contains(GameState.formatMillis(time)));
    }

    @Test
    public void aDecentDriverFinishesEveryCircuitWithEveryCarWellInsideThePresetTimes() throws Exception {
        for (int car = 1; car <= 4; car++) {
            for (int circuit = 1; circuit <= 6; circuit++) {
                race(car, circuit);
                GameCanvas.countdownStep = 4;
                Driver driver = new Driver(hud, Driver.DECENT);
                // Driver chooses each frame's keys from the race state. Each race gets at most
                // 2000 frames (80 s) to reach state 6, and its time must fall between 40 and 60 s.
                for (int i = 0; i < 2000 && hud.raceState != 6; i++)
                    frames(1, driver.keys(hud));
                String race = "car " + car + " on circuit " + circuit + ": " + GameState.raceTimeMs + " ms";
                assertEquals(race, 6, hud.raceState);
                assertTrue(race, GameState.raceTimeMs > 40000 && GameState.raceTimeMs < 60000);
            }
        }
    }

    @Test
    public void carWithNoWheelOnTheGroundFor76FramesIsPutBackOnItsTile() throws Exception {
        // Car 2 on circuit 4 is put on tile 2 and lifted 80 units. After 75 frames it is still
        // above 20. The 76th frame returns it to the tile's centre (100 units per cell, within
        // 0.5), and one second later every wheel touches the road again.
        race(2, 4);
        moveToTile(1);
        moveToTile(2);
        Checkpoint curve = (Checkpoint) GameState.segments.elementAt(2);
        hud.car.chassis.position.y += 80 << 16;
        GameCanvas.countdownStep = 4;
        frames(75, 0);
        assertTrue("still falling", hud.car.chassis.position.y > 20 << 16);
        frames(1, 0);
        assertEquals(curve.posX / 128 * 100.0, x(), 0.5);
        assertEquals(curve.posZ / 128 * 100.0, z(), 0.5);
        frames(25, 0);
        assertEquals("back on the road", 0, SteeringBody.failCount);
    }
}
