package dalrarel.graph.util;

import java.util.Map;

import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;

/**
 * Node and edge maps that keep their values in a given {@link Map}, for example a weak map that
 * drops the values of items nobody else refers to.
 */
public class MapWrapper {
    private MapWrapper() {
    }

    /** A node map that keeps its values in the given map. */
    public static NodeMap nodeMap(Map values) {
        // Both methods build the same Graph.ItemMap over the given map; only the declared return
        // type differs.
        return new Graph.ItemMap(values);
    }

    /** An edge map that keeps its values in the given map. */
    public static EdgeMap edgeMap(Map values) {
        return new Graph.ItemMap(values);
    }
}
