package dalrarel.layout2;

import dalrarel.core.base.NodeMap;
import dalrarel.layout.LayoutGraph;

/**
 * The node map that tells the kind of each node of a layered drawing. Nodes added by a phase,
 * such as the dummy nodes of split edges, hold their kind in it; original nodes hold null.
 */
class NodeTypes
{
  /** The kind of a dummy node that splits a long edge. */
  public static final Object DUMMY = "NodeTypes.DUMMY";

  /** The key of the node map on the graph. */
  public static final Object TYPE_KEY = "NodeTypes.TYPE_KEY";

  private NodeTypes()
  {
  }

  /**
   * Returns the node map registered under {@link #TYPE_KEY}, and registers a new one first if
   * the graph has none.
   */
  public static NodeMap getTypeMap(LayoutGraph graph)
  {
    // A map under this key that is not a NodeMap fails the cast.
    NodeMap map = (NodeMap) graph.getDataMap(TYPE_KEY);
    if (map == null)
    {
      map = graph.createNodeMap();
      // Registering the map makes every later call return the same map.
      graph.setProvider(TYPE_KEY, map);
    }
    return map;
  }
}
