// Stand-in for the device's 3D API (JSR 184): a camera node keeping its projection parameters.
package javax.microedition.m3g;

public class Camera extends Node {
    private boolean parallel;
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    /**
     * Checks nothing; JSR 184 throws IllegalArgumentException here for non-positive arguments.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(false, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(true, fovy, aspectRatio, near, far);
    }

    private void setProjection(boolean parallel, float fovy, float aspectRatio, float near, float far) {
        this.parallel = parallel;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
