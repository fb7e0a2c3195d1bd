package dalrarel.core.layout.orthogonal.tree.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a routing tree.
 */
public class NodeTraversal {
    private NodeTraversal() {
    }

    /**
     * Visits every routing node of the tree, the children of a node before the node itself, so
     * the root comes last. The tree is read before the first visit, so a visitor may change it.
     */
    public static void traverse(NodeVisitor visitor, NodeMap nodeMap) {
        List order = new ArrayList();
        // The whole order is collected first, so a visitor may add or remove children without
        // disturbing the walk. Nodes added now are not visited.
        collect(nodeMap.getRoot(), order);
        for (int i = 0; i < order.size(); i++) {
            visitor.visit((RoutingItem) order.get(i));
        }
    }

    /**
     * The recursion goes as deep as the tree.
     */
    private static void collect(RoutingNode node, List order) {
        List children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            collect((RoutingNode) children.get(i), order);
        }
        order.add(node);
    }
}
