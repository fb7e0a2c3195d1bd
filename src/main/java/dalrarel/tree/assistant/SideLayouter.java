package dalrarel.tree.assistant;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * Places the children of a node on the sides of a line that runs down from the node
 * ({@link Option#PRIMARY}): one below another right of the line, or, if symmetric, in rows of
 * two, one on each side. With {@link Option#SECONDARY} the children lie side by side in a row
 * below the node, centered under it if symmetric and starting under it otherwise.
 */
public class SideLayouter extends EdgeRouterBase {
  private Option option;
  private boolean symmetric;

  public SideLayouter(Kind orientation, Option option) {
    super(orientation);
    this.option = option;
  }

  public void setOption(Option option) {
    this.option = option;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  /**
   * Children of a row are reached from the top; children beside the line from the side that
   * faces it.
   */
  protected byte computeKind(Node n) {
    if (option == Option.SECONDARY) {
      return sideOf((byte) 0);
    }
    int index = 0;
    for (Edge e = n.firstInEdge().source().firstOutEdge(); e.target() != n; e = e.nextOutEdge()) {
      index++;
    }
    return sideOf((byte) (symmetric && index % 2 == 1 ? 1 : 3));
  }

  protected RoutingNode layoutNode(Node n, byte kind) {
    RoutingNode shape = getNodeShape(n);
    if (n.outDegree() == 0) {
      return shape;
    }
    double bottom = shape.getMaxY();
    if (option == Option.SECONDARY) {
      placeRow(shape, n, spacing, spacing);
      if (!symmetric) {
        RoutingNode first = routingNodeOf(n.firstOutEdge().target());
        double dx = shape.centerX() - first.centerX();
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          routingNodeOf(e.target()).translateX(dx);
        }
      }
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        routeEdge(e, bottom + spacing / 2);
        shape.addEdge(graph, e);
      }
      return shape;
    }
    double line = shape.centerX();
    double top = bottom + spacing;
    double rowBottom = top;
    int index = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), index++) {
      RoutingNode child = routingNodeOf(e.target());
      boolean left = symmetric && index % 2 == 1;
      if (left) {
        child.translate(line - spacing - child.getMaxX(), top - child.getMinY());
      } else {
        if (index > 0) {
          top = rowBottom + spacing;
        }
        child.translate(line + spacing - child.getMinX(), top - child.getMinY());
      }
      rowBottom = Math.max(left ? rowBottom : top, child.getMaxY());
      graph.getEdgeLayout(e).clear();
      graph.getEdgeLayout(e).addPoint(line, graph.getTargetPointAbs(e).y);
      shape.merge(child);
      shape.addEdge(graph, e);
    }
    return shape;
  }
}
