/*
 * Tests the min-cost-flow solver on three nodes whose graph, capacity, cost, supply and flow maps
 * are fields, so JUnit builds fresh ones for each test. The edge helper creates an edge and
 * records its capacity and cost. The tests cover a negative-cost cycle with no supplies, rejection
 * of bad bounds through both solve overloads, and infeasible supplies that must throw while the
 * graph keeps its two edges.
 */
package dalrarel.mincost;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.BoundsException;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

public class MinCostFlowTest {
    private Graph g = new Graph();
    private Node a = g.createNode(), b = g.createNode(), c = g.createNode();
    private EdgeMap upper = g.createEdgeMap();
    private EdgeMap cost = g.createEdgeMap();
    private NodeMap supply = g.createNodeMap();
    private EdgeMap flow = g.createEdgeMap();

    /**
     * Parameter c is the cost and hides the node field c inside this method.
     */
    private Edge edge(Node v, Node w, int cap, int c) {
        Edge e = g.createEdge(v, w);
        upper.setInt(e, cap);
        cost.setInt(e, c);
        return e;
    }

    @Test
    public void negativeCostCycleIsSaturated() {
        // One unit around a-b-c-a costs -3 + 1 + 1 = -1; bc's capacity 1 allows only one unit, so
        // the optimum is -1.
        Edge ab = edge(a, b, 2, -3), bc = edge(b, c, 1, 1), ca = edge(c, a, 3, 1);
        NodeMap potential = g.createNodeMap();
        // no supplies, but one unit around a-b-c-a costs -1
        assertEquals(-1, new MinCostFlow().solve(g, upper, cost, supply, flow, potential));
        assertEquals(1, flow.getInt(ab));
        assertEquals(1, flow.getInt(bc));
        assertEquals(1, flow.getInt(ca));
        assertSame(a, ab.source());
    }

    @Test
    public void badCapacitiesAreRejected() {
        // A negative capacity must raise BoundsException.
        Edge ab = edge(a, b, -1, 0);
        try {
            new MinCostFlow().solve(g, upper, cost, supply, flow, null);
            fail();
        } catch (BoundsException expected) {
        }
        upper.setInt(ab, 1);
        EdgeMap lower = g.createEdgeMap();
        // A lower bound of 2 above the upper bound of 1 must also be rejected; this overload takes
        // the lower map before the upper one.
        lower.setInt(ab, 2);
        try {
            new MinCostFlow().solve(g, lower, upper, cost, supply, flow, null);
            fail();
        } catch (BoundsException expected) {
        }
    }

    @Test
    public void infeasibleSuppliesFailAndLeaveTheGraph() {
        // a-b carries at most 1 unit, but a must send 2 to c, so no feasible flow exists.
        edge(a, b, 1, 1);
        edge(b, c, 5, 1);
        supply.setInt(a, 2);
        supply.setInt(c, -2);
        try {
            new MinCostFlow().solve(g, upper, cost, supply, flow, null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Internal error: no feasible flow found!", expected.getMessage());
        }
        // After the failure the graph still holds exactly its two edges.
        assertEquals(2, g.edgeCount());
    }
}
