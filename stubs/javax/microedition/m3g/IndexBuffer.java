// Stand-in for the device's 3D API (JSR 184): the triangle indices of a submesh. Keeps none:
// nothing is drawn. Only the Loader stand-in makes one.
package javax.microedition.m3g;

public class IndexBuffer extends Object3D {
    IndexBuffer() {
    }
}
