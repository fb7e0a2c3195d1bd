package dalrarel.core.layout.orthogonal.stage;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;

/**
 * The default router: every dart without a shape whose reverse dart has one gets the reversed
 * shape, so that both darts of an edge describe the same path.
 */
public class DefaultLayouter implements Layouter {
    /**
     * Set by init and dropped by release; the shapes are completed during init alone.
     */
    private ShapeGraph graph;

    public void init(ShapeGraph graph) {
        this.graph = graph;
        for (EdgeCursor ec = graph.getGraph().edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge r = graph.getReverseEdge(e);
            // Only a dart without a shape is filled, so shapes set earlier stay. A dart whose
            // reverse also lacks a shape stays without one.
            if (graph.getShape(e) == null && r != null && graph.getShape(r) != null) {
                graph.setShape(e, ShapeGraph.reverseShape(graph.getShape(r)));
            }
        }
    }

    public void release() {
        graph = null;
    }
}
