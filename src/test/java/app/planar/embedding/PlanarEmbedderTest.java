package app.planar.embedding;

import static dalrarel.layout.orthogonal.OrthogonalDrawings.cube;
import static dalrarel.layout.orthogonal.OrthogonalDrawings.graph;
import static dalrarel.layout.orthogonal.OrthogonalDrawings.k5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.layout.orthogonal.Graph2DView;

public class PlanarEmbedderTest {

    static int faces(Graph2DView view) {
        int f = 0;
        for (FaceCursor fc = view.faces(); fc.ok(); fc.next()) {
            f++;
        }
        return f;
    }

    /**
     * Each crossing is a dummy node in the view's graph.
     */
    static int crossings(Graph2DView view) {
        int c = 0;
        for (NodeCursor nc = view.getGraph().nodes(); nc.ok(); nc.next()) {
            if (view.isDummy(nc.node())) {
                c++;
            }
        }
        return c;
    }

    /** Sets up the embedder as the orthogonal layouter does and embeds the graph of the view. */
    static PlanarEmbedder embed(Graph2DView view) {
        Graph g = view.getGraph();
        PlanarEmbedder embedder = new PlanarEmbedder();
        embedder.setInfo(view);
        embedder.setEdgeFlags(new EdgeTypeMap(g));
        embedder.setStNodes(g.createEdgeMap());
        embedder.setDummyEdges(g.createEdgeMap());
        embedder.setPartition(g.createEdgeMap());
        embedder.setGroups(g.createEdgeMap());
        embedder.setPartitionOrder(g.createNodeMap());
        // Randomized, so the tests check only counts that hold for any embedding.
        embedder.setRandomize(true);
        embedder.setRerouteEnabled(true);
        embedder.embed();
        return embedder;
    }

    /** A cube is embedded without crossings; its faces satisfy Euler's formula: 8 - 12 + 6 = 2. */
    @Test
    public void cubeGetsPlanarEmbedding() {
        Graph g = cube();
        Graph2DView view = new Graph2DView(g);
        PlanarEmbedder embedder = embed(view);
        assertTrue(view.isPlanar());
        assertEquals(0, crossings(view));
        // Before finish the graph holds each edge and its reverse, so half the count is the cube's
        // 12 edges: 8 - 12 + 6 = 2.
        assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + faces(view));
        embedder.finish();
        // finish leaves the cube as it was: 8 nodes and 12 edges.
        assertEquals(8, g.nodeCount());
        assertEquals(12, g.edgeCount());
    }

    /** K5 is not planar: the embedding routes the edge it cannot place with a crossing node. */
    @Test
    public void k5IsPlanarizedWithCrossing() {
        Graph g = k5();
        Graph2DView view = new Graph2DView(g);
        PlanarEmbedder embedder = embed(view);
        assertTrue(view.isPlanar());
        // K5 needs exactly one crossing.
        assertEquals(1, crossings(view));
        embedder.finish();
        // finish removes the crossing node again.
        assertEquals(5, g.nodeCount());
        assertEquals(10, g.edgeCount());
    }

    /** The augmenter makes an st-graph: the first node of its order is the only source. */
    @Test
    public void faceSaturatingAugmenterMakesStGraph() {
        // Two components with three sources, 0, 2 and 3, so the augmenter must add edges.
        Graph g = graph(5, new int[][] {{0, 1}, {2, 1}, {3, 4}});
        Graph2DView view = new Graph2DView(g);
        EdgeTypeMap types = new EdgeTypeMap(g);
        FaceSaturatingAugmenter augmenter = new FaceSaturatingAugmenter();
        augmenter.setEdgeDirections(types);
        augmenter.layout(view);
        assertTrue(types.isStGraph());
        assertTrue(view.isPlanar());
        assertTrue(augmenter.getInsertedEdges().size() > 0);
    }

    /**
     * Two sources a and b below one sink c: the augmenter joins the sources by an edge from b to
     * a, which leaves one source, and marks the large corner at b, so that the new outer face has
     * the angle sum +2 (this needs b's previous edge, not its next edge, set).
     */
    @Test
    public void stAugmenterJoinsSources() {
        Graph g = new Graph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        Edge ac = g.createEdge(a, c);
        Edge bc = g.createEdge(b, c);
        Graph2DView view = new Graph2DView(g);
        view.calcFaces();
        EdgeTypeMap types = new EdgeTypeMap(g);
        types.setDirection(ac, 1);
        types.setDirection(view.getReverse(ac), 2);
        types.setDirection(bc, 1);
        types.setDirection(view.getReverse(bc), 2);
        types.setPreviousEdge(a, ac);
        // b's previous edge, not its next edge, must be set for the outer face to get +2.
        types.setPreviousEdge(b, bc);
        types.setNextEdge(c, view.getReverse(bc));
        StAugmenter augmenter = new StAugmenter(view, types);
        augmenter.augment();
        // One new edge, from b to a.
        assertEquals(1, augmenter.getAugmentedEdges().size());
        // The new edge leaves a with an incoming edge, so b is the single source.
        assertEquals(b, augmenter.getGlobalSource());
        assertEquals(c, augmenter.getGlobalSink());
        assertTrue(types.isStGraph());
    }
}
