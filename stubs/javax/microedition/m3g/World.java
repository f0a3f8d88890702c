// Stand-in for the device's 3D API (JSR 184): the root group of a scene.
package javax.microedition.m3g;

public class World extends Group {
    public World() {
    }
}
