package dalrarel.layout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeContext;
import dalrarel.layout.NodeLabelLayout;

public class NodePlacementTest {

    private static final double EPS = 1e-6;

    /** Rows a, b over c, d, e with edges a-c, a-d, b-d, b-e; b is larger than the others. */
    private static Node[] rows(DefaultGraph g, NodeQueue[] rows) {
        // Every node is 30 by 20; b is then made 50 by 40.
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSize(n[i], 30, 20);
        }
        g.setSize(n[1], 50, 40);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[0], n[3]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[1], n[4]);
        rows[0] = new NodeQueue(new Node[] {n[0], n[1]});
        rows[1] = new NodeQueue(new Node[] {n[2], n[3], n[4]});
        return n;
    }

    private static void place(DefaultGraph g, HierarchicDrawerKeys placer, NodeQueue[] rows) {
        placer.applyLayoutSettings(g.createNodeMap());
        placer.layoutNodes(g, rows, g.createNodeMap());
    }

    /** In each row the nodes keep their order, at least the node distance apart. */
    private static void assertRowsKeepOrder(DefaultGraph g, NodeQueue[] rows, double gap) {
        for (int i = 0; i < rows.length; i++) {
            Node last = null;
            for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
                if (last != null) {
                    // The right side of the previous node plus the gap must not pass the left side
                    // of the next one; EPS allows for rounding.
                    assertTrue(g.getX(last) + g.getWidth2(last) + gap <= g.getX(nc.node()) + EPS);
                }
                last = nc.node();
            }
        }
    }

    /** The flow solver places rows without overlaps, rows below each other, edges straight. */
    @Test
    public void bundlerKeepsRowOrderAndAlignsEdges() {
        DefaultGraph g = new DefaultGraph();
        NodeQueue[] rows = new NodeQueue[2];
        Node[] n = rows(g, rows);
        place(g, new EdgeBundler(), rows);
        assertRowsKeepOrder(g, rows, 20);
        // rows are 40 high and 60 apart; a centered in the first row
        assertEquals(100, g.getY(n[2]), EPS);
        // a, 20 high, shares b's centre line, so it sits 10 below the top of the 40 high row.
        assertEquals(g.getCenterY(n[1]), g.getCenterY(n[0]), EPS);
        // a-c and b-e are straight
        assertEquals(g.getCenterX(n[0]), g.getCenterX(n[2]), EPS);
        assertEquals(g.getCenterX(n[1]), g.getCenterX(n[4]), EPS);
    }

    /** A node with two out-edges is put between their targets, by a dummy that is gone after. */
    @Test
    public void bendInsertionCentersEvenFans() {
        DefaultGraph g = new DefaultGraph();
        NodeQueue[] rows = new NodeQueue[2];
        Node[] n = rows(g, rows);
        // The bend inserter wraps the bundler; the dummy it adds is gone by the end, leaving five
        // nodes and three in the lower row.
        place(g, new BendInsertingLayerer(new EdgeBundler()), rows);
        assertEquals(5, g.nodeCount());
        assertEquals(3, rows[1].size());
        // the dummy kept the border distance (5) on each side
        assertRowsKeepOrder(g, rows, 10);
        // a's out-edges go to c and d, so a is centred between them.
        double middle = (g.getCenterX(n[2]) + g.getCenterX(n[3])) / 2;
        assertEquals(middle, g.getCenterX(n[0]), EPS);
    }

    /** Rows line up on the alignment points instead of the node centers. */
    @Test
    public void alignmentPointsLineUp() {
        DefaultGraph g = new DefaultGraph();
        NodeQueue[] rows = new NodeQueue[2];
        final Node[] n = rows(g, rows);
        NodeMap offsets = g.createNodeMap();
        offsets.setDouble(n[1], 10);
        g.setProvider(AlignmentDecorator.ALIGNMENT_POINT_KEY, offsets);
        place(g, new AlignmentDecorator(new EdgeBundler()), rows);
        // With offset 10 on b, a's centre ends up 10 greater than b's.
        assertEquals(g.getCenterY(n[0]), g.getCenterY(n[1]) + 10, EPS);
        // The shift must not push b above y = 0.
        assertTrue(g.getY(n[1]) >= 0);
        assertRowsKeepOrder(g, rows, 20);
    }

    /** A node label sticking out to the left widens the gap to the left neighbour. */
    @Test
    public void labelsWidenTheGaps() {
        final NodeLabelLayout[] label = new NodeLabelLayout[1];
        DefaultGraph g = new DefaultGraph() {
            public NodeLabelLayout[] getNodeLabels(Node v) {
                // Only node index 3, d, gets the label, and only once the label has a layout.
                return label[0] != null && label[0].getLayout() != null && v.index() == 3
                        ? label : new NodeLabelLayout[0];
            }
        };
        NodeQueue[] rows = new NodeQueue[2];
        Node[] n = rows(g, rows);
        // d (30 wide at 0, 0) gets a label from x -25 to -5
        label[0] = new EdgeContext(null, null, new EdgeInfo(new Corner(-25, 0), new dalrarel.hull.Dimension2(20, 10)), n[3]);
        place(g, new WrappingLayout(new EdgeBundler()), rows);
        assertRowsKeepOrder(g, rows, 20);
        // c's right side (x + 30), plus the node distance 20 and the 25 the label reaches left of
        // d, must not pass d's left side.
        assertTrue(g.getX(n[2]) + 30 + 20 + 25 <= g.getX(n[3]) + EPS);
    }

    /** Edge gaps: tall neighbours get the lower offset, flat ones the upper offset. */
    @Test
    public void gapsDependOnNodeHeights() {
        DefaultGraph g = new DefaultGraph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        g.setSize(a, 30, 20);
        g.setSize(b, 30, 20);
        // c and d are only 0.5 high, far flatter than a and b.
        g.setSize(c, 0.5, 0.5);
        g.setSize(d, 0.5, 0.5);
        g.createEdge(b, c);
        g.createEdge(b, d);
        NodeMap spacing = g.createNodeMap();
        EdgeGap gap = new EdgeGap();
        gap.setLowerOffset(20);
        gap.setUpperOffset(5);
        gap.adjustSpacing(g, new NodeQueue[] {new NodeQueue(new Node[] {a, b, c, d})}, spacing);
        // a sits next to the 20 high b and gets 20; b and c sit next to the 0.5 high nodes and get
        // 5.
        assertEquals(20, spacing.getDouble(a), EPS);
        assertEquals(5, spacing.getDouble(b), EPS);
        assertEquals(5, spacing.getDouble(c), EPS);
    }

    /** Ports are spread evenly along the bottom and top sides in the order of the other ends. */
    @Test
    public void portsAreSpreadInNeighbourOrder() {
        DefaultGraph g = new DefaultGraph();
        Node a = g.createNode(), x = g.createNode(), y = g.createNode(), z = g.createNode();
        g.getNodeLayout(a).setSize(30, 20);
        g.createEdge(a, z);
        g.createEdge(a, x);
        g.createEdge(a, y);
        // The edges were made to z, x, y, but the lower row orders them x, y, z.
        NodeQueue[] rows = {new NodeQueue(a), new NodeQueue(new Node[] {x, y, z})};
        EdgeDistributor.assignEdgeSlots(g, rows, g.createNodeMap());
        // a is 30 wide, so three ports spaced evenly fall at 5, 15 and 25, on its bottom side at y
        // = 20.
        double[] expected = {5, 15, 25};
        int i = 0;
        // The out-edges are expected in row order x, y, z afterwards, not in the creation order z,
        // x, y.
        for (dalrarel.core.base.Edge e = a.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            assertEquals(rows[1].get(i), e.target());
            assertEquals(new Corner(expected[i], 20), g.getSourcePointAbs(e));
            assertEquals(new Corner(g.getCenterX(e.target()), 0), g.getTargetPointAbs(e));
        }
    }
}
