// Stand-in for the device's 3D API (JSR 184): lighting material. The game only clears it (null).
package javax.microedition.m3g;

public class Material extends Object3D {
    public Material() {
    }
}
