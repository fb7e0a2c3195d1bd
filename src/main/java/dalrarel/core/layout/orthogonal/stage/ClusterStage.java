package dalrarel.core.layout.orthogonal.stage;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;

/**
 * Shapes the edges of a layered graph (see {@link dalrarel.layout.orthogonal.GroupLayerer}): an
 * edge runs straight up, or straight down if the edge map marks it as running against the
 * layers; its reverse dart gets the reversed shape. At most the limit of edges is shaped; the
 * others are left to the router.
 */
public class ClusterStage implements ShapeAssigner {
    private ShapeGraph shapeGraph;
    private EdgeMap edgeMap;
    private int limit = Integer.MAX_VALUE;
    private int spacing;

    /** The edges (true) that run against the layers. */
    public void setEdgeMap(EdgeMap edgeMap) {
        this.edgeMap = edgeMap;
    }

    /** The largest number of edges to shape. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** The distance of the segments of grouped edges, in pixels. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setShapeGraph(ShapeGraph shapeGraph) {
        this.shapeGraph = shapeGraph;
    }

    public void assignShapes() {
        int shaped = 0;
        // The limit counts only edges that get a shape, so marked edges that are skipped use none
        // of it. A limit of zero or less shapes nothing.
        for (EdgeCursor ec = shapeGraph.getGraph().edges(); ec.ok() && shaped < limit; ec.next()) {
            Edge e = ec.edge();
            if (shapeGraph.getView().isMarked(e)) {
                continue;
            }
            // Without an edge map, every edge runs up.
            shapeGraph.setShape(e, edgeMap != null && edgeMap.getBool(e) ? "_" : "^");
            // This must follow setShape so that the reverse dart mirrors the new shape, not the
            // old one.
            shapeGraph.updateReverseShape(e);
            shaped++;
        }
    }
}
