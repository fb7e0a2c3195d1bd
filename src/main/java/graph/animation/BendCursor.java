package graph.animation;

import dalrarel.core.base.Cursor2;

/**
 * A cursor over bends.
 */
public interface BendCursor extends Cursor2 {
    /** The bend the cursor is on. */
    BendPoint bend();
}
