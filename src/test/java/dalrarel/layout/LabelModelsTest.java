package dalrarel.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;

public class LabelModelsTest {

    private static final double EPS = 1e-9;

    /**
     * The side model gives one candidate per allowed side, outside the node at the model's
     * distance, and computeState finds the side of a given box again.
     */
    @Test
    public void sideModelCandidatesSurroundTheNode() {
        LabeledGraph graph = new LabeledGraph();
        Node v = graph.node(100, 50, 60, 40);
        // All four sides are allowed at distance 4, so four candidates are expected.
        SideLabelModel model = new SideLabelModel(SideLabelModel.SIDES, 4);
        NodeLabelLayout label = graph.addNodeLabel(v, model, 30, 10);
        NodeBox box = graph.getNodeLayout(v);

        Chain candidates = model.computePath(label, box);
        assertEquals(4, candidates.size());
        EdgeInfo frame = graph.getFrame(v);
        for (Cursor2 c = candidates.cursor(); c.ok(); c.next()) {
            ModelResult r = (ModelResult) c.current();
            EdgeInfo b = r.getBounds();
            assertFalse(EdgeInfo.intersects(b, frame));
            // For a box beside one side, the largest signed gap is its distance from that side,
            // and it must equal the model distance.
            double gap = Math.max(Math.max(frame.x - (b.x + b.width), b.x - (frame.x + frame.width)),
                    Math.max(frame.y - (b.y + b.height), b.y - (frame.y + frame.height)));
            assertEquals(4, gap, EPS);
            // The state computed from a candidate's box must give back that candidate's own state.
            assertEquals(r.getState(), model.computeState(b, box));
        }
    }

    /**
     * The offset model's one candidate lies at the offset from the node's corner, and
     * computeState gives back the offset of a box.
     */
    @Test
    public void offsetModelCandidateAndStateAgree() {
        LabeledGraph graph = new LabeledGraph();
        Node v = graph.node(100, 50, 60, 40);
        OffsetLabelModel model = new OffsetLabelModel();
        NodeLabelLayout label = graph.addNodeLabel(v, model, 30, 10);
        NodeBox box = graph.getNodeLayout(v);

        Chain candidates = model.computePath(label, box);
        assertEquals(1, candidates.size());
        // The node's corner is (100, 50) and the default candidate's top-left is (80, 30), 20 up
        // and 20 to the left.
        assertEquals(new Corner(80, 30), ((ModelResult) candidates.first()).getBounds().topLeft());
        Object state = model.computeState(new EdgeInfo(170, 60, 30, 10), box);
        // Turning a box into a state and back must return that box's top-left, (170, 60).
        assertEquals(new Corner(170, 60), model.computeEndpoint(label.getSize(), box, state));
    }

    /**
     * The angle model's one candidate is the label where it is, with the label's own parameter,
     * so committing it leaves the label in place; a box turns into a parameter and back.
     */
    @Test
    public void angleModelCandidateKeepsTheLabel() {
        LabeledGraph graph = new LabeledGraph();
        Node s = graph.node(0, 0, 40, 40);
        Node t = graph.node(200, 0, 40, 40);
        Edge e = graph.createEdge(s, t);
        AngleLabelModel model = new AngleLabelModel();
        EdgeLabelLayoutImpl label = graph.addEdgeLabel(e, model, 30, 10);
        // This parameter object is set before the candidates are computed.
        Object param = new AngleLabelModel.ArcParameter(50, Math.PI / 2);
        label.setParameter(param);

        Chain candidates = model.computePath(label, graph.getEdgeLayout(e), graph.getNodeLayout(s), graph.getNodeLayout(t));
        assertEquals(1, candidates.size());
        ModelResult r = (ModelResult) candidates.first();
        r.commit();
        // assertSame checks identity: committing must set the very parameter object the label
        // already had.
        assertSame(param, label.getParameter());

        EdgeInfo box = new EdgeInfo(90, 40, 30, 10);
        Object state = model.computeState(box, graph.getEdgeLayout(e), graph.getNodeLayout(s), graph.getNodeLayout(t));
        Corner p = model.computeEndpoint(label.getSize(), graph.getEdgeLayout(e), graph.getNodeLayout(s), graph.getNodeLayout(t), state);
        // A box turned into a parameter and back must return the box's own top-left.
        assertEquals(90, p.x, EPS);
        assertEquals(40, p.y, EPS);
    }

    /**
     * Along the edge ends: in shape mode the candidates lie beside the horizontal path, above or
     * below it; in default mode they sit on the path and count as fixed. computeState finds the
     * parameter of a candidate's box again.
     */
    @Test
    public void endpointCalculatorCandidatesFollowThePath() {
        LabeledGraph graph = new LabeledGraph();
        Node s = graph.node(0, 0, 40, 40);
        Node t = graph.node(200, 0, 40, 40);
        Edge e = graph.createEdge(s, t);
        EdgeLayout path = graph.getEdgeLayout(e);
        NodeBox sb = graph.getNodeLayout(s);
        NodeBox tb = graph.getNodeLayout(t);

        EdgeEndpointCalculator shape = new EdgeEndpointCalculator(EdgeEndpointCalculator.MODE_SHAPE);
        // The label is created with the shape model and reused with the default model below.
        EdgeLabelLayout label = graph.addEdgeLabel(e, shape, 30, 10);
        Chain candidates = shape.computePath(label, path, sb, tb);
        assertFalse(candidates.isEmpty());
        for (Cursor2 c = candidates.cursor(); c.ok(); c.next()) {
            ModelResult r = (ModelResult) c.current();
            EdgeInfo b = r.getBounds();
            // Both nodes are 40 high at y 0, so the straight path runs at y 20, and each candidate
            // must lie wholly above or below it.
            assertTrue(b + " not beside the path", b.y + b.height <= 20 + EPS || b.y >= 20 - EPS);
            // Candidates stay between the source's right side at x 40 and the target's left side
            // at x 200.
            assertTrue(b.x >= 40 && b.x + b.width <= 200);
            Corner p = shape.computeEndpoint(label.getSize(), path, sb, tb, shape.computeState(b, path, sb, tb));
            assertEquals(b.x, p.x, EPS);
            assertEquals(b.y, p.y, EPS);
        }

        EdgeEndpointCalculator onPath = new EdgeEndpointCalculator(EdgeEndpointCalculator.MODE_DEFAULT);
        for (Cursor2 c = onPath.computePath(label, path, sb, tb).cursor(); c.ok(); c.next()) {
            ModelResult r = (ModelResult) c.current();
            assertTrue(r.isFixed());
            // In default mode a candidate's vertical center lies on the path at y 20.
            assertEquals(20, r.getY() + r.getHeight() / 2, EPS);
        }
    }
}
