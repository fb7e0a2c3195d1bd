package graph.animation;

/**
 * Follows the animations that an {@link Animator} makes: a view that repaints after each frame and
 * is told when moving items, animated nodes and the view itself change.
 */
public interface AnimationListener extends Handler {
    /**
     * The canvas the animations run on.
     */
    OverviewPanel getCanvas();

    /**
     * A wrapper that moves a drawable along a path has been added to the graph.
     */
    void onWrapperStart(Drawable wrapper);

    /**
     * The wrapper is about to be removed from the graph.
     */
    void onWrapperEnd(Drawable wrapper);

    /**
     * Told when an animation of the node starts, as onWrapperStart is for wrappers.
     */
    void onNodeStart(NodeInfo node);

    /**
     * Told when that animation of the node ends.
     */
    void onNodeEnd(NodeInfo node);

    /**
     * The centre or the zoom of the view has changed.
     */
    void onViewChanged();
}
