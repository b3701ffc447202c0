/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Keeps children in a Vector and sets each child's parent link; addChild refuses null, parented
 * nodes, Worlds and cycles, and duplicating a group duplicates every child.
 */
public class Group extends Node {
    private final Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        if (child.parent != null || child instanceof World) {
            throw new IllegalArgumentException("child already has a parent or is a World");
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is this group or one of its ancestors");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        if (index < 0 || index >= children.size()) {
            throw new IndexOutOfBoundsException("child " + index + " of " + children.size());
        }
        return children.elementAt(index);
    }

    Object3D copy() {
        return copyInto(new Group());
    }

    /** Copies the node state and a duplicate of every child. */
    Group copyInto(Group g) {
        copyTo(g);
        for (int i = 0; i < children.size(); i++) {
            g.addChild((Node) children.elementAt(i).duplicate());
        }
        return g;
    }
}
