package graph.animation;

import dalrarel.core.base.Edge;

/**
 * An item of a view that stands for an edge.
 */
public interface ItemRef {
    Edge getEdge();
}
