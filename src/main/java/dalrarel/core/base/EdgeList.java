package dalrarel.core.base;

import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends Chain {
    public EdgeList() {
    }

    public EdgeList(Edge edge) {
        add(edge);
    }

    /** A list of the edges that the cursor yields from its current position on. */
    public EdgeList(Cursor2 cursor) {
        super(cursor);
    }

    /**
     * The elements are not checked; one that is not an Edge fails only when read as an edge.
     */
    public EdgeList(Iterator it) {
        while (it.hasNext()) {
            add(it.next());
        }
    }

    /** A cursor over the edges. */
    public EdgeCursor edges() {
        // The cast holds because Chain's cursor is a ChainCursor, which is an EdgeCursor too.
        return (EdgeCursor) super.cursor();
    }

    public EdgeCursor cursor() {
        return edges();
    }

    public Edge first() {
        return (Edge) super.first();
    }

    public Edge last() {
        return (Edge) super.last();
    }

    /** Removes and returns the first edge. */
    public Edge pop() {
        return (Edge) super.pop();
    }
}
