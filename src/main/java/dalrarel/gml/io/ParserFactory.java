package dalrarel.gml.io;

import graph.animation.RealizedGraph;

/**
 * Builds the tree of parse contexts that turns GML parse events into the elements of a graph.
 */
public interface ParserFactory
{
  /**
   * The root context of a GML document whose graph is read into the given graph.
   */
  GmlParser.ParseContext createGraph(RealizedGraph graph);

  /**
   * The context of a <code>graph [...]</code> list, read into the given graph; the parent is the
   * context of the enclosing list.
   */
  GmlParser.ParseContext createGraphParser(RealizedGraph graph, GmlParser.ParseContext parentContext);
}
