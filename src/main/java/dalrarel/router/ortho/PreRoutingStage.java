package dalrarel.router.ortho;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Prepares the edge ends for {@link OrthogonalEdgeRouter}: an end point that lies outside its
 * node box is moved to the nearest point of the box. A strongly constrained port starts its route
 * at the present end point, so the route then starts at the node.
 */
class PreRoutingStage implements EdgeLayouter {

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // End points are offsets from the node center. A null end becomes the center, so
            // afterwards no end point is null.
            graph.setSourcePoint(edge, clamp(graph.getNodeLayout(edge.source()), graph.getSourcePoint(edge)));
            graph.setTargetPoint(edge, clamp(graph.getNodeLayout(edge.target()), graph.getTargetPoint(edge)));
        }
    }

    /**
     * The offset (from the box centre) limited to the half width and half height of the box. A
     * null offset is the centre.
     */
    private static Corner clamp(NodeBox box, Corner offset) {
        if (offset == null) {
            return new Corner(0, 0);
        }
        double halfWidth = box.getWidth() * 0.5;
        double halfHeight = box.getHeight() * 0.5;
        // Each axis is clamped alone. Example: a 40 by 20 box clamps (30, -4) to (20, -4).
        return new Corner(Math.max(-halfWidth, Math.min(halfWidth, offset.getX())),
                Math.max(-halfHeight, Math.min(halfHeight, offset.getY())));
    }
}
