package app.planar.embedding;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.layout.planar.EdgeRouter;
import dalrarel.graph.util.DataMapAdapter;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * Inserts the outer edges of an st-embedding one by one (see {@link Partitioner}). Each edge is
 * routed through the faces with the fewest crossings; edges marked in the st-node map or the mark
 * set are crossed only where nothing else is possible. The darts of an inserted edge, or of its
 * pieces, get the edge's direction (their reverses the opposite one), and the source and sink get
 * the edge as their marked dart if they have none.
 */
public class EdgeInserter {
    private Graph2DView view;
    private EdgeTypeMap types;
    private Node sink;
    private Node source;
    private EdgeMap stNodes;
    private EdgeMap markSet;

    public EdgeInserter(Graph2DView view, EdgeTypeMap types, Node sink, Node source) {
        this.view = view;
        this.types = types;
        this.sink = sink;
        this.source = source;
    }

    public void setStNodes(EdgeMap stNodes) {
        this.stNodes = stNodes;
    }

    public void setMarkSet(EdgeMap markSet) {
        this.markSet = markSet;
    }

    /**
     * Inserts the edge unless it is drawn already, and removes it from the list of outer edges
     * still to insert. The list of inserted edges holds the augmenting edges; routing adds none.
     */
    public void insert(Edge e, EdgeList outer, EdgeList inserted) {
        // The edge leaves the outer list even when it is already drawn and nothing else happens.
        outer.remove(e);
        // An edge of the view's graph that already lies on a face is embedded already.
        if (e.getGraph() == view.getGraph() && view.getFace(e) != null) {
            return;
        }
        // Edges marked in either map, which may both be null, are the ones the router crosses only
        // as a last resort.
        new EdgeRouter(view).routeEdge(e, new DataMapAdapter() {
            public boolean getBool(Object edge) {
                return (stNodes != null && stNodes.getBool(edge))
                        || (markSet != null && markSet.getBool(edge));
            }
        });
        int direction = types.getDirection(e);
        // 1 and 2 swap, and 0 stays 0.
        int opposite = direction == 1 ? 2 : direction == 2 ? 1 : 0;
        // The child edges are the pieces the routing split the edge into; without pieces the edge
        // itself is the only dart.
        EdgeList darts = new EdgeList(view.getChildEdges(e));
        if (darts.isEmpty()) {
            darts.add(e);
        }
        for (EdgeCursor ec = darts.edges(); ec.ok(); ec.next()) {
            types.setDirection(ec.edge(), direction);
            types.setDirection(view.getReverse(ec.edge()), opposite);
        }
        // The first dart leaves one end of the edge, and the reverse of the last dart leaves the
        // other.
        mark(darts.first());
        mark(view.getReverse(darts.last()));
    }

    /** Makes an end dart the marked dart of the source or sink it leaves, if that has none. */
    private void mark(Edge d) {
        // Only an upward dart leaving the source, or a downward dart leaving the sink, is marked,
        // and an existing mark is kept.
        if (d.source() == source && types.getDirection(d) == 1 && types.getNextEdge(source) == null) {
            types.setNextEdge(source, d);
        }
        if (d.source() == sink && types.getDirection(d) == 2 && types.getPreviousEdge(sink) == null) {
            types.setPreviousEdge(sink, d);
        }
    }
}
