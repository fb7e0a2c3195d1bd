package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

public class ClusterSplitterTest {

    @Test
    public void clustersAreIndependentSetsCoveringEveryNodeOnce() {
        // a star with centre 0 and leaves 1-3, and the edge 3-4
        Graph g = new Graph();
        Node[] v = new Node[5];
        for (int i = 0; i < 5; i++) {
            v[i] = g.createNode();
        }
        for (int i = 1; i < 4; i++) {
            g.createEdge(v[0], v[i]);
        }
        g.createEdge(v[3], v[4]);
        NodeQueue[] clusters = ClusterSplitter.splitIntoClusters(g);
        // the leaves of lowest degree go first: 1, 2 and 4; then 0 and 3 are left, joined by an edge
        assertEquals(3, clusters.length);
        assertEquals(3, clusters[0].size());
        assertTrue(clusters[0].contains(v[1]) && clusters[0].contains(v[2]) && clusters[0].contains(v[4]));
        int total = 0;
        for (int i = 0; i < clusters.length; i++) {
            for (NodeCursor nc = clusters[i].nodes(); nc.ok(); nc.next()) {
                for (NodeCursor nb = nc.node().neighbors(); nb.ok(); nb.next()) {
                    // No neighbour of a cluster member may sit in the same cluster, so each
                    // cluster is an independent set.
                    assertFalse(clusters[i].contains(nb.node()));
                }
            }
            total += clusters[i].size();
        }
        // The sizes 3 + 1 + 1 add up to the 5 nodes, so no node is left out.
        assertEquals(5, total);
        // the hidden nodes and edges are back
        assertEquals(5, g.nodeCount());
        assertEquals(4, g.edgeCount());
    }
}
