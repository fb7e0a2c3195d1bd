package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.LayoutGraph;

/**
 * Computes the bounds of a group node from the nodes it contains.
 */
public interface NodePlacer {
  /**
   * The bounds that the group node should get for the given contents.
   */
  Rectangle2D calcBounds(LayoutGraph graph, Node group, NodeQueue children);
}
