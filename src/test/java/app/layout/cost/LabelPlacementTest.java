package app.layout.cost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;
import dalrarel.hull.Vector2D;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.AngleLabelModel;
import dalrarel.layout.EdgeEndpointCalculator;
import dalrarel.layout.EdgeLabelLayoutImpl;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LabeledGraph;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.OffsetLabelModel;
import dalrarel.layout.SideLabelModel;

public class LabelPlacementTest {

    /**
     * Nodes A and B lie 20 apart, so A's east and B's west label candidates hit the other node;
     * C is walled in on its north, east and west sides, so only its south candidate is free; the
     * long node F lies just above the edge from D to E, so the edge label must go below the edge.
     */
    private LabeledGraph graph;
    private NodeLabelLayout[] nodeLabels;
    private NodeLabelLayout walledIn;
    private EdgeLabelLayout edgeLabel;

    private void crowdedGraph() {
        graph = new LabeledGraph();
        SideLabelModel sides = new SideLabelModel(SideLabelModel.SIDES, 4);
        // A spans x 0 to 40 and B 60 to 100, leaving 20 between them.
        Node a = graph.node(0, 0, 40, 40);
        Node b = graph.node(60, 0, 40, 40);
        Node c = graph.node(200, 0, 40, 40);
        // The east wall starts at 244 and the west wall ends at 196, leaving gaps of 4 beside C,
        // far narrower than the 30-wide label.
        graph.node(200, -40, 40, 30);
        graph.node(244, 0, 40, 40);
        graph.node(156, 0, 40, 40);
        Node d = graph.node(0, 200, 40, 40);
        Node e = graph.node(200, 200, 40, 40);
        // F spans x 40 to 200, the whole stretch between D and E.
        graph.node(40, 200, 160, 12);
        NodeLabelLayout la = graph.addNodeLabel(a, sides, 30, 10);
        NodeLabelLayout lb = graph.addNodeLabel(b, sides, 30, 10);
        walledIn = graph.addNodeLabel(c, sides, 30, 10);
        nodeLabels = new NodeLabelLayout[] {la, lb, walledIn};
        Edge de = graph.createEdge(d, e);
        edgeLabel = graph.addEdgeLabel(de, new EdgeEndpointCalculator(EdgeEndpointCalculator.MODE_SHAPE), 30, 10);
    }

    /**
     * Each label box is checked against every node frame and, once per pair, against the other
     * boxes.
     */
    private void assertFreeOfNodesAndEachOther() {
        EdgeInfo[] boxes = new EdgeInfo[nodeLabels.length + 1];
        for (int i = 0; i < nodeLabels.length; i++) {
            boxes[i] = graph.boxOf(nodeLabels[i]);
        }
        boxes[nodeLabels.length] = graph.boxOf(edgeLabel);
        for (int i = 0; i < boxes.length; i++) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                assertFalse(boxes[i] + " on node", EdgeInfo.intersects(boxes[i], graph.getFrame(nc.node())));
            }
            for (int j = i + 1; j < boxes.length; j++) {
                assertFalse(boxes[i] + " on " + boxes[j], EdgeInfo.intersects(boxes[i], boxes[j]));
            }
        }
    }

    /**
     * A layouter whose label stage is on places the labels with its default label stage, a
     * PriorityOrderer, after its core layout.
     */
    @Test
    public void priorityOrdererPlacesCrowdedLabelsFree() {
        crowdedGraph();
        // An empty core leaves the nodes where they were built, so only the label stage moves
        // anything.
        AbstractLayouter layouter = new AbstractLayouter() {
            protected void doLayoutCore(LayoutGraph g) {
            }

            protected boolean canLayoutCore(LayoutGraph g) {
                return true;
            }
        };
        layouter.enableOnlyCore();
        // Switched on after enableOnlyCore, so the label stage runs along with the core.
        layouter.setLabelLayouterEnabled(true);
        assertTrue(layouter.getLabelLayouter() instanceof PriorityOrderer);
        layouter.doLayout(graph);
        assertFreeOfNodesAndEachOther();
        // South is C's only free side.
        assertEquals(new Integer(SideLabelModel.SOUTH), walledIn.getParameter());
    }

    @Test
    public void annealingPlacesCrowdedLabelsFree() {
        crowdedGraph();
        AnnealingLayouter layouter = new AnnealingLayouter();
        // Seeded, so the annealing takes the same path on every run.
        layouter.setSeeded(true);
        layouter.doLayout(graph);
        assertFreeOfNodesAndEachOther();
        assertEquals(new Integer(SideLabelModel.SOUTH), walledIn.getParameter());
    }

    /**
     * An offset label and an angle label start on a foreign node; their candidates are built
     * around their owners (at the label's distance from the source end for the angle label), and
     * both end up off every node.
     */
    @Test
    public void freeModelLabelsMoveOffNodes() {
        graph = new LabeledGraph();
        Node a = graph.node(0, 0, 40, 40);
        graph.node(50, 0, 40, 40);
        OffsetLabelModel offset = new OffsetLabelModel();
        // The offset puts the label on the node at x 50, a foreign node.
        offset.setOffset(45, 15);
        NodeLabelLayout nodeLabel = graph.addNodeLabel(a, offset, 30, 10);
        Node d = graph.node(0, 200, 40, 40);
        Node e = graph.node(300, 200, 40, 40);
        // Lies where the angle label starts, 50 from the source end of the edge from D to E.
        graph.node(0, 260, 40, 20);
        EdgeLabelLayoutImpl angleLabel = graph.addEdgeLabel(graph.createEdge(d, e), new AngleLabelModel(), 30, 10);
        angleLabel.setParameter(new AngleLabelModel.ArcParameter(50, Math.PI / 2));

        PriorityOrderer layouter = new PriorityOrderer();
        layouter.setPreferAngles(true);
        layouter.doLayout(graph);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            assertFalse(EdgeInfo.intersects(graph.boxOf(nodeLabel), graph.getFrame(nc.node())));
            assertFalse(EdgeInfo.intersects(graph.boxOf(angleLabel), graph.getFrame(nc.node())));
        }
    }

    /**
     * An edge label whose placement asks for the target end (bit 2) is put near the label of
     * the target node rather than near the source.
     */
    @Test
    public void edgeLabelGoesToItsPreferredEnd() {
        graph = new LabeledGraph();
        Node s = graph.node(0, 0, 40, 40);
        Node t = graph.node(300, 0, 40, 40);
        SideLabelModel south = new SideLabelModel(SideLabelModel.SOUTH, 4);
        graph.addNodeLabel(s, south, 30, 10);
        graph.addNodeLabel(t, south, 30, 10);
        EdgeLabelLayoutImpl label = graph.addEdgeLabel(graph.createEdge(s, t),
                new EdgeEndpointCalculator(EdgeEndpointCalculator.MODE_SHAPE), 30, 10);
        label.setPlacement(2);

        new PriorityOrderer().doLayout(graph);
        // S ends at x 40 and T starts at 300, so a box past 200 lies near the target.
        assertTrue(graph.boxOf(label).x > 200);
    }

    /**
     * With grid routing on, a label that overlaps a foreign node is moved to a free grid cell
     * near its node.
     */
    @Test
    public void gridRoutingMovesLabelOffNode() {
        graph = new LabeledGraph();
        Node a = graph.node(0, 0, 40, 40);
        Node b = graph.node(50, 0, 40, 40);
        OffsetLabelModel offset = new OffsetLabelModel();
        offset.setOffset(45, 15);
        NodeLabelLayout label = graph.addNodeLabel(a, offset, 30, 10);

        PriorityOrderer layouter = new PriorityOrderer();
        // Node labels are left out of the main placement, so only grid routing can move this one.
        layouter.setIncludeNodeLabels(false);
        layouter.setUseGridRouting(true);
        layouter.doLayout(graph);
        EdgeInfo box = graph.boxOf(label);
        assertFalse(box + " on node b", EdgeInfo.intersects(box, graph.getFrame(b)));
        // Both below 100: the label stays near A instead of being pushed far out.
        assertTrue(box.x < 100 && box.y < 100);
    }

    /**
     * Grid routing runs with the conflict layouter's own setup, which in the simple mode leaves
     * an edge label fixed by its placement flags (8) in place, though it lies on a node.
     */
    @Test
    public void gridRoutingLeavesFixedEdgeLabel() {
        graph = new LabeledGraph();
        Edge e = graph.createEdge(graph.node(0, 200, 40, 40), graph.node(300, 200, 40, 40));
        graph.node(0, 260, 40, 20);
        EdgeLabelLayoutImpl label = graph.addEdgeLabel(e, new AngleLabelModel(), 30, 10);
        label.setParameter(new AngleLabelModel.ArcParameter(50, Math.PI / 2));
        label.setBox(new OrientedBox(5, 275, 30, 10, 0, -1));
        label.setPlacement(8);

        PriorityOrderer layouter = new PriorityOrderer();
        // Edge labels are left out of the main placement, so only grid routing could move this
        // one.
        layouter.setIncludeEdgeLabels(false);
        layouter.setUseGridRouting(true);
        layouter.doLayout(graph);
        // The label keeps the box set on it above.
        assertEquals(265, graph.boxOf(label).y, 1e-9);
    }

    /** routeEdges is given the labels to move, and moves such a label off a foreign node. */
    @Test
    public void routeEdgesMovesGivenLabelOffNode() {
        graph = new LabeledGraph();
        Node a = graph.node(0, 0, 40, 40);
        Node b = graph.node(50, 0, 40, 40);
        OffsetLabelModel offset = new OffsetLabelModel();
        offset.setOffset(45, 15);
        NodeLabelLayout label = graph.addNodeLabel(a, offset, 30, 10);
        // Only the labels in this chain are moved.
        Chain labels = new Chain();
        labels.add(label);
        new GridEdgeRouter().routeEdges(graph, labels);
        assertFalse(EdgeInfo.intersects(graph.boxOf(label), graph.getFrame(b)));
    }

    /** Without a free cell the placement with the least overlap is taken, here one cell left. */
    @Test
    public void leastOverlapPlacementMayLieLeft() {
        GridEdgeRouter.OccupancyGrid obstacles = new GridEdgeRouter.OccupancyGrid(-3, -3, 9, 9);
        obstacles.markRect(-3, -3, 5, 5);
        // Clearing two cells in column -1 makes the shift to the left the least overlapping
        // choice.
        obstacles.setCell(-1, 0, false);
        obstacles.setCell(-1, 1, false);
        GridEdgeRouter.OccupancyGrid label = new GridEdgeRouter.OccupancyGrid(0, 0, 3, 3);
        label.markRect(0, 0, 2, 2);
        assertTrue(label.tryPlaceArea(obstacles, 1, 1, 1, 2, null, true));
        assertEquals(-1, label.getShiftX());
        assertEquals(0, label.getShiftY());
    }

    /** A turned corridor holds an obstacle lying inside it and a point near its far corner. */
    @Test
    public void turnedCorridorHoldsInnerObstacleAndFarCorner() {
        GridEdgeRouter router = new GridEdgeRouter();
        // Corridor is an inner class, so it needs a router instance.
        GridEdgeRouter.Corridor across = router.new Corridor(new Corner(0, 0), 100, 100, new Vector2D(1, 0));
        // The 10 by 10 obstacle at 40, 40 lies wholly inside the 100 by 100 corridor.
        assertTrue(across.intersectsRect(new EdgeInfo(40, 40, 10, 10), 5));
        // sqrt(0.5) makes (d, d) a unit vector at 45 degrees.
        double d = Math.sqrt(0.5);
        GridEdgeRouter.Corridor diagonal = router.new Corridor(new Corner(0, 0), 100, 100, new Vector2D(d, d));
        // Turned by 45 degrees, the square's far corner lies on the y axis at 100 * sqrt(2), about
        // 141, so 135 is just inside.
        assertTrue(diagonal.containsPoint(new Corner(0, 135), 0));
    }
}
