package dalrarel.layout.cost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.layout.cost.PriorityOrderer;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.Vector2D;
import dalrarel.layout.AngleLabelModel;
import dalrarel.layout.CandidatePosition;
import dalrarel.layout.EdgeEndpointCalculator;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.EdgeLabelLayoutImpl;
import dalrarel.layout.LabeledGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.ModelResult;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.OffsetLabelModel;
import dalrarel.layout.SideLabelModel;

public class AbstractLabelLayouterTest {

    /**
     * With node overlap removal on, the candidates that meet a node are dropped before the
     * placement, so only the one free side of a walled-in node is left.
     */
    @Test
    public void nodeOverlapRemovalDropsCandidatesOnNodes() {
        LabeledGraph graph = new LabeledGraph();
        // The nodes to the north, east and west of c leave less room than the 4 distance plus the
        // 30 by 10 label; only the south side is free.
        Node c = graph.node(200, 0, 40, 40);
        graph.node(200, -40, 40, 30);
        graph.node(244, 0, 40, 40);
        graph.node(156, 0, 40, 40);
        graph.addNodeLabel(c, new SideLabelModel(SideLabelModel.SIDES, 4), 30, 10);

        PriorityOrderer layouter = new PriorityOrderer();
        layouter.setNodeOverlapRemoval(true);
        layouter.setCollectLabelItems(true);
        layouter.doLayout(graph);
        assertEquals(1, layouter.getLabelItems().size());
        ModelResult left = (ModelResult) layouter.getLabelItems().first();
        assertEquals(new Integer(SideLabelModel.SOUTH), left.getState());
    }

    /**
     * Labels that are not to be placed keep their place, even an offset label on a foreign node
     * and an angle label on a node.
     */
    @Test
    public void skippedLabelsKeepTheirPlace() {
        LabeledGraph graph = new LabeledGraph();
        Node a = graph.node(0, 0, 40, 40);
        graph.node(50, 0, 40, 40);
        OffsetLabelModel offset = new OffsetLabelModel();
        // The label spans (45, 15) to (75, 25) and so overlaps the node at (50, 0).
        offset.setOffset(45, 15);
        NodeLabelLayout nodeLabel = graph.addNodeLabel(a, offset, 30, 10);
        Edge e = graph.createEdge(graph.node(0, 200, 40, 40), graph.node(300, 200, 40, 40));
        // This node lies just below the edge, so a placement run would have reason to move the
        // edge label.
        graph.node(0, 260, 40, 20);
        EdgeLabelLayoutImpl edgeLabel = graph.addEdgeLabel(e, new AngleLabelModel(), 30, 10);
        edgeLabel.setParameter(new AngleLabelModel.ArcParameter(50, Math.PI / 2));
        // The box is taken before the layout so that an unchanged box can be checked.
        EdgeInfo edgeBox = graph.boxOf(edgeLabel);

        PriorityOrderer layouter = new PriorityOrderer();
        layouter.setIncludeNodeLabels(false);
        layouter.setIncludeEdgeLabels(false);
        layouter.doLayout(graph);
        assertEquals(new EdgeInfo(45, 15, 30, 10), graph.boxOf(nodeLabel));
        assertEquals(edgeBox, graph.boxOf(edgeLabel));
    }

    /**
     * Without a scorer, a candidate along the edge scores by its position on the path: 1 in the
     * middle, 0.5 at a quarter.
     */
    @Test
    public void fallbackScoreFavoursTheMiddleOfTheEdge() {
        LabeledGraph graph = new LabeledGraph();
        Edge e = graph.createEdge(graph.node(0, 0, 10, 10), graph.node(100, 0, 10, 10));
        EdgeLabelLayout label = graph.addEdgeLabel(e, new EdgeEndpointCalculator(EdgeEndpointCalculator.MODE_DEFAULT), 10, 10);
        PriorityOrderer layouter = new PriorityOrderer();
        layouter.setScorer(null);
        Vector2D zero = new Vector2D(0, 0);
        // A candidate at ratio 0.5 of the path scores 1.0, and one at ratio 0.25 scores 0.5.
        assertEquals(1.0, layouter.labelScore(new CandidatePosition(Corner.ZERO, new Dimension2(10, 10),
                new EdgeEndpointCalculator.EdgeState(0, 0.5, zero, EdgeEndpointCalculator.SIDE_NONE, 0.5), label)), 1e-9);
        assertEquals(0.5, layouter.labelScore(new CandidatePosition(Corner.ZERO, new Dimension2(10, 10),
                new EdgeEndpointCalculator.EdgeState(0, 0.25, zero, EdgeEndpointCalculator.SIDE_NONE, 0.25), label)), 1e-9);
    }

    /** With checkEndpoints on and a grouped edge, a node label beside that edge still gets its edge overlap. */
    @Test
    public void checkEndpointsKeepsEdgeOverlapOfNodeLabels() {
        LabeledGraph graph = new LabeledGraph();
        Node a = graph.node(0, 0, 40, 40);
        Edge e = graph.createEdge(a, graph.node(200, 0, 40, 40));
        graph.addNodeLabel(a, new SideLabelModel(SideLabelModel.EAST, 4), 30, 10);
        EdgeMap groups = graph.createEdgeMap();
        // Only the source end of e is grouped; the target group map is left empty.
        groups.set(e, "g");
        graph.setProvider(LayoutKeys.SOURCE_GROUP_KEY, groups);
        graph.setProvider(LayoutKeys.TARGET_GROUP_KEY, graph.createEdgeMap());

        PriorityOrderer layouter = new PriorityOrderer();
        layouter.setCheckEndpoints(true);
        layouter.setCollectLabelItems(true);
        layouter.doLayout(graph);
        assertEquals(1.0, ((ModelResult) layouter.getLabelItems().first()).edgeOverlap(), 1e-9);
    }
}
