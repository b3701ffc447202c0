/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException("camera is null");
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Object3D copy() {
        World w = (World) copyInto(new World());
        w.activeCamera = activeCamera;
        w.background = background;
        return w;
    }
}
