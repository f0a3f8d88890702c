// Stand-in for the device's 3D API (JSR 184): the clear colour (0xAARRGGBB) of the render target.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color = 0x00000000;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}
