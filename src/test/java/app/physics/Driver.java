package app.physics;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import z.playw.pureRally3d.Mid;

/**
 * Test helper: an autopilot that drives a race only through GameState.keyState, as a player's keys
 * would: bit 8 ('4') steers left, 2 ('6') right, 4 ('8') brakes and reverses; the throttle is
 * always on. It follows the middle of the road of the loaded circuit (GameState.segments: one tile
 * per 100 m cell, straights and quarter turns of radius 50 m), brakes before curves for its pace,
 * and backs off when it is stuck against a wall.
 */
final class Driver {
    static final int RIGHT = 2, BRAKE = 4, LEFT = 8;
    static final double DECENT = 0.85;

    private final List<double[]> path = new ArrayList<double[]>(); // x, z, distance, speed limit
    private final double decel;
    private int nearest, slowTicks, reverseTicks;

    /**
     * pace scales the speed through the curves: 1.0 uses 70% of the car's grip on the surface of
     * the tile, DECENT is a driver who does not touch the walls, less is a slower driver.
     */
    Driver(GameState hud, double pace) {
        int n = GameState.segments.size();
        double[][] c = new double[n][];
        for (int i = 0; i < n; i++) {
            Checkpoint e = (Checkpoint) GameState.segments.elementAt(i);
            c[i] = new double[] {e.posX / 128 * 100.0, e.posZ / 128 * 100.0, e.kind};
        }
        double grip = hud.car.maxGrip / 65536.0 * 9.8;
        decel = 0.3 * grip;
        for (int i = 0; i < n; i++) {
            int j = Math.max(i, 1);
            double[] in = unit(c[j], c[j - 1]), out = i < n - 1 ? unit(c[i + 1], c[i]) : in;
            double surface = c[i][2] == 'A' ? 0.83 : c[i][2] == 'F' ? 0.63 : 0.43;
            boolean turn = in[0] * out[0] + in[1] * out[1] < 0.5;
            double limit = turn ? pace * Math.sqrt(0.7 * grip * surface * 50) : 1e9;
            for (int k = i == 0 ? 5 : 1; k <= 10; k++) {
                double t = k / 10.0, a = t * Math.PI / 2;
                if (turn) // quarter circle around the inner corner of the cell
                    add(c[i][0] + 50 * (out[0] - in[0] - Math.cos(a) * out[0] + Math.sin(a) * in[0]),
                        c[i][1] + 50 * (out[1] - in[1] - Math.cos(a) * out[1] + Math.sin(a) * in[1]), limit);
                else
                    add(c[i][0] + (t - 0.5) * 100 * in[0], c[i][1] + (t - 0.5) * 100 * in[1], limit);
            }
        }
        double[] dir = unit(c[n - 1], c[n - 2]);
        for (int k = 1; k <= 20; k++)
            add(c[n - 1][0] + (50 + 10 * k) * dir[0], c[n - 1][1] + (50 + 10 * k) * dir[1], 1e9);
    }

    private void add(double x, double z, double limit) {
        double[] p = path.isEmpty() ? null : path.get(path.size() - 1);
        path.add(new double[] {x, z, p == null ? 0 : p[2] + Math.hypot(x - p[0], z - p[1]), limit});
    }

    private static double[] unit(double[] a, double[] b) {
        double dx = a[0] - b[0], dz = a[1] - b[1], l = Math.hypot(dx, dz);
        return new double[] {dx / l, dz / l};
    }

    /** The keys to hold during the next frame of hud's race. */
    int keys(GameState hud) {
        Vehicle car = hud.car;
        double x = car.chassis.position.x / 65536.0, z = car.chassis.position.z / 65536.0;
        double fx = -car.chassis.getAxis(2).x, fz = -car.chassis.getAxis(2).z, fl = Math.hypot(fx, fz);
        fx /= fl;
        fz /= fl;
        double speed = (car.chassis.velocity.x * fx + car.chassis.velocity.z * fz) / 65536.0;
        for (int i = Math.max(0, nearest - 3); i < Math.min(path.size(), nearest + 15); i++)
            if (distance(i, x, z) < distance(nearest, x, z))
                nearest = i;
        double[] here = path.get(nearest);
        // pure pursuit: aim at the road a speed-dependent distance ahead
        int target = nearest;
        while (target < path.size() - 1 && path.get(target)[2] < here[2] + 10 + 0.6 * Math.abs(speed))
            target++;
        double tx = path.get(target)[0] - x, tz = path.get(target)[1] - z;
        double angle = Math.atan2(fz * tx - fx * tz, fx * tx + fz * tz); // + is to the left
        if (reverseTicks > 0) { // backing off a wall, the wheels turned the other way
            reverseTicks--;
            return BRAKE | (angle > 0 ? RIGHT : LEFT);
        }
        if (GameCanvas.countdownStep > 3 && Math.abs(speed) < 1 && ++slowTicks > 75) {
            slowTicks = 0;
            reverseTicks = 40;
        } else if (Math.abs(speed) >= 1) {
            slowTicks = 0;
        }
        double wanted = 3.5 * Math.toDegrees(Math.atan(5.2 * Math.sin(angle) / Math.hypot(tx, tz)));
        double steer = car.steerAngle / 65536.0;
        int keys = steer < wanted - 1.5 ? LEFT : steer > wanted + 1.5 ? RIGHT : 0;
        // brake when faster than the coming curves allow, or when facing the wrong way
        for (int i = nearest; i < path.size() && path.get(i)[2] < here[2] + 150; i++) {
            double[] p = path.get(i);
            if (speed * speed > p[3] * p[3] + 2 * decel * Math.max(0, p[2] - here[2] - 5))
                keys |= BRAKE;
        }
        if (Math.abs(angle) > 1.6 && speed > 5)
            keys |= BRAKE;
        return keys;
    }

    private double distance(int i, double x, double z) {
        return Math.hypot(path.get(i)[0] - x, path.get(i)[1] - z);
    }

    /** Drives the coming race at the DECENT pace; see driveToResults(double). */
    static void driveToResults() throws InterruptedException {
        driveToResults(DECENT);
    }

    /**
     * Drives the race that the MIDlet is loading or showing, from the countdown until the results
     * list replaces it (GameCanvas.state leaves 3), then lets the keys go. Keys are left alone
     * while a pause menu is open.
     */
    static void driveToResults(double pace) throws InterruptedException {
        Emulator.waitFor("the race", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 3 && Mid.game.hud != null && Mid.game.hud.carCount == 3;
            }
        }, 30000);
        Driver driver = new Driver(Mid.game.hud, pace);
        long end = System.currentTimeMillis() + 300000;
        while (GameCanvas.state == 3 && System.currentTimeMillis() < end) {
            GameState hud = Mid.game.hud;
            if (hud != null && GameCanvas.phase == 0)
                GameState.keyState = driver.keys(hud);
            Thread.sleep(20);
        }
        GameState.keyState = 0;
        assertTrue("the race ends within 300 s", GameCanvas.state != 3);
    }
}
