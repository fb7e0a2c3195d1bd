/*
 * This class builds test graphs and checks orthogonal drawings. graph makes n nodes whose sizes
 * cycle with the index, so layouts get boxes of unequal size; cube and k5 are fixed edge lists
 * passed to graph. assertOrthogonal checks every pair of nodes for overlapping boxes. It then
 * walks each edge's path and fails on any diagonal segment or any segment that crosses the open
 * inside of a node, including the edge's own end nodes.
 */
package dalrarel.layout.orthogonal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalrarel.core.base.Chain;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutGraph;

/**
 * Graphs and checks for the tests of orthogonal layouts.
 */
public class OrthogonalDrawings {
    /** A graph with nodes of a few sizes and the given edges. */
    public static DefaultGraph graph(int n, int[][] edges) {
        DefaultGraph g = new DefaultGraph();
        Node[] nodes = new Node[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = g.createNode();
            // Widths cycle 30, 35, 40 with i % 3 and heights 20, 24 with i % 2; for example, node
            // 4 is 35 by 20.
            g.setSize(nodes[i], 30 + 5 * (i % 3), 20 + 4 * (i % 2));
        }
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(nodes[edges[i][0]], nodes[edges[i][1]]);
        }
        return g;
    }

    public static DefaultGraph cube() {
        // Two four-node cycles, 0 to 3 and 4 to 7, joined by the edges from i to i + 4.
        return graph(8, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}});
    }

    public static DefaultGraph k5() {
        // All ten pairs of five nodes.
        return graph(5, new int[][] {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {1, 2}, {1, 3}, {1, 4}, {2, 3},
                {2, 4}, {3, 4}});
    }

    /**
     * Asserts a valid orthogonal drawing: no two nodes overlap, every edge segment is horizontal
     * or vertical, and no segment runs through the inside of a node.
     */
    public static void assertOrthogonal(LayoutGraph g) {
        Node[] nodes = g.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            // Starting j at i + 1 checks each unordered pair once.
            for (int j = i + 1; j < nodes.length; j++) {
                assertTrue("overlap " + nodes[i] + " " + nodes[j], !overlap(g, nodes[i], nodes[j]));
            }
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Chain path = g.getPathList(ec.edge());
            Object[] p = path.toArray(new Object[path.size()]);
            // Each step takes two consecutive path points; a path with fewer than two points has
            // no segment to check.
            for (int k = 1; k < p.length; k++) {
                Corner a = (Corner) p[k - 1];
                Corner b = (Corner) p[k];
                if (a.getX() != b.getX() && a.getY() != b.getY()) {
                    fail("diagonal segment of " + ec.edge() + ": " + path);
                }
                // End nodes are included; a segment that only meets a box's border passes, because
                // crosses uses strict bounds.
                for (int q = 0; q < nodes.length; q++) {
                    if (crosses(g, nodes[q], a, b)) {
                        fail("edge " + ec.edge() + " runs through " + nodes[q] + ": " + path);
                    }
                }
            }
        }
    }

    private static boolean overlap(LayoutGraph g, Node u, Node v) {
        // The comparisons are strict, so two boxes that only share a side do not count as
        // overlapping.
        return g.getX(u) < g.getX(v) + g.getWidth2(v) && g.getX(v) < g.getX(u) + g.getWidth2(u)
                && g.getY(u) < g.getY(v) + g.getHeight2(v) && g.getY(v) < g.getY(u) + g.getHeight2(u);
    }

    /** Whether the axis-parallel segment meets the open inside of the node box. */
    private static boolean crosses(LayoutGraph g, Node v, Corner a, Corner b) {
        double x0 = g.getX(v);
        double y0 = g.getY(v);
        double x1 = x0 + g.getWidth2(v);
        double y1 = y0 + g.getHeight2(v);
        double sx0 = Math.min(a.getX(), b.getX());
        double sx1 = Math.max(a.getX(), b.getX());
        double sy0 = Math.min(a.getY(), b.getY());
        double sy1 = Math.max(a.getY(), b.getY());
        // A vertical segment counts only when its x lies strictly between the box sides; otherwise
        // the x spans must overlap strictly. With a box from x 0 to 30, a vertical segment at x 30
        // gives false, and so does a horizontal one from -10 to 0.
        boolean inX = sx0 == sx1 ? x0 < sx0 && sx0 < x1 : sx0 < x1 && x0 < sx1;
        // The same rule holds on the y axis for horizontal segments.
        boolean inY = sy0 == sy1 ? y0 < sy0 && sy0 < y1 : sy0 < y1 && y0 < sy1;
        return inX && inY;
    }
}
