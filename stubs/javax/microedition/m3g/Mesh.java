/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/**
 * The public constructor runs this private one before its null check, so a null vertices or
 * submesh still ends in NullPointerException, as in M3G.
 */
public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
        if (vertices == null || submesh == null) {
            throw new NullPointerException("vertices or submesh is null");
        }
    }

    /**
     * M3G makes this array constructor public and validates its arguments; here it is private and
     * checks nothing.
     */
    private Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /** Shares the vertex and index buffers and the Appearance objects; the array is new. */
    Object3D copy() {
        Appearance[] a = new Appearance[appearances.length];
        System.arraycopy(appearances, 0, a, 0, a.length);
        Mesh m = new Mesh(vertices, submeshes, a);
        copyTo(m);
        return m;
    }
}
