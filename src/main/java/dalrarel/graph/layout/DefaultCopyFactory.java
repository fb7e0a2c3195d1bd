package dalrarel.graph.layout;

import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.graph.util.GraphCopier;

/**
 * Copies nodes and edges as they copy themselves ({@link Node#copy(Graph)},
 * {@link Edge#createEdge(Graph, Node, Node)}), so that a node or edge that carries data of its own
 * takes it into the copy. It copies into plain graphs.
 */
public class DefaultCopyFactory implements GraphCopier.Factory {
    public Node copyNode(Graph targetGraph, Node node) {
        return node.copy(targetGraph);
    }

    public Edge copyEdge(Graph targetGraph, Node source, Node target, Edge edge) {
        return edge.createEdge(targetGraph, source, target);
    }

    /**
     * The copy is always a plain Graph, whatever the type of the source graph.
     */
    public Graph createGraph() {
        return new Graph();
    }

    /**
     * No graph-level data is copied, neither before nor after the nodes and edges.
     */
    public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
    }

    public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap) {
    }
}
