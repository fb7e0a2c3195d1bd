package dalrarel.gml.io;

/**
 * Builds the chain of writers that turns a graph into a GML document.
 */
public interface WriterFactory2
{
  /**
   * The writer of a whole document, given the graph.
   */
  GmlWriter2 createDocumentWriter();
}
