/*
 * Turns an LCDUI image into an RGBA M3G texture that replaces the surface colour, clamps at the
 * edges and samples the base level with nearest filtering.
 */
package app.physics;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureHolder {
    public Texture2D tex;

    public TextureHolder(Image img) {
        Image2D img2d = new Image2D(Image2D.RGBA, img);
        tex = new Texture2D(img2d);
        tex.setBlending(Texture2D.FUNC_REPLACE);
        tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
    }
}
