package app.planar.embedding;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;

/**
 * Finds the faces of an st-embedding that are not saturated. A face is saturated when, walking
 * around it, the direction of its darts changes at exactly one source corner (both darts leave
 * the node upward) and one sink corner (both reach it upward). The darts of the other faces are
 * flagged in the partition map. Corners at nodes flagged in the order filter are not counted.
 */
public class FaceSaturator {
    private NodeMap order;
    private EdgeTypeMap types;
    private EdgeMap partition;

    /**
     * @param order nodes (true) whose corners are not counted, or null
     * @param types the directions of the darts
     * @param partition the flags to set on the darts of faces that are not saturated, or null
     */
    public FaceSaturator(NodeMap order, EdgeTypeMap types, EdgeMap partition) {
        this.order = order;
        this.types = types;
        this.partition = partition;
    }

    /** Flags the darts of the faces that are not saturated. */
    public void saturate(Graph2DView view) {
        flagFaces(view, false);
    }

    /** Clears the flags of the darts of faces that are saturated now. */
    public void resetFlags(Graph2DView view) {
        flagFaces(view, true);
    }

    /** Sets the flags of the darts of the faces that are (or are not) saturated to the opposite. */
    private void flagFaces(Graph2DView view, boolean saturated) {
        // Without a partition map, saturate and resetFlags both do nothing.
        if (partition == null) {
            return;
        }
        for (FaceCursor fc = view.faces(); fc.ok(); fc.next()) {
            // saturate only sets flags to true, and resetFlags only sets them to false.
            if (isSaturated(fc.face()) == saturated) {
                for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
                    partition.setBool(ec.edge(), !saturated);
                }
            }
        }
    }

    private boolean isSaturated(Face face) {
        int sources = 0;
        int sinks = 0;
        EdgeCursor ec = face.edges();
        // The size is taken first; cyclicNext wraps from the last dart to the first, so each
        // corner is checked once.
        int size = ec.size();
        for (int i = 0; i < size; i++) {
            Edge in = ec.edge();
            ec.cyclicNext();
            Edge out = ec.edge();
            // The corner lies at the node between the incoming and the outgoing dart.
            if (order != null && order.getBool(in.target())) {
                continue;
            }
            int dirIn = types.getDirection(in);
            if (dirIn != types.getDirection(out)) {
                // A change after an upward dart counts as a sink corner; every other change,
                // including ones with direction 0, counts as a source corner.
                if (dirIn == 1) {
                    sinks++;
                } else {
                    sources++;
                }
            }
        }
        // A face with no change of direction has no corner of either kind and is not saturated.
        return sources == 1 && sinks == 1;
    }
}
