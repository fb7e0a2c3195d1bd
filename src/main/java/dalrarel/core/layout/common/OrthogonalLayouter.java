package dalrarel.core.layout.common;

import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Gives the order in which the nodes of a graph are routed.
 * <p>
 * Stand-in: the plainest order, the nodes of the graph in graph order.
 */
public class OrthogonalLayouter {
    private Graph graph;

    /**
     * Must be called before routeNodes, which reads the graph without a null check.
     */
    public void setGraph(Graph graph) {
        this.graph = graph;
    }

    /** Appends the nodes of the graph to the queue, in the order they are to be routed. */
    public void routeNodes(NodeQueue scheduledNodes) {
        // The queue is only appended to, so nodes already in it stay ahead of these.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            scheduledNodes.add(nc.node());
        }
    }
}
