package dalrarel.core.base;

/**
 * A cursor over paths; each element is an {@link EdgeList} that holds the edges of one path in
 * order.
 */
public interface PathCursor extends Cursor2 {
}
