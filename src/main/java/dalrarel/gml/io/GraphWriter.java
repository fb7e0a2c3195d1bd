/*
 * Writes a graph's body: an empty label, directed set to 1, then one "node" list per node followed
 * by one "edge" list per edge, each filled by the matching element writer. The list brackets are
 * opened and closed here, so the element writers only write entries.
 */
package dalrarel.gml.io;

import java.io.IOException;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import graph.animation.RealizedGraph;

public class GraphWriter implements GmlWriter2 {
  private GmlWriter2 nodeWriter;
  private GmlWriter2 edgeWriter;

  public GraphWriter() {
    this(null, null);
  }

  public GraphWriter(GmlWriter2 nodeWriter, GmlWriter2 edgeWriter) {
    this.nodeWriter = nodeWriter;
    this.edgeWriter = edgeWriter;
  }

  public void write(Object object, GmlWriter writer) throws IOException {
    RealizedGraph graph = (RealizedGraph)object;

    writer.writeString("label", "");
    writer.writeInt("directed", 1);
    int nc = 0;
    // A null node or edge writer drops that whole section, brackets included.
    if (nodeWriter != null) {
      NodeCursor nodes = graph.nodes();
      while (nodes.ok()) {
        ++nc;
        Node node = nodes.node();
        writer.openList("node");
        nodeWriter.write(node, writer);
        writer.closeList();
        nodes.next();
      }
    }
    if (edgeWriter != null) {
      EdgeCursor edges = graph.edges();
      while (edges.ok()) {
        Edge edge = edges.edge();
        writer.openList("edge");
        edgeWriter.write(edge, writer);
        writer.closeList();
        edges.next();
      }
    }
  }

  public GmlWriter2 getEdgeWriter() {
    return edgeWriter;
  }

  public void setEdgeWriter(GmlWriter2 edgeWriter) {
    this.edgeWriter = edgeWriter;
  }

  public GmlWriter2 getNodeWriter() {
    return nodeWriter;
  }

  public void setNodeWriter(GmlWriter2 nodeWriter) {
    this.nodeWriter = nodeWriter;
  }
}
