/*
 * Exercises the shuffle, grouping, spectral, edge subdivision and spring embedder layouters on
 * small DefaultGraphs, checking the resulting geometry. A helper measures the free gap between two
 * node boxes. The shuffle tests check that overlaps are removed down to a minimal distance, and
 * that a group gets an ellipse enclosing its children. The spectral tests check scaling, the
 * eigenvector shape on a path, and a lone node. The subdivision tests drive a stub core layouter
 * that records what it sees, and the spring test checks edge lengths near a preferred value.
 */
package layout.organic.shuffle;

import static dalrarel.layout.LayoutCoreTest.node;
import static dalrarel.layout.grouping.GroupingTest.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

public class OrganicLayoutTest {

  /** The free distance between two boxes along the axis where they are apart; negative if they overlap. */
  private static double gap(LayoutGraph g, Node a, Node b) {
    NodeBox p = g.getNodeLayout(a);
    NodeBox q = g.getNodeLayout(b);
    // Either difference is positive only when one box lies wholly before the other on x; e.g. p at
    // x 0 width 40 and q at x 50 give max(50 - 0 - 40, 0 - 50 - q.width) = 10.
    double gx = Math.max(q.getX() - p.getX() - p.getWidth(), p.getX() - q.getX() - q.getWidth());
    double gy = Math.max(q.getY() - p.getY() - p.getHeight(), p.getY() - q.getY() - q.getHeight());
    // Taking the larger axis gap means boxes apart on either axis count as separated; only when
    // both are negative do they overlap.
    return Math.max(gx, gy);
  }

  @Test
  public void overlappingBoxesEndApartByTheMinimalDistance() {
    DefaultGraph g = new DefaultGraph();
    // All three boxes start overlapping one another.
    Node[] v = {node(g, 0, 0, 40, 40), node(g, 10, 10, 40, 40), node(g, 30, 5, 20, 60)};
    ShuffleLayouter shuffle = new ShuffleLayouter();
    shuffle.setMinimalDistance(10);
    new ConfigurableShuffleLayouter(shuffle).doLayout(g);
    for (int i = 0; i < v.length; i++) {
      // Sizes must stay as given (the third box is 20 wide, the others 40); only positions may
      // change.
      assertEquals(i == 2 ? 20 : 40, g.getNodeLayout(v[i]).getWidth(), 0);
      for (int j = i + 1; j < v.length; j++) {
        assertTrue(gap(g, v[i], v[j]) >= 10);
      }
    }
  }

  @Test
  public void groupGetsAnEllipseAroundItsShuffledContents() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 10, 10);
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 5, 5, 30, 30);
    group(g, group, new Node[] {a, b});
    ConfigurableShuffleLayouter layouter = new ConfigurableShuffleLayouter();
    layouter.setWrappedConfig(new EllipticalGroupBoundsCalculator());
    layouter.doLayout(g);
    // No minimal distance is set here, yet the two children are expected to end at least 5 apart.
    assertTrue(gap(g, a, b) >= 5);
    NodeBox box = g.getNodeLayout(group);
    // The ellipse is taken as the one inscribed in the group box, centered in it with half its
    // width and height as radii.
    double cx = box.getX() + box.getWidth() / 2;
    double cy = box.getY() + box.getHeight() / 2;
    Node[] children = {a, b};
    for (int i = 0; i < 2; i++) {
      NodeBox c = g.getNodeLayout(children[i]);
      double[] xs = {c.getX(), c.getX() + c.getWidth()};
      double[] ys = {c.getY(), c.getY() + c.getHeight()};
      for (int k = 0; k < 4; k++) {
        // Corners are mapped into unit-circle coordinates; k % 2 picks the left or right edge and
        // k / 2 the top or bottom, so k from 0 to 3 visits all four corners.
        double qx = (xs[k % 2] - cx) / (box.getWidth() / 2);
        double qy = (ys[k / 2] - cy) / (box.getHeight() / 2);
        // The small tolerance allows for rounding where a corner lies on the ellipse itself.
        assertTrue(qx * qx + qy * qy <= 1 + 1e-9);
      }
    }
  }

  @Test
  public void pointLevelWithTheEllipseCenterGrowsOnlyTheOtherAxis() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 10, 10);
    Node a = node(g, 0, 0, 10, 10);
    Node b = node(g, 11, 0, 10, 10);
    NodeQueue contents = new NodeQueue();
    // b is added before a, so b is the first point the calculator meets.
    contents.add(b);
    contents.add(a);
    // The start ellipse is centered at (11, 5.5), so the first corner of b lies level with it in x.
    Rectangle2D r = new EllipticalGroupBoundsCalculator().calcBounds(g, group, contents);
    // Both extents must be real numbers even when a point lies level with the center on one axis.
    assertFalse(Double.isNaN(r.getWidth()) || Double.isNaN(r.getHeight()));
    // The bounds must cover a's corner at (0, 0) and b's far corner at (21, 10).
    assertTrue(r.contains(0, 0) && r.contains(21, 10));
  }

  @Test
  public void spectralLayoutScalesToTheEdgeLength() {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[6];
    for (int i = 0; i < 6; i++) {
      v[i] = node(g, 0, 0, 10, 10);
    }
    for (int i = 0; i < 6; i++) {
      // The modulo closes the ring: the last edge joins v[5] back to v[0].
      g.createEdge(v[i], v[(i + 1) % 6]);
    }
    SpectralLayouter layouter = new SpectralLayouter();
    layouter.setEdgeLength(50);
    layouter.doLayout(g);
    double sum = 0;
    for (int i = 0; i < 6; i++) {
      Node w = v[(i + 1) % 6];
      sum += Math.hypot(g.getCenterX(v[i]) - g.getCenterX(w), g.getCenterY(v[i]) - g.getCenterY(w));
    }
    // The mean of the six edge lengths must equal the set length almost exactly, so the layout is
    // scaled to it.
    assertEquals(50, sum / 6, 1e-6);
  }

  @Test
  public void spectralLayoutSpreadsAPathAlongItsFiedlerVector() {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[4];
    for (int i = 0; i < 4; i++) {
      v[i] = node(g, 0, 0, 10, 10);
      if (i > 0) {
        g.createEdge(v[i - 1], v[i]);
      }
    }
    new SpectralLayouter().doLayout(g);
    // The Fiedler vector of a path of four is (1, q, -q, -1) with q = sqrt(2) - 1.
    assertEquals(Math.sqrt(2) - 1, g.getCenterX(v[1]) / g.getCenterX(v[0]), 1e-3);
  }

  @Test
  public void spectralLayoutPutsASingleNodeAtTheOrigin() {
    DefaultGraph g = new DefaultGraph();
    Node v = node(g, 20, 20, 10, 10);
    new SpectralLayouter().doLayout(g);
    // The node is expected at the origin wherever it was created.
    assertEquals(0, g.getCenterX(v), 0);
    assertEquals(0, g.getCenterY(v), 0);
  }

  @Test
  public void longEdgeIsSplitForTheCoreAndComesBackWithBends() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, -5, -5, 10, 10);
    Node b = node(g, 495, -5, 10, 10);
    Edge e = g.createEdge(a, b);
    final int[] seen = new int[1];
    EdgeSubdivisionLayouter layouter = new EdgeSubdivisionLayouter();
    layouter.setMaxSegmentLength(100);
    layouter.setNext(new EdgeLayouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        seen[0] = graph.nodeCount();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          // a and b each have a single edge, so only the nodes inserted on the split edge have
          // degree two and are lifted to y 50.
          if (nc.node().degree() == 2) {
            graph.setCenter(nc.node(), graph.getCenterX(nc.node()), 50);
          }
        }
      }
    });
    layouter.doLayout(g);
    // Six nodes in the core mean four inserted nodes; they return as the four bends at x 100, 200,
    // 300 and 400.
    assertEquals(6, seen[0]);
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // The same edge object must survive, carrying the bends, after the inserted nodes are removed
    // again.
    assertTrue(g.contains(e));
    assertEquals(4, g.getEdgeLayout(e).pointCount());
    for (int i = 0; i < 4; i++) {
      assertEquals(100 * (i + 1), g.getEdgeLayout(e).getPoint(i).getX(), 1e-6);
      assertEquals(50, g.getEdgeLayout(e).getPoint(i).getY(), 1e-6);
    }
    // The source end stays at x 0, in front of the first bend at x 100.
    assertEquals(0, g.getSourcePointAbs(e).getX(), 1e-6);
  }

  @Test
  public void nodesAreUnselectedForTheCoreWithoutASelectionMap() {
    DefaultGraph g = new DefaultGraph();
    g.createEdge(node(g, -5, -5, 10, 10), node(g, 295, -5, 10, 10));
    final int[] selected = new int[1];
    EdgeSubdivisionLayouter layouter = new EdgeSubdivisionLayouter();
    layouter.setNext(new EdgeLayouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          // The graph has no selection map of its own, yet the core must find one under
          // SELECTED_NODES and read every node as unselected.
          if (graph.getDataMap(EdgeLayouter.SELECTED_NODES).getBool(nc.node())) {
            selected[0]++;
          }
        }
      }
    });
    layouter.doLayout(g);
    assertEquals(0, selected[0]);
    // The inserted nodes are gone again afterwards.
    assertEquals(2, g.nodeCount());
  }

  @Test
  public void springEmbedderBringsEdgesNearThePreferredLength() {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[5];
    for (int i = 0; i < 5; i++) {
      v[i] = node(g, 0, 0, 20, 20);
      if (i > 0) {
        g.createEdge(v[i - 1], v[i]);
      }
    }
    SpringEmbedderEngine engine = new SpringEmbedderEngine();
    engine.setPreferredEdgeLength(60);
    engine.setDeterministic(true);
    // The deterministic setting makes the run repeatable, so the bounds below do not depend on
    // chance.
    engine.setSmartInitialPlacement(true);
    engine.doLayout(g);
    for (int i = 1; i < 5; i++) {
      double d = Math.hypot(g.getCenterX(v[i]) - g.getCenterX(v[i - 1]),
          g.getCenterY(v[i]) - g.getCenterY(v[i - 1]));
      // The bounds allow half to double the preferred 60; the message gives the edge and its
      // length on failure.
      assertTrue("edge " + i + ": " + d, d > 30 && d < 120);
    }
  }
}
