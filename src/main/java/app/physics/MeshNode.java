/*
 * Pairs a loaded mesh model with a transform matrix, applies the first texture and sets how its
 * first appearance draws polygons; the resource paths for meshes and images are built by appending
 * extensions.
 */
package app.physics;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.PolygonMode;

public final class MeshNode {
    public MeshModel mesh;

    /** Matriz (de nuestro tipo) para transformaciones. */
    public Matrix transform;

    public MeshNode(MeshModel mesh, TextureHolder[] textures, boolean block) {
        this.mesh = mesh;
        transform = new Matrix();
        transform.setIdentity();

        if (textures != null) {
            applyTexture(this.mesh, textures[0], block);
        }

        // Configuración de la apariencia
        Appearance app = this.mesh.mesh.getAppearance(0);
        PolygonMode poly = app.getPolygonMode();
        poly.setPerspectiveCorrectionEnable(true);
        poly.setShading(PolygonMode.SHADE_FLAT);
        poly.setCulling(PolygonMode.CULL_BACK);
    }

    private static void applyTexture(MeshModel model, TextureHolder texture, boolean isSkybox) {
        model.applyTexture(texture, isSkybox);
    }

    public static String toMeshPath(String s) {
        return s + ".m3g";
    }

    public static String toImagePath(String s) {
        return s + ".png";
    }

    public final void setTransform(Matrix tm) {
        // Copies tm's transform, so later changes to tm do not move the node.
        transform.set(tm);
    }
}
