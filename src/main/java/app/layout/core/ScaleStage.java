package app.layout.core;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;

/**
 * A stage that lets the next layouter work at another scale: the whole drawing (node boxes,
 * bends, edge end points) is scaled by the factor before, and back afterwards. Scaling all of it
 * alike keeps straight segments straight and boxes apart.
 */
public class ScaleStage extends AbstractEdgeRouter {
    private double factor = 1.0;

    public void setFactor(double factor) {
        this.factor = factor;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutNext(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // For example, with factor 2 a center at (10, 5) becomes (20, 10) for the next layouter,
        // and the getWidth2 value doubles.
        scale(graph, factor);
        doLayoutNext(graph);
        // Scaling back uses the reciprocal, so floating point values can differ from the input in
        // the last bits.
        scale(graph, 1.0 / factor);
    }

    private static void scale(LayoutGraph graph, double f) {
        // A factor of 1 would change nothing, so rebuilding every path is skipped.
        if (f == 1.0) {
            return;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // A new chain is built and set as a whole in place of the old point list.
            Chain bends = new Chain();
            for (ChainNode cell = graph.getPointList(e).firstCell(); cell != null; cell = cell.next()) {
                Corner p = (Corner) cell.getInfo();
                bends.add(new Corner(p.getX() * f, p.getY() * f));
            }
            graph.setPath(e, bends);
            Corner s = graph.getSourcePoint(e);
            Corner t = graph.getTargetPoint(e);
            // An end point that is null stays unset.
            if (s != null) {
                graph.setSourcePoint(e, new Corner(s.getX() * f, s.getY() * f));
            }
            if (t != null) {
                graph.setTargetPoint(e, new Corner(t.getX() * f, t.getY() * f));
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            // The center is scaled from its old value, so the box and its position scale about the
            // origin together.
            Corner c = graph.getCenter(v);
            graph.setSize(v, graph.getWidth2(v) * f, graph.getHeight2(v) * f);
            graph.setCenter(v, c.getX() * f, c.getY() * f);
        }
    }
}
