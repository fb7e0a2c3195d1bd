/*
 * Tests two edge-routing parts: the orthogonal router on self-loops, and the orthogonal edge
 * layouter that turns a labelled edge into a bend node. The self-loop test calls the router's
 * steps in a fixed sequence (reset, channel assignment, node segments, routing), then checks each
 * loop's corners against the node box with the geometric helper predicates. The label test runs
 * routeEdges on two one-node layers, inspects the inserted bend layer, then moves the bend node
 * and calls applyPositions to see the label follow it.
 */
package dalrarel.layout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LabelLayoutKeys;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortOffset;

public class EdgeRoutingTest {

    /**
     * Tolerance shared by the box predicates, so a corner within 1e-6 of a side counts as lying on
     * it.
     */
    private static final double EPS = 1e-6;

    /** Two self-loops run orthogonally around their node, outside its box, and do not cross. */
    @Test
    public void selfLoopsAreRoutedAroundTheirNode() {
        DefaultGraph g = new DefaultGraph();
        Node n = g.createNode();
        g.setSize(n, 40, 30);
        // The box spans x 100 to 140 and y 100 to 130.
        g.setLocation(n, 100, 100);
        Edge inner = g.createEdge(n, n);
        Edge outer = g.createEdge(n, n);
        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(g, new Channels());
        assertTrue(router.hasEdges());
        router.resetEdges();
        router.assignEdgesToChannels();
        router.computeNodeSegments(n);
        router.routeAllEdges();

        NodeBox box = g.getNodeLayout(n);
        // reach[k] holds the farthest any corner of loop k gets from the box, which shows which
        // loop runs outside the other.
        double[] reach = new double[2];
        Edge[] loops = {inner, outer};
        for (int k = 0; k < 2; k++) {
            Chain path = g.getPathList(loops[k]);
            assertTrue(g.getPointList(loops[k]).size() >= 3);
            Corner first = (Corner) path.first();
            Corner last = (Corner) path.last();
            assertTrue(onBorder(box, first) && onBorder(box, last));
            // Stops at the second-to-last cell, so each segment p to q is visited once; the last
            // corner is covered only as q and by onBorder.
            for (ChainNode c = path.firstCell(); c.next() != null; c = c.next()) {
                Corner p = (Corner) c.getInfo();
                Corner q = (Corner) c.next().getInfo();
                // orthogonal segments
                assertTrue(Math.abs(p.x - q.x) < EPS || Math.abs(p.y - q.y) < EPS);
                if (c != path.firstCell()) {
                    assertFalse(inside(box, p));
                }
                reach[k] = Math.max(reach[k], distanceOutside(box, p));
            }
        }
        // the second loop goes around the first one
        assertTrue(reach[1] > reach[0]);
    }

    /**
     * Strict test with an EPS margin: with x from 100 to 140, a corner at x 100.0000005 is not
     * inside.
     */
    private static boolean inside(NodeBox b, Corner p) {
        return p.x > b.getX() + EPS && p.x < b.getX() + b.getWidth() - EPS
                && p.y > b.getY() + EPS && p.y < b.getY() + b.getHeight() - EPS;
    }

    private static boolean onBorder(NodeBox b, Corner p) {
        // True for corners that are not strictly inside and at most EPS outside, i.e. on a side
        // within tolerance.
        return !inside(b, p) && distanceOutside(b, p) < EPS;
    }

    /**
     * Takes the larger per-axis overshoot, or 0 inside; for the box above, (145, 120) gives dx =
     * max(-45, 5) = 5, dy = max(-20, -10) = -10, result 5.
     */
    private static double distanceOutside(NodeBox b, Corner p) {
        double dx = Math.max(b.getX() - p.x, p.x - (b.getX() + b.getWidth()));
        double dy = Math.max(b.getY() - p.y, p.y - (b.getY() + b.getHeight()));
        return Math.max(0, Math.max(dx, dy));
    }

    /**
     * An edge with a label gets a bend layer after its source layer; the bend node takes the
     * label's size, and the label moves with it.
     */
    @Test
    public void labelledEdgesGetBendNodes() {
        DefaultGraph g = new DefaultGraph();
        Node a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b);
        EdgeMap offsets = g.createEdgeMap();
        // The 40 and 10 here are the values later expected from getWidth2 and getHeight2 of the
        // bend node.
        PortOffset label = new PortOffset(40, 10, 0);
        offsets.set(e, new PortOffset[] {label});
        g.setProvider(LabelLayoutKeys.PORT_OFFSETS, offsets);
        // realEdges maps each bend node back to the edge it replaces; checked below with
        // assertSame.
        NodeMap realEdges = g.createNodeMap();
        OrthogonalEdgeLayouter layouter =
                new OrthogonalEdgeLayouter(g, g.createNodeMap(), realEdges, g.createEdgeMap());
        layouter.setEnabled(true);

        // Two one-node layers go in and three come out: a's layer, the new bend layer and b's
        // layer.
        NodeQueue[] parts = layouter.routeEdges(new NodeQueue[] {new NodeQueue(a), new NodeQueue(b)});
        assertEquals(3, parts.length);
        Node bend = parts[1].first();
        assertSame(e, realEdges.get(bend));
        assertFalse(g.contains(e));
        assertEquals(40, g.getWidth2(bend), EPS);
        assertEquals(10, g.getHeight2(bend), EPS);
        assertSame(b, bend.firstOutEdge().target());
        // the edge enters the bend node at the top and leaves it at the bottom
        assertEquals(new Corner(0, -5), g.getTargetPoint(bend.firstInEdge()));
        assertEquals(new Corner(0, 5), g.getSourcePoint(bend.firstOutEdge()));

        g.setLocation(bend, 200, 300);
        // With an empty edge list the label still ends at the bend node's location (200, 300).
        layouter.applyPositions(new EdgeList());
        assertEquals(200, label.getX(), EPS);
        assertEquals(300, label.getY(), EPS);
    }
}
