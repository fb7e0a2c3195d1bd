package dalrarel.samelayer.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

public class OrthogonalRouterTest {

    /**
     * The out-edges of a node leave its bottom side, spread evenly in the order of their targets;
     * an edge with an east port constraint leaves the east side.
     */
    @Test
    public void portsAreSpreadByTargetOrder() {
        DefaultGraph g = new DefaultGraph();
        LayerOrdererTest.Data data = new LayerOrdererTest.Data();
        LayerList layers = new LayerList();
        Node n = g.createNode();
        data.add(n, 0, layers);
        // Every box is 30 by 20, so its sides lie 15 and 10 from the centre.
        g.getNodeLayout(n).setSize(30, 20);
        Node[] t = new Node[4];
        for (int i = 0; i < t.length; i++) {
            t[i] = g.createNode();
            data.add(t[i], 1, layers);
            g.getNodeLayout(t[i]).setSize(30, 20);
        }
        // Created out of target order, so the ports must follow the targets, not the creation
        // order.
        Edge e2 = g.createEdge(n, t[2]);
        Edge e0 = g.createEdge(n, t[0]);
        Edge e1 = g.createEdge(n, t[1]);
        Edge east = g.createEdge(n, t[3]);
        // The east edge stays off the bottom side, so only three edges share it.
        data.getEdgeData(east).setSourcePortConstraint(PortConstraint.of(PortConstraint.EAST));

        OrthogonalRouter router = new OrthogonalRouter();
        router.setOrdering(new SameLayerEdgeSupport(data, new SameLayerEdgeSupportTest.Inserter(data)));
        // No node has extra port costs.
        router.setCostModel(new CostModel() {
            public boolean hasExtraCosts(Node node) {
                return false;
            }

            public PortCosts getExtraCosts(LayoutGraph graph, Node node) {
                return null;
            }
        });
        router.routeEdges(g, layers, data, new SameLayerEdgeSupportTest.Inserter(data));

        // three edges share the 30 wide bottom side: 10 apart, 5 from the ends
        assertEquals(new Corner(-10, 10), g.getSourcePoint(e0));
        assertEquals(new Corner(0, 10), g.getSourcePoint(e1));
        assertEquals(new Corner(10, 10), g.getSourcePoint(e2));
        // (15, 0) is the middle of the east side, half the width of 30 from the centre.
        assertEquals(new Corner(15, 0), g.getSourcePoint(east));
        // each target has one edge, entering at the middle of its top side
        assertEquals(new Corner(0, -10), g.getTargetPoint(e1));
    }
}
