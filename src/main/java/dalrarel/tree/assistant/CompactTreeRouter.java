/*
 * Lays out one tree node for edge routing. A leaf only gets its port placement. Otherwise the
 * first out-edge's child is hung from a top span, routed, and then bound to an upper and a lower
 * span. The remaining children are taken two at a time, and each pair is attached to spans and
 * routed against an upper span that grows after every pass. Each later child is added under the
 * first child's routing node. That node joins the node's own routing node only after the x range
 * of all routed child centers and the node itself has been set as its span. Port placement, shared
 * with leaves, moves the routing node by the side code and the node's port direction.
 */
package dalrarel.tree.assistant;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Span;
import dalrarel.layout.PortConstraint;

/**
 * Edge router that places the first child of a node and routes
 * the remaining children pairwise along shared spans.
 * <p/>
 * <pre>
 *  _
 * | |
 *  _|_|_
 *|_____|_|_
 * </pre>
 */
public class CompactTreeRouter extends EdgeRouterBase {
  /**
   * Applied with the port gap and half a spacing before the routing node's x extent is read, so it
   * can widen the final span; starts as CENTER.
   */
  private Alignment routingBound = Alignment.CENTER;

  public CompactTreeRouter() {
    this(Kind.DEFAULT);
  }

  public CompactTreeRouter(Kind mode) {
    super(mode);
  }

  /**
   * Every node gets kind 0 here.
   */
  protected byte computeKind(Node node) {
    return 0;
  }

  /**
   * Builds the routing node for the given node by routing the edges
   * to its children and fitting the children in.
   *
   * @see Node#firstEdge
   * @see RoutingBase.EdgeRouting
   */
  protected RoutingNode layoutNode(Node node, byte side) {
    // Both return paths pass this shape through applyPortConstraints before returning it.
    RoutingNode routeNode = getNodeShape(node);

    // A leaf only gets port constraints. Past this check, firstOutEdge is not null because the
    // out-degree is positive.
    if (node.outDegree() == 0) {
      applyPortConstraints(node, side, routeNode);
      return routeNode;
    }

    Span topSpan = new Span(0d); // Connects to parent.
    Span upperSpan = new Span(0d); // Connects orthogonal to parent.
    // Built from topSpan's end as read now, before any child is attached to topSpan.
    Span lowerSpan = new Span(topSpan.getEnd());

    routeNode.attachSpan(topSpan, spacing);
    routeNode.beginRoute();

    // Sentinels so the first Math.min and Math.max replace them; they collect the center x of each
    // routed child.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;

    // The first out-edge is routed on its own: its child hangs from the middle of topSpan and
    // starts upperSpan, both half a spacing away.
    Edge edge = node.firstOutEdge();
    RoutingNode child = routingNodeOf(edge.target());

    child.reset();
    child.attachMid(topSpan, spacing / 2d);
    child.attachStart(upperSpan, spacing / 2d);

    RoutingBase.EdgeRouting edgeRouting = createEdgeRouting(edge, child);
    edgeRouting.alignTop(0);
    // appendTargetPoints throws if called twice on one EdgeRouting, so every edge below gets a
    // fresh object from createEdgeRouting.
    edgeRouting.appendTargetPoints();

    minX = Math.min(minX, child.centerX());
    maxX = Math.max(maxX, child.centerX());

    // Taken from the y of the first edge's target point; it later becomes the third argument of
    // the node's span.
    double cX = edgeRouting.getTargetPoint().getY();


    // Route elements along the lowerSpan
    child.reset();
    child.setRight(upperSpan);
    child.setCenter(lowerSpan);

    // The first child also acts as the parent of every child routed in the loop.
    RoutingNode prevChild = child;
    RoutingNode childA = null;
    RoutingNode childB = null;

    // Each pass reads the two edges after the current one and then moves to the second of them;
    // with five out-edges the passes take edges 2 and 3, then 4 and 5, and with four they take 2
    // and 3, then 4 alone.
    edge = node.firstOutEdge();
    while (edge != null) {
      Edge edgeA = edge.nextOutEdge();
      if (edgeA != null) {
        Edge edgeB = edgeA.nextOutEdge();
        childA = routingNodeOf(edgeA.target());
        childB = null;

        if (edgeB != null) {
          childB = routingNodeOf(edgeB.target());
        }

        Span childLayoutSpan;
        // With a pair, childB hangs from topSpan first, and childA's layout span starts below
        // whichever of the previous child and childB reaches lower.
        if (childB != null) {
          childB.attachMid(topSpan, spacing / 2d);
          childLayoutSpan = new Span(Math.max(prevChild.getMaxY(), childB.getMaxY()));
        } else {
          childLayoutSpan = new Span(prevChild.getMaxY());
        }
        childA.attachMid(childLayoutSpan, spacing / 2d);

        // childA is offset by the smaller of two overlaps with upperSpan minus half a spacing: one
        // with its side span 3, one with the strip from topSpan's end to the layout span's end at
        // childA's center. upperSpan then grows by that strip, so later children are measured
        // against all earlier ones.
        childA.setOffset(Math.min(upperSpan.overlapWidth(childA.sideSpan(3)), upperSpan.overlapWidth(new Span(topSpan.getEnd(), childLayoutSpan.getEnd(), childA.centerX()))) - spacing / 2d);
        upperSpan.expandTo(topSpan.getEnd(), childLayoutSpan.getEnd(), childA.centerX());

        if (childB != null) {
          childB.attachStart(upperSpan, spacing / 2d);

          edgeRouting = createEdgeRouting(edgeB, childB);
          edgeRouting.alignTop(0);
          edgeRouting.appendTargetPoints();

          minX = Math.min(minX, childB.centerX());
          maxX = Math.max(maxX, childB.centerX());

          // Rebinds childB the same way the first child was rebound after its route: right to
          // upperSpan, center to lowerSpan.
          childB.reset();
          childB.setRight(upperSpan);
          childB.setCenter(lowerSpan);

          child.addChild(childB);
        }

        edgeRouting = createEdgeRouting(edgeA, childA);
        edgeRouting.alignTop(0);
        edgeRouting.appendTargetPoints();

        minX = Math.min(minX, childA.centerX());
        maxX = Math.max(maxX, childA.centerX());

        childA.reset();
        childA.setCenter(lowerSpan);
        childA.setRight(upperSpan);

        child.addChild(childA);
        // The next pass lays its childA below this childB; when childB is null, edgeB was null, so
        // the loop ends before prevChild is read again.
        prevChild = childB;
      }
      edge = edgeA != null ? edgeA.nextOutEdge() : null;
    }

    // Apply margin
    routingBound.apply(routeNode, portGap, spacing / 2d);

    // The routing node's own extent after the margin can widen the range of child centers.
    minX = Math.min(minX, routeNode.getMinX());
    maxX = Math.max(maxX, routeNode.getMaxX());

    // MinX to MaxX is the area.
    routeNode.setSpan(new Span(minX, maxX, cX));

    // The first child joins last, after the span is set, carrying every child added to it in the
    // loop.
    routeNode.addChild(child);

    applyPortConstraints(node, side, routeNode);
    return routeNode;
  }


  /**
   * Builds a routing pair for the node and its routing node and resets, then returns early when
   * the graph has no layout for the node. Otherwise the port direction picks moves against bound 0
   * widened by BOUND_SPACING. A final alignment against bound 1 follows: top for side 0, right for
   * 1, bottom for 2, left for 3. Any other side code makes no move.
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
            nodeRouting.alignTopExpanded(0, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            break;
          case 8:
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            break;
          default:
            nodeRouting.alignTopExpanded(0, true);
            break;
        }
        nodeRouting.alignRight(1);
        break;
      case 2:
        switch (portConstraint.getDirection()) {
          case 2:
            nodeRouting.alignBottomExpanded(0, true);
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            nodeRouting.alignRightExpanded(1, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            nodeRouting.alignRightExpanded(1, true);
            break;
          case 8:
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            nodeRouting.alignLeftExpanded(1, true);
            break;
          default:
            nodeRouting.alignTopExpanded(0, true);
            nodeRouting.alignLeftExpanded(1, true);
            break;
        }
        nodeRouting.alignBottom(1);
        break;
      case 3:
        switch (portConstraint.getDirection()) {
          // Side 3 is the only side with a case for direction 1, which only moves y against bound
          // 0.
          case 1:
            nodeRouting.alignTopExpanded(0, true);
            break;
          case 2:
            nodeRouting.alignBottomExpanded(0, true);
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            break;
          case 4:
            nodeRouting.alignRightExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            break;
          default:
            nodeRouting.alignLeftExpanded(0, true);
            nodeRouting.alignTopExpanded(0, true);
            break;
        }
        nodeRouting.alignLeft(1);
        break;
      default:
        break;
    }
    routeNode.reset();
  }

  public Alignment getRoutingBound() {
    return routingBound;
  }

  public void setRoutingBound(Alignment routingBound) {
    this.routingBound = routingBound;
  }
}
