/*
 * Checks that random layout keeps every node box inside the given bounds and that the same seed
 * repeats the same positions.
 */
package dalrarel.c.h.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.NodeBox;

public class RandomLayouterTest {

  private static DefaultGraph graph() {
    // Twenty nodes in a path, sized 10+i by 30-i, so widths run from 10 to 29 and heights from 30
    // down to 11.
    DefaultGraph g = new DefaultGraph();
    for (int i = 0; i < 20; i++) {
      Node v = g.createNode();
      g.setSize(v, 10 + i, 30 - i);
      if (i > 0) {
        g.createEdge(g.getNodeArray()[i - 1], v);
      }
    }
    return g;
  }

  @Test
  public void nodesStayInsideTheBoundsAndTheSeedRepeatsTheLayout() {
    RandomLayouter layouter = new RandomLayouter();
    layouter.setBounds(new Rectangle(100, 50, 300, 200));
    layouter.setSeed(7);
    DefaultGraph g = graph();
    layouter.doLayout(g);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      NodeBox box = g.getNodeLayout(nc.node());
      // Bounds (100, 50, 300, 200) allow x from 100 to 400 and y from 50 to 250, with the box
      // edges included.
      assertTrue(box.getX() >= 100 && box.getX() + box.getWidth() <= 400);
      assertTrue(box.getY() >= 50 && box.getY() + box.getHeight() <= 250);
    }
    DefaultGraph again = graph();
    // The same layouter, seed 7, runs on a fresh graph and must give the same centers, so each run
    // must start again from the seed.
    layouter.doLayout(again);
    for (int i = 0; i < 20; i++) {
      assertEquals(g.getCenterX(g.getNodeArray()[i]), again.getCenterX(again.getNodeArray()[i]), 1e-9);
    }
  }
}
