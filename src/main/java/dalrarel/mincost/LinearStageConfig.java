package dalrarel.mincost;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.orthogonal.pipeline.MappingStage;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * The mapping of the linear styles: the graph is laid out as it is, and the drawing is then
 * turned into its orientation: 2 mirrors it left to right, 3 mirrors it top to bottom, any other
 * value keeps it.
 */
public class LinearStageConfig implements MappingStage {
    /**
     * Only 2 and 3 change the drawing; the field starts at 0, which keeps the drawing as it is.
     */
    private short orientation;
    private Graph2DView view;

    public void setOrientation(short orientation) {
        this.orientation = orientation;
    }

    public void setGraphView(Graph2DView view) {
        this.view = view;
    }

    public void setLocalIndex(int localIndex) {
    }

    public void applySplit() {
    }

    public Graph2DView getResult() {
        return view;
    }

    /**
     * Runs after the layout: the graph was laid out unmirrored, and only the finished drawing is
     * turned here. The view must have been set and must hold a LayoutGraph, or the cast fails.
     */
    public void undo() {
        LayoutGraph graph = (LayoutGraph) view.getGraph();
        if (orientation == 2) {
            mirror(graph, true);
        } else if (orientation == 3) {
            mirror(graph, false);
        }
    }

    /**
     * Mirrors a drawing at the vertical axis (x to -x) or at the horizontal one (y to -y): node
     * centers, bends and edge end points (kept as offsets from the node centers).
     */
    private static void mirror(LayoutGraph graph, boolean horizontal) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // A new chain is built and set as a whole, rather than moving the points in place.
            Chain bends = new Chain();
            for (ChainNode cell = graph.getPointList(e).firstCell(); cell != null; cell = cell.next()) {
                bends.add(flip((Corner) cell.getInfo(), horizontal));
            }
            graph.setPath(e, bends);
            // End points are offsets from the node centers, so flipping the offset keeps them on
            // the mirrored node. A null end point is left null.
            Corner s = graph.getSourcePoint(e);
            Corner t = graph.getTargetPoint(e);
            if (s != null) {
                graph.setSourcePoint(e, flip(s, horizontal));
            }
            if (t != null) {
                graph.setTargetPoint(e, flip(t, horizontal));
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            // Only the center moves and the size stays, so each box is mirrored as a whole.
            graph.setCenter(v, flip(graph.getCenter(v), horizontal));
        }
    }

    /**
     * A new point is returned and p is left as it is. Example: (3, 5) becomes (-3, 5) when
     * horizontal, or (3, -5) otherwise.
     */
    private static Corner flip(Corner p, boolean horizontal) {
        return horizontal ? new Corner(-p.getX(), p.getY()) : new Corner(p.getX(), -p.getY());
    }
}
