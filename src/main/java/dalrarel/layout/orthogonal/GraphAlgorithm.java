package dalrarel.layout.orthogonal;

/**
 * Base of the graph algorithms that prepare the graph of a planar view for a layouter.
 */
public abstract class GraphAlgorithm {
    /** The layouter the algorithm prepares the graph for. */
    protected Layouter layouter;

    /**
     * Stores the layouter as given, without any check on it.
     */
    protected GraphAlgorithm(Layouter layouter) {
        this.layouter = layouter;
    }
}
