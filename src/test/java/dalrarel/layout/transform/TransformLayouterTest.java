/*
 * Checks that the transform layouter in rotate mode turns every node about the middle of the
 * drawing's bounds, and that a group node is fitted again around its rotated children. Each test
 * builds 10 by 10 nodes with the helper, sets the mode and the angle, runs the layout and reads
 * back node geometry.
 */
package dalrarel.layout.transform;

import static dalrarel.layout.grouping.GroupingTest.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.NodeBox;

public class TransformLayouterTest {

  /**
   * Builds a 10 by 10 node centered at (cx, cy), so its box spans cx - 5 to cx + 5 and cy - 5 to
   * cy + 5.
   */
  private static Node node(DefaultGraph g, double cx, double cy) {
    Node v = g.createNode();
    g.setSize(v, 10, 10);
    g.setCenter(v, cx, cy);
    return v;
  }

  @Test
  public void rotatingBy90DegreesTurnsAboutTheMiddleOfTheDrawing() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0);
    Node b = node(g, 100, 0);
    g.createEdge(a, b);
    TransformLayouter layouter = new TransformLayouter();
    layouter.setMode(TransformLayouter.ROTATE);
    layouter.setAngle(90);
    layouter.doLayout(g);
    // The middle of the bounds is (50, 0); (x, y) goes to (50 - y, x - 50).
    assertEquals(50, g.getCenterX(a), 1e-9);
    // a at (0, 0) maps to (50 - 0, 0 - 50) = (50, -50).
    assertEquals(-50, g.getCenterY(a), 1e-9);
    // b at (100, 0) maps to (50 - 0, 100 - 50) = (50, 50).
    assertEquals(50, g.getCenterX(b), 1e-9);
    assertEquals(50, g.getCenterY(b), 1e-9);
  }

  @Test
  public void groupNodeEnclosesItsContentsAgainAfterTheRotation() {
    DefaultGraph g = new DefaultGraph();
    // A group 130 by 30 centered at (50, 0) spans x -15 to 115 and y -15 to 15, so the middle of
    // the bounds stays at (50, 0).
    Node group = g.createNode();
    g.setSize(group, 130, 30);
    g.setCenter(group, 50, 0);
    Node a = node(g, 0, 0);
    Node b = node(g, 100, 0);
    group(g, group, new Node[] {a, b});
    TransformLayouter layouter = new TransformLayouter();
    layouter.setMode(TransformLayouter.ROTATE);
    layouter.setAngle(90);
    layouter.doLayout(g);
    NodeBox box = g.getNodeLayout(group);
    // After the rotation a spans y -55 to -45 and b spans 45 to 55, so a box from -55 with height
    // 110 fits them exactly.
    assertEquals(-55, box.getY(), 1e-9);
    assertEquals(110, box.getHeight(), 1e-9);
    // Checks only that the group covers a horizontally; after the rotation a spans x 45 to 55.
    assertTrue(box.getX() <= g.getX(a) && box.getX() + box.getWidth() >= g.getX(a) + 10);
  }
}
