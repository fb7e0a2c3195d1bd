package dalrarel.graph.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;

/**
 * A layout stage that runs the next layouter and then moves the bends of every edge along with
 * its end nodes, each bend by a mix of the moves of the two nodes that a {@link MoveMetric} weighs
 * by the bend's distances to them before the layout.
 */
public class BendLayouter extends AbstractEdgeRouter {
  private MoveMetric metric;

  public BendLayouter(MoveMetric metric, EdgeLayouter next) {
    super(next);
    this.metric = metric;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutNext(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // The centres before the layout, stored under each node's index at this point.
    double[] oldX = new double[graph.nodeCount()];
    double[] oldY = new double[graph.nodeCount()];
    Node[] nodes = graph.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      oldX[i] = graph.getCenterX(nodes[i]);
      oldY[i] = graph.getCenterY(nodes[i]);
    }
    // The next layouter runs between recording the old centres and moving the bends.
    doLayoutNext(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int s = indexOf(nodes, e.source());
      int t = indexOf(nodes, e.target());
      // An edge at a node the next layouter added has no old position, so its bends stay where the
      // next layouter put them.
      if (s < 0 || t < 0) {
        continue;
      }
      double sdx = graph.getCenterX(e.source()) - oldX[s];
      double sdy = graph.getCenterY(e.source()) - oldY[s];
      double tdx = graph.getCenterX(e.target()) - oldX[t];
      double tdy = graph.getCenterY(e.target()) - oldY[t];
      EdgeLayout path = graph.getEdgeLayout(e);
      for (int i = 0; i < path.pointCount(); i++) {
        Corner p = path.getPoint(i);
        double share = metric.sourceShare(Corner.distance(p.x, p.y, oldX[s], oldY[s]),
            Corner.distance(p.x, p.y, oldX[t], oldY[t]));
        // For example, with share 0.75, a source move of +40 and a target move of 0, the bend
        // moves +30.
        path.setPoint(i, p.x + share * sdx + (1 - share) * tdx, p.y + share * sdy + (1 - share) * tdy);
      }
    }
  }

  /**
   * The position of the node in the array taken before the layout (its index then), or -1 if the
   * next layouter added it.
   */
  private static int indexOf(Node[] nodes, Node v) {
    // A node whose index now falls outside the array, or points at another node, counts as added.
    int i = v.index();
    return i < nodes.length && nodes[i] == v ? i : -1;
  }
}
