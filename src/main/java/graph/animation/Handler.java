package graph.animation;

/**
 * A view that shows a {@link RealizedGraph}. The graph keeps its views in a list and tells them
 * when they must repaint.
 */
public interface Handler {
    /**
     * Repaints the whole view.
     */
    void update();

    /**
     * Repaints the given area of the graph, in graph coordinates.
     */
    void boundsChanged(double x, double y, double width, double height);
}
