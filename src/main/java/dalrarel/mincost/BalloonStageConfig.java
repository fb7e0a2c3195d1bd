package dalrarel.mincost;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;

/**
 * The shape stage of the balloon styles: while enabled, every edge without a shape runs straight
 * away from its source, upward, and its reverse dart downward.
 */
public class BalloonStageConfig implements ShapeAssigner {
    private ShapeGraph shapeGraph;
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShapeGraph(ShapeGraph shapeGraph) {
        this.shapeGraph = shapeGraph;
    }

    public void assignShapes() {
        // A disabled stage leaves every shape as it is.
        if (!enabled) {
            return;
        }
        for (EdgeCursor ec = shapeGraph.getGraph().edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Edges that already have a shape keep it, and edges marked in the view are skipped.
            if (shapeGraph.getShape(e) == null && !shapeGraph.getView().isMarked(e)) {
                shapeGraph.setShape(e, "^");
                // The reverse dart is updated right after each change so that it matches the new
                // shape.
                shapeGraph.updateReverseShape(e);
            }
        }
    }
}
