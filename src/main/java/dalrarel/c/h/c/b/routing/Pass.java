package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;
import dalrarel.graph.util.GraphTransaction;

/**
 * One pass of routing over the routing tree: while an inner routing node is entered, the graph
 * shows only the nodes of its children, and leaving it shows the whole graph again. The steps
 * prepare, initialize, start, finish, restore and cleanup frame the pass; only prepare, restore
 * and cleanup have work to do here.
 */
class Pass {
    private final Graph graph;
    private final NodeMap nodeMap;
    private GraphTransaction hidden;

    Pass(Graph graph, NodeMap nodeMap) {
        this.graph = graph;
        this.nodeMap = nodeMap;
    }

    void prepare() {
        // Each pass gets one fresh transaction: enter hides nodes into it, while leave and restore
        // show them again, so prepare must run before the first enter.
        hidden = new GraphTransaction(graph);
    }

    void initialize() {
    }

    void start() {
    }

    /** Hides every node that is not a child of the routing node. */
    void enter(RoutingNode routingNode) {
        Node[] nodes = graph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            RoutingNode r = nodeMap.getRoutingNode(nodes[i]);
            // Only direct children of the entered node stay visible; grandchildren and nodes with
            // no routing node are hidden too.
            if (r == null || r.getParent() != routingNode) {
                hidden.hide(nodes[i]);
            }
        }
    }

    /** Shows the nodes hidden by {@link #enter(RoutingNode)} again. */
    void leave(RoutingNode routingNode) {
        hidden.restore();
    }

    void finish() {
    }

    /** Shows whatever is still hidden. */
    void restore() {
        hidden.restore();
    }

    void cleanup() {
        // After cleanup, enter, leave and restore need a new prepare first.
        hidden = null;
    }
}
