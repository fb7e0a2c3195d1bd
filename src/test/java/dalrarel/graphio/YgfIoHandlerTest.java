/*
 * Checks that one YgfIoHandler instance can write a RealizedGraph and then read it into a fresh
 * graph, keeping node boxes, a fill color, labels, bends and the class and curvature of an edge
 * realizer. It also checks that a stream whose leading version byte differs from 1 is refused with
 * FormatVersionException and a message naming both versions.
 */
package dalrarel.graphio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import graph.animation.EdgeRealizer;
import graph.animation.PolyLineRealizer;
import graph.animation.RealizedGraph;

public class YgfIoHandlerTest {

  @Test
  public void roundTripKeepsBoxesColorsLabelsAndBends() throws IOException {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createSizedNode(100, 50, 40, 20, "a");
    Node b = g.createSizedNode(300, 80, 30, 30, "b");
    g.realizerOf(b).setFillColor(Color.orange);
    // A PolyLineRealizer with curvature 0.25 replaces the default edge realizer, so the cast after
    // reading fails unless the realizer's class comes back, and the curvature check shows its
    // setting does too.
    PolyLineRealizer curve = new PolyLineRealizer();
    curve.setCurvature(0.25);
    Edge e = g.createEdgeWithRealizer(a, b, curve);
    g.edgeRealizerOf(e).addPoint(200, 10);
    g.setEdgeLabelText(e, "ab");

    YgfIoHandler ygf = new YgfIoHandler();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ygf.write(g, out);
    RealizedGraph h = new RealizedGraph();
    ygf.read(h, new ByteArrayInputStream(out.toByteArray()));

    assertEquals(2, h.nodeCount());
    Node hb = h.getNodeArray()[1];
    assertEquals(300, h.getCenterX(hb), 0);
    assertEquals(30, h.getWidth2(hb), 0);
    // The orange fill was set only on b, so this shows colors are stored per node.
    assertEquals(Color.orange, h.realizerOf(hb).getFillColor());
    assertEquals("a", h.getNodeLabelText(h.getNodeArray()[0]));
    Edge he = h.edges().edge();
    assertEquals(hb, he.target());
    EdgeRealizer r = h.edgeRealizerOf(he);
    assertEquals(0.25, ((PolyLineRealizer) r).getCurvature(), 0);
    assertEquals(1, r.bendCount());
    assertEquals(200, r.getBend(0).getX(), 0);
    assertEquals("ab", h.getEdgeLabelText(he));
  }

  @Test
  public void anotherVersionIsRefused() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ObjectOutputStream gives the bytes a valid stream header, so read gets as far as the version
    // byte 7 and fails there, as the expected message shows.
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeByte(7);
    oos.writeInt(0);
    oos.flush();
    try {
      new YgfIoHandler().read(new RealizedGraph(), new ByteArrayInputStream(out.toByteArray()));
      fail();
    } catch (FormatVersionException expected) {
      assertEquals("Expected version 1 but found : 7", expected.getMessage());
    }
  }
}
