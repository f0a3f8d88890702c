// Stand-in for the device's 3D API (JSR 184): culling, shading and lighting flags, kept as set.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;

    private int culling = CULL_BACK;
    private int shading = 165; // SHADE_SMOOTH
    private boolean perspectiveCorrection;
    private boolean localCameraLighting;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLighting = enable;
    }
}
