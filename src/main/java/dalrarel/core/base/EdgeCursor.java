package dalrarel.core.base;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends Cursor2 {
    /** The edge the cursor is on. */
    Edge edge();

    /** Moves to the next edge; from the last edge it moves to the first. */
    void cyclicNext();

    /** Moves to the previous edge; from the first edge it moves to the last. */
    void cyclicPrev();
}
