package dalrarel.core.layout.orthogonal.cluster.routing;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;

/**
 * The order in which the edges that cross group borders are cut.
 */
public class ClusterEdgeOrder {
    private ClusterEdgeOrder() {
    }

    /**
     * The edges of the graph whose ends lie in different groups, the edges that cross the most
     * group borders first, and otherwise in the order of the graph.
     */
    public static EdgeList order(Graph graph, final HierarchyInfo hierarchy) {
        EdgeList crossing = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Edges within one group, between top-level nodes, or with an end outside the
            // hierarchy cross no border and are left out.
            if (borders(hierarchy, ec.edge()) > 0) {
                crossing.add(ec.edge());
            }
        }
        Object[] edges = crossing.toArray(new Object[crossing.size()]);
        // Arrays.sort on objects is stable, so equal counts keep graph order. The counts are
        // computed again in every comparison.
        Arrays.sort(edges, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Descending by count. Counts are bounded by the nesting depth, so the subtraction
                // cannot overflow.
                return borders(hierarchy, (Edge) o2) - borders(hierarchy, (Edge) o1);
            }
        });
        EdgeList result = new EdgeList();
        for (int i = 0; i < edges.length; i++) {
            result.add(edges[i]);
        }
        return result;
    }

    /** The number of group borders between the ends of the edge. */
    static int borders(HierarchyInfo hierarchy, Edge e) {
        ClusterNode s = hierarchy.getClusterNode(e.source());
        ClusterNode t = hierarchy.getClusterNode(e.target());
        if (s == null || t == null) {
            return 0;
        }
        int count = 0;
        // Counts the groups around the source that do not hold the target; the shared group and
        // the root are not counted. Example: a source in A inside B and a top-level target give 2.
        for (ClusterNode c = s.getParent(); c != null && !c.isRoot() && !t.isInside(c); c = c.getParent()) {
            count++;
        }
        for (ClusterNode c = t.getParent(); c != null && !c.isRoot() && !s.isInside(c); c = c.getParent()) {
            count++;
        }
        return count;
    }
}
