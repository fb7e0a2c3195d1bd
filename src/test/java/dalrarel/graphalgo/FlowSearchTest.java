/*
 * Builds one four-node network with capacities and costs, then checks min-cost flow for given
 * supplies, with and without lower bounds, the cheapest maximum flow between s and t, and a
 * maximum flow together with the marked source side of the cut. The same graph and maps back every
 * test, and FlowSearch writes its edge flows into a map the test passes in.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

public class FlowSearchTest {
    private Graph g = new Graph();
    private Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    private EdgeMap upper = g.createEdgeMap();
    private EdgeMap cost = g.createEdgeMap();
    /**
     * Field initializers run in order, so g, the nodes and both maps must exist before these edges
     * are made. The arguments are capacity, then cost.
     */
    private Edge sa = edge(s, a, 2, 1), sb = edge(s, b, 2, 2), at = edge(a, t, 1, 1);
    private Edge bt = edge(b, t, 2, 1), ab = edge(a, b, 1, 0);

    private Edge edge(Node v, Node w, int cap, int c) {
        Edge e = g.createEdge(v, w);
        upper.setInt(e, cap);
        cost.setInt(e, c);
        return e;
    }

    @Test
    public void minimumCostFlowForSupplies() {
        NodeMap supply = g.createNodeMap();
        supply.setInt(s, 3);
        supply.setInt(t, -3);
        EdgeMap flow = g.createEdgeMap();
        // s-a-t and s-a-b-t cost 2 per unit, s-b-t costs 3
        assertEquals(7, FlowSearch.computeFlowDefault(g, upper, cost, supply, flow, null));
        // sa takes 2 units at most. One unit goes s-a-t, since at is then full, and one goes
        // s-a-b-t. The third unit takes s-b-t, so the total is 2 + 2 + 3 = 7.
        assertEquals(2, flow.getInt(sa));
        assertEquals(1, flow.getInt(sb));
        assertEquals(1, flow.getInt(ab));
        assertEquals(2, flow.getInt(bt));

        // a lower bound of 2 on s-b forces a dearer flow
        EdgeMap lower = g.createEdgeMap();
        lower.setInt(sb, 2);
        // Two units must now use s-b-t at 3 each, and the third unit goes s-a-t at 2, giving 8.
        assertEquals(8, FlowSearch.computeFlow(g, lower, upper, cost, supply, flow, null));
        assertEquals(2, flow.getInt(sb));
    }

    @Test
    public void cheapestMaximumFlowBetweenTwoNodes() {
        EdgeMap flow = g.createEdgeMap();
        // Only 3 units can enter t, 1 over at and 2 over bt. The cheapest routing of those 3 units
        // costs the same 7.
        assertEquals(7, FlowSearch.computeFlowBetween(g, s, t, upper, cost, flow, null));
        assertEquals(3, flow.getInt(at) + flow.getInt(bt));
    }

    @Test
    public void maximumFlowAndCutSide() {
        EdgeMap flow = g.createEdgeMap();
        NodeMap sourceSide = g.createNodeMap();
        // 3 equals the capacity into t, and both edges into t end up full.
        assertEquals(3, FlowSearch.pathLengthAndMark(g, s, t, upper, flow, sourceSide));
        assertEquals(1, flow.getInt(at));
        assertEquals(2, flow.getInt(bt));
        // s-b keeps room for one more unit, but b-t is full
        assertTrue(sourceSide.getBool(s));
        assertTrue(sourceSide.getBool(b));
        assertFalse(sourceSide.getBool(t));
    }
}
