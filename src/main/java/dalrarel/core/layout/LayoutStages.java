package dalrarel.core.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.grouping.BaseNodePlacer;
import dalrarel.layout.grouping.LayoutChecker;

/**
 * Lays out a grouped graph group by group, the innermost groups first. The contents of a group are
 * laid out alone, by the layouter that the data map under {@link #NODE_LAYOUTER_KEY} gives for
 * them (or, without one, by the layouter set here); then the group node gets the bounds of its
 * contents plus its insets (data map under {@link GroupingKeys#INSETS_KEY}) and stands for them:
 * the edges between its contents and the rest are attached to it, keeping their end points, and
 * the contents are hidden. The layouter set here lays out what is left. Afterwards the contents
 * come back, moved along with their group node, and the edges get back their ends.
 */
public class LayoutStages implements EdgeLayouter {
  /**
   * Key of the node map that gives the {@link EdgeLayouter} for the contents of a group, read at
   * one of its contents.
   */
  public static final Object NODE_LAYOUTER_KEY = "LayoutStages.NODE_LAYOUTER_KEY";

  /**
   * May be null; groups without a layouter of their own are then left as they are, and the rest is
   * not laid out.
   */
  private EdgeLayouter layouter;

  public void setLayouter(EdgeLayouter layouter) {
    this.layouter = layouter;
  }

  public boolean canLayout(LayoutGraph graph) {
    // The contents are hidden without any layout, so the layouter is asked about the graph it
    // would really see; nothing is moved when they come back.
    ArrayList collapsed = collapseAll(graph, false);
    try {
      return layouter == null || layouter.canLayout(graph);
    } finally {
      expandAll(graph, collapsed, false);
    }
  }

  public void doLayout(LayoutGraph graph) {
    ArrayList collapsed = collapseAll(graph);
    // done turns true only after the layouter returns, so members follow their group node only on
    // success and otherwise come back where they were.
    boolean done = false;
    try {
      if (layouter != null) {
        layouter.doLayout(graph);
      }
      done = true;
    } finally {
      expandAll(graph, collapsed, done);
    }
  }

  /**
   * Lays out and collapses every group, the innermost first, and returns the collapsed groups in
   * that order.
   */
  private ArrayList collapseAll(LayoutGraph graph) {
    return collapseAll(graph, true);
  }

  /**
   * Collapses every group, the innermost first; with arrange set, each group's contents are laid
   * out and the group node is fitted to them beforehand.
   */
  private ArrayList collapseAll(LayoutGraph graph, boolean arrange) {
    ArrayList collapsed = new ArrayList();
    LayoutChecker checker = new LayoutChecker(graph);
    DataMap layouters = graph.getDataMap(NODE_LAYOUTER_KEY);
    // The reversal is what puts inner groups first; it relies on getDescendants listing a group
    // before its contents.
    NodeQueue all = checker.getDescendants(checker.getRoot());
    all.reverse();
    try {
      for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
        Node group = nc.node();
        NodeQueue members = checker.getChildren(group);
        // Plain nodes and empty groups are skipped, since an empty group has no bounds to take and
        // nothing to hide.
        if (!checker.isGroupNode(group) || members.isEmpty()) {
          continue;
        }
        // The layouter is read at the first member only; entries at the other members are ignored.
        EdgeLayouter inner = layouters == null ? null : (EdgeLayouter) layouters.get(members.first());
        if (arrange) {
          layoutMembers(graph, members, inner != null ? inner : layouter);
          Rectangle2D bounds = new BaseNodePlacer().calcBounds(graph, group, members);
          graph.setSize(group, bounds.getWidth(), bounds.getHeight());
          graph.setLocation(group, bounds.getX(), bounds.getY());
        }
        // Once collapsed, this group is a single node for the groups around it.
        collapsed.add(collapse(graph, group, members));
      }
    } catch (RuntimeException ex) {
      expandAll(graph, collapsed, false);
      throw ex;
    } finally {
      // dispose runs on every path, also when the expansion above throws.
      checker.dispose();
    }
    return collapsed;
  }

  /**
   * Runs the layouter on the members alone: every other node is hidden meanwhile.
   */
  private void layoutMembers(LayoutGraph graph, NodeQueue members, EdgeLayouter inner) {
    if (inner == null) {
      return;
    }
    // Hiding every other node leaves only the members for the inner layouter.
    GraphTransaction others = new GraphTransaction(graph);
    for (Node v : graph.getNodeArray()) {
      if (!members.contains(v)) {
        others.hide(v);
      }
    }
    try {
      inner.doLayout(graph);
    } finally {
      others.restore();
    }
  }

  /**
   * Attaches the edges between the members and the rest to the group node and hides the members.
   */
  private Collapsed collapse(LayoutGraph graph, Node group, NodeQueue members) {
    Collapsed c = new Collapsed();
    c.group = group;
    c.center = graph.getCenter(group);
    c.moved = new EdgeList();
    for (NodeCursor nc = members.nodes(); nc.ok(); nc.next()) {
      Node m = nc.node();
      for (EdgeCursor ec = m.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node other = e.opposite(m);
        // Edges among members and edges to the group node stay; the contains check keeps any edge
        // from being taken twice.
        if (members.contains(other) || other == group || c.moved.contains(e)) {
          continue;
        }
        // The end points are read before changeEdge and set again after it, so the edge keeps its
        // ends while attached to the group.
        Corner s = graph.getSourcePointAbs(e);
        Corner t = graph.getTargetPointAbs(e);
        // moved and ends stay parallel, with the j-th edge's former ends at index j; expandAll
        // relies on this.
        c.moved.add(e);
        c.ends.add(new Node[] {e.source(), e.target()});
        // Only the end at m moves to the group; the other end stays.
        graph.changeEdge(e, e.source() == m ? group : e.source(), e.target() == m ? group : e.target());
        graph.setSourcePointAbs(e, s);
        graph.setTargetPointAbs(e, t);
      }
    }
    // The members are hidden only after their outside edges have left them.
    c.members = new GraphTransaction(graph);
    c.members.hideNodes(members);
    return c;
  }

  /**
   * Brings the members back, the outermost groups first; with moved set, the members and the
   * paths between them follow the group node's move.
   */
  private void expandAll(LayoutGraph graph, ArrayList collapsed, boolean moved) {
    // Going backwards brings outer groups back first, so an inner group node has already been
    // shifted when its own dx is measured.
    for (int i = collapsed.size() - 1; i >= 0; i--) {
      Collapsed c = (Collapsed) collapsed.get(i);
      // Example: the center moving from (100,50) to (130,40) gives dx 30 and dy -10.
      double dx = graph.getCenterX(c.group) - c.center.x;
      double dy = graph.getCenterY(c.group) - c.center.y;
      NodeQueue members = new NodeQueue(c.members.hiddenNodes());
      c.members.restore();
      if (moved) {
        for (NodeCursor nc = members.nodes(); nc.ok(); nc.next()) {
          Node m = nc.node();
          graph.setCenter(m, graph.getCenterX(m) + dx, graph.getCenterY(m) + dy);
          for (EdgeCursor ec = m.outEdges(); ec.ok(); ec.next()) {
            // Only paths between two members are shifted, each once from its source; edges to
            // outside nodes keep their absolute end points.
            if (members.contains(ec.edge().target())) {
              EdgeLayout path = graph.getEdgeLayout(ec.edge());
              for (int j = 0; j < path.pointCount(); j++) {
                Corner p = path.getPoint(j);
                path.setPoint(j, p.x + dx, p.y + dy);
              }
            }
          }
        }
      }
      int j = 0;
      for (EdgeCursor ec = c.moved.edges(); ec.ok(); ec.next(), j++) {
        Edge e = ec.edge();
        Node[] ends = (Node[]) c.ends.get(j);
        // The absolute end points survive changeEdge, as in collapse.
        Corner s = graph.getSourcePointAbs(e);
        Corner t = graph.getTargetPointAbs(e);
        graph.changeEdge(e, ends[0], ends[1]);
        graph.setSourcePointAbs(e, s);
        graph.setTargetPointAbs(e, t);
      }
    }
    // Cleared so the same groups cannot be expanded twice.
    collapsed.clear();
  }

  /**
   * A collapsed group: its node and center at collapse time, the hidden members, and the edges
   * attached to it with their former ends.
   */
  private static class Collapsed {
    Node group;
    Corner center;
    GraphTransaction members;
    EdgeList moved;
    /**
     * One {source, target} pair per edge in moved, in the same order.
     */
    ArrayList ends = new ArrayList();
  }
}
