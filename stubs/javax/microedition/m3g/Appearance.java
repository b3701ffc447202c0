/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /** Texture units of the stand-in (M3G guarantees at least one). */
    static final int TEXTURE_UNITS = 2;

    private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[checkUnit(index)] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[checkUnit(index)];
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    static int checkUnit(int index) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("texture unit " + index);
        }
        return index;
    }
}
