// Stand-in for the device's 3D API (JSR 184): the .m3g file loader. It does not read the file: every
// load gives one World holding one Mesh (one submesh whose Appearance has a CompositingMode and a
// PolygonMode), which is what the game looks for in its models.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(new CompositingMode());
        appearance.setPolygonMode(new PolygonMode());
        World world = new World();
        world.addChild(new Mesh(new VertexBuffer(), new IndexBuffer(), appearance));
        return new Object3D[] { world };
    }
}
