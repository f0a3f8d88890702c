// Stand-in for the device's 3D API (JSR 184): vertex data of a mesh. Keeps none: nothing is drawn.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public VertexBuffer() {
    }
}
