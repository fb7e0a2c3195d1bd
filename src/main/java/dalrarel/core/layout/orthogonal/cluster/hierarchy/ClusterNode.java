package dalrarel.core.layout.orthogonal.cluster.hierarchy;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Node;

/**
 * A node of the group hierarchy that stands for a graph node: a group (with the nodes it contains
 * as children) or a plain node (a leaf). The root stands for no node.
 */
public class ClusterNode implements HierarchyNode {
    private final Node node;
    private final ClusterNode parent;
    /**
     * Keeps children in the order they were added, which children() returns.
     */
    private final Chain children = new Chain();

    ClusterNode(Node node, ClusterNode parent) {
        this.node = node;
        this.parent = parent;
    }

    /** The graph node, or null for the root. */
    public Node getNode() {
        return node;
    }

    /** The parent, or null for the root. */
    public ClusterNode getParent() {
        return parent;
    }

    /**
     * The cluster that holds the nodes inside this one: the node itself, whose children are the
     * nodes its group contains.
     */
    public HierarchyNode getChild() {
        // Returns itself: a cluster node doubles as the cluster of its contents.
        return this;
    }

    /** Adds a child made by {@link HierarchyInfo#createClusterNode(ClusterNode, Node)}. */
    public void addChild(ClusterNode child) {
        children.add(child);
    }

    public boolean isRoot() {
        // Only the root is made without a parent.
        return parent == null;
    }

    public boolean isLeaf() {
        // A group node that contains no nodes counts as a leaf too.
        return children.isEmpty();
    }

    public Cursor2 children() {
        return children.cursor();
    }

    /** Whether this node lies inside the given one (or is it). */
    public boolean isInside(ClusterNode other) {
        // Walks the parents, so the cost is the depth. A node counts as inside itself.
        for (ClusterNode c = this; c != null; c = c.parent) {
            if (c == other) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return "ClusterNode[" + node + "]";
    }
}
