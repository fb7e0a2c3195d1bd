package dalrarel.layout2;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.LayoutGraph;

/**
 * Markers of the nodes and layers of a layered drawing. A layer whose nodes all carry
 * {@link #BEND} or {@link #PORT} imposes an order on the bend nodes next to it; {@link #DUMMY}
 * marks the bend nodes themselves.
 */
class Markers
{
  /** A bend node that carries port offsets. */
  public static final Object DUMMY = "Markers.DUMMY";
  /** A node that fixes the bends of its edges. */
  public static final Object BEND = "Markers.BEND";
  /** A node that fixes the ports of its edges. */
  public static final Object PORT = "Markers.PORT";

  private Markers()
  {
  }

  /**
   * Creates an empty node map for the markers of the nodes of the graph.
   */
  public static NodeMap createNodeMap(LayoutGraph graph)
  {
    // Each call returns a new map, which is not registered on the graph.
    return graph.createNodeMap();
  }

  /**
   * The marker that every node of the layer carries in the map, or null if the layer is empty
   * or its nodes carry different markers.
   */
  public static Object getMarker(NodeQueue layer, NodeMap markers)
  {
    // An empty layer never enters the loop and gives null.
    Object marker = null;
    for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next())
    {
      Object m = markers.get(nc.node());
      // Markers are compared by reference, not with equals.
      if (m == null || (marker != null && marker != m))
      {
        return null;
      }
      marker = m;
    }
    return marker;
  }
}
