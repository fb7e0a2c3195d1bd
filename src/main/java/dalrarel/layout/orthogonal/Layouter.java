package dalrarel.layout.orthogonal;

/**
 * A step that works on a planar view: it computes or changes the embedding of the view's graph.
 */
public interface Layouter {
    /** Runs the step on the view. */
    void layout(Graph2DView view);
}
