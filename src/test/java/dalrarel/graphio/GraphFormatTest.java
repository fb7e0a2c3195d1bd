/*
 * Checks that writeFiltered writes only the part of the graph a DataProvider accepts and returns
 * the graph to its full node and edge counts afterwards. This holds both when writing succeeds and
 * when the stream throws.
 */
package dalrarel.graphio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.graph.util.DataProvider;
import graph.animation.RealizedGraph;

public class GraphFormatTest {

  @Test
  public void writeFilteredWritesTheAcceptedSubgraphAndRestoresTheGraph() throws IOException {
    RealizedGraph g = new RealizedGraph();
    final Node a = g.createLabeledNodeAt(0, 0, "a");
    final Node b = g.createLabeledNodeAt(0, 0, "b");
    Node c = g.createLabeledNodeAt(0, 0, "c");
    Node d = g.createLabeledNodeAt(0, 0, "d");
    Node e = g.createLabeledNodeAt(0, 0, "e");
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, d);
    final Edge de = g.createEdge(d, e);
    DataProvider filter = new DataProvider() {
      public Object get(Object key) {
        // One filter answers for nodes and edges alike, with Boolean values.
        return Boolean.valueOf(key == a || key == b || key == de);
      }
    };

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new TgfIoHandler().writeFiltered(g, filter, out);

    // a-b has both ends accepted; d-e is accepted itself and keeps its ends
    assertEquals("1 a\n2 b\n3 d\n4 e\n#\n1 2\n3 4\n", out.toString().replace("\r", ""));
    assertEquals(5, g.nodeCount());
    assertEquals(4, g.edgeCount());
  }

  @Test
  public void writeFilteredRestoresTheGraphWhenTheWriteFails() {
    RealizedGraph g = new RealizedGraph();
    g.createEdge(g.createNode(), g.createNode());
    g.createNode();
    // Every byte written fails.
    OutputStream broken = new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    };
    try {
      new YgfIoHandler().writeFiltered(g, new DataProvider() {
        public Object get(Object key) {
          return Boolean.FALSE;
        }
      }, broken);
      fail();
    } catch (IOException expected) {
    }
    // The IOException reaches the caller, yet all three nodes and the edge are back.
    assertEquals(3, g.nodeCount());
    assertEquals(1, g.edgeCount());
  }
}
