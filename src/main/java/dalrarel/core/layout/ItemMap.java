package dalrarel.core.layout;

import java.util.HashMap;

import dalrarel.layout.EdgeLayout;
import dalrarel.layout.NodeBox;

/**
 * Boxes of nodes and paths of edges kept apart from a graph, for instance positions tried out
 * before they are applied.
 */
public class ItemMap {
    /**
     * Keyed by the graph's node and edge objects; putting a key again replaces its layout.
     */
    private final HashMap nodeLayouts = new HashMap();
    private final HashMap edgeLayouts = new HashMap();

    public void setNodeLayout(Object node, NodeBox box) {
        nodeLayouts.put(node, box);
    }

    public void setEdgeLayout(Object edge, EdgeLayout path) {
        edgeLayouts.put(edge, path);
    }
}
