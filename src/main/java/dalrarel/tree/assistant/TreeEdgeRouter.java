/*
 * Splits a node's children into two halves by out-edge order and routes each half separately.
 * placeNodes gives the first half of the targets side 2 and the rest side 0, holding the node's
 * graph only during that call. layoutNode splits the same order into four groups. The first half
 * is bound to vertical spans beside the node, and the second half to spans at the node's center
 * below an upline. Each child is routed, reset and added to the node's routing node, and a
 * connecting span may join the last children of a half. Leaves and inner nodes alike then get
 * their final placement from the port direction and side code.
 */
package dalrarel.tree.assistant;

import java.util.Comparator;

import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.Span;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

/**
 * Edge router that splits the children of a node into two halves,
 * one half is routed to the right side and the other half to the left side.
 * <p/>
 * <pre>
 *  _
 * | |      _
 * |_|_/_\_|_|
 * </pre>
 */
public class TreeEdgeRouter extends EdgeRouterBase {

  public TreeEdgeRouter() {
    super(Kind.DEFAULT);
  }

  public TreeEdgeRouter(Kind mode) {
    super(mode);
  }

  protected byte computeKind(Node node) {
    // Every call throws IllegalStateException.
    throw new IllegalStateException("Should not reach");
  }

  public void placeNodes(Node node, DataAcceptor sides) {
    int sum = node.outDegree();
    int split = sum / 2; // sum = 5 => split = 2
    // The graph is set for sideOf and cleared in finally, so it is null again after return even
    // when a set call throws.
    this.graph = (LayoutGraph) node.getGraph();
    try {
      int pos = 0;
      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        Node target = edge.target();
        int newSide;
        // With five children the first two get side 2 and the last three side 0; a single child
        // has split 0 and gets side 0.
        if (pos < split) {
          newSide = 2;
        } else {
          newSide = 0;
        }
        sides.set(target, sideOf((byte) newSide));
        pos += 1;
      }
    } finally {
      this.graph = null;
    }

  }

  protected RoutingNode layoutNode(Node node, byte side) {
    RoutingNode routeNode = getNodeShape(node);

    if (node.outDegree() == 0) {
      // no routing needed.
      applyPortConstraints(node, side, routeNode);
      return routeNode;
    }

    Span uplineUpper = new Span(routeNode.getMaxY()); // Upline without childrenLoop
    Span uplineLower = new Span(routeNode.getMaxY() + spacing + spacing); // Upline for childrenLoop without bounding NodeBounds.

    Span verticalLeft = new Span(routeNode.getMaxX()); // Vertical for left side. Will be push right.
    Span verticalRight = new Span(routeNode.getMinX()); // Vertical for right side. Will be push left.
    Span verticalCenterLeft = new Span(routeNode.centerX() - (spacing / 2d));
    Span verticalCenterRight = new Span(routeNode.centerX() + (spacing / 2d));

    PortConstraint portConstraint = portConstraintOf(node);
    // North or south ports push the left vertical one spacing along, and west ports push the right
    // vertical one spacing back.
    if (portConstraint.isAtNorth() || portConstraint.isAtSouth()) {
      verticalLeft.shift(spacing);
    }
    if (portConstraint.isAtWest()) {
      verticalRight.shift(-spacing);
    }

    // One-corner bound one spacing below the node's bottom at its center x. Each child's routing
    // holds it at index 1, behind the target point at index 0, so every align call with index 1
    // refers to it.
    RoutingBase.RoutingBound directParent = new RoutingBase.RoutingBound(new Corner(routeNode.centerX(), routeNode.getMaxY() + spacing));

    int outDegree = node.outDegree();
    // With out-degree 7: sumLeft 3, sumRight 4, leftEdges 1, rightEdges 2, so position 0 goes to
    // eastEdges, 1 and 2 to eastLowerEdges, 3 and 4 to westEdges, 5 and 6 to westLowerEdges. With
    // out-degree 1 the only edge falls into westLowerEdges.
    int sumLeft = outDegree / 2;
    int sumRight = outDegree - sumLeft;

    int leftEdges = sumLeft / 2;
    int rightEdges = sumRight / 2;

    EdgeList eastEdges = new EdgeList();
    EdgeList eastLowerEdges = new EdgeList();
    EdgeList westEdges = new EdgeList();
    EdgeList westLowerEdges = new EdgeList();
    int position = 0;
    EdgeCursor c = node.outEdges();
    for (; c.ok(); c.next()) {
      Edge edge = c.edge();
      if (position < sumLeft) {
        if (position < leftEdges) {
          eastEdges.add(edge);
        } else {
          eastLowerEdges.add(edge);
        }
      } else if (position < sumLeft + rightEdges) {
        westEdges.add(edge);
      } else {
        westLowerEdges.add(edge);
      }
      position += 1;
    }

    RoutingNode lastEastLower = null;
    // Each lower east child hangs from uplineUpper, is anchored on the span from its center y to
    // directParent's max y, and starts at verticalLeft with its right bound there. Its y then
    // moves to directParent's y and its x to the target point before the edge layout is appended;
    // a node bottom of 40 with spacing 10 gives y 50.
    c = eastLowerEdges.cursor();
    for (; c.ok(); c.next()) {
      Edge edge = c.edge();
      RoutingNode target = routingNodeOf(edge.target());
      RoutingBase.EdgeRouting targetRouting = createEdgeRouting(edge, target);
      targetRouting.addBound(directParent);
      target.setTop(uplineUpper);
      target.setAnchor(targetRouting.getTopPoint(1));
      target.attachStart(verticalLeft, spacing);
      target.setRight(verticalLeft);
      targetRouting.alignBottom(1);
      targetRouting.alignLeft(0);
      targetRouting.appendTargetPoints();
      lastEastLower = target;
      // Reset after the append and before addChild; lastEastLower still points at this child for
      // the connecting span below.
      target.reset();
      routeNode.addChild(target);
    }

    RoutingNode lastEast = null;
    c = eastEdges.cursor();
    for (; c.ok(); c.next()) {
      Edge edge = c.edge();
      RoutingNode target = routingNodeOf(edge.target());
      RoutingBase.EdgeRouting targetRouting = createEdgeRouting(edge, target);
      targetRouting.addBound(directParent);
      target.setTop(uplineUpper);
      target.setAnchor(targetRouting.getTopPoint(1));
      // Upper east children are bound to verticalRight instead, attached at their end with their
      // left bound there.
      target.attachEnd(verticalRight, spacing);
      target.setLeft(verticalRight);
      targetRouting.alignBottom(1);
      targetRouting.alignLeft(0);
      targetRouting.appendTargetPoints();
      lastEast = target;
      target.reset();
      routeNode.addChild(target);
    }

    // Needs both east groups routed; the span runs from the last upper child's max x to the last
    // lower child's min x, one spacing below uplineUpper's end.
    if (lastEast != null && lastEastLower != null && lastEast != lastEastLower) {
      // Connect the last east child with the last lower east child
      routeNode.addSpan(new Span(lastEast.getMaxX(), lastEastLower.getMinX(), uplineUpper.getEnd() + spacing));
    }

    RoutingNode lastWestLower = null;
    c = westLowerEdges.cursor();
    for (; c.ok(); c.next()) {
      Edge edge = c.edge();
      RoutingNode child = routingNodeOf(edge.target());
      RoutingBase.EdgeRouting childRouting = createEdgeRouting(edge, child);
      childRouting.addBound(directParent);
      // West children sit against uplineLower at their bottom and are anchored on the span from
      // directParent's min y to the node's y. alignTop(1) uses directParent's min y, which equals
      // its max y since it has one corner and no margin.
      child.setBottom(uplineLower);
      child.setAnchor(childRouting.getLeftPoint(1));
      child.attachStart(verticalCenterLeft, spacing);
      child.setRight(verticalCenterLeft);
      childRouting.alignTop(1);
      childRouting.alignLeft(0);
      childRouting.appendTargetPoints();
      lastWestLower = child;
      child.reset();
      routeNode.addChild(child);
    }

    RoutingNode lastWest = null;
    c = westEdges.cursor();
    for (; c.ok(); c.next()) {
      Edge edge = c.edge();
      RoutingNode child = routingNodeOf(edge.target());
      RoutingBase.EdgeRouting childRouting = createEdgeRouting(edge, child);
      childRouting.addBound(directParent);
      child.setBottom(uplineLower);
      child.setAnchor(childRouting.getLeftPoint(1));
      child.attachEnd(verticalCenterRight, spacing);
      child.setLeft(verticalCenterRight);
      childRouting.alignTop(1);
      childRouting.alignLeft(0);
      childRouting.appendTargetPoints();
      lastWest = child;
      child.reset();
      routeNode.addChild(child);
      position -= 1;
    }

    // Unlike the east side, a span is added only when the upper group's max x lies left of the
    // lower group's min x, so touching or overlapping children get none.
    if (lastWestLower != null && lastWest != null && lastWest != lastWestLower) {
      double lastWestMaxX = lastWest.getMaxX();
      double lastWestLowerMinX = lastWestLower.getMinX();
      if (lastWestMaxX < lastWestLowerMinX) {
        routeNode.addSpan(new Span(lastWestMaxX, lastWestLowerMinX, uplineUpper.getEnd() + spacing));
      }
    }

    applyPortConstraints(node, side, routeNode);
    return routeNode;
  }

  /**
   * After a reset, and only when the graph has a layout for the node, the port direction picks
   * moves against bound 0 and bound 1, each widened by BOUND_SPACING. The side code then aligns
   * against bound 1: top for 0, right for 1, bottom for 2, left for 3.
   */
  private void applyPortConstraints(Node node, byte side, RoutingNode routeNode) {
    RoutingBase.NodeRoutingPair nodeRouting = createNodeRouting(node, routeNode);
    routeNode.reset();

    if (graph.getNodeLayout(node) == null) {
      return;
    }
    PortConstraint portConstraint = portConstraintOf(node);

    switch (side) {
      case 0:
        switch (portConstraint.getDirection()) {
          case 2:
            nodeRouting.alignBottomExpanded(0, true);
            nodeRouting.alignRightExpanded(0, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            break;
          case 8:
            nodeRouting.alignLeftExpanded(0, true);
            break;
          default:
            break;
        }
        nodeRouting.alignTop(1);
        break;
      case 1:
        switch (portConstraint.getDirection()) {
          case 2:
            nodeRouting.alignBottomExpanded(0, true);
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            break;
          case 8:
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            break;
          default:
            nodeRouting.alignTopExpanded(1, true);
            break;
        }
        nodeRouting.alignRight(1);
        break;
      case 2:
        switch (portConstraint.getDirection()) {
          case 2:
            nodeRouting.alignBottomExpanded(0, true);
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            nodeRouting.alignRightExpanded(1, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            nodeRouting.alignRightExpanded(1, true);
            break;
          case 8:
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            nodeRouting.alignLeftExpanded(1, true);
            break;
          default:
            nodeRouting.alignTopExpanded(1, true);
            nodeRouting.alignLeftExpanded(1, true);
            break;
        }
        nodeRouting.alignBottom(1);
        break;
      case 3:
        // Side 3 uses the same direction moves as side 1; only the final alignment differs.
        switch (portConstraint.getDirection()) {
          case 2:
            nodeRouting.alignBottomExpanded(0, true);
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            break;
          case 8:
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(1, true);
            break;
          default:
            nodeRouting.alignTopExpanded(1, true);
            break;
        }
        nodeRouting.alignLeft(1);
        break;
      default:
        break;
    }
    routeNode.reset();
  }

  public Comparator getComparator() {
    // No comparator is supplied; null is returned.
    return null;
  }
}
