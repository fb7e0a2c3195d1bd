package dalrarel.core.layout.orthogonal.cluster.hierarchy;

import java.util.HashMap;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.LayoutGraph;

/**
 * Builds the group hierarchy of a graph from its grouping data maps (see {@link GroupingKeys}): a
 * node lies in the group node whose id its parent id names; without those maps every node lies at
 * the top level.
 */
public class HierarchyFactory {
    private HierarchyFactory() {
    }

    public static HierarchyInfo create(LayoutGraph graph) {
        HierarchyInfo hierarchy = new HierarchyInfo();
        DataMap ids = graph.getDataMap(GroupingKeys.NODE_ID_KEY);
        DataMap parentIds = graph.getDataMap(GroupingKeys.PARENT_ID_KEY);
        HashMap byId = new HashMap();
        // Without an id map no parent can be found, so every node goes to the top level. With
        // duplicate ids, the last node in graph order wins.
        if (ids != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Object id = ids.get(nc.node());
                if (id != null) {
                    byId.put(id, nc.node());
                }
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            add(nc.node(), hierarchy, byId, parentIds);
        }
        return hierarchy;
    }

    private static ClusterNode add(Node v, HierarchyInfo hierarchy, HashMap byId, DataMap parentIds) {
        // A node added earlier, as the parent of another, is returned as it is, so each node gets
        // one cluster node.
        ClusterNode done = hierarchy.getClusterNode(v);
        if (done != null) {
            return done;
        }
        Object parentId = parentIds == null ? null : parentIds.get(v);
        // A parent id that names no node puts the node at the top level.
        Node parent = parentId == null ? null : (Node) byId.get(parentId);
        // A node that names itself as its parent goes to the top level instead of recursing.
        ClusterNode parentCluster = parent == null || parent == v ? hierarchy.getRoot()
                : add(parent, hierarchy, byId, parentIds);
        ClusterNode cluster = hierarchy.createClusterNode(parentCluster, v);
        parentCluster.addChild(cluster);
        return cluster;
    }
}
