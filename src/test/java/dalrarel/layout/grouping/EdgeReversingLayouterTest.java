/*
 * These tests check a layouter that wraps a next edge layouter and hides the members of a group
 * while that next layouter runs. The stub next layouter records what it sees in an array it
 * captures, then moves the group. The asserts made after doLayout check what came back once the
 * run ended. The second test calls only canLayout and checks that the edge and its target point
 * stay as they were.
 */
package dalrarel.layout.grouping;

import static dalrarel.layout.LayoutCoreTest.node;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;

public class EdgeReversingLayouterTest {

  @Test
  public void groupContentsAreHiddenAndFollowTheirGroup() {
    final DefaultGraph g = new DefaultGraph();
    final Node group = node(g, 0, 0, 100, 100);
    Node a = node(g, 10, 10, 20, 20);
    Node c = node(g, 300, 0, 20, 20);
    final Edge e = g.createEdge(c, a);
    GroupingTest.group(g, group, new Node[] {a});

    // seen[0] holds the node count that the next layouter sees, and seen[1] is 1 when the edge has
    // been redirected to the group.
    final int[] seen = new int[2];
    EdgeReversingLayouter layouter = new EdgeReversingLayouter();
    layouter.setNext(new EdgeLayouter() {
      public void doLayout(LayoutGraph graph) {
        // Only the group and c are visible here, because a is hidden inside the group.
        seen[0] = graph.nodeCount();
        seen[1] = e.target() == group ? 1 : 0;
        // Moving the group from 0,0 to 500,500 must carry the hidden member with it, so a ends at
        // 510,510.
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

  @Test
  public void canLayoutLeavesTheEdgesAsTheyWere() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 100, 100);
    Node a = node(g, 10, 10, 20, 20);
    Node c = node(g, 300, 0, 20, 20);
    Edge e = g.createEdge(c, a);
    // A target point of 5,5 that is not zero, so the check below can tell whether canLayout reset
    // it.
    g.setTargetPoint(e, new Corner(5, 5));
    GroupingTest.group(g, group, new Node[] {a});

    EdgeReversingLayouter layouter = new EdgeReversingLayouter();
    layouter.setNext(new EdgeLayouter() {
      public void doLayout(LayoutGraph graph) {
      }

      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
    });
    // The result of canLayout is ignored; only its side effects on e are checked.
    layouter.canLayout(g);

    assertEquals(a, e.target());
    assertEquals(new Corner(5, 5), g.getTargetPoint(e));
  }
}
