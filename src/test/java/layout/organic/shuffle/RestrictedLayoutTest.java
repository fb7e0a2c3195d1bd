/*
 * Runs RestrictedLayout in a background thread until it has converged, then checks positions
 * against rectangular, elliptical and aspect-ratio cages. The helper starts doLayout, polls
 * isWaiting, reads the energy at the origin while the layout waits, then calls stopLayout and
 * joins the thread. One test reuses a single layout on two graphs to see that energy comes from
 * the current run. Another reads node sizes without any run.
 */
package layout.organic.shuffle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.NodeBox;

public class RestrictedLayoutTest {

  /**
   * Every test node is 20 by 20 and centered at the given point.
   */
  private static Node node(DefaultGraph g, double cx, double cy) {
    Node v = g.createNode();
    g.setSize(v, 20, 20);
    g.setCenter(v, cx, cy);
    return v;
  }

  private static double distance(DefaultGraph g, Node a, Node b) {
    return Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
  }

  /**
   * The layout waits when it has converged, until it is stopped; returns the energy at the origin
   * while it waits.
   */
  private static double runUntilConverged(final RestrictedLayout layout, final DefaultGraph g)
      throws InterruptedException {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        layout.doLayout(g);
      }
    });
    thread.start();
    // Convergence has 15 seconds; after that, the assert below fails instead of waiting forever.
    long end = System.currentTimeMillis() + 15000;
    while (!layout.isWaiting() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertTrue(layout.isWaiting());
    // The energy is read while the layout waits, before stopLayout ends the run.
    double energy = layout.energyAt(0, 0);
    // stopLayout releases the waiting layout so doLayout can return; the join allows 5 seconds and
    // the next assert checks that the thread really ended.
    layout.stopLayout();
    thread.join(5000);
    assertFalse(thread.isAlive());
    return energy;
  }

  @Test
  public void longEdgeShortensAndNodesStayInTheCage() throws InterruptedException {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0);
    Node b = node(g, 50, 0);
    Node c = node(g, 600, 0);
    g.createEdge(a, b);
    g.createEdge(b, c);
    RestrictedLayout layout = new RestrictedLayout();
    // The cage spans x from -100 to 700 and y from -100 to 200, the bounds checked on every box
    // below.
    layout.setRestriction(OutputRestriction.rectangularCage(-100, -100, 800, 300));
    // The time limit counts from the start of the run.
    layout.setTimeLimit(20000);
    runUntilConverged(layout, g);
    double bc = distance(g, b, c);
    // c starts 550 from b; the edge must shrink to below 200 without collapsing under 40.
    assertTrue(bc > 40 && bc < 200);
    assertTrue(distance(g, a, b) > 40);
    for (int i = 0; i < 3; i++) {
      NodeBox box = g.getNodeLayout(g.getNodeArray()[i]);
      assertTrue(box.getX() >= -100 && box.getX() + box.getWidth() <= 700);
      assertTrue(box.getY() >= -100 && box.getY() + box.getHeight() <= 200);
    }
  }

  @Test
  public void ellipticalCagePullsTheNodesIntoTheEllipse() throws InterruptedException {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, -400, 0);
    Node b = node(g, 400, 0);
    RestrictedLayout layout = new RestrictedLayout();
    // The ellipse is centered at the origin with radii 200 and 50, which the center checks divide
    // by; both nodes start outside it at x -400 and 400.
    layout.setRestriction(OutputRestriction.ellipticalCage(-200, -50, 400, 100));
    runUntilConverged(layout, g);
    for (int i = 0; i < 2; i++) {
      Node v = g.getNodeArray()[i];
      double qx = g.getCenterX(v) / 200;
      double qy = g.getCenterY(v) / 50;
      assertTrue(qx * qx + qy * qy <= 1 + 1e-6);
    }
    // Pulled inside, the two nodes must still stay more than 100 apart.
    assertTrue(distance(g, a, b) > 100);
  }

  @Test
  public void aspectRatioCageKeepsTheNodesOfAFlatDrawingApart() throws InterruptedException {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0);
    Node b = node(g, 50, 0);
    Node c = node(g, 600, 0);
    g.createEdge(a, b);
    g.createEdge(b, c);
    RestrictedLayout layout = new RestrictedLayout();
    // All three nodes start on one horizontal line; a ratio of 1 must not squeeze them together.
    layout.setRestriction(OutputRestriction.aspectRatioCage(1.0));
    runUntilConverged(layout, g);
    assertTrue(distance(g, a, b) > 40);
    assertTrue(distance(g, b, c) > 40);
  }

  @Test
  public void energyIsTakenFromTheGraphOfTheCurrentRun() throws InterruptedException {
    RestrictedLayout layout = new RestrictedLayout();
    DefaultGraph g = new DefaultGraph();
    node(g, 0, 0);
    assertTrue(runUntilConverged(layout, g) > 0);
    DefaultGraph h = new DefaultGraph();
    node(h, 5000, 5000);
    // The second graph's only node starts at (5000, 5000); zero energy at the origin shows the
    // first graph's node at the origin no longer counts.
    assertEquals(0, runUntilConverged(layout, h), 0);
  }

  @Test
  public void nodeWidthIsReadFromTheGraphOutsideARun() {
    DefaultGraph g = new DefaultGraph();
    Node v = g.createNode();
    g.setSize(v, 30, 40);
    RestrictedLayout layout = new RestrictedLayout();
    // The layout has never run and was never given g, yet the sizes set on g come back for v.
    assertEquals(30, layout.getNodeWidth(v), 0);
    assertEquals(40, layout.getNodeHeight(v), 0);
  }
}
