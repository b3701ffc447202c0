/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/**
 * M3G's get methods and its vertex, component count and component type getters are absent, so
 * values can be set but not read back.
 */
public class VertexArray extends Object3D {
    final int numVertices;
    final int numComponents;
    final int componentSize;
    private final byte[] bytes;
    private final short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad VertexArray size");
        }
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        check(firstVertex, numVertices, values.length, 1);
        System.arraycopy(values, 0, bytes, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        check(firstVertex, numVertices, values.length, 2);
        System.arraycopy(values, 0, shorts, firstVertex * numComponents, numVertices * numComponents);
    }

    private void check(int first, int count, int length, int size) {
        if (componentSize != size) {
            throw new IllegalStateException("component size is " + componentSize);
        }
        if (count < 0 || length < count * numComponents) {
            throw new IllegalArgumentException("too few values");
        }
        if (first < 0 || first + count > this.numVertices) {
            throw new IndexOutOfBoundsException("vertices " + first + ".." + (first + count));
        }
    }
}
