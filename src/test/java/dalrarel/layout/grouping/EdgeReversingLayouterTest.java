package dalrarel.layout.grouping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeFilter;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.core.layout.grouping.GroupingKeys;

public class EdgeReversingLayouterTest {

  @Test
  public void groupContentsAreHiddenAndFollowTheirGroup() {
    final DefaultGraph g = new DefaultGraph();
    final Node group = g.createNode();
    g.setSize(group, 100, 100);
    Node a = g.createNode();
    g.setSize(a, 20, 20);
    g.setLocation(a, 10, 10);
    Node c = g.createNode();
    g.setSize(c, 20, 20);
    g.setLocation(c, 300, 0);
    final Edge e = g.createEdge(c, a);
    EdgeFilter ids = g.createNodeMap();
    EdgeFilter parents = g.createNodeMap();
    EdgeFilter groups = g.createNodeMap();
    ids.set(group, "g");
    ids.set(a, "a");
    ids.set(c, "c");
    parents.set(a, "g");
    groups.setBool(group, true);
    g.setProvider(GroupingKeys.NODE_ID_KEY, ids);
    g.setProvider(GroupingKeys.PARENT_ID_KEY, parents);
    g.setProvider(GroupingKeys.GROUP_FLAG_KEY, groups);

    final int[] seen = new int[2];
    EdgeReversingLayouter layouter = new EdgeReversingLayouter();
    layouter.setNext(new EdgeLayouter() {
      public void doLayout(LayoutGraph graph) {
        seen[0] = graph.nodeCount();
        seen[1] = e.target() == group ? 1 : 0;
        graph.setLocation(group, 500, 500);
      }

      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
    });
    layouter.doLayout(g);

    assertEquals(2, seen[0]);
    assertEquals(1, seen[1]);
    assertEquals(a, e.target());
    assertEquals(new Corner(510, 510), g.getLocation(a));
    assertEquals(Corner.ZERO, g.getTargetPoint(e));
  }
}
