package graph.animation;

import dalrarel.hull.Dimension2;

/**
 * The smallest and the largest size a node may be given, for example when the user resizes it.
 */
public interface SizeConstraintProvider {
    /**
     * A resize should keep the node between this size and getMaximumSize.
     */
    Dimension2 getMinimumSize();

    Dimension2 getMaximumSize();
}
