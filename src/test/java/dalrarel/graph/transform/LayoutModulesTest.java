/*
 * Runs each layout module directly on a realized graph without a view: rotation with its dependent
 * options, random placement within a fixed area, overlap removal and a spring embedder with a
 * preferred edge length.
 */
package dalrarel.graph.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.binding.BindingContext;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import graph.animation.RealizedGraph;

/** Each layout module run on a graph without a view. */
public class LayoutModulesTest {

  @Test
  public void rotate90() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(100, 0);
    g.createEdge(a, b);
    GraphTransformerModule m = new GraphTransformerModule();
    BindingContext o = m.getOptionHandler();
    o.getItem("OPERATION").setValue("ROTATE");
    o.getItem("ROTATION_ANGLE").setValue(Double.valueOf(90));
    // Choosing ROTATE enables the angle option and disables the scale factor option.
    assertTrue(o.getItem("ROTATION_ANGLE").getState());
    assertFalse(o.getItem("SCALE_FACTOR").getState());
    m.start(g);
    // A 90-degree turn makes the horizontal span of 100 vertical, so the centres share x and
    // differ by 100 in y.
    assertEquals(g.getCenterX(a), g.getCenterX(b), 1e-6);
    assertEquals(100, Math.abs(g.getCenterY(a) - g.getCenterY(b)), 1e-6);
  }

  @Test
  public void randomInsideBounds() {
    RealizedGraph g = new RealizedGraph();
    for (int i = 0; i < 10; i++) {
      // The nodes start far outside the area, and random layout must still place each bounding box
      // inside the 500 by 500 square at the origin.
      g.createNodeAt(1000 + i, -1000);
    }
    new RandomLayoutModule().start(g);
    Rectangle2D bounds = new Rectangle2D.Double(0, 0, 500, 500);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      assertTrue(bounds.contains(g.realizerOf(nc.node()).getBoundingBox()));
    }
  }

  @Test
  public void overlapsRemoved() {
    RealizedGraph g = new RealizedGraph();
    Node[] n = new Node[4];
    for (int i = 0; i < n.length; i++) {
      // Nodes at (i, i) overlap heavily, and after the run no two bounding boxes may intersect.
      n[i] = g.createNodeAt(i, i);
    }
    ShuffleLayouter m = new ShuffleLayouter();
    assertEquals("SHORTEST_MOVE", m.getOptionHandler().getString("HORIZONTAL_OVERLAP_CRITERIUM"));
    m.start(g);
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(g.realizerOf(n[i]).getBoundingBox().intersects(g.realizerOf(n[j]).getBoundingBox()));
      }
    }
  }

  @Test
  public void springEdgeLength() {
    // The loop runs twice, with lengths 50 and 200.
    for (int length = 50; length <= 200; length += 150) {
      RealizedGraph g = new RealizedGraph();
      Node a = g.createNodeAt(0, 0);
      Node b = g.createNodeAt(1, 0);
      g.createEdge(a, b);
      SpringEmbedderLayouter m = new SpringEmbedderLayouter();
      m.getOptionHandler().getItem("PREFERRED_EDGE_LENGTH").setValue(Integer.valueOf(length));
      m.getOptionHandler().getItem("DETERMINISTIC_MODE").setValue(Boolean.TRUE);
      m.start(g);
      double d = Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
      // The distance between the centres must lie within 20% of the preferred length, for example
      // 40 to 60 when the length is 50.
      assertEquals(length, d, length * 0.2);
    }
  }
}
