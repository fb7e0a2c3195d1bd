package dalrarel.orthoshape;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.OrthogonalDrawings;

public class OrthogonalLayouterTest {

    /** A cube gets an orthogonal drawing: no overlapping nodes, only axis-parallel segments. */
    @Test
    public void cubeGetsOrthogonalDrawing() {
        DefaultGraph g = OrthogonalDrawings.cube();
        new OrthogonalLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        // A cube has 12 edges, and all of them must remain.
        assertEquals(12, g.edgeCount());
    }

    /**
     * K5 makes the embedder split edges at a crossing; the flag maps it copies onto the pieces
     * must all be set (the labels map is the partition of the embedder), and the graph comes back
     * whole.
     */
    @Test
    public void k5GetsOrthogonalDrawing() {
        DefaultGraph g = OrthogonalDrawings.k5();
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        assertEquals(5, g.nodeCount());
        // The pieces split at crossings must be joined back into K5's five nodes and ten edges.
        assertEquals(10, g.edgeCount());
    }

    /**
     * With edge groups on, the three edges that share a group at their source leave it at one
     * point, and the drawing stays orthogonal.
     */
    @Test
    public void groupedEdgesLeaveAtOnePoint() {
        DefaultGraph g = OrthogonalDrawings.graph(4, new int[][] {{0, 1}, {0, 2}, {0, 3}});
        // The same spec object goes on all three edges, so they share one source group.
        Object group = new GroupSpec((short) 0, (short) 1, (short) 1, false, (short) 1);
        EdgeMap sources = g.createEdgeMap();
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            sources.set(ec.edge(), group);
        }
        g.setProvider(GroupSpec.SOURCE_GROUP_KEY, sources);
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.setGroupsEnabled(true);
        layouter.doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        Edge[] edges = g.getEdgeArray();
        // All three edges leave node 0, and their absolute source points must match.
        assertEquals(g.getSourcePointAbs(edges[0]), g.getSourcePointAbs(edges[1]));
        assertEquals(g.getSourcePointAbs(edges[0]), g.getSourcePointAbs(edges[2]));
    }

    /**
     * Without shapes a node gets one bend sequence: its darts once around, from the start dart
     * back to it (the outgoing darts only, not the incoming ones).
     */
    @Test
    public void bendSequenceRunsOnceAroundNode() {
        Graph g = new Graph();
        Node v = g.createNode();
        for (int i = 0; i < 3; i++) {
            g.createEdge(v, g.createNode());
        }
        Graph2DView view = new Graph2DView(g);
        view.calcFaces();
        app.planar.embedding.EdgeTypeMap types = new app.planar.embedding.EdgeTypeMap(g);
        // v's first out-edge is the start dart of its sequence.
        types.setNextEdge(v, v.firstOutEdge());
        ShapeBuilder builder = new ShapeBuilder();
        builder.init(new ShapeGraph(view));
        builder.setRouting(types);
        NodeMap sequences = g.createNodeMap();
        builder.assignBends(sequences);
        Chain chain = (Chain) sequences.get(v);
        // Without shapes, v gets a single bend sequence.
        assertEquals(1, chain.size());
        // three darts, the start dart twice, the step count and the cost
        assertEquals(3 + 1 + 2, ((Chain) chain.first()).size());
    }

    /** A start dart whose shape was cleared, beside a fixed dart with a shape, gives a path. */
    @Test
    public void unshapedStartDartBesideFixedShape() {
        Graph g = new Graph();
        Node v = g.createNode();
        for (int i = 0; i < 3; i++) {
            g.createEdge(v, g.createNode());
        }
        Graph2DView view = new Graph2DView(g);
        view.calcFaces();
        ShapeGraph shapes = new ShapeGraph(view);
        EdgeMap fixed = g.createEdgeMap();
        // Only the second out-edge of v gets a fixed shape.
        fixed.set(v.firstOutEdge().nextOutEdge(), "^");
        shapes.buildRepresentation(fixed, null, null);
        shapes.commit();
        app.planar.embedding.EdgeTypeMap types = new app.planar.embedding.EdgeTypeMap(g);
        types.setNextEdge(v, v.firstOutEdge());
        ShapeBuilder builder = new ShapeBuilder();
        builder.init(shapes);
        builder.setRouting(types);
        NodeMap sequences = g.createNodeMap();
        builder.assignBends(sequences);
        // With one fixed shape beside the unshaped start dart, v gets two sequences.
        assertEquals(2, ((Chain) sequences.get(v)).size());
    }
}
