/*
 * Checks biconnected and connected components, reachability and cycle handling on one fixed graph.
 * The graph has two triangles that share node 2, a pendant edge 4-5 and an isolated node 6. Cycle
 * edges are then removed so that topological numbering and ranking can be verified.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

public class BccComputerTest {
    /**
     * JUnit builds a new instance for each test, so each test begins with an empty graph.
     */
    private Graph g = new Graph();
    private Node[] v = new Node[7];

    /** Two triangles 0-1-2 and 2-3-4 that share node 2, the edge 4-5, and a lone node 6. */
    private Edge[] bowtie() {
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
        }
        // Each pair is (source, target), so the triangles are directed cycles 0→1→2→0 and 2→3→4→2.
        int[][] ends = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 2}, {4, 5}};
        Edge[] e = new Edge[ends.length];
        for (int i = 0; i < ends.length; i++) {
            e[i] = g.createEdge(v[ends[i][0]], v[ends[i][1]]);
        }
        return e;
    }

    @Test
    public void biconnectedComponents() {
        Edge[] e = bowtie();
        EdgeMap comp = g.createEdgeMap();
        NodeMap articulation = g.createNodeMap();
        // Three components with edges: the two triangles and the bridge 4-5. The lone node 6 forms
        // none, and nodes 2 and 4 join components as articulation points.
        assertEquals(3, BccComputer.compute(g, comp, articulation));
        assertEquals(comp.getInt(e[0]), comp.getInt(e[2]));
        assertEquals(comp.getInt(e[3]), comp.getInt(e[5]));
        assertTrue(comp.getInt(e[0]) != comp.getInt(e[3]));
        assertTrue(articulation.getBool(v[2]));
        assertTrue(articulation.getBool(v[4]));
        assertFalse(articulation.getBool(v[0]));
        // The lists are indexed by component number, giving 3 edges for a triangle and 1 for the
        // bridge.
        EdgeList[] lists = BccComputer.toEdgeLists(g, comp, 3);
        assertEquals(3, lists[comp.getInt(e[1])].size());
        assertEquals(1, lists[comp.getInt(e[6])].size());

        NodeQueue[] sets = BccComputer.compute(g);
        assertEquals(3, sets.length);
        assertEquals(3, sets[comp.getInt(e[4])].size());
    }

    @Test
    public void connectedComponentsAndReachability() {
        Edge[] e = bowtie();
        NodeMap comp = g.createNodeMap();
        // Components are {0..5} and {6}, numbered in node order.
        assertEquals(2, BccComputer.computeComponents(g, comp));
        assertEquals(0, comp.getInt(v[5]));
        assertEquals(1, comp.getInt(v[6]));
        assertFalse(BccComputer.isConnected(g));

        // along the edge directions 0 reaches 1 in one step and 2 in two
        assertEquals(2, BccComputer.reachableNodes(g, new NodeQueue(v[0]), 1).size());
        // Without a step limit, 0 reaches all of 0 to 5 along the directed edges but never the
        // isolated 6.
        assertEquals(6, BccComputer.reachableNodes(g, new NodeQueue(v[0]), Integer.MAX_VALUE).size());

        boolean[] forbidden = new boolean[e.length];
        // With 2→3 and 4→2 forbidden, the search from 0 stops at 2.
        forbidden[3] = true;
        forbidden[5] = true;
        boolean[] reached = new boolean[7];
        BccComputer.markReachableNodes(g, v[0], false, forbidden, reached);
        assertArrayEquals(new boolean[] {true, true, true, false, false, false, false}, reached);
    }

    @Test
    public void cycleEdgesAndTopologicalOrder() {
        bowtie();
        int[] number = new int[7];
        // The directed cycles make topological numbering fail.
        assertFalse(GraphAlgorithms.topologicalNumbering(g, number));
        EdgeList cycleEdges = BccComputer.findCycleEdges(g);
        // Breaking the two cycles takes one edge from each.
        assertEquals(2, cycleEdges.size());
        while (!cycleEdges.isEmpty()) {
            g.removeEdge(cycleEdges.pop());
        }
        assertTrue(GraphAlgorithms.topologicalNumbering(g, number));
        int[] rank = new int[7];
        GraphAlgorithms.rankNodes(g, rank);
        Edge[] edges = g.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            assertTrue(number[edges[i].source().index()] < number[edges[i].target().index()]);
            // After the cycle edges are removed, the number rises along every edge and the rank
            // falls.
            assertTrue(rank[edges[i].source().index()] > rank[edges[i].target().index()]);
        }
        NodeQueue order = GraphAlgorithms.topologicalOrder(g);
        assertEquals(7, order.size());
        for (int i = 0; i < 7; i++) {
            // The topological order lists the nodes by increasing number.
            assertEquals(i, number[((Node) order.get(i)).index()]);
        }
    }
}
