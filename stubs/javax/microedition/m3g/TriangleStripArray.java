/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/** Implicit indices firstIndex, firstIndex + 1, ... split into strips of the given lengths. */
public class TriangleStripArray extends IndexBuffer {
    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if (stripLengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
        }
        if (firstIndex < 0 || firstIndex + total > 65535) {
            throw new IllegalArgumentException("indices out of range");
        }
        this.firstIndex = firstIndex;
        this.stripLengths = new int[stripLengths.length];
        System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
    }
}
