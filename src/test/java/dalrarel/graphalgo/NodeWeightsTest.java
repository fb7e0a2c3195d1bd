/*
 * Checks that NodeWeights gives each node the inverse of the sum of its distances to the others,
 * with edge lengths or with hop counts, and with or without edge directions.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

public class NodeWeightsTest {

    @Test
    public void weightIsTheInverseOfTheDistanceSum() {
        // the path a - b - c with lengths 1 and 3
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        EdgeMap len = g.createEdgeMap();
        len.setDouble(g.createEdge(a, b), 1);
        len.setDouble(g.createEdge(c, b), 3);
        NodeMap weight = g.createNodeMap();
        NodeWeights.assignNormalizedWeights(g, weight, len, false);
        // Edge directions are ignored here. The distance sums are a 1 + 4 = 5, b 1 + 3 = 4 and c 3
        // + 4 = 7.
        assertEquals(1.0 / 5, weight.getDouble(a), 1e-9);
        assertEquals(1.0 / 4, weight.getDouble(b), 1e-9);
        assertEquals(1.0 / 7, weight.getDouble(c), 1e-9);

        // hop distances
        NodeWeights.assignInverseRowSums(g, weight, false);
        // Each edge counts as 1: a has 1 + 2 = 3 and b has 1 + 1 = 2.
        assertEquals(1.0 / 3, weight.getDouble(a), 1e-9);
        assertEquals(1.0 / 2, weight.getDouble(b), 1e-9);
        // along the edge directions nothing is reached from b
        NodeWeights.assignInverseRowSums(g, weight, true);
        // Both edges point into b, so b reaches nothing and gets weight 0 rather than an infinite
        // value.
        assertEquals(0, weight.getDouble(b), 0);
    }
}
