package dalrarel.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.DefaultGraph;

public class OrthogonalLayouterTest {

    /**
     * K5 along a line: one edge fits on neither side and is hidden, taken out of the graph; the
     * other nine edges are embedded without crossings.
     */
    @Test
    public void k5IsPlanarizedByHidingOneEdge() {
        Graph g = OrthogonalDrawings.k5();
        Graph2DView view = new Graph2DView(g);
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.layout(view);
        assertEquals(1, layouter.getHiddenEdges().size());
        assertEquals(18, g.edgeCount());
        assertTrue(view.isPlanar());
    }

    /**
     * Parallel edges between neighbours in the node order are nested alike at both ends, so the
     * embedding stays planar.
     */
    @Test
    public void parallelEdgesKeepEmbeddingPlanar() {
        // Three edges join 0 and 1, and one of them runs the other way.
        Graph g = OrthogonalDrawings.graph(3, new int[][] {{0, 1}, {0, 1}, {1, 0}, {1, 2}, {2, 0}});
        Graph2DView view = new Graph2DView(g);
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.layout(view);
        assertEquals(0, layouter.getHiddenEdges().size());
        assertTrue(view.isPlanar());
    }

    /** A second layout with the same layouter takes its outer face from the new graph. */
    @Test
    public void secondLayoutFindsOuterFaceOfNewGraph() {
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.layout(new Graph2DView(OrthogonalDrawings.k5()));
        Graph2DView view = new Graph2DView(OrthogonalDrawings.cube());
        // The same layouter instance was used on K5 before.
        layouter.layout(view);
        assertTrue(view.hasOuterFace());
    }

    /**
     * The frame: every node on the convex hull gets a helper node outside the bounding box, plus
     * one helper per box corner, all chained by edges; clear removes them again.
     */
    @Test
    public void gridFrameSurroundsGraph() {
        DefaultGraph g = OrthogonalDrawings.graph(3, new int[][] {{0, 1}, {1, 2}});
        Node[] nodes = g.getNodeArray();
        g.setLocation(nodes[0], 0, 0);
        g.setLocation(nodes[1], 100, 0);
        g.setLocation(nodes[2], 50, 100);
        GridLayouter frame = new GridLayouter();
        frame.layout(g);
        // The 3 original nodes, 3 helpers because each of the three nodes lies on the hull, and 4
        // corner helpers.
        assertEquals(3 + 3 + 4, g.nodeCount());
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            // The helpers come after the three original nodes in index order.
            if (v.index() >= 3) {
                double x = g.getX(v);
                double y = g.getY(v);
                assertTrue(x < 0 || x > 135 || y < 0 || y > 124);
            }
        }
        // clear removes every helper node and helper edge, leaving only the original 3 nodes and 2
        // edges.
        frame.clear(g);
        assertEquals(3, g.nodeCount());
        assertEquals(2, g.edgeCount());
    }
}
