/*
 * Checks ComponentLayouter with a chosen style and KEEP, a core layouter that does nothing, so any
 * move comes from the component stage. Components far apart must stay where they are, and
 * overlapping ones must end up apart.
 */
package dalrarel.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;

public class ComponentStyleTest {

  private static final EdgeLayouter KEEP = new EdgeLayouter() {
    public void doLayout(LayoutGraph graph) {
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }
  };

  private static DefaultGraph twoComponents(double secondX) {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 10, 10);
      // Nodes 0 and 1 sit at x 0 and 20, and nodes 2 and 3 at secondX and secondX + 20, all 10 by
      // 10 at y 0, so each component spans 30 in x.
      g.setLocation(v[i], (i < 2 ? 0 : secondX) + 20 * (i % 2), 0);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[2], v[3]);
    return g;
  }

  @Test
  public void keepingStyleLeavesComponentsInPlaceUnlessTheyOverlap() {
    ComponentLayouter layouter = new ComponentLayouter(KEEP);
    layouter.setStyle((byte) 96);
    DefaultGraph apart = twoComponents(1000);
    layouter.doLayout(apart);
    assertEquals(1000, apart.getX(apart.getNodeArray()[2]), 0);
    DefaultGraph overlapping = twoComponents(5);
    layouter.doLayout(overlapping);
    Node[] v = overlapping.getNodeArray();
    // gapX is the free space between the two 30-wide components on whichever side the second one
    // ended up, and gapY is the vertical space less the node height of 10; at least one of them
    // must be positive.
    double gapX = Math.max(overlapping.getX(v[2]) - 30, overlapping.getX(v[0]) - overlapping.getX(v[2]) - 30);
    double gapY = Math.abs(overlapping.getY(v[2]) - overlapping.getY(v[0])) - 10;
    assertTrue(gapX > 0 || gapY > 0);
  }
}
