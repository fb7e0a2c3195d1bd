package graph.animation;

/**
 * What a {@link ConfigurableEdgeState.PathCalculator} is given besides the edge.
 */
public class PathContext {
}
