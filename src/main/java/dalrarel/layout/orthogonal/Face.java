package dalrarel.layout.orthogonal;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;

/**
 * A face of a planar embedding (see {@link Graph2DView}): the ring of darts that bound it, in
 * the order a walk around the face meets them. Each dart ends at the node where the next one
 * starts; {@link EdgeCursor#cyclicNext()} on {@link #edges()} steps around the ring.
 */
public class Face {
    /**
     * Written only by code in this package; the view keeps its own dart-to-face map in step with
     * this list.
     */
    final EdgeList darts = new EdgeList();

    Face() {
    }

    /** The darts of this face, in ring order. */
    public EdgeCursor edges() {
        return darts.edges();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Face[");
        for (EdgeCursor ec = darts.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // The source of each dart, so the text lists the nodes around the face in walk order.
            sb.append(e.source());
            sb.append(' ');
        }
        return sb.append(']').toString();
    }
}
