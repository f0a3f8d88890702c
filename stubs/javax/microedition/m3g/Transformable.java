// Stand-in for the device's 3D API (JSR 184): an object with a local transform. Only the generic
// matrix part is kept; setTransform copies the given matrix (null means identity).
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    final Transform transform = new Transform();

    Transformable() {
    }

    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            transform.set(t);
        }
    }
}
