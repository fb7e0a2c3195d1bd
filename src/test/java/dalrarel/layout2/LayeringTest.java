package dalrarel.layout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.layered.grouping.GroupingSupport;
import dalrarel.graph.util.DataProvider;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutGraph;

public class LayeringTest {

    /** A small DAG: a -> b, a -> c, b -> d, c -> d, a -> d, d -> e. */
    private static DefaultGraph dag(Node[] n) {
        final DefaultGraph g = new DefaultGraph();
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSize(n[i], 30, 20);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[0], n[3]);
        g.createEdge(n[3], n[4]);
        // The provider hands out the same support object whatever key it is asked for.
        final GroupingSupport support = new GroupingSupport(g);
        g.setProvider("groupingSupport", new DataProvider() {
            public Object get(Object key) {
                return support;
            }
        });
        return g;
    }

    /** Both modes of the layerer put every edge of a DAG from a lower to a higher layer. */
    @Test
    public void everyEdgeRunsDownward() {
        for (int mode = 0; mode < 2; mode++) {
            DefaultGraph g = dag(new Node[5]);
            LayeredLayouter layerer = new LayeredLayouter();
            // Mode 0 runs the iterative variant, mode 1 the other one.
            layerer.setIterative(mode == 0);
            NodeMap layer = g.createNodeMap();
            int count = layerer.computeRoute(g, layer, new EdgeList());
            assertEquals(5, g.nodeCount());
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                assertTrue(layer.getInt(e.source()) < layer.getInt(e.target()));
            }
            // the layers are 0 .. count - 1, none of them empty
            boolean[] used = new boolean[count];
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                // A layer at or beyond count would throw here, so this also checks the range of
                // the layer numbers.
                used[layer.getInt(nc.node())] = true;
            }
            for (int i = 0; i < count; i++) {
                assertTrue(used[i]);
            }
        }
    }

    /** The passes that layer a graph with a cycle give it back all its edges. */
    @Test
    public void cycleEdgesAreKept() {
        Node[] n = new Node[5];
        DefaultGraph g = dag(n);
        // The edge e -> a makes the graph cyclic; six DAG edges plus this one make the seven
        // expected below.
        g.createEdge(n[4], n[0]);
        LayeredLayouter layerer = new LayeredLayouter();
        layerer.setIterative(false);
        layerer.computeRoute(g, g.createNodeMap(), new EdgeList());
        assertEquals(7, g.edgeCount());
    }

    /** Overlapping y ranges share a rank; an edge from a lower rank back up is a back edge. */
    @Test
    public void ranksFollowTheCoordinates() {
        DefaultGraph g = new DefaultGraph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.getNodeLayout(a).setSize(10, 20);
        g.getNodeLayout(b).setSize(10, 20);
        g.getNodeLayout(c).setSize(10, 20);
        // a spans y 0 to 20, b 10 to 30, c 100 to 120: a and b overlap and share rank 0, and c is
        // rank 1, so c -> b points back up.
        g.setLocation(a, 0, 0);
        g.setLocation(b, 50, 10);
        g.setLocation(c, 0, 100);
        Edge down = g.createEdge(a, c);
        Edge up = g.createEdge(c, b);
        NodeMap rank = g.createNodeMap();
        EdgeList back = new EdgeList();
        assertEquals(2, new RankLayerer().computeRoute(g, rank, back));
        assertEquals(rank.getInt(a), rank.getInt(b));
        assertEquals(1, rank.getInt(c));
        assertEquals(1, back.size());
        assertSame(up, back.first());
        assertFalse(back.contains(down));
    }

    /** With a height scale the first node's rank ends at its scaled bottom too. */
    @Test
    public void firstRankUsesTheScaledHeight() {
        DefaultGraph g = new DefaultGraph();
        Node a = g.createNode(), b = g.createNode();
        g.getNodeLayout(a).setSize(10, 20);
        g.getNodeLayout(b).setSize(10, 20);
        g.setLocation(a, 0, 0);
        // Scaled by 0.5, a spans y 0 to 10 and no longer meets b at 12 to 32, giving two ranks; at
        // full height they would overlap.
        g.setLocation(b, 0, 12);
        RankLayerer layerer = new RankLayerer();
        layerer.setHeightScale(0.5);
        assertEquals(2, layerer.computeRoute(g, g.createNodeMap(), new EdgeList()));
    }

    /** A long edge becomes a chain of dummies, one per layer, and is rebuilt with their bends. */
    @Test
    public void longEdgesAreSplitAndRebuilt() {
        DefaultGraph g = new DefaultGraph();
        Node s = g.createNode(), t = g.createNode();
        Edge e = g.createEdge(s, t);
        NodeMap layer = g.createNodeMap();
        layer.setInt(s, 0);
        // Layers 0 and 3 leave two layers between, so two dummies join the chain and the graph has
        // four nodes.
        layer.setInt(t, 3);
        NodeMap original = g.createNodeMap();
        EdgeSplitter splitter = new EdgeSplitter();
        splitter.splitAllEdges(g, layer, original);
        assertFalse(g.contains(e));
        assertEquals(4, g.nodeCount());
        Node d = s.firstOutEdge().target();
        assertEquals(1, layer.getInt(d));
        assertSame(e, original.get(d));
        assertSame(NodeTypes.DUMMY, NodeTypes.getTypeMap(g).get(d));

        // place the chain, then rebuild: the dummies become bends of the edge
        g.setCenter(s, 0, 0);
        g.setCenter(d, 40, 50);
        // The second dummy, at layer 2.
        g.setCenter(d.firstOutEdge().target(), 40, 100);
        g.setCenter(t, 0, 150);
        splitter.rebuildEdgePaths(g, layer, original);
        assertTrue(g.contains(e));
        assertEquals(2, g.nodeCount());
        LayoutGraph lg = g;
        assertEquals(new Corner(0, 0), lg.getSourcePointAbs(e));
        assertTrue(lg.getPointList(e).contains(new Corner(40, 50)));
        assertTrue(lg.getPointList(e).contains(new Corner(40, 100)));
        // The source centre (0, 0) is not repeated as the first bend.
        assertNotEquals(new Corner(0, 0), lg.getPointList(e).first());
    }
}
