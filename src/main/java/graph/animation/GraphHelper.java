package graph.animation;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Helpers for the nodes of a {@link RealizedGraph}.
 */
public class GraphHelper {
    private GraphHelper() {
    }

    /**
     * Appends the nodes of the graph that the filter accepts (all nodes for a null filter) to
     * selected if they are selected and to unselected otherwise. Both may be the same list.
     */
    public static void collectNodes(RealizedGraph graph, NodeQueue selected, NodeQueue unselected, DataMap filter) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (filter == null || filter.getBool(nc.node())) {
                if (graph.isNodeSelected(nc.node())) {
                    selected.add(nc.node());
                } else {
                    unselected.add(nc.node());
                }
            }
        }
    }
}
