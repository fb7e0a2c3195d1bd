package dalrarel.gml.io;

import java.io.IOException;

import dalrarel.core.base.Edge;
import graph.animation.RealizedGraph;

/**
 * Writes the content of an <code>edge [...]</code> list: the ids of its end nodes, what the data
 * writer writes for the edge, and the <code>graphics</code> list that the graphics writer fills
 * from the edge realizer.
 */
public class GraphElementWriter implements GmlWriter2
{
  private GmlWriter2 graphicsWriter;
  private GmlWriter2 dataWriter;

  public GraphElementWriter(GmlWriter2 graphicsWriter, GmlWriter2 dataWriter)
  {
    this.graphicsWriter = graphicsWriter;
    this.dataWriter = dataWriter;
  }

  public void write(Object o, GmlWriter out) throws IOException
  {
    Edge edge = (Edge) o;
    RealizedGraph graph = (RealizedGraph) edge.getGraph();
    // End nodes are written by index, the same number LabelDataWriter writes as a node's id.
    out.writeInt("source", edge.source().index());
    out.writeInt("target", edge.target().index());
    // The data keys come before the graphics list.
    dataWriter.write(edge, out);
    out.openList("graphics");
    graphicsWriter.write(graph.edgeRealizerOf(edge), out);
    out.closeList();
  }
}
