package dalrarel.layout2;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.layout.LayoutGraph;

/**
 * Interface implemented by clients that perform a user-defined edge routing phase.
 */
public interface RouteComputer {
    /**
     * Computes edge routes for the given graph.
     *
     * @param graph            the graph
     * @param layerIndices     per-node data used by the routing
     * @param interlayerEdges  the edges to route
     * @return an implementation-defined result
     */
    public int computeRoute(LayoutGraph graph, NodeMap layerIndices, EdgeList interlayerEdges);
}
