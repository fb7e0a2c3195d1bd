package dalrarel.core.base;

/**
 * A bidirectional cursor over a sequence of objects. A cursor is either on an element
 * ({@link #ok()}) or has left the sequence at one of its ends.
 */
public interface Cursor2 {
    /** Whether the cursor is on an element. */
    boolean ok();

    /** Moves to the next element. */
    void next();

    /** Moves to the previous element. */
    void prev();

    /** The element the cursor is on, or null if it is not on one. */
    Object current();

    /** Moves to the first element. */
    void toFirst();

    /** Moves to the last element. */
    void toLast();

    /** The number of elements in the sequence. */
    int size();
}
