package dalrarel.core.algo;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;

/**
 * Spanning trees of undirected views of graphs.
 */
public class SpanningTrees {
    private SpanningTrees() {
    }

    /**
     * The edges of a spanning forest of minimum total cost (Kruskal): edges are taken cheapest
     * first, directions ignored, unless they close a cycle.
     *
     * @param costs the cost of each edge
     */
    public static EdgeList minimumSpanningTree(Graph g, final DataMap costs) {
        Edge[] edges = g.getEdgeArray();
        // Arrays.sort is stable for objects, so edges of equal cost keep their index order.
        Arrays.sort(edges, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(costs.getDouble(o1), costs.getDouble(o2));
            }
        });
        // Union-find over node indices, which run densely from 0 to nodeCount-1; each node starts
        // as its own root.
        int[] parent = new int[g.nodeCount()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        EdgeList tree = new EdgeList();
        for (int i = 0; i < edges.length; i++) {
            int a = root(parent, edges[i].source().index());
            int b = root(parent, edges[i].target().index());
            // Equal roots mean both ends already share a tree, so the edge would close a cycle;
            // self-loops never enter.
            if (a != b) {
                parent[a] = b;
                tree.add(edges[i]);
            }
        }
        return tree;
    }

    private static int root(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each visited node is hooked to its grandparent, shortening later
            // searches.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
