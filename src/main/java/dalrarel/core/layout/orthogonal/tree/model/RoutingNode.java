package dalrarel.core.layout.orthogonal.tree.model;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Node;

/**
 * A node of the routing tree: it stands for a graph node, and its children are the nodes that lie
 * inside it (the members of a cluster). The root has no parent.
 */
public class RoutingNode implements RoutingItem {
    private final Node node;
    private final RoutingNode parent;
    private final List children = new ArrayList();

    /**
     * Package-private, so outside this package routing nodes come only from NodeMap, which
     * registers them.
     */
    RoutingNode(Node node, RoutingNode parent) {
        this.node = node;
        this.parent = parent;
    }

    /** The graph node; null for a root that stands for no node. */
    public Node getNode() {
        return node;
    }

    public RoutingNode getParent() {
        return parent;
    }

    /** Adds a child made by {@link NodeMap#createChild(RoutingNode, Node)} for this node. */
    public void addChild(RoutingNode child) {
        // Duplicates are not checked; a child added twice is visited twice.
        children.add(child);
    }

    /** The children, in the order they were added. */
    List getChildren() {
        // The live list, not a copy; only this package reads it.
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public String toString() {
        return "RoutingNode[" + node + "]";
    }
}
