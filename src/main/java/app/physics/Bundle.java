package app.physics;

import java.util.Vector;

/**
 * Holds the given segment, element and event vectors by reference; nothing is copied.
 */
public final class Bundle {
    public Vector segments;
    public Vector elements;
    public Vector events;

    public Bundle(Vector segments, Vector elements, Vector events) {
        this.segments = segments;
        this.elements = elements;
        this.events = events;
    }
}
