/*
 * Writes and reads the TGF text form, where node lines hold an id and a label, a # line follows,
 * and edge lines hold two ids and a label. It checks the exact text, the graph read back, the
 * switches that ignore node or edge labels, and the error for an edge to an undeclared id.
 */
package dalrarel.graphio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import graph.animation.RealizedGraph;

public class TgfIoHandlerTest {

  @Test
  public void writesAndReadsNodesEdgesAndLabels() throws IOException {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createLabeledNodeAt(0, 0, "first node");
    Node b = g.createLabeledNodeAt(50, 0, "b");
    g.createNode();
    Edge e = g.createEdge(a, b);
    g.setEdgeLabelText(e, "a to b");
    g.createEdge(b, b);

    TgfIoHandler tgf = new TgfIoHandler();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tgf.write(g, out);
    // The unlabeled node is a bare 3, and the self-loop is written as 2 2.
    assertTrue(out.toString().replace("\r", "").startsWith("1 first node\n2 b\n3\n#\n1 2 a to b\n2 2\n"));

    RealizedGraph h = new RealizedGraph();
    tgf.read(h, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(3, h.nodeCount());
    assertEquals(2, h.edgeCount());
    Node[] nodes = h.getNodeArray();
    assertEquals("first node", h.getNodeLabelText(nodes[0]));
    // edges() starts at the first edge read, a to b.
    Edge first = h.edges().edge();
    assertEquals(nodes[0], first.source());
    assertEquals(nodes[1], first.target());
    assertEquals("a to b", h.getEdgeLabelText(first));
  }

  @Test
  public void ignoredLabelsAreNeitherWrittenNorRead() throws IOException {
    TgfIoHandler tgf = new TgfIoHandler();
    tgf.setIgnoreEdgeLabels(true);
    RealizedGraph h = new RealizedGraph();
    // File ids 7 and 9 need not start at 1; they only link edge lines to node lines.
    tgf.read(h, new ByteArrayInputStream("7 seven\n9 nine\n#\n7 9 label\n".getBytes()));
    assertEquals("seven", h.getNodeLabelText(h.getNodeArray()[0]));
    // The skipped edge label leaves the empty default.
    assertEquals("", h.getEdgeLabelText(h.edges().edge()));

    tgf.setIgnoreNodeLabels(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tgf.write(h, out);
    // Written ids are positions 1 and 2, not the ids read in, and no label appears.
    assertEquals("1\n2\n#\n1 2\n", out.toString().replace("\r", ""));
  }

  @Test
  public void anEdgeToAnUndeclaredNodeIsAnError() {
    try {
      new TgfIoHandler().read(new RealizedGraph(), new ByteArrayInputStream("1\n#\n1 2\n".getBytes()));
      fail();
    } catch (IOException expected) {
      // No node 2 is declared before the #, so the edge line is rejected.
      assertTrue(expected.getMessage().indexOf("unknown node id 2") >= 0);
    }
  }
}
