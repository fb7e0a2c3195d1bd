package graph.animation;

import dalrarel.core.base.EdgeCursor;

/**
 * A cursor over the bends of all edges of a graph, edge by edge in edge order.
 */
class GraphBendCursor extends BendCollector.ArrayBendCursor {
    GraphBendCursor(RealizedGraph graph) {
        super(collect(graph));
    }

    private static Object[] collect(RealizedGraph graph) {
        BendCollector all = new BendCollector();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            for (BendCursor bc = graph.edgeRealizerOf(ec.edge()).bends(); bc.ok(); bc.next()) {
                all.append(bc.bend());
            }
        }
        return all.toArray();
    }
}
