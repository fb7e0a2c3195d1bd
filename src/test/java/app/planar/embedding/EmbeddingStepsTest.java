package app.planar.embedding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.OrthogonalDrawings;

public class EmbeddingStepsTest {

    /**
     * Two triangles meet at node 2. They stay two blocks, unless at node 2 one of them has an edge
     * of class 1 besides other edges: then both such blocks merge.
     */
    @Test
    public void blocksMergeAtArticulationByEdgeClass() {
        Graph g = OrthogonalDrawings.graph(5, new int[][] {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 2}});
        Graph2DView view = new Graph2DView(g);
        BiconnectedComponents bcc = new BiconnectedComponents(null);
        EdgeMap classes = g.createEdgeMap();
        bcc.setEdgeClassifier(classes);
        assertEquals(2, bcc.splitAtArticulations(view).length);
        Edge[] edges = g.getEdgeArray();
        classes.setInt(edges[1], 1);
        classes.setInt(edges[3], 1);
        assertEquals(1, bcc.splitAtArticulations(view).length);
    }

    /** Of three parallel edges the one marked left is kept; the block counts all three. */
    @Test
    public void parallelEdgesCollapseToLeftEdge() {
        Graph g = OrthogonalDrawings.graph(3, new int[][] {{0, 1}, {0, 1}, {0, 1}, {1, 2}});
        Edge[] edges = g.getEdgeArray();
        EdgeMap left = g.createEdgeMap();
        left.setInt(edges[1], 1);
        EdgeMerger merger = new EdgeMerger(g, left, g.createEdgeMap());
        merger.collapseDuplicates();
        assertEquals(2, g.edgeCount());
        assertTrue(g.contains(edges[1]));
        assertEquals(3, merger.blockSizeOf(edges[1]));
        EdgeList right = new EdgeList();
        merger.partitionEdges(null, right, new EdgeList());
        assertEquals(2, right.size());
    }

    /**
     * Around v, with one real out-edge, the rewirer pairs the predecessors in turn; an edge that
     * already joins a pair is flagged.
     */
    @Test
    public void rewirerFlagsChordBetweenPredecessors() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Node p1 = g.createNode();
        Node p2 = g.createNode();
        Edge out = g.createEdge(v, w);
        g.createEdge(p1, v);
        g.createEdge(p2, v);
        Edge chord = g.createEdge(p1, p2);
        Graph2DView view = new Graph2DView(g);
        view.calcFaces();
        g.setProvider(EmbeddingKeys.NODE_SIDES_KEY, g.createNodeMap());
        ((NodeMap) g.getDataMap(EmbeddingKeys.NODE_SIDES_KEY)).setInt(v, 2);
        NodeMap parents = g.createNodeMap();
        parents.setBool(v, true);
        EdgeTypeMap sides = new EdgeTypeMap(g);
        sides.setPreviousEdge(v, out);
        EdgeMap flags = g.createEdgeMap();
        EdgeRewirer rewirer = new EdgeRewirer(parents, sides, flags);
        rewirer.recordPairs(view);
        rewirer.applyPairs(view);
        assertTrue(flags.getBool(chord));
        assertFalse(flags.getBool(out));
    }

    /**
     * On the upward path a, b, c the pivot edge from a to b is hidden while the ranker layers the
     * nodes: c gets layer 0 and b layer 1, so the highest layer is 1. Pivoting leaves the graph as
     * it was and builds the network.
     */
    @Test
    public void rankerLayersUpwardPath() {
        Graph g = OrthogonalDrawings.graph(3, new int[][] {{0, 1}, {1, 2}});
        Graph2DView view = new Graph2DView(g);
        EdgeTypeMap types = new EdgeTypeMap(g);
        FaceSaturatingAugmenter augmenter = new FaceSaturatingAugmenter();
        augmenter.setEdgeDirections(types);
        augmenter.layout(view);
        int edges = g.edgeCount();
        NetworkSimplexRanker ranker = new NetworkSimplexRanker(view, types);
        ranker.pivot(g.firstEdge(), new EdgeList());
        assertEquals(1, ranker.layerCount);
        assertEquals(edges, g.edgeCount());
        assertTrue(ranker.getGraph().nodeCount() > 0);
    }

    /** A second layout finds the outer face of its own graph, not through the first graph's edge. */
    @Test
    public void augmenterFindsOuterFaceOfSecondGraph() {
        FaceSaturatingAugmenter augmenter = new FaceSaturatingAugmenter();
        Graph first = OrthogonalDrawings.k5();
        augmenter.setEdgeDirections(new EdgeTypeMap(first));
        augmenter.layout(new Graph2DView(first));
        Graph second = OrthogonalDrawings.cube();
        Graph2DView view = new Graph2DView(second);
        augmenter.setEdgeDirections(new EdgeTypeMap(second));
        augmenter.layout(view);
        assertTrue(view.hasOuterFace());
    }

    /** The star's three leaves are linked by two sweep edges, with the invariant check off too. */
    @Test
    public void augmenterInsertsSweepEdgesWithoutInvariantCheck() {
        Graph g = OrthogonalDrawings.graph(4, new int[][] {{0, 1}, {0, 2}, {0, 3}});
        FaceSaturatingAugmenter augmenter = new FaceSaturatingAugmenter();
        augmenter.setVerifyInvariants(false);
        augmenter.setEdgeDirections(new EdgeTypeMap(g));
        augmenter.layout(new Graph2DView(g));
        assertEquals(2, augmenter.getInsertedEdges().size());
    }
}
