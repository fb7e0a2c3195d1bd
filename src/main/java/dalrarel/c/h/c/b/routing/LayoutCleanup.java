package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;

/**
 * Cleans up after routing: the pieces of each changed edge are linked again in the order of its
 * path, and the temporary twins of the pieces leave the graph and the edge orders.
 */
class LayoutCleanup {
    private final LayoutContext context;

    LayoutCleanup(LayoutContext context) {
        this.context = context;
    }

    /** Cleans up the given edges (and the pieces of those that were routed). */
    void cleanup(EdgeList edges) {
        Graph graph = context.getGraph();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            EdgeList path = context.getPath(edge);
            // An edge that was never routed is its own path, so its own twin is still removed.
            if (path == null) {
                path = new EdgeList(edge);
            } else if (context.isModified(edge)) {
                Edge previous = null;
                for (EdgeCursor pc = path.edges(); pc.ok(); pc.next()) {
                    if (previous != null) {
                        context.setNext(previous, pc.edge());
                    }
                    previous = pc.edge();
                }
            }
            for (EdgeCursor pc = path.edges(); pc.ok(); pc.next()) {
                Edge twin = context.getReverse(pc.edge());
                // Only temporary twins of this graph are removed; twins belonging to another graph
                // are left alone.
                if (twin != null && context.isTemporary(twin) && twin.getGraph() == graph) {
                    // The twin leaves its source's edge order before the graph, so the order never
                    // lists an edge that is gone.
                    context.getEdgeOrder(twin.source()).remove(twin);
                    graph.removeEdge(twin);
                }
            }
        }
    }
}
