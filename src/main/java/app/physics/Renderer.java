/*
 * Draws a frame with M3G. render binds the Graphics3D singleton to a Graphics target, clears it
 * with bg, sets the camera from cam and draws the single node given to setNode; release unbinds
 * the target afterward. Nothing is bound or drawn while cam is null.
 */
package app.physics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;

public final class Renderer {
    private Graphics3D g3d = null;

    /** Cámara actual. */
    public CameraRig cam = null;

    /** Fondo con el que se limpia la pantalla. */
    public Background bg = new Background();

    /** Un solo nodo (ej. skybox) renderizado. */
    private MeshNode skyboxNode;

    // Buffers estáticos de trabajo
    private static int[] tmpFixed = new int[16];
    private static FixedVec3 tmpVec = new FixedVec3();
    private static Matrix tmpMatrix = new Matrix();

    public Renderer(int screenW, int screenH) {
        bg.setColor(0x00000000);
        g3d = Graphics3D.getInstance();
    }

    public final void setBackgroundColor(int rgb) {
        bg.setColor(rgb);
    }

    private void renderMesh(MeshModel model, Matrix xform) {
        Mesh mesh = model.mesh;
        for (int s = 0; s < mesh.getSubmeshCount(); s++) {
            g3d.render(mesh.getVertexBuffer(), mesh.getIndexBuffer(s), mesh.getAppearance(s), xform.t);
        }
    }

    public final void renderNode(MeshNode node) {
        renderMesh(node.mesh, node.transform);
    }

    public final void render(Graphics g) {
        if (cam == null) {
            return;
        }

        // Binds with a depth buffer and no hints; the binding stays until release is called, so
        // each render that binds must be followed by release.
        g3d.bindTarget(g, true, 0);
        g3d.clear(bg);
        g3d.setCamera(cam.cameraHolder.camera, cam.cameraHolder.transform);

        drawCurrentNode();
    }

    public final void setNode(MeshNode node) {
        skyboxNode = node;
        if (skyboxNode != null) {
            // Sin prueba ni escritura de profundidad
            skyboxNode.mesh.mesh.getAppearance(0).getCompositingMode().setDepthTestEnable(false);
            skyboxNode.mesh.mesh.getAppearance(0).getCompositingMode().setDepthWriteEnable(false);

            skyboxNode.mesh.mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
        }
    }

    private void drawCurrentNode() {
        if (skyboxNode == null) {
            return;
        }

        // The camera's fov and far clip are saved and passed back to setPerspective after the
        // draw, so the temporary projection affects only this node.
        int prevFov = cam.fov;
        int prevFar = cam.farClip;

        cam.setProjection(cam.nearClip, Integer.MAX_VALUE, 4259840, false);
        cam.viewTransform.toFixed(tmpFixed);
        Matrix.extractTranslation(tmpFixed, tmpVec);
        // Only the translation of the view transform is kept, so the node is centred on the camera
        // position and does not turn with the view.
        tmpMatrix.setTranslation(tmpVec.x, tmpVec.y, tmpVec.z);

        skyboxNode.setTransform(tmpMatrix);
        renderNode(skyboxNode);

        cam.setPerspective(cam.nearClip, prevFar, prevFov);
    }

    /** Libera el destino de dibujo. */
    public final void release() {
        g3d.releaseTarget();
    }
}
