package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Keeps a spanning forest of the graph, found breadth first, which is planar, and takes the other
 * edges out to be routed.
 * <p>
 * Stand-in: the plainest planar part of the graph, a forest.
 */
class BasicAlgorithm implements Algorithm {
    private EdgeList result;

    public void run(LayoutContext context) {
        Graph graph = context.getGraph();
        // These flags are indexed by node and edge index, so the indices must lie in 0..count-1.
        boolean[] reached = new boolean[graph.nodeCount()];
        boolean[] kept = new boolean[graph.edgeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!reached[nc.node().index()]) {
                // The root is marked here because grow marks only the nodes it adds.
                reached[nc.node().index()] = true;
                grow(nc.node(), reached, kept);
            }
        }
        result = new EdgeList();
        // The edges that are not kept are collected from an array first and removed only
        // afterwards, so removing does not disturb the walk over the graph's edges.
        Edge[] edges = graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            if (!kept[edges[i].index()]) {
                result.add(edges[i]);
            }
        }
        for (EdgeCursor ec = result.edges(); ec.ok(); ec.next()) {
            graph.removeEdge(ec.edge());
        }
    }

    /**
     * Marks the edges of a tree from the root that reaches the nodes not reached before. Breadth
     * first here.
     */
    void grow(Node root, boolean[] reached, boolean[] kept) {
        NodeQueue queue = new NodeQueue();
        // The caller has already marked the root, so it is never queued twice.
        queue.add(root);
        while (!queue.isEmpty()) {
            Node v = queue.pop();
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                // opposite gives the other end whatever the direction, so the forest ignores edge
                // direction. A self-loop leads back to v, which is already reached, so it is never
                // kept.
                Node w = ec.edge().opposite(v);
                if (!reached[w.index()]) {
                    reached[w.index()] = true;
                    kept[ec.edge().index()] = true;
                    queue.add(w);
                }
            }
        }
    }

    public EdgeList getResult() {
        return result;
    }
}
