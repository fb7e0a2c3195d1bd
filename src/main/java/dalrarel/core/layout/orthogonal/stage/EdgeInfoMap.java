package dalrarel.core.layout.orthogonal.stage;

import java.util.HashMap;

import dalrarel.core.base.Edge;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.core.layout.orthogonal.engine.ShapeMode;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * What the core stage knows per edge: the side its source is left from, whether the view made it,
 * its partner dart, and the insets at its ends: the number of grid units its first and last
 * segments keep clear of other segments.
 */
public class EdgeInfoMap {
    private Graph2DView view;
    private ShapeGraph shapes;
    /**
     * Insets are kept per edge. An edge never set reads 0, so only edges with a clearance need an
     * entry.
     */
    private HashMap sourceInsets = new HashMap();
    private HashMap targetInsets = new HashMap();

    public EdgeInfoMap(Graph2DView view, ShapeGraph shapes) {
        this.view = view;
        this.shapes = shapes;
    }

    /** The side the edge leaves its source from; the default without shapes. */
    public ShapeMode getShapeMode(Edge e) {
        // Without a shape graph, every edge reads as leaving by the default side.
        return shapes == null ? ShapeMode.DEFAULT : shapes.modeOf(e);
    }

    /** Whether the edge is a dart that the view made. */
    public boolean isDummyEdge(Edge e) {
        return view != null && view.isMarked(e);
    }

    /** The reverse dart of the edge, or the edge itself if it has none. */
    public Edge getPartner(Edge e) {
        // Without a view, or for a dart with no reverse, the edge is its own partner, so this
        // never returns null for a non-null edge.
        Edge r = view == null ? null : view.getReverse(e);
        return r == null ? e : r;
    }

    public int getSourceInset(Edge e) {
        Integer i = (Integer) sourceInsets.get(e);
        return i == null ? 0 : i.intValue();
    }

    public void setSourceInset(Edge e, int inset) {
        // A later call for the same edge replaces the earlier inset.
        sourceInsets.put(e, Integer.valueOf(inset));
    }

    public int getTargetInset(Edge e) {
        Integer i = (Integer) targetInsets.get(e);
        return i == null ? 0 : i.intValue();
    }

    public void setTargetInset(Edge e, int inset) {
        targetInsets.put(e, Integer.valueOf(inset));
    }
}
