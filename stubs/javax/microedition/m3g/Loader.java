/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Does not parse M3G (the shipped .m3g files are blank placeholders). For a resource that exists,
 * returns a World whose children are textured quad Meshes with user IDs 1 to 200.
 */
public final class Loader {
    private static final int MESHES = 200;

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, new short[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
        VertexArray texCoords = new VertexArray(4, 2, 2);
        texCoords.set(0, 4, new short[] { 0, 1, 1, 1, 0, 0, 1, 0 });
        VertexArray colors = new VertexArray(4, 3, 1);
        colors.set(0, 4, new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });
        TriangleStripArray strip = new TriangleStripArray(0, new int[] { 4 });
        Image2D image = new Image2D(Image2D.RGB, 2, 2, new byte[12]);
        World world = new World();
        for (int id = 1; id <= MESHES; id++) {
            VertexBuffer vb = new VertexBuffer();
            vb.setPositions(positions, 1, null);
            vb.setTexCoords(0, texCoords, 1, null);
            vb.setColors(colors);
            Appearance appearance = new Appearance();
            appearance.setTexture(0, new Texture2D(image));
            Mesh mesh = new Mesh(vb, strip, appearance);
            mesh.setUserID(id);
            world.addChild(mesh);
        }
        return new Object3D[] { world };
    }
}
