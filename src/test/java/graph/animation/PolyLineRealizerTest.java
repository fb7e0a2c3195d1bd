/*
 * Checks PolyLineRealizer's hit test, bounds, bend insertion and write/read round trip. Every test
 * uses the single-bend edge built by edge().
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import dalrarel.core.base.Node;

public class PolyLineRealizerTest {

  /** An edge from (20, 20) over a bend at (100, 100) to (200, 20); the nodes are 30 by 30. */
  private static PolyLineRealizer edge() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(20, 20);
    Node b = g.createNodeAt(200, 20);
    PolyLineRealizer r = new PolyLineRealizer();
    g.createEdgeWithRealizer(a, b, r);
    r.appendBend(100, 100);
    return r;
  }

  @Test
  public void theHitTestHitsTheBendAndMissesFarAway() {
    PolyLineRealizer r = edge();
    assertTrue(r.contains(100, 100));
    // (50, 50) lies on the segment from (20, 20) to (100, 100). (100, 20) is off the path. The
    // source node's centre (20, 20) is not expected to hit the edge.
    assertTrue(r.contains(50, 50));
    assertFalse(r.contains(100, 20));
    assertFalse(r.contains(20, 20));
  }

  @Test
  public void theBoundsRunFromNodeBorderToNodeBorder() {
    // A width and height of -1 mark the rectangle as empty, so the union holds only the edge's
    // bounds.
    Rectangle bounds = new Rectangle(0, 0, -1, -1);
    edge().calcUnionRect(bounds);
    // The source node spans x 5 to 35 and the target node spans x 185 to 215, so the edge runs
    // from x 35 to x 185.
    assertEquals(35, bounds.x, 1);
    assertEquals(185, bounds.getMaxX(), 1);
    assertTrue(bounds.getMaxY() > 80 && bounds.getMaxY() <= 100);
  }

  @Test
  public void addBendAtSplitsTheSegmentHit() {
    PolyLineRealizer r = edge();
    // (150, 60) lies on the segment from (100, 100) to (200, 20), so it becomes bend 1. Then (50,
    // 50) lies on the first segment, becomes bend 0 and pushes (100, 100) to index 1.
    r.addBendAt(150, 60);
    assertEquals(2, r.bendCount());
    assertEquals(150, r.getBend(1).getX(), 0);
    r.addBendAt(50, 50);
    assertEquals(50, r.getBend(0).getX(), 0);
    assertEquals(100, r.getBend(1).getX(), 0);
  }

  @Test
  public void writtenDataReadsBack() throws Exception {
    PolyLineRealizer r = edge();
    r.setCurvature(0.25);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    // Only writeData and readData are exercised; the curvature and the bend are expected back in a
    // fresh realizer.
    r.writeData(out);
    out.close();
    PolyLineRealizer read = new PolyLineRealizer();
    read.readData(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(0.25, read.getCurvature(), 0);
    assertEquals(1, read.bendCount());
    assertEquals(100, read.getBend(0).getY(), 0);
  }
}
