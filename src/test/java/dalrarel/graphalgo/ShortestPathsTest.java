/*
 * Exercises the ShortestPaths routines on small graphs built from index pairs. These cover hop
 * distances, the acyclic method, Dijkstra, Bellman-Ford, all pairs, k shortest paths, a layered
 * hop search and critical edges. Distances come back in arrays indexed by node creation order, and
 * edge lengths are passed in arrays indexed by edge creation order or in an EdgeMap.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

public class ShortestPathsTest {
    /**
     * The distance reported for nodes that cannot be reached.
     */
    private static final double INF = Double.POSITIVE_INFINITY;

    private Graph g;
    private Node[] v;

    /** Nodes 0..n-1 and the edges given as {source, target} index pairs. */
    private Edge[] build(int n, int[][] edges) {
        g = new Graph();
        v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
        }
        // e[i] is the edge of edges[i], matching the index of its length in the arrays the tests
        // pass.
        Edge[] e = new Edge[edges.length];
        for (int i = 0; i < edges.length; i++) {
            e[i] = g.createEdge(v[edges[i][0]], v[edges[i][1]]);
        }
        return e;
    }

    @Test
    public void hopDistances() {
        build(4, new int[][] {{0, 1}, {1, 2}, {3, 2}});
        double[] d = new double[4];
        ShortestPaths.hopTreeFrom(g, v[0], true, d);
        // Directed, node 3 stays unreached because its only edge, 3->2, leaves it.
        assertArrayEquals(new double[] {0, 1, 2, INF}, d, 0);
        ShortestPaths.hopTreeFrom(g, v[0], false, d);
        assertArrayEquals(new double[] {0, 1, 2, 3}, d, 0);
    }

    @Test
    public void acyclicGraphWithNegativeLengths() {
        build(4, new int[][] {{0, 1}, {0, 2}, {2, 1}, {1, 3}});
        double[] d = new double[4];
        assertTrue(ShortestPaths.tryShortestPath(g, v[0], new double[] {1, 2, -4, 1}, d));
        // Node 1 takes the negative route 0->2->1 at 2 - 4 = -2 instead of 1 over 0->1. Node 3
        // then follows at -1.
        assertArrayEquals(new double[] {0, -2, 2, -1}, d, 0);

        g.createEdge(v[3], v[0]);
        // The added edge 3->0 closes a cycle, so the acyclic method fails. The length array grows
        // to cover the fifth edge.
        assertFalse(ShortestPaths.tryShortestPath(g, v[0], new double[] {1, 2, -4, 1, 1}, d));
    }

    @Test
    public void dijkstraFromOneSourceAndBetweenTwoNodes() {
        Edge[] e = build(5, new int[][] {{0, 1}, {1, 2}, {0, 2}, {2, 3}, {4, 3}});
        double[] len = {1, 1, 5, 2, 1};
        double[] d = new double[5];
        ShortestPaths.dijkstraPotentials(g, v[0], true, len, d);
        // Node 2 comes via 1 at 2 rather than directly at 5. Node 4 only has an edge into 3, so it
        // stays unreached.
        assertArrayEquals(new double[] {0, 1, 2, 4, INF}, d, 0);
        ShortestPaths.dijkstraPotentials(g, v[0], false, len, d);
        // Ignoring directions, 4 is reached over 4->3 at 4 + 1 = 5.
        assertArrayEquals(new double[] {0, 1, 2, 4, 5}, d, 0);

        EdgeList path = ShortestPaths.findPath(g, v[0], v[3], true, len);
        // the edges come from the target back to the source
        assertArrayEquals(new Object[] {e[3], e[1], e[0]}, path.toArray(new Object[0]));
        assertEquals(4, ShortestPaths.pathCost(g, v[0], v[3], true, len, new Edge[5]), 0);
        // An unreachable target gives an infinite cost and an empty path.
        assertEquals(INF, ShortestPaths.pathCost(g, v[0], v[4], true, len, new Edge[5]), 0);
        assertTrue(ShortestPaths.findPath(g, v[0], v[4], true, len).isEmpty());
    }

    @Test
    public void bellmanFordWithNegativeCostsAndNegativeCycle() {
        build(4, new int[][] {{0, 1}, {1, 2}, {0, 2}, {2, 3}, {3, 1}});
        double[] d = new double[4];
        Edge[] pred = new Edge[4];
        // Node 2 takes 0->1->2 at 4 - 2 = 2 over the direct 3, and node 3 follows at 3. The cycle
        // 1->2->3->1 has length 1, so it is harmless.
        assertTrue(ShortestPaths.bellmanFord(g, v[0], true, new double[] {4, -2, 3, 1, 2}, d, pred));
        assertArrayEquals(new double[] {0, 4, 2, 3}, d, 0);
        // pred holds, per node index, the last edge of its shortest path.
        assertSame(v[1], pred[2].source());

        // the cycle 1 -> 2 -> 3 -> 1 now has length -1
        assertFalse(ShortestPaths.bellmanFordCheck(g, v[0], true, new double[] {4, -2, 3, 1, 0}, d));
        // negative lengths select Bellman-Ford in the automatic choice as well
        assertFalse(ShortestPaths.bellmanFordSimple(g, v[0], true, new double[] {4, -2, 3, 1, 0}, d));
    }

    @Test
    public void allPairs() {
        build(3, new int[][] {{0, 1}, {1, 2}, {0, 2}});
        double[][] dist = new double[3][3];
        assertTrue(ShortestPaths.allPairsPotentials(g, true, new double[] {2, -1, 3}, dist));
        // dist[i][j] runs from node i to node j. From 0 to 2 the path 0->1->2 at 1 beats the
        // direct 3.
        assertArrayEquals(new double[] {0, 2, 1}, dist[0], 0);
        assertArrayEquals(new double[] {INF, 0, -1}, dist[1], 0);
        assertArrayEquals(new double[] {INF, INF, 0}, dist[2], 0);
        // the temporary super source is gone again
        assertEquals(3, g.nodeCount());
        assertEquals(3, g.edgeCount());

        g.createEdge(v[2], v[1]);
        // The edge 2->1 of length 0 forms the cycle 1->2->1 of length -1, so the call fails.
        assertFalse(ShortestPaths.allPairsPotentials(g, true, new double[] {2, -1, 3, 0}, dist));
    }

    @Test
    public void kShortestPaths() {
        Edge[] e = build(4, new int[][] {{0, 1}, {1, 3}, {0, 2}, {2, 3}, {0, 3}});
        EdgeMap len = g.createEdgeMap();
        double[] l = {1, 1, 2, 2, 3};
        for (int i = 0; i < e.length; i++) {
            len.setDouble(e[i], l[i]);
        }
        // The paths from 0 to 3 cost 2 via 1, 3 directly and 4 via 2. With k = 2 the chain holds
        // the two cheapest, cheapest first.
        Chain paths = ShortestPaths.kShortestPath(g, len, v[0], v[3], 2);
        assertEquals(2, paths.size());
        assertArrayEquals(new Object[] {e[0], e[1]}, ((EdgeList) paths.first()).toArray(new Object[0]));
        assertArrayEquals(new Object[] {e[4]}, ((EdgeList) paths.last()).toArray(new Object[0]));
        // Asking for 5 yields 3, as only three paths from 0 to 3 exist.
        assertEquals(3, ShortestPaths.kShortestPathEdges(g, len, v[0], v[3], 5).size());
    }

    @Test
    public void layeredSearchFilteredToOneNode() {
        Edge[] e = build(5, new int[][] {{0, 1}, {0, 3}, {1, 2}, {3, 2}, {4, 0}});
        EdgeList tree = new EdgeList();
        NodeQueue reached = new NodeQueue();
        ShortestPaths.layeredSearch(g, v[0], null, true, 5, tree, reached);
        // Without a filter, nodes 0, 1, 3 and 2 are reached. Node 4 only has an edge into 0.
        assertEquals(4, reached.size());
        NodeMap accept = g.createNodeMap();
        accept.setBool(v[2], true);
        tree = new EdgeList();
        reached = new NodeQueue();
        ShortestPaths.layeredSearch(g, v[0], accept, true, 5, tree, reached);
        // both minimum hop paths 0-1-2 and 0-3-2; node 4 does not lie on a path from 0
        assertEquals(4, tree.size());
        // e[1] is 0->3, the first edge of the second path.
        assertTrue(tree.contains(e[1]));
        assertFalse(tree.contains(e[4]));
        assertFalse(reached.contains(v[4]));
    }

    @Test
    public void undirectedLayeredSearchTakesEachPathEdgeOnce() {
        build(3, new int[][] {{0, 1}, {1, 2}});
        NodeMap accept = g.createNodeMap();
        accept.setBool(v[2], true);
        EdgeList tree = new EdgeList();
        ShortestPaths.layeredSearch(g, v[0], accept, false, 5, tree, new NodeQueue());
        assertEquals(2, tree.size());
    }

    @Test
    public void criticalEdgesIgnoreUnreachedNodes() {
        Edge[] e = build(5, new int[][] {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {4, 1}});
        EdgeMap labels = g.createEdgeMap();
        // Both 0->1->3 and 0->2->3 are shortest, so all four of their edges are marked. Edge 4->1
        // enters a path node, but 4 is never reached from 0.
        ShortestPaths.criticalEdges(g, v[0], v[3], true, labels);
        boolean[] expected = {true, true, true, true, false};
        for (int i = 0; i < e.length; i++) {
            assertEquals("edge " + i, expected[i], labels.getBool(e[i]));
        }
    }
}
