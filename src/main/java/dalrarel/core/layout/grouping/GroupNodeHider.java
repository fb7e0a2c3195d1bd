package dalrarel.core.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.grouping.BaseNodePlacer;
import dalrarel.layout.grouping.LayoutChecker;
import dalrarel.layout.grouping.NodePlacer;

/**
 * A layout stage that hides the group nodes (see {@link LayoutChecker}) and their edges from the
 * next layouter, so that it lays out only the other nodes. Afterwards the group nodes come back,
 * and each group node that contains nodes gets the bounds of its contents, the innermost groups
 * first.
 */
public class GroupNodeHider extends AbstractEdgeRouter {
  private NodePlacer boundsPlacer = new BaseNodePlacer();

  /**
   * The placer that gives the group nodes their bounds afterwards; a {@link BaseNodePlacer} by
   * default.
   */
  public NodePlacer getConfig() {
    return boundsPlacer;
  }

  public void setConfig(NodePlacer boundsPlacer) {
    this.boundsPlacer = boundsPlacer;
  }

  public boolean canLayout(LayoutGraph graph) {
    // The groups are back before this returns, so asking leaves the graph as it was.
    GraphTransaction hidden = hideGroups(graph);
    boolean result = canLayoutNext(graph);
    hidden.restore();
    return result;
  }

  public void doLayout(LayoutGraph graph) {
    GraphTransaction hidden = hideGroups(graph);
    try {
      // Restored in finally, so the group nodes come back even if the next layouter throws.
      doLayoutNext(graph);
    } finally {
      hidden.restore();
    }
    // A new checker, made after the restore, since the group nodes are in the graph again.
    LayoutChecker checker = new LayoutChecker(graph);
    NodeQueue all = checker.getDescendants(checker.getRoot());
    // Reversed so that each group comes after the groups inside it. An outer group's bounds then
    // take in inner groups that are already resized.
    all.reverse();
    for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
      Node group = nc.node();
      NodeQueue children = checker.getChildren(group);
      // A group that contains no nodes keeps the size and place it had.
      if (checker.isGroupNode(group) && !children.isEmpty()) {
        Rectangle2D bounds = boundsPlacer.calcBounds(graph, group, children);
        graph.setSize(group, bounds.getWidth(), bounds.getHeight());
        graph.setLocation(group, bounds.getX(), bounds.getY());
      }
    }
    checker.dispose();
  }

  /**
   * The caller must restore the returned transaction, or the group nodes stay hidden.
   */
  private GraphTransaction hideGroups(LayoutGraph graph) {
    GraphTransaction hidden = new GraphTransaction(graph);
    LayoutChecker checker = new LayoutChecker(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (checker.isGroupNode(nc.node())) {
        hidden.hide(nc.node());
      }
    }
    checker.dispose();
    return hidden;
  }
}
