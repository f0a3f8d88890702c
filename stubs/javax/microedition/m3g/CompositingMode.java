// Stand-in for the device's 3D API (JSR 184): blending and depth state, kept as set.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68; // REPLACE
    private float alphaThreshold;
    private boolean alphaWrite = true;
    private boolean colorWrite = true;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    public CompositingMode() {
    }

    /**
     * Stores any mode; JSR 184 throws IllegalArgumentException for an undefined one.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
