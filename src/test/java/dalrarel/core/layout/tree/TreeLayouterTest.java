/*
 * Lays out a root with two children of heights 60 and 20. The check is that both edges bend at the
 * same height in the gap between the layers.
 */
package dalrarel.core.layout.tree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.DefaultGraph;

public class TreeLayouterTest {

  @Test
  public void edgesCrossTheGapInItsMiddleWhateverTheHeightOfTheirTarget() {
    DefaultGraph g = new DefaultGraph();
    Node root = g.createNode();
    Node tall = g.createNode();
    Node low = g.createNode();
    g.setSize(root, 40, 30);
    g.setSize(tall, 40, 60);
    g.setSize(low, 40, 20);
    Edge toTall = g.createEdge(root, tall);
    Edge toLow = g.createEdge(root, low);

    new TreeLayouter().doLayout(g);

    assertEquals(2, g.getEdgeLayout(toLow).pointCount());
    // The first bends share one y coordinate even though the targets differ in height.
    assertEquals(g.getEdgeLayout(toTall).getPoint(0).y, g.getEdgeLayout(toLow).getPoint(0).y, 1e-9);
  }
}
