package dalrarel.layout.grouping;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * A node placer that gives a group node the bounding box of its contents, widened by its insets.
 * A group without contents keeps its own box.
 */
public class BaseNodePlacer implements NodePlacer {
  public Rectangle2D calcBounds(LayoutGraph graph, Node group, NodeQueue children) {
    if (children == null || children.isEmpty()) {
      NodeBox box = graph.getNodeLayout(group);
      // The result is a new rectangle with the values of the group's box, so changing it leaves
      // the node layout alone.
      return new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }
    return adjustBounds(graph, group, children, EdgeLayoutUtils.boundsOfNodes(graph, children.nodes()));
  }

  /**
   * Widens the bounds computed for the contents of a group node by the group's insets, given as
   * {@link Insets} in the node map under {@link GroupingKeys#INSETS_KEY}; without insets the
   * bounds are returned as they are.
   */
  protected Rectangle2D adjustBounds(LayoutGraph graph, Node group, NodeQueue children, Rectangle2D bounds) {
    DataMap insetsMap = graph.getDataMap(GroupingKeys.INSETS_KEY);
    Insets insets = insetsMap == null ? null : (Insets) insetsMap.get(group);
    if (insets == null) {
      return bounds;
    }
    // Example: bounds (10, 20, 100, 50) with insets top 5, left 4, bottom 6 and right 8 give (6,
    // 15, 112, 61).
    return new Rectangle2D.Double(bounds.getX() - insets.left, bounds.getY() - insets.top,
        bounds.getWidth() + insets.left + insets.right, bounds.getHeight() + insets.top + insets.bottom);
  }
}
