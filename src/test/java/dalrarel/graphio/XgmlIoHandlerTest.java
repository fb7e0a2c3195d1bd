/*
 * Checks that XgmlIoHandler writes a RealizedGraph to a byte stream as XML and reads it back into
 * a fresh graph with node order, sizes, centers, labels, edge direction and bends kept. It also
 * checks that read throws an IOException when a typed attribute's text does not parse.
 */
package dalrarel.graphio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import graph.animation.RealizedGraph;

public class XgmlIoHandlerTest {

  @Test
  public void roundTripKeepsNodesEdgesPositionsLabelsAndBends() throws IOException {
    RealizedGraph g = new RealizedGraph();
    // The label holds angle brackets, an ampersand and quotes, so the round trip passes only if
    // they survive being written as XML and read back.
    Node a = g.createSizedNode(100, 50, 40, 20, "<a> & \"b\"");
    Node b = g.createNodeAt(300, 80);
    Edge e = g.createEdge(b, a);
    g.edgeRealizerOf(e).addPoint(200, 10);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XgmlIoHandler().write(g, out);
    assertTrue(out.toString("UTF-8").startsWith("<?xml"));
    RealizedGraph h = new RealizedGraph();
    new XgmlIoHandler().read(h, new ByteArrayInputStream(out.toByteArray()));

    Node[] nodes = h.getNodeArray();
    assertEquals(2, nodes.length);
    assertEquals("<a> & \"b\"", h.getNodeLabelText(nodes[0]));
    assertEquals(40, h.getWidth2(nodes[0]), 0);
    assertEquals(300, h.getCenterX(nodes[1]), 0);
    // The edge was created from b to a, so its source must be the second node read back, not the
    // first.
    Edge he = h.edges().edge();
    assertSame(nodes[1], he.source());
    assertEquals(10, h.edgeRealizerOf(he).getBend(0).getY(), 0);
  }

  @Test
  public void aValueThatDoesNotFitItsTypeIsAnError() {
    // The id attribute is declared as int but holds the text "one"; the message check below
    // expects both the value and the key to be named.
    String text = "<section name=\"xgml\"><section name=\"graph\"><section name=\"node\">"
        + "<attribute key=\"id\" type=\"int\">one</attribute></section></section></section>";
    try {
      new XgmlIoHandler().read(new RealizedGraph(), new ByteArrayInputStream(text.getBytes()));
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().indexOf("bad int value \"one\" of id") >= 0);
    }
  }
}
