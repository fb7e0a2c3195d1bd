package app.planar.embedding;

import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * Splits the edges of a graph into inner edges (circle flag 0) and outer edges (circle flag 1).
 * The outer edges are the edges marked in the st-node map; they are embedded last: after the
 * inner edges are embedded, {@link #rebuild(Graph2DView, EdgeList, EdgeList)} takes them out of
 * the embedding again, so that they can be inserted around the finished inner part.
 */
public class Partitioner {
    private Graph graph;
    private DataMap circleFlags;
    private EdgeMap stNodes;

    /**
     * @param circleFlags the flags to write; must also accept values
     * @param stNodes the edges (true) that become outer edges, or null
     */
    public Partitioner(Graph graph, DataMap circleFlags, EdgeMap stNodes) {
        this.graph = graph;
        this.circleFlags = circleFlags;
        this.stNodes = stNodes;
    }

    /** Flags every edge of the graph as inner or outer edge. */
    public void partition() {
        // The cast throws ClassCastException if the map cannot take values.
        DataAcceptor flags = (DataAcceptor) circleFlags;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Without an st-node map every edge becomes an inner edge.
            flags.setInt(ec.edge(), stNodes != null && stNodes.getBool(ec.edge()) ? 1 : 0);
        }
    }

    /**
     * Takes the outer edges (and their reverse darts) out of the graph and the embedding of the
     * view, ready to be inserted again. The inner edges stay.
     */
    public void rebuild(Graph2DView view, EdgeList inner, EdgeList outer) {
        for (EdgeCursor ec = outer.edges(); ec.ok(); ec.next()) {
            // Outer edges that are not in the view's graph are skipped.
            if (ec.edge().getGraph() == view.getGraph()) {
                view.removeDarts(ec.edge());
            }
        }
    }

    /** Sets the circle flags of all edges back to 0. */
    public void reset() {
        // Every edge goes back to 0, outer edges included.
        DataAcceptor flags = (DataAcceptor) circleFlags;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            flags.setInt(ec.edge(), 0);
        }
    }
}
