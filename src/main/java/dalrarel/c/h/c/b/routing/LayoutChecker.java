package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;

/**
 * Checks the result of a routing run against the routing tree.
 */
class LayoutChecker {
    private LayoutChecker() {
    }

    /**
     * Accepts the graph if each of its edges stays within one level of the routing tree: its ends
     * have the same parent, or one end is the parent of the other. Nodes outside the tree are
     * not checked.
     */
    static boolean check(Graph graph, NodeMap nodeMap) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            RoutingNode s = nodeMap.getRoutingNode(e.source());
            RoutingNode t = nodeMap.getRoutingNode(e.target());
            // Edges with an end outside the tree are skipped, not rejected.
            if (s == null || t == null) {
                continue;
            }
            // For example, an edge between nodes with different parents, neither being the other's
            // parent, fails. Two ends that both have a null parent pass.
            if (s.getParent() != t.getParent() && s.getParent() != t && t.getParent() != s) {
                return false;
            }
        }
        return true;
    }
}
