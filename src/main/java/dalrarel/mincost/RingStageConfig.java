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
 * The mapping of the ring (tree) styles: the graph is laid out as it is, and with alignment 1 the
 * drawing is then mirrored top to bottom, so that the tree grows upward.
 */
public class RingStageConfig implements MappingStage {
    private short alignment;
    private Graph2DView view;

    public void setAlignment(short alignment) {
        this.alignment = alignment;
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

    public void undo() {
        if (alignment == 1) {
            mirror((LayoutGraph) view.getGraph(), false);
        }
    }

    /**
     * Mirrors a drawing at the vertical axis (x to -x) or at the horizontal one (y to -y): node
     * centers, bends and edge end points (kept as offsets from the node centers).
     */
    static void mirror(LayoutGraph graph, boolean horizontal) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Chain bends = new Chain();
            for (ChainNode cell = graph.getPointList(e).firstCell(); cell != null; cell = cell.next()) {
                bends.add(flip((Corner) cell.getInfo(), horizontal));
            }
            graph.setPath(e, bends);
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
            graph.setCenter(v, flip(graph.getCenter(v), horizontal));
        }
    }

    private static Corner flip(Corner p, boolean horizontal) {
        return horizontal ? new Corner(-p.getX(), p.getY()) : new Corner(p.getX(), -p.getY());
    }
}
