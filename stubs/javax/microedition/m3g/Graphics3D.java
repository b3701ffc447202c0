/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public final class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private Camera camera;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        // Only a Graphics is accepted as the target in this stub, unlike M3G, which also binds an
        // Image2D.
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("target must be an lcdui Graphics");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        bound();
    }

    /**
     * The transform is dropped in this stub, unlike M3G, which keeps it as the camera's position.
     */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public void render(World world) {
        bound();
        if (world.activeCamera == null) {
            throw new IllegalStateException("world has no active camera");
        }
    }

    public void render(Node node, Transform transform) {
        bound();
        if (node == null) {
            throw new NullPointerException("node is null");
        }
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        bound();
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException("vertices, triangles or appearance is null");
        }
    }

    private void bound() {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
