/*
 * Keeps an ordered list of rectangular bounds and moves one routing node so that its center lands
 * on an edge of a chosen bound. addBound rejects a bound without a first point, and bounds are
 * addressed by list index. Each align method looks the bound up, can widen it by BOUND_SPACING,
 * and changes one coordinate of the node's center through placeAt. NodeRoutingPair starts with the
 * source node's box at index 0 and the target's at 1, and moves the target. EdgeRouting clears the
 * edge's layout, puts the edge's target point at index 0 and appends the layout to the node's
 * layout list once.
 */
package dalrarel.tree.assistant;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.hull.Span;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutGraph;

abstract class RoutingBase {
  /**
   * Margin given to a bound when an Expanded align call asks for widening, moving every edge of
   * the bound 20 units outward.
   */
  final static double BOUND_SPACING = 20d;

  static final int SIDE_TOP = 0;
  static final int SIDE_RIGHT = 1;
  static final int SIDE_BOTTOM = 2;
  static final int SIDE_LEFT = 3;

  /**
   * Insertion order sets the indexes that getBound and every align method take, so the order of
   * addBound calls decides which bound is 0, 1 and so on; an index past the end throws from the
   * list.
   */
  protected List bounds = new ArrayList();
  /**
   * The node every align call moves; null for a pair built with the no-argument constructor.
   */
  protected RoutingNode node;

  protected RoutingBase(RoutingNode node) {
    this.node = node;
  }

  void addBound(RoutingBound bound) {
    // Only point0 is required; a bound holding just point0 acts as that point grown by its margin.
    if (!bound.isComplete()) {
      throw new IllegalArgumentException("RoutingBound is not complete " + bound);
    }
    bounds.add(bound);
  }

  RoutingBound getBound(int sideVertical) {
    return (RoutingBound) bounds.get(sideVertical);
  }

  private RoutingBound getBoundExpanded(int index, boolean expand) {
    RoutingBound bound = getBound(index);
    if (expand) {
      // Returns a new bound on the same corners whose margin is replaced, not added, so widening
      // an already widened bound still gives 20; the stored bound is unchanged.
      bound = bound.expand(BOUND_SPACING);
    }
    return bound;
  }

  int getBoundCount() {
    return bounds.size();
  }

  /**
   * Creates a span from the minimum y of the bound to the node's y, located at the node's x.
   */
  public Span getLeftPoint(int side) {
    return leftPointOf(getBound(side));
  }

  /**
   * Creates a span from the minimum y of the bound to the node's y, located at the node's x.
   */
  private Span leftPointOf(RoutingBound bound) {
    return new Span(bound.getMinY(), getNodeY(), getNodeX());
  }

  public Span getTopPoint(int bottomSide) {
    return topPointOf(getBound(bottomSide));
  }

  private Span topPointOf(RoutingBound bound) {
    // Span from the node's center y to the bound's max y at the node's center x; a node at y 10
    // and a bound reaching y 50 give 10 to 50.
    return new Span(getNodeY(), bound.getMaxY(), getNodeX());
  }


  void alignRight(int boundIndex) {
    alignRightTo(getBoundExpanded(boundIndex, false));
  }


  void alignRightExpanded(int boundIndex, boolean expand) {
    alignRightTo(getBoundExpanded(boundIndex, expand));
  }

  /**
   * Only x moves, to the bound's right edge; y is kept.
   */
  void alignRightTo(RoutingBound bound) {
    setX(bound.getMaxX());
  }


  void alignLeft(int boundIndex) {
    alignLeftTo(getBoundExpanded(boundIndex, false));
  }

  void alignLeftExpanded(int boundIndex, boolean expand) {
    alignLeftTo(getBoundExpanded(boundIndex, expand));
  }

  void alignLeftTo(RoutingBound bound) {
    setX(bound.getMinX());
  }


  /**
   * alignTop and alignTopExpanded put the center y on the bound's minimum y, going through
   * alignBottomTo.
   */
  void alignTop(int boundIndex) {
    alignBottomTo(getBoundExpanded(boundIndex, false));
  }

  void alignTopExpanded(int boundIndex, boolean expand) {
    alignBottomTo(getBoundExpanded(boundIndex, expand));
  }

  void alignBottomTo(RoutingBound bound) {
    setY(bound.getMinY());
  }


  /**
   * alignBottom and alignBottomExpanded put the center y on the bound's maximum y, going through
   * alignTopTo.
   */
  void alignBottom(int boundIndex) {
    alignTopTo(getBoundExpanded(boundIndex, false));
  }

  void alignBottomExpanded(int boundIndex, boolean expand) {
    alignTopTo(getBoundExpanded(boundIndex, expand));
  }

  void alignTopTo(RoutingBound bound) {
    setY(bound.getMaxY());
  }

  private void setY(double y) {
    // x is read back from the node's current center, so only y changes.
    node.placeAt(getNodeX(), y);
  }

  private void setX(double x) {
    node.placeAt(x, getNodeY());
  }

  protected double getNodeX() {
    return node.centerX();
  }

  protected double getNodeY() {
    return node.centerY();
  }


  static class NodeRoutingPair extends RoutingBase {

    NodeRoutingPair() {
      super(null);
    }

    /**
     * Index 0 is the source node's box and index 1 the target's, each from its min and max
     * corners, and the target is what the align calls move. A zero-size node gives equal corners;
     * the second is dropped as a duplicate, leaving a one-point bound.
     */
    NodeRoutingPair(final RoutingNode sourceNode, RoutingNode targetNode) {
      super(targetNode);

      RoutingBound sourceBound = new RoutingBound();
      sourceBound.addPoint(new Corner(sourceNode.getMinX(), sourceNode.getMinY()));
      sourceBound.addPoint(new Corner(sourceNode.getMaxX(), sourceNode.getMaxY()));
      addBound(sourceBound);

      RoutingBound targetBound = new RoutingBound();
      targetBound.addPoint(new Corner(targetNode.getMinX(), targetNode.getMinY()));
      targetBound.addPoint(new Corner(targetNode.getMaxX(), targetNode.getMaxY()));
      addBound(targetBound);
    }
  }

  static class EdgeRouting extends RoutingBase {
    private Corner targetPoint;
    private EdgeLayout edgeTarget;
    private boolean appended;

    /**
     * Clears the edge's layout before anything is appended and puts the point from pointFor at
     * index 0, so bounds added by callers start at index 1.
     */
    EdgeRouting(EdgeRouterBase.Kind mode, LayoutGraph layoutGraph, Edge edge, RoutingNode node) {
      super(node);
      edgeTarget = layoutGraph.getEdgeLayout(edge);
      edgeTarget.clear();
      this.targetPoint = EdgeRouterBase.pointFor(mode, layoutGraph.getNodeLayout(edge.target()));
      RoutingBound targetBound = new RoutingBound();
      targetBound.addPoint(new Corner(targetPoint.getX(), targetPoint.getY()));
      addBound(targetBound);
    }


    /**
     * Returns the point the edge is routed to.
     *
     * @see #moveToTarget
     */
    Corner getTargetPoint() {
      return targetPoint;
    }

    /**
     * Begins a route and adds the cleared edge layout to the node's layout list; a second call
     * throws, so finishRoute fails on an object whose points were already appended.
     */
    void appendTargetPoints() {
      if (appended) {
        throw new IllegalStateException("TargetPoints already have beend appended");
      }
      node.beginRoute();
      node.getLayoutList().add(edgeTarget);
      appended = true;
    }

    /**
     * Moves the node to the target point.
     */
    public void moveToTarget() {
      node.placeAt(targetPoint.getX(), targetPoint.getY());
    }

    /**
     * Moves the node to the target point, appends the edge layout,
     * then resets the node and begins a new route.
     */
    public void finishRoute() {
      // The node is placed on the target point before the append, then reset with a new route
      // begun, so the next edge starts from a clean node.
      moveToTarget();
      appendTargetPoints();
      node.reset();
      node.beginRoute();
    }

  }

  /**
   * Box spanned by one or two corners with each extent pushed out by margin; one corner (5, 5)
   * with margin 20 gives x and y from -15 to 25.
   */
  static class RoutingBound {
    private Corner point0;
    private Corner point1;
    private double margin;

    RoutingBound() {
    }

    RoutingBound(RoutingBound bound, double spacing) {
      this.margin = spacing;
      this.point0 = bound.point0;
      this.point1 = bound.point1;
    }

    RoutingBound(Corner point0, Corner point1) {
      this.point0 = point0;
      this.point1 = point1;
    }

    RoutingBound(Corner point0) {
      this.point0 = point0;
    }

    void addPoint(Corner point) {
      // Fills point0, then point1; a point equal to point0 is ignored, and any other point once
      // both are set throws, even one equal to point1.
      if (point0 == null) {
        point0 = point;
      } else if (point0.equals(point)) {
        return; // Ignore duplicate
      } else if (point1 == null) {
        point1 = point;
      } else {
        throw new IllegalStateException("RoutingBound still has two points assigned");
      }
    }

    RoutingBound expand(double spacing) {
      return new RoutingBound(this, spacing);
    }

    boolean isComplete() {
      return point0 != null;
    }

    double getMargin() {
      return margin;
    }

    double getWidth() {
      return getMaxX() - getMinX();
    }

    double getMaxX() {
      if (point1 == null) {
        return point0.getX() + margin;
      } else {
        // The margin is added to both corners, so the max does not depend on which corner came
        // first.
        return Math.max(point0.getX() + margin, point1.getX() + margin);
      }
    }

    double getMinX() {
      if (point1 == null) {
        return point0.getX() - margin;
      } else {
        return Math.min(point0.getX() - margin, point1.getX() - margin);
      }
    }

    double getHeight() {
      return getMaxY() - getMinY();
    }

    double getMaxY() {
      if (point1 == null) {
        return point0.getY() + margin;
      } else {
        return Math.max(point0.getY() + margin, point1.getY() + margin);
      }
    }

    double getMinY() {
      if (point1 == null) {
        return point0.getY() - margin;
      } else {
        return Math.min(point0.getY() - margin, point1.getY() - margin);
      }
    }

    Corner getPoint1() {
      return point1;
    }

    Corner getPoint0() {
      return point0;
    }

    /**
     * Only the corners count, so a bound and its widened copy compare equal and share a hash code.
     */
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      RoutingBound that = (RoutingBound) o;

      if (point0 != null ? !point0.equals(that.point0) : that.point0 != null) return false;
      if (point1 != null ? !point1.equals(that.point1) : that.point1 != null) return false;

      return true;
    }

    public int hashCode() {
      int result = point0 != null ? point0.hashCode() : 0;
      result = 29 * result + (point1 != null ? point1.hashCode() : 0);
      return result;
    }

    public String toString() {
      return "RoutingBound{" +
          "point0=" + point0 +
          ", point1=" + point1 +
          " | width=" + getWidth() +
          ", height=" + getHeight() +
          '}';
    }
  }
}
