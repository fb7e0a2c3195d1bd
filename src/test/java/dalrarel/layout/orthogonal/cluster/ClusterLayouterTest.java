package dalrarel.layout.orthogonal.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.orthogonal.OrthogonalDrawings;

public class ClusterLayouterTest {

    /** A graph without groups is drawn orthogonally and keeps its nodes and edges. */
    @Test
    public void flatGraphGetsOrthogonalDrawing() {
        // A six-cycle 0 to 5 with one chord from 0 to 3: six nodes and seven edges, the counts
        // checked after the layout.
        DefaultGraph g = OrthogonalDrawings.graph(6, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4},
                {4, 5}, {5, 0}, {0, 3}});
        new ClusterLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        assertEquals(6, g.nodeCount());
        assertEquals(7, g.edgeCount());
    }

    /**
     * The edges that the router makes in place of others go with the routing graph. The
     * component stage is off: it takes out every edge it does not know on its own.
     */
    @Test
    public void routingLeavesNoEdgesBehind() {
        DefaultGraph g = OrthogonalDrawings.graph(6, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4},
                {4, 5}, {5, 0}, {0, 3}});
        // The edges are taken before the layout, so the loop below checks the edges the caller
        // made, not whatever the graph holds afterwards.
        Edge[] edges = g.getEdgeArray();
        ClusterLayouter layouter = new ClusterLayouter();
        layouter.setComponentLayouterEnabled(false);
        layouter.doLayout(g);
        assertEquals(6, g.nodeCount());
        assertEquals(7, g.edgeCount());
        for (int i = 0; i < edges.length; i++) {
            // An edge taken out and not put back would no longer report g as its graph, even if
            // the counts above still match.
            assertSame(g, edges[i].getGraph());
        }
    }

    /** Parallel and opposite edges between the same two nodes are drawn like any other edges. */
    @Test
    public void parallelAndOppositeEdgesAreDrawn() {
        // Edge 0-1 twice and 1-0 once give a parallel pair and an opposite edge; the triangle
        // 1-2-3 brings the total to six.
        DefaultGraph g = OrthogonalDrawings.graph(4, new int[][] {{0, 1}, {0, 1}, {1, 0}, {1, 2},
                {2, 3}, {3, 1}});
        new ClusterLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        assertEquals(4, g.nodeCount());
        assertEquals(6, g.edgeCount());
    }

    /**
     * Two groups, with edges inside them, between them and to a node outside: each group box
     * holds its members and meets no other node, also where the router draws a border edge anew,
     * and every edge is orthogonal.
     */
    @Test
    public void groupBoxesHoldTheirMembers() {
        // node 0 is the group of 2, 3 and 4, node 1 the group of 5 and 6; node 7 is outside
        int[] parent = {-1, -1, 0, 0, 0, 1, 1, -1};
        // Edges 2-3, 3-4 and 5-6 stay inside a group, 4-5 runs from one group to the other, and
        // 2-7 and 6-7 leave for the outside node: six edges.
        DefaultGraph g = grouped(parent, new int[][] {{2, 3}, {3, 4}, {5, 6}, {4, 5}, {2, 7},
                {6, 7}});
        new ClusterLayouter().doLayout(g);
        assertGroupDrawing(g, parent, 6);
    }

    /**
     * A group inside a group: edges that cross both borders from outside, the outer one, and the
     * inner one from the outer one's inside.
     */
    @Test
    public void nestedGroupsHoldTheirMembers() {
        // node 0 is the group of 1 and 3, node 1 the group of 2; node 4 is outside
        int[] parent = {-1, 0, 1, 0, -1};
        // 4-2 crosses both borders from outside, 4-3 only the outer one, and 3-2 the inner one
        // from inside the outer group.
        DefaultGraph g = grouped(parent, new int[][] {{4, 2}, {4, 3}, {3, 2}});
        new ClusterLayouter().doLayout(g);
        assertGroupDrawing(g, parent, 3);
    }

    /**
     * An edge from the node outside to a group: it ends on the group's border and runs through
     * the inside of no node or group.
     */
    @Test
    public void edgeToGroupEndsOnItsBorder() {
        int[] parent = {-1, -1, 0, 0, 0, 1, 1, -1};
        // The same grouping as above, plus a seventh edge 7-0 that ends on group node 0 itself.
        DefaultGraph g = grouped(parent, new int[][] {{2, 3}, {3, 4}, {5, 6}, {4, 5}, {2, 7},
                {6, 7}, {7, 0}});
        // Index 6 is the edge 7-0, the seventh created; it is taken before the layout runs.
        Edge e = g.getEdgeArray()[6];
        new ClusterLayouter().doLayout(g);
        assertGroupDrawing(g, parent, 7);
        Object[] p = g.getPathList(e).toArray(new Object[0]);
        Corner end = (Corner) p[p.length - 1];
        Node[] v = g.getNodeArray();
        // The end must lie within half a unit of group 0's border: inside its box grown by 0.5 (d
        // = -0.5), but not inside its box shrunk by 0.5.
        assertTrue("end " + end, box(g, v[0], -0.5).contains(end.getX(), end.getY())
                && !box(g, v[0], 0.5).contains(end.getX(), end.getY()));
        // Every box is shrunk by 0.5, so a segment may run along a border or end on it without
        // counting as passing through.
        for (int i = 0; i < v.length; i++) {
            for (int k = 1; k < p.length; k++) {
                Corner a = (Corner) p[k - 1];
                Corner b = (Corner) p[k];
                assertFalse(e + " through " + i, box(g, v[i], 0.5).intersectsLine(a.getX(),
                        a.getY(), b.getX(), b.getY()));
            }
        }
    }

    /** The box of the node, shrunk by d on every side. */
    private static Rectangle2D box(DefaultGraph g, Node v, double d) {
        // A negative d grows the box; d = 0.5 turns a width of 30 into 29, starting half a unit
        // further right.
        return new Rectangle2D.Double(g.getX(v) + d, g.getY(v) + d, g.getWidth2(v) - 2 * d,
                g.getHeight2(v) - 2 * d);
    }

    /** A graph of the nodes and edges of {@link OrthogonalDrawings#graph}, grouped by parent index. */
    private static DefaultGraph grouped(int[] parent, int[][] edges) {
        DefaultGraph g = OrthogonalDrawings.graph(parent.length, edges);
        Node[] v = g.getNodeArray();
        NodeMap ids = g.createNodeMap();
        NodeMap parents = g.createNodeMap();
        NodeMap groups = g.createNodeMap();
        for (int i = 0; i < v.length; i++) {
            // Each node is its own id, so the parent map can hold the parent node itself.
            ids.set(v[i], v[i]);
            if (parent[i] >= 0) {
                parents.set(v[i], v[parent[i]]);
                // A node is flagged as a group as soon as one child names it; nodes without
                // children are never set here.
                groups.setBool(v[parent[i]], true);
            }
        }
        g.setProvider(GroupingKeys.NODE_ID_KEY, ids);
        g.setProvider(GroupingKeys.PARENT_ID_KEY, parents);
        g.setProvider(GroupingKeys.GROUP_FLAG_KEY, groups);
        return g;
    }

    /**
     * Asserts that the graph kept its nodes and edges, that each group box holds the nodes inside
     * it and meets no other node, and that every edge is orthogonal.
     */
    private static void assertGroupDrawing(DefaultGraph g, int[] parent, int edgeCount) {
        assertEquals(parent.length, g.nodeCount());
        assertEquals(edgeCount, g.edgeCount());
        Node[] v = g.getNodeArray();
        for (int i = 0; i < v.length; i++) {
            Rectangle2D a = new Rectangle2D.Double(g.getX(v[i]), g.getY(v[i]), g.getWidth2(v[i]),
                    g.getHeight2(v[i]));
            for (int j = 0; j < v.length; j++) {
                Rectangle2D b = new Rectangle2D.Double(g.getX(v[j]), g.getY(v[j]),
                        g.getWidth2(v[j]), g.getHeight2(v[j]));
                // Containment holds at any depth, so a member of a nested group must also lie in
                // the outer group's box.
                if (isInside(parent, j, i)) {
                    assertTrue(j + " in group " + i, a.contains(b));
                } else if (i < j && !isInside(parent, i, j)) {
                    assertFalse(i + " overlaps " + j, a.intersects(b));
                }
            }
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Chain path = g.getPathList(ec.edge());
            Object[] p = path.toArray(new Object[path.size()]);
            for (int k = 1; k < p.length; k++) {
                Corner a = (Corner) p[k - 1];
                Corner b = (Corner) p[k];
                // Exact equality: the two corners of a segment must share a coordinate with no
                // tolerance.
                assertTrue("segment of " + ec.edge(), a.getX() == b.getX() || a.getY() == b.getY());
            }
        }
    }

    /** Whether node j lies inside group node i, at any depth. */
    private static boolean isInside(int[] parent, int j, int i) {
        // Starts at the parent, so a node never counts as inside itself; the walk ends at -1 and
        // needs parent to hold no cycle.
        for (int k = parent[j]; k >= 0; k = parent[k]) {
            if (k == i) {
                return true;
            }
        }
        return false;
    }
}
