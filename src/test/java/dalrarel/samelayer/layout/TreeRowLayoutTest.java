package dalrarel.samelayer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.NodeBox;
import dalrarel.layout.grouping.GroupingTest;

/**
 * Feeds the inner layout of TreeRowLayout and records whether a group root ever reached it.
 */
public class TreeRowLayoutTest {

    /**
     * Places the nodes of each partition in a row, the partitions side by side, and gives each
     * partition key its column, as a partitioning layouter does.
     */
    static class ColumnLayouter implements EdgeLayouter {
        boolean sawRoot;

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            DataMap partition = graph.getDataMap(LayoutKeys.PARTITION_KEY);
            double x = 0;
            int index = 0;
            SortKey last = null;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                SortKey key = (SortKey) partition.get(nc.node());
                // Set once any node carrying the group flag reaches the inner layout. The test
                // expects this never to happen.
                sawRoot |= graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY).getBool(nc.node());
                // Keys are compared by identity, so the nodes of one partition must follow each
                // other in node order or their column is started twice.
                if (key != last) {
                    if (last != null) {
                        // Each node adds its width plus a gap of 20, so the trailing gap is taken
                        // off. For a at 0 and b at 50, both 30 wide, x ends at 100 and the width
                        // is 100 - 20 - 0 = 80.
                        last.setWidth(x - 20 - last.getPosition());
                    }
                    key.setPosition(x);
                    key.setIndex(index++);
                    last = key;
                }
                graph.setLocation(nc.node(), x, 50);
                x += graph.getWidth2(nc.node()) + 20;
            }
            // The loop only closes a column when the next one starts, so the final column is
            // closed here.
            last.setWidth(x - 20 - last.getPosition());
        }
    }

    /** The group root leaves the inner layout and is stretched over the column of its content. */
    @Test
    public void rootsSpanTheirColumns() {
        DefaultGraph g = new DefaultGraph();
        Node root = g.createNode(), a = g.createNode(), b = g.createNode(), free = g.createNode();
        g.setSize(root, 10, 10);
        g.setSize(a, 30, 20);
        g.setSize(b, 30, 20);
        g.setSize(free, 30, 20);
        GroupingTest.group(g, root, new Node[] {a, b});

        ColumnLayouter inner = new ColumnLayouter();
        TreeRowLayout layout = new TreeRowLayout();
        layout.setNext(inner);
        assertTrue(layout.canLayout(g));
        layout.doLayout(g);

        assertTrue(!inner.sawRoot);
        assertEquals(4, g.nodeCount());
        // The partition provider must be gone once the layout returns.
        assertEquals(null, g.getDataMap(LayoutKeys.PARTITION_KEY));
        NodeBox box = g.getNodeLayout(root);
        // a at 0 and b at 50, both 30 wide; the free node follows in its own column
        assertEquals(0, box.getX(), 1e-9);
        assertEquals(80, box.getWidth(), 1e-9);
        assertEquals(40, box.getY(), 1e-9);
        assertEquals(40, box.getHeight(), 1e-9);
        assertTrue(g.getX(free) >= box.getX() + box.getWidth());
    }
}
