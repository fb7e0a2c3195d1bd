package dalrarel.core.base;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends Cursor2 {
    /** The node the cursor is on. */
    Node node();
}
