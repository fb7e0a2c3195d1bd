package dalrarel.core.layout.planar;

import dalrarel.core.base.Edge;
import dalrarel.layout.orthogonal.Face;

/**
 * Told by a {@link dalrarel.layout.orthogonal.Graph2DView} when it replaces edges, so that values
 * kept per edge can follow them: when an edge is split into pieces (at a crossing, or by a group
 * border), when pieces are merged back into one edge, and when the faces on the two sides of an
 * edge change.
 */
public interface EdgeEventListener {
    /** The edge was replaced by the given pieces, from its source to its target. */
    void edgeSplit(Edge edge, Edge[] pieces);

    /** The given pieces were replaced by one edge. */
    void edgesMerged(Edge[] pieces, Edge edge);

    /** The faces on the two sides of the edge are being dropped. */
    void facesRestored(Edge edge, Face[] left, Face[] right);

    /** The edge now lies between the given faces. */
    void facesChanged(Edge edge, Face[] left, Face[] right);
}
