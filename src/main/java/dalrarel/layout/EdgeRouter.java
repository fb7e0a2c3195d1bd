package dalrarel.layout;

import dalrarel.core.base.Chain;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;

/**
 * Interface for a specialized edge layout algorithm that computes the path for an edge.
 */
public interface EdgeRouter
{

  /**
   * Computes a path for the specified edge.
   *
   * @param context The context in which this EdgeRouter is called.
   * @param data The node box used for the computation.
   *
   * @return A path for the specified edge.
   */
  public Chain computePath(NodeLabelLayout context, NodeBox data);

  /**
   * Computes an endpoint for the given node box.
   *
   * @param size dimension of the port the endpoint is connected to
   * @param nodeBox the node box defining the laid out shape
   * @param data information about the router's state
   *
   * @return the computed endpoint.
   */
  public Corner computeEndpoint(Dimension2 size, NodeBox nodeBox, Object data);

  /**
   * Returns a default router state.
   */
  public Object getDefaultState();
  /**
   * Returns a router state derived from the given edge information and node box, in the same role
   * as getDefaultState's result.
   */
  public Object computeState(EdgeInfo edgeInfo, NodeBox nodeBox);
}
