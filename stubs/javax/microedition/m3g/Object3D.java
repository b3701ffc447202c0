/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    /** Only the node classes are copied here; the game duplicates nothing else. */
    Object3D copy() {
        throw new UnsupportedOperationException("duplicate() of " + getClass().getName());
    }
}
