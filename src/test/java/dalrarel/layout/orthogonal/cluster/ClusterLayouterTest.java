package dalrarel.layout.orthogonal.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeFilter;
import dalrarel.core.base.Node;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.orthogonal.OrthogonalDrawings;

public class ClusterLayouterTest {

    /** A graph without groups is drawn orthogonally and keeps its nodes and edges. */
    @Test
    public void flatGraphGetsOrthogonalDrawing() {
        DefaultGraph g = OrthogonalDrawings.graph(6, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4},
                {4, 5}, {5, 0}, {0, 3}});
        new ClusterLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        assertEquals(6, g.nodeCount());
        assertEquals(7, g.edgeCount());
    }

    /**
     * Two groups, with edges inside them, between them and to a node outside: each group box
     * holds its members and meets no other node, also where the router draws a border edge anew,
     * and every edge is orthogonal.
     */
    @Test
    public void groupBoxesHoldTheirMembers() {
        // node 0 is the group of 2, 3 and 4, node 1 the group of 5 and 6; node 7 is outside
        DefaultGraph g = OrthogonalDrawings.graph(8, new int[][] {{2, 3}, {3, 4}, {5, 6}, {4, 5},
                {2, 7}, {6, 7}});
        int[] parent = {-1, -1, 0, 0, 0, 1, 1, -1};
        Node[] v = g.getNodeArray();
        EdgeFilter ids = g.createNodeMap();
        EdgeFilter parents = g.createNodeMap();
        EdgeFilter groups = g.createNodeMap();
        for (int i = 0; i < v.length; i++) {
            ids.set(v[i], v[i]);
            if (parent[i] >= 0) {
                parents.set(v[i], v[parent[i]]);
                groups.setBool(v[parent[i]], true);
            }
        }
        g.setProvider(GroupingKeys.NODE_ID_KEY, ids);
        g.setProvider(GroupingKeys.PARENT_ID_KEY, parents);
        g.setProvider(GroupingKeys.GROUP_FLAG_KEY, groups);
        ClusterLayouter layouter = new ClusterLayouter();
        // the component stage would lay out the group nodes, which have no edges, on their own
        layouter.setComponentLayouterEnabled(false);
        layouter.doLayout(g);

        for (int i = 0; i < v.length; i++) {
            Rectangle2D a = new Rectangle2D.Double(g.getX(v[i]), g.getY(v[i]), g.getWidth2(v[i]),
                    g.getHeight2(v[i]));
            for (int j = 0; j < v.length; j++) {
                Rectangle2D b = new Rectangle2D.Double(g.getX(v[j]), g.getY(v[j]),
                        g.getWidth2(v[j]), g.getHeight2(v[j]));
                if (parent[j] == i) {
                    assertTrue(j + " in group " + i, a.contains(b));
                } else if (i < j && parent[i] != j) {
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
                assertTrue("segment of " + ec.edge(), a.getX() == b.getX() || a.getY() == b.getY());
            }
        }
    }
}
