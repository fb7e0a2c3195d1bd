package dalrarel.core.base;

/**
 * A map that holds values of any kind per edge of a graph. Created by
 * {@link Graph#createEdgeMap()} and released by {@link Graph#disposeEdgeMap(EdgeMap)}.
 */
public interface EdgeMap extends DataMap, DataAcceptor {
}
