/*
 * Checks the TreeDecomposition predicates for trees, arborescences and degree limits. It also
 * checks the choice of root, centroid and center node, the reorientation of edges away from the
 * center, node heights, leaf folding into clusters, and the lowest common ancestor query. Each
 * test builds its own graph through the nodes helper.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

public class TreeDecompositionTest {
    /**
     * JUnit makes a new instance per test, so every test starts from an empty graph.
     */
    private Graph g = new Graph();

    private Node[] nodes(int n) {
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
        }
        return v;
    }

    @Test
    public void treeTests() {
        Node[] v = nodes(4);
        g.createEdge(v[0], v[1]);
        g.createEdge(v[0], v[2]);
        Edge e = g.createEdge(v[3], v[2]);
        // Node 2 has two incoming edges, from 0 and from 3, so this is no arborescence, although
        // it is acyclic.
        assertFalse(TreeDecomposition.isArborescence(g));
        assertTrue(TreeDecomposition.isAcyclic(g));
        g.reverseEdge(e);
        // After reversal the edge is 2->3, and every node but 0 has exactly one incoming edge.
        assertTrue(TreeDecomposition.isArborescence(g));
        // Nodes 0 and 2 both have the highest degree, 2.
        assertTrue(TreeDecomposition.hasMaxDegreeAtMost(g, 2));
        assertFalse(TreeDecomposition.hasMaxDegreeAtMost(g, 1));

        // a cycle and a lone node have as many edges as a tree
        Graph h = new Graph();
        Node a = h.createNode(), b = h.createNode(), c = h.createNode();
        h.createNode();
        h.createEdge(a, b);
        h.createEdge(b, c);
        h.createEdge(c, a);
        assertFalse(TreeDecomposition.isAcyclic(h));
        assertFalse(TreeDecomposition.isArborescence(h));
    }

    @Test
    public void centreOfATree() {
        // the path 0-1-2-3-4 with mixed directions, and a leaf 5 at node 3
        Node[] v = nodes(6);
        g.createEdge(v[1], v[0]);
        g.createEdge(v[1], v[2]);
        g.createEdge(v[3], v[2]);
        g.createEdge(v[4], v[3]);
        g.createEdge(v[3], v[5]);
        assertSame(v[2], TreeDecomposition.findRoot(g));
        assertSame(v[3], TreeDecomposition.findCentroid(g));
        assertSame(v[3], TreeDecomposition.findCenter(g));

        EdgeList reversed = TreeDecomposition.centerEdges(g);
        // Pointing every edge away from 3 only needs 1->2 and 4->3 turned round.
        assertEquals(2, reversed.size());
        assertEquals(0, v[3].inDegree());
        for (int i = 0; i < 6; i++) {
            assertTrue(v[i] == v[3] || v[i].inDegree() == 1);
        }
        NodeMap heights = g.createNodeMap();
        TreeDecomposition.assignWeights(g, heights);
        // Heights count nodes. The longest downward path 3-2-1-0 holds 4, and a leaf has 1.
        assertEquals(4, heights.getInt(v[3]));
        assertEquals(1, heights.getInt(v[0]));
    }

    @Test
    public void leavesFoldIntoTheirNeighbours() {
        // a triangle 0-1-2 with the chain 2-3-4 hanging at node 2
        Node[] v = nodes(5);
        g.createEdge(v[0], v[1]);
        g.createEdge(v[1], v[2]);
        g.createEdge(v[2], v[0]);
        g.createEdge(v[2], v[3]);
        g.createEdge(v[4], v[3]);
        NodeQueue[] clusters = TreeDecomposition.buildClusters(g);
        // 4 folds into 3, then 3 with what it holds into 2
        assertEquals(1, clusters.length);
        // Triangle nodes 0 and 1 belong to no cluster. The cluster lists 2 first, then the folded
        // nodes 4 and 3.
        assertArrayEquals(new Object[] {v[2], v[4], v[3]}, clusters[0].toArray(new Object[0]));
    }

    @Test
    public void lowestCommonAncestorOfANodeAndItsParent() {
        // 0 -> 1 -> 2, rooted at 0
        Node[] v = nodes(3);
        g.createEdge(v[0], v[1]);
        g.createEdge(v[1], v[2]);
        // Node 1 is the parent of 2 and counts as its own ancestor, so it is the lowest common
        // ancestor.
        assertSame(v[1], TreeDecomposition.findLowestCommonAncestor(g, v[0], true, new NodeQueue(new Node[] {v[2], v[1]})));
    }
}
