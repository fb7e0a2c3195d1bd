/*
 * Builds the candidate positions for one edge label, placed relative to its edge's path and both
 * end node boxes, and can reset the label's parameter to its model's default. route stores them in
 * the inherited result chain: a skipped task gets one candidate for the current or default
 * parameter, and any other task gets the chain the model computes from the edge layout and the
 * source and target boxes.
 */
package app.layout.cost;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.layout.CandidatePosition;
import dalrarel.layout.EdgeCalculator;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Computes the candidates for an <code>EdgeLabelLayout</code>.
 */
public class NodeTask extends PlacementTask {
    EdgeLabelLayout nodeItem;

    public NodeTask(int index, EdgeLabelLayout node) {
        super(index);
        kind = PlacementTask.KIND_NODE;
        nodeItem = node;
    }

    public void route(LayoutGraph graph) {
        Object payload;
        EdgeCalculator calculator = nodeItem.getModel();
        payload = nodeItem.getParameter();
        Edge edge = graph.getLabelEdge(nodeItem);
        // Unlike the node-label task, a skipped task with no model is passed over without a
        // warning, leaving result unchanged.
        if (isSkipped()) {
            // a single candidate for the current state
            if (calculator != null) {
                if (payload == null) {
                    payload = calculator.getDefaultState();
                }
                EdgeLayout path = graph.getEdgeLayoutOf(edge);
                NodeBox sourceBox = graph.getNodeLayout(edge.source());
                NodeBox targetBox = graph.getNodeLayout(edge.target());
                Corner corner = calculator.computeEndpoint(nodeItem.getSize(), path, sourceBox, targetBox, payload);
                CandidatePosition pos = new CandidatePosition(corner, nodeItem.getSize(), payload, nodeItem);
                result = new Chain();
                result.add(pos);
            }
        } else {
            result = calculator.computePath(nodeItem, graph.getEdgeLayout(edge), graph.getNodeLayout(edge
                    .source()), graph.getNodeLayout(edge.target()));
        }
    }

    /**
     * restore dereferences the model, so it needs a label whose model is set.
     */
    public void restore() {
        nodeItem.setParameter(nodeItem.getModel().getDefaultState());
    }

    public String toString() {
        return nodeItem.toString();
    }
}
