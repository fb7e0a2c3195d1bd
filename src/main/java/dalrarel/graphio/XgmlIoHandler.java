package dalrarel.graphio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import graph.animation.RealizedGraph;

/**
 * Reads and writes GML over XML (see {@link GmlXmlSupport}). The graph goes through the same
 * parsers and writers as in {@link GmlFormat}.
 */
public class XgmlIoHandler extends GraphFormat
{
  public String getFormatName()
  {
    return "XGML Format";
  }

  public String getExtension()
  {
    return "xgml";
  }

  public void write(RealizedGraph graph, OutputStream out) throws IOException
  {
    // Writes with the same document writer that GmlFormat provides, so both formats emit the graph
    // alike.
    new GmlXmlSupport().write(graph, GmlFormat.getWriterFactory().createDocumentWriter(), out);
  }

  public void read(RealizedGraph graph, InputStream in) throws IOException
  {
    // The post event sits in a finally block, so it pairs with this pre event even when parsing
    // throws.
    graph.firePreEvent();
    try
    {
      new GmlXmlSupport().parse(in, GmlFormat.getParserFactory().createGraph(graph));
    }
    finally
    {
      graph.firePostEvent();
    }
  }
}
