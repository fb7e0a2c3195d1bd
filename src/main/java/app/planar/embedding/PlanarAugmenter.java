package app.planar.embedding;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.layout.orthogonal.Layouter;

/**
 * Turns the graph of a planar view into an st-graph: it orders the nodes, embeds the graph and
 * inserts edges, so that the first node of the order is the only source and the last one the
 * only sink.
 */
public interface PlanarAugmenter extends Layouter {
    /** The directions of the darts, read and completed by the augmenter. */
    void setEdgeDirections(EdgeTypeMap directions);

    /** Edges (true) the augmenter should keep from crossing other edges. */
    void setPinnedEdges(EdgeMap pinnedEdges);

    /** The graph of the last run. */
    Graph getGraph();

    /** The source of the st-graph. */
    Node getStartNode();

    /** The sink of the st-graph. */
    Node getEndNode();

    /** The edges the augmenter inserted. */
    EdgeList getInsertedEdges();

    /** The edges that had no direction before the run and got one from the node order. */
    EdgeCursor getSourceEdgeCursor();
}
