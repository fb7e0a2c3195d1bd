package dalrarel.graph.util;

import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * Copies parts of a graph into another graph. How single nodes and edges are copied, and which
 * graph a copy goes into, is left to a {@link Factory}.
 */
public class GraphCopier {
    private final Factory factory;

    public GraphCopier(Factory factory) {
        this.factory = factory;
    }

    public Factory getFactory() {
        return factory;
    }

    /**
     * Creates the copies of single nodes and edges, and the graph that receives them.
     */
    public interface Factory {
        /** Creates a copy of the node in the target graph. */
        Node copyNode(Graph targetGraph, Node node);

        /** Creates a copy of the edge between the given copies of its end nodes. */
        Edge copyEdge(Graph targetGraph, Node source, Node target, Edge edge);

        /** Creates an empty graph to copy into. */
        Graph createGraph();

        /** Called before items are copied from the source graph into the target graph. */
        void preCopyGraphData(Graph sourceGraph, Graph targetGraph);

        /**
         * Called after the items are copied; the maps take each copied node and edge to its copy.
         */
        void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap);
    }
}
