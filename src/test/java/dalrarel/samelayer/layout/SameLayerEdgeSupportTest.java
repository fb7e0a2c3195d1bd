/*
 * Tests SameLayerEdgeSupport in two ways. The first is layoutEdgeGroup on three edges between two
 * stacked nodes, two going down and one coming back. The second is the sequence
 * collectSameLayerEdges, assignPortSides, clearSameLayerEdges on a single layer a, b, c. Inserter
 * is the EdgeInserter used here and by OrthogonalRouterTest: it writes port constraints into the
 * provider's PortInfo, creates plain edges on insert and refuses dummy nodes. Edge data comes from
 * LayerOrdererTest.Data, so constraints set through the inserter are the ones the assertions read
 * back.
 */
package dalrarel.samelayer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.PortConstraint;

public class SameLayerEdgeSupportTest {

    /**
     * Tolerance for comparing computed coordinates.
     */
    private static final double EPS = 1e-6;

    /** Writes port constraints into the edge data, and changes nothing else. */
    static class Inserter implements EdgeInserter {
        final LayoutDataProvider data;

        Inserter(LayoutDataProvider data) {
            this.data = data;
        }

        public Node createDummyNode(Layer layer, Edge edge) {
            // Any request for a dummy node throws, so these tests pass only if none is asked for.
            throw new UnsupportedOperationException();
        }

        public Edge insertEdge(Node s, Node t, Edge e, boolean atSource, boolean atTarget) {
            // Creates a new edge s→t in e's graph and ignores both flags. If e belongs to no
            // graph, nothing is created and null is returned.
            return e.getGraph() != null ? ((DefaultGraph) e.getGraph()).createEdge(s, t) : null;
        }

        public Edge insertReversedEdge(Node s, Node t, Edge e, boolean atSource, boolean atTarget) {
            // No reversal takes place: this makes the same s→t edge as insertEdge.
            return insertEdge(s, t, e, atSource, atTarget);
        }

        /**
         * The flag picks the end: true writes the source constraint, false the target constraint.
         */
        public PortInfo setPortConstraint(Edge edge, boolean source, PortConstraint pc) {
            PortInfo info = data.getEdgeData(edge);
            if (source) {
                info.setSourcePortConstraint(pc);
            } else {
                info.setTargetPortConstraint(pc);
            }
            return info;
        }

        public void prepareEdge(Edge edge) {
        }

        public void resetEdge(Edge edge) {
        }
    }

    /** Edges between the same two nodes get parallel tracks at least the gap apart. */
    @Test
    public void edgeGroupsGetSeparateTracks() {
        DefaultGraph g = new DefaultGraph();
        Node src = g.createNode(), tgt = g.createNode();
        g.getNodeLayout(src).setSize(30, 20);
        g.getNodeLayout(tgt).setSize(30, 20);
        // The two 30 by 20 nodes are stacked 100 apart vertically.
        g.setLocation(tgt, 0, 100);
        Edge e1 = g.createEdge(src, tgt), e2 = g.createEdge(src, tgt), back = g.createEdge(tgt, src);
        List edges = new ArrayList();
        edges.add(e1);
        edges.add(e2);
        edges.add(back);
        LayerOrdererTest.Data data = new LayerOrdererTest.Data();
        SameLayerEdgeSupport support = new SameLayerEdgeSupport(data, new Inserter(data));
        // An empty edge list yields no area.
        assertNull(support.layoutEdgeGroup(g, data, src, tgt, new ArrayList()));

        Rectangle2D.Double area = support.layoutEdgeGroup(g, data, src, tgt, edges);
        double[] x = new double[3];
        Edge[] all = {e1, e2, back};
        for (int i = 0; i < 3; i++) {
            EdgeLayout el = g.getEdgeLayout(all[i]);
            // Two points with the same x form one vertical track per edge, and that track must lie
            // within the returned area.
            assertEquals(2, el.pointCount());
            x[i] = el.getPoint(0).x;
            assertEquals(x[i], el.getPoint(1).x, EPS);
            assertTrue(area.x <= x[i] && x[i] <= area.x + area.width);
        }
        // 10 and 110 are half the height of 20 below the y locations 0 and 100 of src and tgt, the
        // nodes where e1 and back start.
        assertEquals(10, g.getEdgeLayout(e1).getPoint(0).y, EPS);
        assertEquals(110, g.getEdgeLayout(back).getPoint(0).y, EPS);
        // Checks all three pairs, so no two tracks are closer than the gap.
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                assertTrue(Math.abs(x[i] - x[j]) >= support.getDefaultGap() - EPS);
            }
        }
    }

    /**
     * A same-layer edge leaves the graph while the layers are handled; between neighbours it gets
     * a west port at its right end and an east port at its left end.
     */
    @Test
    public void sameLayerEdgesGetSidePorts() {
        DefaultGraph g = new DefaultGraph();
        LayerOrdererTest.Data data = new LayerOrdererTest.Data();
        LayerList layers = new LayerList();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Node[] layer = {a, b, c};
        for (int i = 0; i < 3; i++) {
            // The indices 0, 1, 2 put b between a and c.
            data.add(layer[i], 0, layers).setIndex(i);
        }
        // right spans a to c past b, while left joins the neighbours c and b.
        Edge right = g.createEdge(a, c);
        Edge left = g.createEdge(c, b);
        // Each edge is registered in the data of both its end nodes.
        data.getNodeData(a).addEdge(right);
        data.getNodeData(c).addEdge(right);
        data.getNodeData(c).addEdge(left);
        data.getNodeData(b).addEdge(left);
        Inserter inserter = new Inserter(data);
        SameLayerEdgeSupport support = new SameLayerEdgeSupport(data, inserter);
        support.collectSameLayerEdges(g);
        assertEquals(2, support.getSameLayerEdges().size());
        assertFalse(g.contains(right));

        final Chain row = new Chain(layers.getLayer(0).getNodes());
        // A single group of kind 0 whose chain is the whole layer; get ignores its index.
        GroupList groups = new GroupList() {
            public Group get(int index) {
                return new Group() {
                    public byte getKind() {
                        return 0;
                    }

                    public Chain getChain() {
                        return row;
                    }
                };
            }

            public int size() {
                return 1;
            }
        };
        support.assignPortSides(g, groups, data, inserter);
        // the edge between neighbours gets side ports; the one that passes b is left alone
        assertNull(data.getEdgeData(right).getSourcePortConstraint());
        // left runs from c, the right-hand node, to b, so its source gets a west port and its
        // target an east port.
        assertTrue(data.getEdgeData(left).getSourcePortConstraint().isAtWest());
        assertTrue(data.getEdgeData(left).getTargetPortConstraint().isAtEast());

        // Clearing puts both edges back into the graph and empties the collected list.
        support.clearSameLayerEdges(g);
        assertTrue(g.contains(right) && g.contains(left));
        assertEquals(0, support.getSameLayerEdges().size());
    }
}
