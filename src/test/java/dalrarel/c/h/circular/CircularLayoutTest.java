/*
 * Lays out cycles with the circular layouters and checks the geometry. The tests expect nodes on a
 * common circle, even spacing in cycle order, separate circles for separate parts or for separate
 * values of a node data key, and child circles turned toward their parent. Helpers build cycles
 * with distinct start positions, take the mean center of a node set, and assert equal distances
 * from it.
 */
package dalrarel.c.h.circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.layout.DefaultGraph;

public class CircularLayoutTest {

  /**
   * Creates n nodes of 20 by 20 at (7i, 3i), so no two start at the same spot, and links them in a
   * ring i -> i+1 with the last node linked back to node 0.
   */
  private static Node[] cycle(DefaultGraph g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 20, 20);
      g.setCenter(v[i], i * 7, i * 3);
    }
    for (int i = 0; i < n; i++) {
      g.createEdge(v[i], v[(i + 1) % n]);
    }
    return v;
  }

  private static double[] center(DefaultGraph g, Node[] v) {
    double x = 0;
    double y = 0;
    for (int i = 0; i < v.length; i++) {
      // Dividing each term by the count makes the sums the mean of the centers.
      x += g.getCenterX(v[i]) / v.length;
      y += g.getCenterY(v[i]) / v.length;
    }
    return new double[] {x, y};
  }

  /** Asserts that the nodes lie on one circle and returns its radius. */
  private static double assertOnCircle(DefaultGraph g, Node[] v) {
    double[] c = center(g, v);
    // The radius is measured from v[0], and each other node must match it within 1e-6.
    double r = Math.hypot(g.getCenterX(v[0]) - c[0], g.getCenterY(v[0]) - c[1]);
    for (int i = 1; i < v.length; i++) {
      assertEquals(r, Math.hypot(g.getCenterX(v[i]) - c[0], g.getCenterY(v[i]) - c[1]), 1e-6);
    }
    return r;
  }

  @Test
  public void cycleEndsOnOneCircleInItsOrder() {
    DefaultGraph g = new DefaultGraph();
    Node[] v = cycle(g, 6);
    new CircularLayouter2().doLayout(g);
    assertOnCircle(g, v);
    // Equal chords between ring neighbors, checked from v[1]-v[2] through v[5]-v[0], mean the
    // nodes are evenly spaced in ring order.
    double side = Math.hypot(g.getCenterX(v[0]) - g.getCenterX(v[1]), g.getCenterY(v[0]) - g.getCenterY(v[1]));
    for (int i = 1; i < 6; i++) {
      Node w = v[(i + 1) % 6];
      assertEquals(side, Math.hypot(g.getCenterX(v[i]) - g.getCenterX(w), g.getCenterY(v[i]) - g.getCenterY(w)), 1e-6);
    }
  }

  @Test
  public void partitionsGetCirclesPlacedRadiallyAroundTheRoot() {
    DefaultGraph g = new DefaultGraph();
    Node[][] parts = {cycle(g, 8), cycle(g, 5), cycle(g, 4), cycle(g, 6)};
    for (int i = 1; i < parts.length; i++) {
      // The 8-ring links its nodes 2, 4 and 6 to node 0 of each other ring, so all four rings form
      // one connected graph.
      g.createEdge(parts[0][2 * i], parts[i][0]);
    }
    new CircularLayouter().doLayout(g);
    double[] r = new double[parts.length];
    double[][] c = new double[parts.length][];
    for (int i = 0; i < parts.length; i++) {
      // Adding 10, half the node size, widens each circle to cover its nodes; every pair of
      // centers must then lie farther apart than the sum of the two widened radii.
      r[i] = assertOnCircle(g, parts[i]) + 10;
      c[i] = center(g, parts[i]);
    }
    for (int i = 0; i < parts.length; i++) {
      for (int j = i + 1; j < parts.length; j++) {
        assertTrue(Math.hypot(c[i][0] - c[j][0], c[i][1] - c[j][1]) > r[i] + r[j]);
      }
    }
  }

  @Test
  public void nodesWithTheSameDataKeyValueShareACircle() {
    DefaultGraph g = new DefaultGraph();
    Node[] v = cycle(g, 6);
    NodeMap ids = g.createNodeMap();
    for (int i = 0; i < 6; i++) {
      ids.set(v[i], i % 2 == 0 ? "even" : "odd");
    }
    // Nodes mapped to "even" and to "odd" must each form their own circle, with centers more than
    // 20, the node size, apart.
    g.setProvider(CircularLayouter.DEFAULT_KEY, ids);
    new CircularLayouter().doLayout(g);
    double[] even = center(g, new Node[] {v[0], v[2], v[4]});
    double[] odd = center(g, new Node[] {v[1], v[3], v[5]});
    assertOnCircle(g, new Node[] {v[0], v[2], v[4]});
    assertOnCircle(g, new Node[] {v[1], v[3], v[5]});
    assertTrue(Math.hypot(even[0] - odd[0], even[1] - odd[1]) > 20);
  }

  @Test
  public void childCircleTurnsItsConnectingNodeTowardTheParent() {
    DefaultGraph g = new DefaultGraph();
    Node[] root = cycle(g, 8);
    Node[] child = cycle(g, 4);
    g.createEdge(root[2], child[0]);
    new CircularLayouter().doLayout(g);
    double[] c = center(g, root);
    // child[0], the node linked to the root ring, must be nearer the root ring's center than every
    // other child node.
    double d0 = Math.hypot(g.getCenterX(child[0]) - c[0], g.getCenterY(child[0]) - c[1]);
    for (int i = 1; i < child.length; i++) {
      assertTrue(d0 < Math.hypot(g.getCenterX(child[i]) - c[0], g.getCenterY(child[i]) - c[1]));
    }
  }
}
