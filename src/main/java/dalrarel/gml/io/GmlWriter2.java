package dalrarel.gml.io;

import java.io.IOException;

/**
 * Writes one kind of object (a graph, node, edge, label, ...) as GML through a {@link GmlWriter}.
 */
public interface GmlWriter2
{
  /**
   * Writes the given object to the GML output.
   */
  void write(Object o, GmlWriter out) throws IOException;
}
