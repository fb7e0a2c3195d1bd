package dalrarel.core.base;

import java.util.Iterator;

/**
 * A read-only view of a graph whose nodes and edges are arbitrary objects.
 */
public interface GraphModel {
    /** The node objects. */
    Iterator nodeObjects();

    /** The edge objects. */
    Iterator edgeObjects();

    /** The source node object of an edge object. */
    Object getSource(Object edge);

    /** The target node object of an edge object. */
    Object getTarget(Object edge);

    /** The data map registered under the key, or null. */
    DataMap getDataMap(Object key);

    /** The keys of all registered data maps. */
    Object[] getDataMapKeys();
}
