package dalrarel.tree.assistant;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.hull.Span;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.NodeBox;

/**
 * Builds the result of a subtree for the routing strategies: the shape of a node to which the
 * shapes of its children are attached along {@link Span}s.
 * <p>
 * Stand-in: the strategies move the shapes with the attach, align and place calls below, which
 * keep simple meanings (attachStart/End/Mid move the shape against a span, setTop/setBottom move
 * its top or bottom onto a span, setLeft/setRight/setCenter move a span onto the shape's side).
 * {@link #complete()} then makes the arrangement valid: each attached child shape that overlaps
 * the node or a child attached before it is pushed right until it is free, and each edge from the
 * node to an attached child that was added in a route is routed orthogonally. The y axis points
 * down, from the node to its children.
 */
public class RoutingNode extends DelegatingTreeLayouter.SubtreeResult {
  /** The child shapes attached with {@link #addChild(RoutingNode)}, in that order. */
  private final ArrayList units = new ArrayList();
  /** The edge paths added to {@link #getLayoutList()} while a route was open. */
  private final ArrayList routed = new ArrayList();
  /**
   * This is the margin that complete keeps between attached shapes and the node.
   */
  private final double spacing;
  private boolean routing;
  private boolean completed;

  /**
   * A builder that takes over everything the result holds; attached shapes keep the given
   * spacing to each other.
   */
  public RoutingNode(DelegatingTreeLayouter.SubtreeResult result, double spacing) {
    super(result);
    this.spacing = spacing;
  }

  private NodeBox box() {
    return graph.getNodeLayout(node);
  }

  /**
   * The x coordinate of the center of the node.
   */
  public double centerX() {
    NodeBox b = box();
    return b.getX() + b.getWidth() / 2;
  }

  /**
   * The y coordinate of the center of the node.
   */
  public double centerY() {
    NodeBox b = box();
    return b.getY() + b.getHeight() / 2;
  }

  void collect(List out) {
    // Attached shapes that are not yet merged still contribute their content.
    super.collect(out);
    for (int i = 0; i < units.size(); i++) {
      ((RoutingNode) units.get(i)).collect(out);
    }
  }

  public void translate(double dx, double dy) {
    super.translate(dx, dy);
    // Attached shapes move with this shape. moveOwn moves this shape alone.
    for (int i = 0; i < units.size(); i++) {
      ((RoutingNode) units.get(i)).translate(dx, dy);
    }
  }

  public void translateX(double dx) {
    translate(dx, 0);
  }

  public void translateY(double dy) {
    translate(0, dy);
  }

  /**
   * Moves the shape so that the center of the node lies at (x, y).
   */
  public void placeAt(double x, double y) {
    translate(x - centerX(), y - centerY());
  }

  /**
   * Moves the shape along x by the offset.
   */
  public void setOffset(double offset) {
    translateX(offset);
  }

  /**
   * Opens a route: the edge paths added to {@link #getLayoutList()} from now on are routed when
   * the parent shape is completed.
   */
  public void beginRoute() {
    routing = true;
  }

  /**
   * Closes the current route; the shape stays where it is.
   */
  public void reset() {
    routing = false;
  }

  /**
   * The edge paths of the shape; paths added to it move with the shape, and while a route is open
   * they are routed when the parent shape is completed.
   */
  public List getLayoutList() {
    // A new view on each call. Adds go through addLayout and, while a route is open, are also
    // recorded for routing.
    return new LayoutList();
  }

  /**
   * Lets the span hang down from the bottom of the node, at the node's center, for the given
   * length, and keeps it free.
   */
  public void attachSpan(Span span, double length) {
    NodeBox b = box();
    double bottom = b.getY() + b.getHeight();
    span.set(bottom, bottom + length, centerX());
    addSegment(centerX(), bottom, centerX(), bottom + length);
  }

  /**
   * Moves the shape so that its top lies the distance below the end of the span; a span with a
   * cross coordinate also gets the node centered on it.
   */
  public void attachMid(Span span, double distance) {
    // A span without a cross coordinate moves the shape only vertically.
    double dx = span.hasAt() ? span.getAt() - centerX() : 0;
    translate(dx, span.getEnd() + distance - getMinY());
  }

  /**
   * Moves the shape so that its left side lies the distance right of the span.
   */
  public void attachStart(Span span, double distance) {
    translateX(span.getPosition() + distance - getMinX());
  }

  /**
   * Moves the shape so that its right side lies the distance left of the span.
   */
  public void attachEnd(Span span, double distance) {
    translateX(span.getPosition() - distance - getMaxX());
  }

  /**
   * Moves the span onto the left side of the shape.
   */
  public void setLeft(Span span) {
    span.setPosition(getMinX());
  }

  /**
   * Moves the span onto the right side of the shape.
   */
  public void setRight(Span span) {
    span.setPosition(getMaxX());
  }

  /**
   * Moves the span onto the center line of the node.
   */
  public void setCenter(Span span) {
    span.setPosition(centerX());
  }

  /**
   * Moves the shape so that its top lies on the span.
   */
  public void setTop(Span span) {
    translateY(span.getPosition() - getMinY());
  }

  /**
   * Moves the shape so that its bottom lies on the span.
   */
  public void setBottom(Span span) {
    translateY(span.getPosition() - getMaxY());
  }

  /**
   * Keeps the vertical span free: the part of the edge that leads to the node.
   */
  public void setAnchor(Span span) {
    if (span.hasAt()) {
      addSegment(span.getAt(), span.getMin(), span.getAt(), span.getEnd());
    }
  }

  /**
   * Keeps the horizontal span free, as part of the edges of the shape.
   */
  public void addSpan(Span span) {
    if (span.hasAt()) {
      addSegment(span.getMin(), span.getAt(), span.getEnd(), span.getAt());
    }
  }

  /**
   * Keeps the horizontal span free: the area along which the edges to the children run.
   */
  public void setSpan(Span span) {
    addSpan(span);
  }

  /**
   * A side of the shape as a span: 0 top and 2 bottom run along x, 1 right and 3 left along y.
   */
  public Span sideSpan(int side) {
    Rectangle2D r = getBounds();
    switch (side) {
      case 0:
        return new Span(r.getMinX(), r.getMaxX(), r.getMinY());
      case 1:
        return new Span(r.getMinY(), r.getMaxY(), r.getMaxX());
      case 2:
        return new Span(r.getMinX(), r.getMaxX(), r.getMaxY());
      default:
        return new Span(r.getMinY(), r.getMaxY(), r.getMinX());
    }
  }

  /**
   * Attaches the shape of a child; it moves with this shape and becomes part of it on
   * {@link #complete()}.
   */
  public void addChild(RoutingNode child) {
    // The shape itself and shapes already attached are ignored, so none is attached twice.
    if (child != this && !units.contains(child)) {
      units.add(child);
    }
  }

  public void merge(DelegatingTreeLayouter.SubtreeResult other) {
    super.merge(other);
    if (other instanceof RoutingNode) {
      ArrayList inner = ((RoutingNode) other).units;
      for (int i = 0; i < inner.size(); i++) {
        addChild((RoutingNode) inner.get(i));
      }
      // The other shape's attached shapes move over to this one. They are cleared there so they
      // are not carried twice.
      inner.clear();
    }
  }

  /**
   * Makes the arrangement valid and takes the attached shapes in: each attached shape, in the
   * order attached (an attached shape's own attached shapes after it), is pushed right until it
   * keeps the spacing to the node and to the shapes before it, and the edges from the node to the
   * attached children are routed if their paths were added in a route.
   */
  public void complete() {
    // A second call does nothing, since flatten has already emptied the attached lists.
    if (completed) {
      return;
    }
    completed = true;
    ArrayList all = new ArrayList();
    // Shapes come depth first, each followed by its own attached shapes. All their attached lists
    // are emptied, so each shape then moves alone.
    flatten(all);
    ArrayList placed = new ArrayList();
    // The node's own shape is the first obstacle.
    placed.add(getBounds());
    for (int i = 0; i < all.size(); i++) {
      RoutingNode u = (RoutingNode) all.get(i);
      for (boolean moved = true; moved; ) {
        moved = false;
        Rectangle2D r = u.ownBounds();
        for (int j = 0; j < placed.size(); j++) {
          Rectangle2D p = (Rectangle2D) placed.get(j);
          // This is an overlap test with spacing added on all sides. A hit moves the shape to
          // spacing right of the obstacle; for example, maxX 100, spacing 10 and minX 95 give a
          // move of 15. The test repeats, since the move can create a new overlap.
          if (r.getMinX() < p.getMaxX() + spacing && p.getMinX() < r.getMaxX() + spacing
              && r.getMinY() < p.getMaxY() + spacing && p.getMinY() < r.getMaxY() + spacing) {
            u.moveOwn(p.getMaxX() + spacing - r.getMinX());
            moved = true;
            break;
          }
        }
      }
      placed.add(u.ownBounds());
    }
    NodeBox own = box();
    for (int i = 0; i < all.size(); i++) {
      RoutingNode u = (RoutingNode) all.get(i);
      // Only an edge from this node to the attached child is routed, and only if its path was
      // added while a route was open.
      Edge e = u.node.inDegree() > 0 ? u.node.firstInEdge() : null;
      if (e != null && e.source() == node && u.routed.contains(graph.getEdgeLayout(e))) {
        route(e, own);
      }
      // The shape is merged after its edge is routed, so the new path ends up in this result.
      super.merge(u);
    }
  }

  private void flatten(List out) {
    for (int i = 0; i < units.size(); i++) {
      RoutingNode u = (RoutingNode) units.get(i);
      out.add(u);
      u.flatten(out);
    }
    units.clear();
  }

  private Rectangle2D ownBounds() {
    // The attached shapes are taken out for the call and then put back.
    ArrayList saved = new ArrayList(units);
    units.clear();
    Rectangle2D r = getBounds();
    units.addAll(saved);
    return r;
  }

  private void moveOwn(double dx) {
    super.translate(dx, 0);
  }

  /**
   * Routes the edge from the node to an attached child: straight if the ends are aligned, else
   * down from the node and across to the child, through the middle of the gap between them.
   */
  private void route(Edge e, NodeBox own) {
    EdgeLayout path = graph.getEdgeLayout(e);
    path.clear();
    Corner p = graph.getSourcePointAbs(e);
    Corner c = graph.getTargetPointAbs(e);
    // Ends within 1e-6 in x keep a straight edge with no bends.
    if (Math.abs(p.x - c.x) < 1e-6) {
      return;
    }
    NodeBox child = graph.getNodeLayout(e.target());
    double bottom = own.getY() + own.getHeight();
    if (child.getY() > bottom) {
      // The bend lies midway in the gap. For example, a node bottom of 40 and a child top of 60
      // give y = 50.
      double y = (bottom + child.getY()) / 2;
      path.addPoint(p.x, y);
      path.addPoint(c.x, y);
    } else {
      // A child not below the node gets one bend, level with its end point.
      path.addPoint(p.x, c.y);
    }
    addLayout(path);
  }

  /**
   * Completes the shape and returns it as the result of the subtree.
   */
  public DelegatingTreeLayouter.SubtreeResult toResult() {
    complete();
    return this;
  }

  /**
   * The list view of the edge paths: adding a path adds it to the shape.
   */
  private class LayoutList extends java.util.AbstractList {
    public Object get(int index) {
      return layouts.get(index);
    }

    public int size() {
      return layouts.size();
    }

    public boolean add(Object o) {
      addLayout((EdgeLayout) o);
      // Paths are recorded only while a route is open, and each only once.
      if (routing && !routed.contains(o)) {
        routed.add(o);
      }
      return true;
    }
  }
}
