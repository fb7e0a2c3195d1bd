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

    /**
     * The graph the view shows.
     */
    RealizedGraph getGraph();

    /**
     * The component the graph is drawn on; it fires a "Graph2D" property change when the view
     * shows another graph.
     */
    java.awt.Component getCanvasComponent();
}
