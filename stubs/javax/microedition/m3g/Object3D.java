// Stand-in for the device's 3D API (JSR 184, javax.microedition.m3g): base of all scene objects.
package javax.microedition.m3g;

public abstract class Object3D {
    Object3D() {
    }
}
