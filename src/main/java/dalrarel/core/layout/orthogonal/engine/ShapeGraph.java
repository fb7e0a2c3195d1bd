package dalrarel.core.layout.orthogonal.engine;

import java.util.HashMap;
import java.util.HashSet;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * The orthogonal shapes of the darts of a planar view. The shape of a dart is a string read along
 * the dart from its source: '^' a segment upward, '_' a segment downward, '&lt;' a left turn,
 * '&gt;' a right turn, '+' the place where the part shaped at the source meets the part shaped at
 * the target. The reverse dart has the reversed shape ({@link #reverseShape(String)}).
 * {@link #buildRepresentation(EdgeMap, Edge, ShapeMode)} takes the final shapes, which
 * {@link #commit()} makes the shapes of the darts; their shapes are fixed from then on.
 */
public class ShapeGraph {
    private Graph2DView view;
    /**
     * Current shapes per dart. A key may map to null (see updateReverseShape), and such a key
     * blocks restoreShapes.
     */
    private HashMap shapes = new HashMap();
    /**
     * Shapes removed by clearShape, kept until restoreShapes or cleanUp.
     */
    private HashMap cleared = new HashMap();
    /**
     * Pending final shapes from buildRepresentation; they take effect only on commit().
     */
    private HashMap representation = new HashMap();
    /**
     * Darts ever committed. Nothing here removes them, not even cleanUp().
     */
    private HashSet fixed = new HashSet();
    private Edge startEdge;
    private ShapeMode mode = ShapeMode.DEFAULT;

    public ShapeGraph(Graph2DView view) {
        this.view = view;
    }

    /** The graph of the view. */
    public Graph getGraph() {
        return view.getGraph();
    }

    public Graph2DView getView() {
        return view;
    }

    /** The shape of the dart, or null. */
    public String getShape(Edge e) {
        return (String) shapes.get(e);
    }

    public void setShape(Edge e, String shape) {
        shapes.put(e, shape);
    }

    /** Removes the shape of the dart; {@link #restoreShapes()} gives it back. */
    public void clearShape(Edge e) {
        // Only a dart that had a shape is remembered. Clearing it again does not overwrite the
        // remembered shape.
        Object shape = shapes.remove(e);
        if (shape != null) {
            cleared.put(e, shape);
        }
    }

    /** Gives every dart that has no shape the shape it had when it was cleared. */
    public void restoreShapes() {
        for (java.util.Iterator it = cleared.keySet().iterator(); it.hasNext();) {
            Edge e = (Edge) it.next();
            // A shape set after the clear wins over the remembered one.
            if (!shapes.containsKey(e)) {
                shapes.put(e, cleared.get(e));
            }
        }
        // Emptied even for darts skipped above, so their old shapes cannot come back later.
        cleared.clear();
    }

    /**
     * The reversed shape: read backwards, with up and down and with left and right turns swapped.
     * Null for null.
     */
    public static String reverseShape(String shape) {
        if (shape == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(shape.length());
        // Example: "^>_" is read as '_', '>', '^' and becomes "^<_". Characters such as '+' are
        // kept as they are.
        for (int i = shape.length() - 1; i >= 0; i--) {
            char c = shape.charAt(i);
            switch (c) {
                case '^':
                    sb.append('_');
                    break;
                case '_':
                    sb.append('^');
                    break;
                case '<':
                    sb.append('>');
                    break;
                case '>':
                    sb.append('<');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Gives the reverse dart the reversed shape of the dart. */
    public void updateReverseShape(Edge e) {
        Edge r = getReverseEdge(e);
        if (r != null) {
            // If the dart has no shape, the reverse dart gets a null entry rather than losing its
            // key.
            setShape(r, reverseShape(getShape(e)));
        }
    }

    public Edge getReverseEdge(Edge e) {
        return view.getReverse(e);
    }

    /** Whether the node is a crossing node of the view. */
    public boolean isCrossing(Node n) {
        return view.isDummy(n);
    }

    /** Whether some dart leaving the node turns, where the node is no crossing. */
    public boolean isBentNode(Node n) {
        if (isCrossing(n)) {
            return false;
        }
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            String shape = getShape(ec.edge());
            // A turn anywhere in the shape counts, not only at the node.
            if (shape != null && (shape.indexOf('<') >= 0 || shape.indexOf('>') >= 0)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the shape of the dart is fixed by a committed representation. */
    public boolean isFixed(Edge e) {
        return fixed.contains(e);
    }

    /**
     * The side of its source that the dart leaves from, after the first direction of its shape:
     * top for '^' and for darts without a shape, bottom for '_', left for '&lt;', right for '&gt;'.
     */
    public ShapeMode modeOf(Edge e) {
        String shape = getShape(e);
        if (shape != null) {
            // Characters other than the four directions (such as '+') are skipped. For example,
            // "+>^" gives RIGHT.
            for (int i = 0; i < shape.length(); i++) {
                switch (shape.charAt(i)) {
                    case '^':
                        return ShapeMode.TOP;
                    case '_':
                        return ShapeMode.BOTTOM;
                    case '<':
                        return ShapeMode.LEFT;
                    case '>':
                        return ShapeMode.RIGHT;
                    default:
                }
            }
        }
        // Also reached for a shape that holds no direction character.
        return ShapeMode.TOP;
    }

    /**
     * Takes the final shapes (a string per dart in the given map) as the representation, drawn
     * from the given start edge in the given mode.
     */
    public void buildRepresentation(EdgeMap layout, Edge start, ShapeMode mode) {
        // An earlier representation that was never committed is dropped here.
        representation.clear();
        for (EdgeCursor ec = getGraph().edges(); ec.ok(); ec.next()) {
            Object shape = layout.get(ec.edge());
            // Darts with no entry, or a non-string entry, are left out, so commit() leaves their
            // shapes as they are.
            if (shape instanceof String) {
                representation.put(ec.edge(), shape);
            }
        }
        this.startEdge = start;
        this.mode = mode;
    }

    /** Makes the shapes of the representation the shapes of their darts and fixes them. */
    public void commit() {
        // Overwrites the current shapes of these darts, whatever they were.
        shapes.putAll(representation);
        fixed.addAll(representation.keySet());
    }

    /** Drops the representation and the cleared shapes; the committed shapes stay. */
    public void cleanUp() {
        representation.clear();
        // After this, restoreShapes() brings nothing back.
        cleared.clear();
    }
}
