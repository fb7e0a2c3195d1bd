package dalrarel.core.layout.orthogonal.tree.model;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Node;

/**
 * The routing tree of a clustered graph: a {@link RoutingNode} for each graph node, the clusters
 * being the inner nodes. It maps each graph node to its routing node.
 */
public class NodeMap {
    private final RoutingNode root;
    private final Map routingNodes = new HashMap();

    /** A tree with a root for the given node (null if the root stands for no node). */
    public NodeMap(Node rootNode) {
        // Only the root is made here, and it has no parent.
        this.root = new RoutingNode(rootNode, null);
        if (rootNode != null) {
            // A root that stands for no node is not in the map, so getRoutingNode never returns
            // it.
            routingNodes.put(rootNode, root);
        }
    }

    public RoutingNode getRoot() {
        return root;
    }

    /** The routing node of the graph node, or null. */
    public RoutingNode getRoutingNode(Node node) {
        return (RoutingNode) routingNodes.get(node);
    }

    /**
     * Makes the routing node of a graph node with the given parent. The caller adds it to the
     * parent with {@link RoutingNode#addChild(RoutingNode)}.
     */
    public RoutingNode createChild(RoutingNode parent, Node node) {
        RoutingNode child = new RoutingNode(node, parent);
        // A second child for the same graph node replaces the map entry. The earlier routing node
        // stays in the tree if it was added.
        routingNodes.put(node, child);
        return child;
    }
}
