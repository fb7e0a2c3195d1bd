/*
 * Stores one arbitrary value per node in a HashMap and serves it through DataProvider. It accepts
 * only Node objects, and get returns null for any node never put.
 */
package dalrarel.router.ortho;

import java.util.HashMap;

import dalrarel.core.base.Node;
import dalrarel.graph.util.DataProvider;


class NodeDataMap extends DataProvider {
    private HashMap nodeValues = new HashMap();

    public NodeDataMap() {}
    
    public boolean accepts(Object o) {
        if (o instanceof Node) {
            return true;
        }
        return false;
    }

    public Object get(Object nodeKey) {
        return nodeValues.get(nodeKey);
    }

    public void put(Node nodeKey, Object value) {
        nodeValues.put(nodeKey,value);
    }
    
}
