package dalrarel.layout2;

import java.util.Comparator;

import dalrarel.core.base.Edge;

/**
 * Orders edges by the position of one of their end nodes within its layer: mode 0 by the
 * target, mode 1 by the source. Mode 0 suits the outgoing edges of a node, mode 1 its incoming
 * edges.
 */
class LayerIndexOrder implements Comparator
{
  private final int[] indices;
  private final byte mode;

  /**
   * @param indices the position of each node in its layer, by node index
   * @param mode 0 to compare targets, 1 to compare sources
   */
  public LayerIndexOrder(int[] indices, byte mode)
  {
    this.indices = indices;
    this.mode = mode;
  }

  public int compare(Object o1, Object o2)
  {
    Edge e1 = (Edge) o1;
    Edge e2 = (Edge) o2;
    // Any mode other than 0 compares sources.
    if (mode == 0)
    {
      // Equal positions compare as 0, so a stable sort keeps their previous order.
      return Integer.compare(indices[e1.target().index()], indices[e2.target().index()]);
    }
    return Integer.compare(indices[e1.source().index()], indices[e2.source().index()]);
  }
}
