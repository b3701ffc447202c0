/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/**
 * Unlike M3G, arrays of different vertex counts are accepted: the game puts 7 colours on the
 * 4-vertex placeholder mesh the stand-in Loader returns.
 */
public class VertexBuffer extends Object3D {
    private VertexArray positions, normals, colors;
    private float positionScale = 1;
    private final float[] positionBias = new float[3];
    private final VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    private final float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
    private final float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][3];
    private int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    /** bias may be null (zero bias). */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        need(positions == null || positions.numComponents == 3);
        setBias(positionBias, bias, 3);
        this.positions = positions;
        positionScale = scale;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        Appearance.checkUnit(index);
        need(texCoords == null || texCoords.numComponents != 4);
        setBias(texCoordBias[index], bias, texCoords == null ? 0 : texCoords.numComponents);
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
    }

    public void setNormals(VertexArray normals) {
        need(normals == null || normals.numComponents == 3);
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        need(colors == null || colors.componentSize == 1 && colors.numComponents >= 3);
        this.colors = colors;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    private static void setBias(float[] to, float[] bias, int needed) {
        need(bias == null || bias.length >= needed);
        for (int i = 0; i < 3; i++) {
            to[i] = bias == null || i >= needed ? 0 : bias[i];
        }
    }

    private static void need(boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException("array not allowed here");
        }
    }
}
