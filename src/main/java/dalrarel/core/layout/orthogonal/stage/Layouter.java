package dalrarel.core.layout.orthogonal.stage;

import dalrarel.core.layout.orthogonal.engine.ShapeGraph;

/**
 * A router that a {@link CrossingMinimizer} runs on the shape graph, after the shapes were
 * optimized, to complete them.
 */
public interface Layouter {
    /** Completes the shapes of the shape graph. */
    void init(ShapeGraph graph);

    /** Releases what {@link #init(ShapeGraph)} kept. */
    void release();
}
