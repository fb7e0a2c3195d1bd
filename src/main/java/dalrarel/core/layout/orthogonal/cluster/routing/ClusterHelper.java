package dalrarel.core.layout.orthogonal.cluster.routing;

import java.util.ArrayList;

import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;
import dalrarel.layout.LayoutGraph;

/**
 * Preparations of a {@link ClusterGraph} for the split of its group nodes.
 */
public class ClusterHelper {
    private ClusterHelper() {
    }

    /**
     * Makes sure that every group is crossed by at least two edges, so that its border gets at
     * least two dummy nodes and a border edge between them: where fewer registered edges cross it,
     * an edge from a new dummy node inside the group to a new dummy node outside it is added and
     * registered. The dummy nodes have no extent and are removed with the routing graph.
     */
    public static void insertDummies(ClusterGraph graph) {
        HierarchyInfo hierarchy = graph.getHierarchy();
        ArrayList groups = new ArrayList();
        collectGroups(hierarchy.getRoot(), groups);
        LayoutGraph layout = (LayoutGraph) graph.getGraph();
        for (int i = 0; i < groups.size(); i++) {
            ClusterNode group = (ClusterNode) groups.get(i);
            // Only registered split edges are counted; other edges between the same nodes do not
            // help the group.
            int crossing = 0;
            for (EdgeCursor ec = graph.getEdgesToSplit().edges(); ec.ok(); ec.next()) {
                if (crosses(hierarchy, ec.edge(), group)) {
                    crossing++;
                }
            }
            // Tops the count up to two: a group crossed by none gets two new edges, by one gets
            // one, by two or more gets none.
            for (; crossing < 2; crossing++) {
                Node inner = layout.createNode();
                layout.setSize(inner, 0.0, 0.0);
                graph.addNode(inner);
                // The inner dummy becomes a child of the group, so crosses() sees it inside the
                // group.
                group.addChild(hierarchy.createClusterNode(group, inner));
                Node outer = layout.createNode();
                layout.setSize(outer, 0.0, 0.0);
                graph.addNode(outer);
                ClusterNode parent = group.getParent();
                // The outer dummy goes into the group's parent, beside the group rather than at
                // the root, so it stays inside the same ancestors as the group.
                parent.addChild(hierarchy.createClusterNode(parent, outer));
                graph.registerSplitEdge(layout.createEdge(inner, outer));
            }
        }
    }

    /**
     * Collects the groups in preorder, parents before their inner groups. The start node itself
     * and all leaves are left out.
     */
    private static void collectGroups(ClusterNode node, ArrayList groups) {
        for (Cursor2 c = node.children(); c.ok(); c.next()) {
            ClusterNode child = (ClusterNode) c.current();
            if (!child.isLeaf()) {
                groups.add(child);
                collectGroups(child, groups);
            }
        }
    }

    /** Whether exactly one end of the edge lies inside the group. */
    static boolean crosses(HierarchyInfo hierarchy, Edge e, ClusterNode group) {
        ClusterNode s = hierarchy.getClusterNode(e.source());
        ClusterNode t = hierarchy.getClusterNode(e.target());
        // The group's own cluster node counts as outside it, and so does an end without a cluster
        // node.
        boolean sIn = s != null && s != group && s.isInside(group);
        boolean tIn = t != null && t != group && t.isInside(group);
        // An edge with both ends inside, or both outside, does not cross.
        return sIn != tIn;
    }

    /**
     * Sets up the edge orders of the routing graph: every node of the graph gets its outgoing
     * edges, in the order of the graph, as its edge order. The given edges are the input edges;
     * they need no other preparation.
     */
    public static void prepareEdges(ClusterGraph graph, EdgeList edges) {
        Graph g = graph.getGraph();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Only outgoing edges are listed, so an edge appears in the order of its source only.
            graph.setEdgeOrder(nc.node(), new EdgeList(nc.node().outEdges()));
        }
    }
}
