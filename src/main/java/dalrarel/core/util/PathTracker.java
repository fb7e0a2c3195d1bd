package dalrarel.core.util;

import dalrarel.core.base.Graph;

/**
 * Brackets the changes of one routing step, so that the listeners of the graph see them as one
 * block of events.
 */
public class PathTracker {
    private final Graph graph;

    public PathTracker(Graph graph) {
        this.graph = graph;
    }

    /** Opens the block. */
    public void begin() {
        // Pair every call with end(), also when the step fails, so that the block gets closed.
        graph.firePreEvent();
    }

    /** Closes the block opened by {@link #begin()}. */
    public void end() {
        graph.firePostEvent();
    }
}
