package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * A node placer that gives a group node the bounding box of its contents. A group without
 * contents keeps its own box.
 */
public class BaseNodePlacer implements NodePlacer {
  public Rectangle2D calcBounds(LayoutGraph graph, Node group, NodeQueue children) {
    if (children == null || children.isEmpty()) {
      NodeBox box = graph.getNodeLayout(group);
      return new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }
    return EdgeLayoutUtils.boundsOfNodes(graph, children.nodes());
  }
}
