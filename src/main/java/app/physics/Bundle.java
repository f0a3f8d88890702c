package app.physics;

import java.util.Vector;

/**
 * Holds the given body, triangle and constraint vectors by reference; nothing is copied.
 */
public final class Bundle {
    public Vector bodies;
    public Vector triangles;
    public Vector constraints;

    public Bundle(Vector bodies, Vector triangles, Vector constraints) {
        this.bodies = bodies;
        this.triangles = triangles;
        this.constraints = constraints;
    }
}
