package dalrarel.samelayer.layout;

import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;

/**
 * Tells which nodes reserve extra port places on their sides, before the places of their own
 * edges.
 */
public interface CostModel
{
  /**
   * Whether the node reserves extra port places on its sides.
   */
  public boolean hasExtraCosts(Node node);

  /** The extra port places of the node. */
  public PortCosts getExtraCosts(LayoutGraph graph, Node node);
}
