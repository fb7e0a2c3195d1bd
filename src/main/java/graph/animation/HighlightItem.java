package graph.animation;

/**
 * An item of a view that highlights an edge by its realizer.
 */
public interface HighlightItem {
    /**
     * The realizer of the edge this item highlights.
     */
    EdgeRealizer getRealizer();
}
