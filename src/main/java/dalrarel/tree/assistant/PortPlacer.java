package dalrarel.tree.assistant;

import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;

/**
 * Sets the ports of the edges at a node before the {@link DelegatingTreeLayouter} lays out the
 * tree.
 */
public interface PortPlacer {
  /**
   * Sets the end points at the node of the edges that the placer is responsible for.
   */
  void placePorts(LayoutGraph graph, Node n);
}
