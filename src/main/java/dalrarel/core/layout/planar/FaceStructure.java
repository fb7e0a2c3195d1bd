package dalrarel.core.layout.planar;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.GraphListener;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * Keeps the edges of a graph in its planar embedding while the embedding is built. Between
 * {@link #embed()} and {@link #commit()} it notes every edge that leaves the graph (a
 * planarization hides the edges it cannot draw without crossings); {@link #commit()} routes those
 * that are still missing back into the finished embedding, crossing other edges where they must.
 */
public class FaceStructure implements GraphListener {
    private Graph2DView view;
    private Graph graph;
    private EdgeList removed = new EdgeList();

    public FaceStructure(Graph2DView view) {
        this.view = view;
        this.graph = view.getGraph();
    }

    /** Starts noting the edges that leave the graph. */
    public void embed() {
        removed.clear();
        // Stays registered until commit, so an embed without a commit keeps noting removals.
        graph.addGraphListener(this);
    }

    public void onEvent(GraphEvent event) {
        if (event.getType() == GraphEvent.POST_EDGE_REMOVAL) {
            // Every removal is noted, even of edges that come back later; commit filters the list.
            removed.add(event.getData());
        }
    }

    /**
     * Stops noting and routes the noted edges that are not in the graph, not drawn by pieces and
     * not made by the view, back into the embedding.
     */
    public void commit() {
        // Unregistered before routing, so the edges the router removes are not noted again.
        graph.removeGraphListener(this);
        EdgeList missing = new EdgeList();
        for (EdgeCursor ec = removed.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Skips edges back in the graph, darts the view made, edges already drawn by pieces,
            // edges with an end outside the graph, and edges noted more than once.
            if (e.getGraph() == null && !view.isMarked(e) && view.getMappedEdge(e) == null
                    && e.source().getGraph() == graph && e.target().getGraph() == graph
                    && !missing.contains(e)) {
                missing.add(e);
            }
        }
        removed.clear();
        // The router needs faces. They are computed only when the view has no outer face yet.
        if (!view.hasOuterFace()) {
            view.calcFaces();
        }
        new EdgeRouter(view).route(missing);
    }
}
