package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * Builds the embedding of the graph of a context before edges are routed into it: every edge
 * gets a reverse twin, so that it starts at both of its ends, and every node gets the edges that
 * start at it as its edge order, in the order of the graph.
 */
class Preprocessor {
    private Preprocessor() {
    }

    static void execute(LayoutContext context) {
        Graph graph = context.getGraph();
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            // An edge that already has a twin is skipped, so running this again makes no second
            // reverse.
            if (context.getReverse(edges[i]) == null) {
                context.createReverse(edges[i]);
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            EdgeList order = new EdgeList();
            // The order holds only the edges that start at the node, in the order of its out-edge
            // cursor.
            for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
                order.add(ec.edge());
            }
            context.setEdgeOrder(v, order);
        }
    }
}
