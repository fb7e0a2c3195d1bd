package app.layout.cost;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.layout.CandidatePosition;
import dalrarel.layout.EdgeCalculator;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgePort;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Computes the candidates for an <code>EdgePort</code>.
 */
class NodeTask extends PlacementTask {
    EdgePort nodeItem;

    public NodeTask(int index, EdgePort node) {
        super(index);
        kind = PlacementTask.KIND_NODE;
        nodeItem = node;
    }

    /**
     * A skipped task gets one candidate from the current payload, or from the calculator's default
     * state when there is none. Without a calculator, result stays as it was and nothing is
     * logged. When not skipped, the calculator must be non-null.
     */
    public void route(LayoutGraph graph) {
        Object payload;
        EdgeCalculator calculator = nodeItem.getCalculator();
        payload = nodeItem.getPayload();
        Edge edge = graph.getLabelEdge(nodeItem);
        if (isSkipped()) {
            // a single candidate for the current state
            if (calculator != null) {
                if (payload == null) {
                    payload = calculator.getDefaultState();
                }
                EdgeLayout path = graph.getEdgePathObject((Object) edge);
                NodeBox sourceBox = graph.getNodeBoundsObject(edge.source());
                NodeBox targetBox = graph.getNodeBoundsObject(edge.target());
                Corner corner = calculator.computeCorner(nodeItem.getOwner(), path, sourceBox, targetBox, payload);
                CandidatePosition pos = new CandidatePosition(corner, nodeItem.getOwner(), payload, nodeItem);
                result = new Chain();
                result.add(pos);
            }
        } else {
            result = calculator.computeRoute(nodeItem, graph.getEdgePath(edge), graph.getNodeBounds(edge
                    .source()), graph.getNodeBounds(edge.target()));
        }
    }

    /**
     * Requires a calculator; resets the payload to its default state.
     */
    public void restore() {
        nodeItem.setPayload(nodeItem.getCalculator().getDefaultState());
    }

    public String toString() {
        return nodeItem.toString();
    }
}
