package dalrarel.core.base;

/**
 * A map that holds values per node of a graph. Created by {@link Graph#createNodeMap()} and
 * released by {@link Graph#disposeNodeMap(NodeMap)}.
 */
public interface NodeMap extends DataMap, DataAcceptor {
}
