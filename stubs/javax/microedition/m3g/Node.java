/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    void copyTo(Transformable t) {
        super.copyTo(t);
        ((Node) t).renderingEnabled = renderingEnabled;
    }
}
