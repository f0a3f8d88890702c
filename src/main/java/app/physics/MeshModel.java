/*
 * Loads a 3D scene from bytes with the M3G Loader, picks one mesh out of its first World, and
 * prepares that mesh to be rendered on its own. The constructor finds the World and takes either
 * the first Group child's first child or the first direct Mesh child. It passes that node to
 * attachMesh, which bakes its world-space transform into it and detaches it from its parent.
 * applyTexture needs a mesh to have been found, because it edits the mesh's first appearance in
 * place.
 */
package app.physics;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class MeshModel
{
    static
    {
        new Group();
    }

    public Mesh mesh;

    public MeshModel(byte[] data)
    {
        Object3D[] n = null;

        World world = null;

        try
        {
            n = Loader.load(data, 0);
        }
        catch (Exception ex)
        {
			ex.printStackTrace();
        }

        for (int i = 0; i < n.length; i++)
        {
            if (n[i] instanceof World)
            {
                world = (World) n[i];
                break;
            }
        }

        // Only the first child that is a Group or a Mesh is examined. The inner loop runs at most
        // once, so an empty first Group ends the search with no mesh.
        for (int i = 0; i < ((Group) world).getChildCount(); i++)
        {
            if (((Group) world).getChild(i) instanceof Group)
            {
                Group g = (Group) ((Group) world).getChild(i);
                for (int j = 0; j < g.getChildCount(); j++)
                {
                    attachMesh(world, g, j);
                    break;
                }
                break;
            }
            else if (((Group) world).getChild(i) instanceof Mesh)
            {
                attachMesh(world, null, i);
                break;
            }
        }

        if (mesh == null)
            System.out.println("No se ha podido cargar el modelo");
    }

    private void attachMesh(World world, Group g, int index)
    {
        if (g != null)
            mesh = (Mesh) g.getChild(index);
        else
            mesh = (Mesh) ((Group) world).getChild(index);

        Transform t = new Transform();
        // The transform relative to the World is copied into the mesh before removal, so it keeps
        // its placement once it has no parent.
        mesh.getTransformTo(world, t);
        mesh.setTransform(t);
        (g != null ? g : (Group) world).removeChild(mesh);
    }

    public final void applyTexture(TextureHolder texture, boolean translucent)
    {
        Appearance a;
        (a = mesh.getAppearance(0)).setTexture(0, texture.tex);
        a.setTexture(0, texture.tex);
        a.getCompositingMode().setAlphaThreshold(0.0f);
        a.getCompositingMode().setAlphaWriteEnable(true);
        a.getCompositingMode().setColorWriteEnable(true);
        (translucent ? a.getCompositingMode() : a.getCompositingMode()).setBlending(translucent ? 64 : 68);
        a.getCompositingMode().setDepthOffset(0.0F, 0.0F);
        a.getCompositingMode().setDepthTestEnable(true);
        a.getCompositingMode().setDepthWriteEnable(true);
        a.setMaterial(null);
        a.getPolygonMode().setShading(164);
        a.getPolygonMode().setLocalCameraLightingEnable(false);
    }
}
