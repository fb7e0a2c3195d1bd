/*
 * Runs row compaction on two rows of equal-sized nodes. It checks that neighbours in a row stay at
 * least one node width plus the node distance apart, that the rows are separated vertically, and
 * that a lone child lines up under its parent.
 */
package dalrarel.core.layout.row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.DefaultGraph;

public class RowCompactionLayouterTest {

    /**
     * Tolerance for floating-point comparisons of coordinates.
     */
    private static final double EPS = 1e-6;

    /**
     * Compaction keeps the row order and the node distance, and pulls a single child under its
     * parent.
     */
    @Test
    public void rowsAreCompactedWithoutOverlaps() {
        DefaultGraph g = new DefaultGraph();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSize(n[i], 30, 20);
        }
        // a, b over c, d, e: b -> e only, a -> c, a -> d
        g.createEdge(n[0], n[2]);
        g.createEdge(n[0], n[3]);
        g.createEdge(n[1], n[4]);
        NodeQueue[] rows = {new NodeQueue(new Node[] {n[0], n[1]}),
                new NodeQueue(new Node[] {n[2], n[3], n[4]})};
        RowCompactionLayouter layouter = new RowCompactionLayouter();
        // Settings are taken from a fresh, empty node map.
        layouter.applyLayoutSettings(g.createNodeMap());
        layouter.layoutNodes(g, rows, null);

        for (int i = 0; i < rows.length; i++) {
            Node last = null;
            for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
                if (last != null) {
                    // Each node is 30 wide and the gap between neighbours must be at least 20.
                    assertTrue(g.getX(last) + 30 + 20 <= g.getX(nc.node()) + EPS);
                }
                last = nc.node();
            }
        }
        // The second row has to start at least the node height 20 plus a 60 layer gap below the
        // first row.
        assertTrue(g.getY(n[2]) >= g.getY(n[0]) + 20 + 60 - EPS);
        // b has the single child e, so their centres must match to within 1 unit.
        assertEquals(g.getCenterX(n[1]), g.getCenterX(n[4]), 1);
    }
}
