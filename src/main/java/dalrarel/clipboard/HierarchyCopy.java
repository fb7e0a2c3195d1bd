package dalrarel.clipboard;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeFilter;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.graph.util.DataProvider;

/**
 * The nesting of the nodes of a graph: which nodes are group nodes and which node each node lies
 * in. A hierarchy registers itself on its graph, where {@link #forGraph(Graph)} finds it.
 */
public class HierarchyCopy {
    private static final Object HIERARCHY_KEY = "dalrarel.clipboard.HierarchyCopy";

    private final EdgeFilter groupFlags;
    private final EdgeFilter parents;

    public HierarchyCopy(Graph graph) {
        this.groupFlags = graph.createNodeMap();
        this.parents = graph.createNodeMap();
        graph.setProvider(HIERARCHY_KEY, new DataProvider() {
            public Object get(Object key) {
                return HierarchyCopy.this;
            }
        });
    }

    /**
     * The hierarchy of the given graph, or null.
     */
    public static HierarchyCopy forGraph(Graph graph) {
        DataMap map = graph.getDataMap(HIERARCHY_KEY);
        return map == null ? null : (HierarchyCopy) map.get(graph);
    }

    /**
     * Makes the node a group node.
     */
    public void registerNode(Node node) {
        groupFlags.setBool(node, true);
    }

    /**
     * Puts the child into the given parent node; a null parent puts it at the top level.
     */
    public void linkNodes(Node child, Node parent) {
        parents.set(child, parent);
    }

    /**
     * Tells for each node whether it is a group node.
     */
    public DataMap getNodeFilter() {
        return groupFlags;
    }

    /**
     * Gives for each node its id: the node itself.
     */
    public DataMap getIdMap() {
        return new DataProvider() {
            public Object get(Object key) {
                return key;
            }
        };
    }

    /**
     * Gives for each node the id of the node it lies in, or null at the top level.
     */
    public DataMap getParentMap() {
        return parents;
    }

    /**
     * The number of group nodes the node lies in.
     */
    public int getDepth(Node node) {
        int depth = 0;
        for (Object p = parents.get(node); p != null; p = parents.get(p)) {
            depth++;
        }
        return depth;
    }
}
