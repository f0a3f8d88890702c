// Stand-in for the device's 3D API (JSR 184): a scene graph node with a parent.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;

    Node() {
    }

    /**
     * Fills out with the matrix taking points from this node's space to target's space. Returns
     * false (out untouched) when the two nodes are not in the same scene graph.
     */
    public boolean getTransformTo(Node target, Transform out) {
        Transform fromThis = new Transform();
        Transform fromTarget = new Transform();
        if (toRoot(this, fromThis) != toRoot(target, fromTarget)) {
            return false;
        }
        fromTarget.invert();
        fromTarget.postMultiply(fromThis);
        out.set(fromTarget);
        return true;
    }

    // Composes root * ... * parent * node into t and returns the root.
    private static Node toRoot(Node node, Transform t) {
        Transform tmp = new Transform();
        Node root = node;
        for (Node n = node; n != null; n = n.parent) {
            tmp.set(n.transform);
            tmp.postMultiply(t);
            t.set(tmp);
            root = n;
        }
        return root;
    }
}
