package dalrarel.gml.io;

import java.io.IOException;

import dalrarel.core.base.Edge;
import graph.animation.RealizedGraph;

/**
 * Writes the <code>label</code> of an edge, the text of its first label, if it has one.
 */
public class EdgeDataWriter implements GmlWriter2
{
  public void write(Object o, GmlWriter out) throws IOException
  {
    Edge edge = (Edge) o;
    String label = ((RealizedGraph) edge.getGraph()).getEdgeLabelText(edge);
    // An edge with empty label text writes no label key, and reading it back sets no label.
    if (label.length() > 0)
    {
      out.writeString("label", label);
    }
  }
}
