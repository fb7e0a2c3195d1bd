package dalrarel.core.layout.orthogonal.cluster.hierarchy;

import java.util.HashMap;

import dalrarel.core.base.Node;

/**
 * The group hierarchy of a graph: a tree of {@link ClusterNode}s whose root stands for the whole
 * graph, a group node's children being the nodes it contains.
 */
public class HierarchyInfo {
    /**
     * The root has no node and no parent, and is not in the map.
     */
    private final ClusterNode root = new ClusterNode(null, null);
    private final HashMap clusterNodes = new HashMap();

    public ClusterNode getRoot() {
        return root;
    }

    /** The cluster node of the graph node, or null. */
    public ClusterNode getClusterNode(Node node) {
        return (ClusterNode) clusterNodes.get(node);
    }

    /**
     * Makes the cluster node of a graph node below the given parent. The caller adds it to the
     * parent with {@link ClusterNode#addChild(ClusterNode)}.
     */
    public ClusterNode createClusterNode(ClusterNode parent, Node node) {
        ClusterNode child = new ClusterNode(node, parent);
        // Keyed by graph node. Another call for the same node replaces the entry.
        clusterNodes.put(node, child);
        return child;
    }
}
