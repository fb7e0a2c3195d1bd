package dalrarel.tree.assistant;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * Lays out a node whose children are assistants (marked in the data map under
 * {@link AssistantPlacer#ASSISTANT_KEY}) and one main child: the assistants lie in rows of two
 * beside a line that runs down from the node, the first of a row right of it, and the subtree of
 * the main child lies below them, centered on the line.
 */
public class SubPlacer extends EdgeRouterBase {
  private Edge mainEdge;

  public SubPlacer(Kind orientation) {
    super(orientation);
  }

  /**
   * Sets the edge to the main child; without one the first child that is no assistant is it.
   */
  public void setMainEdge(Edge mainEdge) {
    this.mainEdge = mainEdge;
  }

  private boolean isAssistant(Node n) {
    DataMap marks = n.getGraph().getDataMap(AssistantPlacer.ASSISTANT_KEY);
    return marks != null && marks.getBool(n) && (mainEdge == null || mainEdge.target() != n);
  }

  /**
   * Assistants are reached from the side facing the line, the main child from the top.
   */
  protected byte computeKind(Node n) {
    if (!isAssistant(n)) {
      return sideOf((byte) 0);
    }
    int index = 0;
    for (Edge e = n.firstInEdge().source().firstOutEdge(); e.target() != n; e = e.nextOutEdge()) {
      if (isAssistant(e.target())) {
        index++;
      }
    }
    return sideOf((byte) (index % 2 == 0 ? 3 : 1));
  }

  /**
   * The assistants come first, row by row from the node down; the other children are centered
   * on the line below the last row, one below another.
   */
  protected RoutingNode layoutNode(Node n, byte kind) {
    RoutingNode shape = getNodeShape(n);
    double line = shape.centerX();
    double top = shape.getMaxY() + spacing;
    double rowBottom = top;
    int index = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      Node child = e.target();
      if (!isAssistant(child)) {
        continue;
      }
      assistants.add(child);
      RoutingNode a = routingNodeOf(child);
      if (index % 2 == 0) {
        top = rowBottom + (index == 0 ? 0 : spacing);
        a.translate(line + spacing - a.getMinX(), top - a.getMinY());
      } else {
        a.translate(line - spacing - a.getMaxX(), top - a.getMinY());
      }
      rowBottom = Math.max(rowBottom, a.getMaxY());
      graph.getEdgeLayout(e).clear();
      graph.getEdgeLayout(e).addPoint(line, graph.getTargetPointAbs(e).y);
      shape.merge(a);
      shape.addEdge(graph, e);
      index++;
    }
    double mainTop = index > 0 ? rowBottom + spacing : top;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (isAssistant(e.target())) {
        continue;
      }
      RoutingNode m = routingNodeOf(e.target());
      m.translate(line - m.centerX(), mainTop - m.getMinY());
      mainTop = m.getMaxY() + spacing;
      graph.getEdgeLayout(e).clear();
      shape.merge(m);
      shape.addEdge(graph, e);
    }
    return shape;
  }
}
