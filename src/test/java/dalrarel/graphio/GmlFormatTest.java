/*
 * Writes RealizedGraphs in GML and reads them back. It checks that geometry, labels, colors,
 * bends, arrows and group hierarchy survive the round trip. It also checks that the text follows
 * the tab-indented key, value and bracketed list grammar with escaped labels, and that a cut-off
 * file is reported as an IOException.
 */
package dalrarel.graphio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import dalrarel.clipboard.HierarchyCopy;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import graph.animation.Arrow;
import graph.animation.EdgeRealizer;
import graph.animation.RealizedGraph;

public class GmlFormatTest {

  /**
   * This helper and read both use the platform default charset between text and bytes, so the two
   * agree.
   */
  private static String write(RealizedGraph g) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GmlFormat().write(g, out);
    return out.toString();
  }

  /**
   * Returns into, so a call can be nested inside another.
   */
  private static RealizedGraph read(String text, RealizedGraph into) throws IOException {
    new GmlFormat().read(into, new ByteArrayInputStream(text.getBytes()));
    return into;
  }

  @Test
  public void roundTripKeepsNodesEdgesPositionsLabelsBendsAndColors() throws IOException {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createSizedNode(100, 50, 40, 20, "a");
    Node b = g.createSizedNode(300, 80, 30, 30, "b \"quoted\" \u00e9");
    Node c = g.createNodeAt(-20, 10);
    g.realizerOf(b).setFillColor(new Color(255, 0, 16, 128));
    Edge ab = g.createEdge(a, b);
    EdgeRealizer r = g.edgeRealizerOf(ab);
    r.addPoint(200, 10);
    r.addPoint(250, 20);
    r.setLineColor(Color.red);
    r.setTargetArrow(Arrow.DELTA);
    g.setEdgeLabelText(ab, "ab");
    g.createEdge(c, a);

    // Node and edge order carry over, so array indices match the originals.
    RealizedGraph h = read(write(g), new RealizedGraph());

    assertEquals(3, h.nodeCount());
    assertEquals(2, h.edgeCount());
    Node[] nodes = h.getNodeArray();
    assertEquals(300, h.getCenterX(nodes[1]), 0);
    assertEquals(80, h.getCenterY(nodes[1]), 0);
    assertEquals(30, h.getWidth2(nodes[1]), 0);
    assertEquals(-20, h.getCenterX(nodes[2]), 0);
    // Quotes and a non-ASCII letter survive the escaping.
    assertEquals("b \"quoted\" \u00e9", h.getNodeLabelText(nodes[1]));
    assertEquals(new Color(255, 0, 16, 128), h.realizerOf(nodes[1]).getFillColor());
    Edge e = h.getEdgeArray()[0];
    assertSame(nodes[0], e.source());
    assertSame(nodes[1], e.target());
    // The second edge was c->a, so its target is the first node.
    assertSame(nodes[0], h.getEdgeArray()[1].target());
    EdgeRealizer hr = h.edgeRealizerOf(e);
    assertEquals(2, hr.bendCount());
    assertEquals(250, hr.getBend(1).getX(), 0);
    assertEquals(Color.red, hr.getLineColor());
    assertSame(Arrow.DELTA, hr.getTargetArrow());
    // The source arrow was never set and reads back as NONE.
    assertSame(Arrow.NONE, hr.getSourceArrow());
    assertEquals("ab", h.getEdgeLabelText(e));
  }

  @Test
  public void writtenTextHasTheGmlGrammar() throws IOException {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createLabeledNodeAt(0, 0, "say \"&\" \u20ac");
    g.createEdge(a, g.createNodeAt(50, 50));

    String[] lines = write(g).split(System.getProperty("line.separator"));
    int depth = 0;
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // indent is the run of leading tabs: the line length minus the length left after stripping
      // them.
      String indent = line.substring(0, line.length() - line.replaceAll("^\t+", "").length());
      String body = line.substring(indent.length());
      // A closing bracket lowers the depth first, then must sit at that new depth.
      if (body.equals("]")) {
        depth--;
        assertEquals(depth, indent.length());
      } else if (body.equals("[")) {
        assertEquals(depth, indent.length());
        // An opening bracket must follow a line holding only a key word at the same indent.
        assertTrue(lines[i - 1].equals(indent + lines[i - 1].trim()) && lines[i - 1].trim().matches("\\w+"));
        depth++;
      } else {
        assertEquals(line, depth, indent.length());
        // Otherwise a key, optionally followed by a tab and an integer, a decimal with optional
        // exponent, or a quoted string without inner quotes.
        assertTrue(line, body.matches("\\w+(\t(-?[0-9]+|-?[0-9]+\\.[0-9]+(E-?[0-9]+)?|\"[^\"]*\"))?"));
      }
    }
    // Zero means every list that opened was closed.
    assertEquals(0, depth);
    assertTrue(lines[0].startsWith("Creator\t\""));
    assertEquals("graph", lines[2]);
    // Quotes become &quot;, & becomes &amp; and the euro sign a hexadecimal reference, so no raw
    // quote breaks the string.
    assertTrue(write(g).indexOf("label\t\"say &quot;&amp;&quot; &#x20ac;\"") >= 0);
  }

  @Test
  public void groupNodesAndTheirChildrenRoundTrip() throws IOException {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy hierarchy = new HierarchyCopy(g);
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(40, 0);
    Node group = g.createSizedNode(20, 0, 100, 60, "group");
    hierarchy.convertToGroupNode(group);
    NodeQueue children = new NodeQueue();
    children.add(a);
    children.add(b);
    hierarchy.setParentNode(children, group);

    RealizedGraph h = new RealizedGraph();
    // Attaching a HierarchyCopy to h before reading lets the test ask it for group status and
    // parents afterwards.
    HierarchyCopy read = new HierarchyCopy(h);
    read(write(g), h);

    assertEquals(3, h.nodeCount());
    Node hGroup = null;
    // The group is found by scanning, since its position is not assumed.
    for (int i = 0; i < 3; i++) {
      if (read.isGroupNode(h.getNodeArray()[i])) {
        hGroup = h.getNodeArray()[i];
      }
    }
    assertEquals("group", h.getNodeLabelText(hGroup));
    assertEquals(100, h.getWidth2(hGroup), 0);
    int inGroup = 0;
    for (int i = 0; i < 3; i++) {
      if (read.getParentNode(h.getNodeArray()[i]) == hGroup) {
        inGroup++;
      }
    }
    assertEquals(2, inGroup);
    assertNull(read.getParentNode(hGroup));
  }

  @Test
  public void aTruncatedFileIsAnError() throws IOException {
    RealizedGraph g = new RealizedGraph();
    g.createEdge(g.createNode(), g.createNode());
    String text = write(g);
    try {
      // Cutting just before the first edge keyword leaves the graph list unclosed.
      read(text.substring(0, text.indexOf("edge")), new RealizedGraph());
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unexpected end of input in list \"graph\""));
    }
  }
}
