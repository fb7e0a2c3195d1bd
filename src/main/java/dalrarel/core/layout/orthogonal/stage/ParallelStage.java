package dalrarel.core.layout.orthogonal.stage;

import java.util.HashMap;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;

/**
 * The shape stage that keeps parallel edges parallel: while enabled, every edge from the same
 * source to the same target as an edge before it takes that edge's shape.
 */
public class ParallelStage implements ShapeAssigner {
    private ShapeGraph shapeGraph;
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShapeGraph(ShapeGraph shapeGraph) {
        this.shapeGraph = shapeGraph;
    }

    public void assignShapes() {
        if (!enabled) {
            return;
        }
        // Keyed by the ordered pair of ends, so an edge back from the target to the source is not
        // parallel. Lists compare by content, so a fresh list finds the entry.
        HashMap first = new HashMap();
        for (EdgeCursor ec = shapeGraph.getGraph().edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            java.util.List ends = java.util.Arrays.asList(new Object[] {e.source(), e.target()});
            Edge before = (Edge) first.get(ends);
            if (before == null) {
                first.put(ends, e);
            } else if (shapeGraph.getShape(before) != null) {
                shapeGraph.setShape(e, shapeGraph.getShape(before));
                // The reverse dart is kept in step, so both darts describe the same path.
                shapeGraph.updateReverseShape(e);
            }
        }
    }
}
