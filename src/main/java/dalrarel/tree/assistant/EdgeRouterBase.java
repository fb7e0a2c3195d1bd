package dalrarel.tree.assistant;

import java.awt.geom.AffineTransform;
import java.util.IdentityHashMap;
import java.util.List;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.IntervalSet;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;

/**
 * Base of the layout strategies that lay out in a turned frame and build their results with
 * {@link RoutingNode}s. The strategy's {@link Kind} gives the direction in which the children of
 * its node lie; {@link #layoutNode(Node, byte)} always works with the children below the node
 * (y pointing down), and {@link #placeAssistants} turns the input into that frame and the result
 * back.
 */
public abstract class EdgeRouterBase extends AbstractLayoutDelegate {

  /**
   * A direction of a strategy, which is also the kind of the point where an edge from the parent
   * reaches a child. The children of the node lie below it for {@link #SOUTH} (the default),
   * {@link #CENTER} and {@link #NONE}, above it for {@link #NORTH} and right of it for
   * {@link #EAST}. With {@link #CENTER} and {@link #NONE} edges end at the center of the child,
   * otherwise at the side facing the parent.
   */
  public static final class Kind {
    public static final Kind NONE = new Kind(LayoutStrategy.NONE, "NONE");
    public static final Kind CENTER = new Kind(LayoutStrategy.CENTER, "CENTER");
    public static final Kind NORTH = new Kind(LayoutStrategy.NORTH, "NORTH");
    public static final Kind SOUTH = new Kind(LayoutStrategy.SOUTH, "SOUTH");
    public static final Kind EAST = new Kind(LayoutStrategy.EAST, "EAST");
    public static final Kind DEFAULT = SOUTH;

    private final byte value;
    private final String name;

    private Kind(byte value, String name) {
      this.value = value;
      this.name = name;
    }

    /**
     * The side constant of {@link LayoutStrategy} that this kind stands for.
     */
    public byte getValue() {
      return value;
    }

    /**
     * The transform from the frame of a strategy of this kind, where the children lie below the
     * node, to the graph: none, a mirror at the x axis (NORTH) or at the diagonal (EAST).
     */
    public AffineTransform getTransform() {
      if (this == NORTH) {
        // This maps (x, y) to (x, -y). Applying it twice gives the identity, so the same transform
        // turns the input in and the result back.
        return new AffineTransform(1, 0, 0, -1, 0, 0);
      }
      if (this == EAST) {
        // This maps (x, y) to (y, x), for example (3, 5) to (5, 3). It is its own inverse, like
        // the NORTH mirror.
        return new AffineTransform(0, 1, 1, 0, 0, 0);
      }
      return new AffineTransform();
    }

    public String toString() {
      return name;
    }
  }

  /** The distance kept between shapes, after scaling. */
  protected double spacing;
  /** The distance kept between a node and the edges along it, after scaling. */
  protected double portGap;
  /** The nodes that the strategy places beside its node during one layout call. */
  protected List assistants;

  private double baseSpacing = 20;
  private double basePortGap = 10;
  private double scale = 1;
  private final Kind orientation;
  private IdentityHashMap shapes = new IdentityHashMap();

  protected EdgeRouterBase(Kind orientation) {
    // A null orientation falls back to SOUTH, so the frame transform is always defined.
    this.orientation = orientation == null ? Kind.DEFAULT : orientation;
    // spacing and portGap are derived from the base values and the scale, so they must be set
    // before any layout. setScale recomputes both.
    updateDistances();
  }

  public Kind getOrientation() {
    return orientation;
  }

  /**
   * Sets the factor by which the spacing and the port gap are scaled.
   */
  public void setScale(double scale) {
    this.scale = scale;
    updateDistances();
  }

  private void updateDistances() {
    spacing = baseSpacing * scale;
    portGap = basePortGap * scale;
  }

  /**
   * The point of the box where an edge of the given kind ends: the center for CENTER and NONE,
   * otherwise the middle of the upper side (the side facing the parent in a strategy's frame).
   */
  public static Corner pointFor(Kind kind, NodeBox box) {
    double x = box.getX() + box.getWidth() / 2;
    if (kind == Kind.CENTER || kind == Kind.NONE) {
      return new Corner(x, box.getY() + box.getHeight() / 2);
    }
    return new Corner(x, box.getY());
  }

  /**
   * Turns the input into the strategy's frame, lets {@link #layoutNode(Node, byte)} build the
   * result and turns it back. The paths of the edges to the children are part of the result.
   */
  public DelegatingTreeLayouter.SubtreeResult placeAssistants(DataMap right, DataMap left, LayoutGraph graph, Node n,
      byte kind) {
    this.rightMap = right;
    this.leftMap = left;
    this.graph = graph;
    this.assistants = new java.util.ArrayList();
    // A fresh map per call, so routingNodeOf never hands out a builder from an earlier layout
    // call.
    this.shapes = new IdentityHashMap();
    AffineTransform t = orientation.getTransform();
    boolean turn = !t.isIdentity();
    // The node's result, the edge paths and the children's results are turned in place before
    // layoutNode sees them, so the strategy only ever works with children below the node.
    if (turn) {
      ((DelegatingTreeLayouter.SubtreeResult) right.get(n)).transform(t);
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        DelegatingTreeLayouter.SubtreeResult.transformLayout(graph.getEdgeLayout(ec.edge()), t);
        ((DelegatingTreeLayouter.SubtreeResult) left.get(ec.edge().target())).transform(t);
      }
    }
    DelegatingTreeLayouter.SubtreeResult result = layoutNode(n, kind);
    // toResult completes the builder, which pushes the attached shapes free and merges them. This
    // must happen before the edge paths and child results are added below.
    if (result instanceof RoutingNode) {
      result = ((RoutingNode) result).toResult();
    }
    // The edge paths and child results are added while still in the strategy's frame, so they are
    // turned back together with the rest of the result.
    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
      result.addLayout(graph.getEdgeLayout(ec.edge()));
      result.merge((DelegatingTreeLayouter.SubtreeResult) left.get(ec.edge().target()));
    }
    if (turn) {
      // t is its own inverse, so applying it again returns the result to the graph's frame.
      result.transform(t);
    }
    return result;
  }

  /**
   * A new builder that holds the result of the node alone.
   */
  protected RoutingNode getNodeShape(Node n) {
    // Unlike routingNodeOf, each call returns a new builder.
    return new RoutingNode((DelegatingTreeLayouter.SubtreeResult) rightMap.get(n), spacing);
  }

  /**
   * The builder for the result of the subtree of a child; the same one for each call during one
   * layout call.
   */
  protected RoutingNode routingNodeOf(Node n) {
    RoutingNode shape = (RoutingNode) shapes.get(n);
    if (shape == null) {
      DelegatingTreeLayouter.SubtreeResult r = (DelegatingTreeLayouter.SubtreeResult) leftMap.get(n);
      // A child result that already is a RoutingNode is used as it is rather than wrapped.
      shape = r instanceof RoutingNode ? (RoutingNode) r : new RoutingNode(r, spacing);
      shapes.put(n, shape);
    }
    return shape;
  }

  /**
   * A routing for the edge to the child shape, whose first bound is the point where the edge
   * ends.
   */
  protected RoutingBase.EdgeRouting createEdgeRouting(Edge e, RoutingNode child) {
    return new RoutingBase.EdgeRouting(orientation, graph, e, child);
  }

  /**
   * A routing that moves the shape against the box of the node (bound 0) and its own bounds
   * (bound 1).
   */
  protected RoutingBase.NodeRoutingPair createNodeRouting(Node n, RoutingNode shape) {
    return new RoutingBase.NodeRoutingPair(getNodeShape(n), shape);
  }

  /**
   * The port constraint at the node's end of its incoming edge, or a constraint for any side.
   */
  protected PortConstraint portConstraintOf(Node n) {
    PortConstraint pc = null;
    if (n.inDegree() > 0) {
      pc = PortConstraint.getTargetConstraint(graph, n.firstInEdge());
    }
    // A node without an incoming edge, or whose edge has no target constraint, gets a constraint
    // for any side.
    return pc != null ? pc : PortConstraint.of(PortConstraint.ANY_SIDE);
  }

  /**
   * The side in the graph of a side in the strategy's frame, sides numbered 0 top, 1 right,
   * 2 bottom and 3 left.
   */
  protected byte sideOf(byte side) {
    // Values outside 0 to 3 are returned unchanged.
    if (side < 0 || side > 3) {
      return side;
    }
    if (orientation == Kind.NORTH) {
      // Mirroring at the x axis swaps top and bottom, while left and right stay.
      return (byte) (side == 0 ? 2 : side == 2 ? 0 : side);
    }
    if (orientation == Kind.EAST) {
      // Mirroring at the diagonal maps top to left, right to bottom, and the reverse: 0 to 3, 1 to
      // 2, 2 to 1 and 3 to 0.
      return (byte) (3 - side);
    }
    return side;
  }

  /**
   * Places the subtree shapes of the node's children in a row below the node, the given gap
   * below its bottom, each one the given distance right of the contour of those before it, and
   * the node centered above its first and last child. The shapes are merged into the given one.
   */
  protected void placeRow(RoutingNode shape, Node n, double gap, double distance) {
    double top = shape.getMaxY() + gap;
    IntervalSet right = null;
    double firstX = 0;
    double lastX = 0;
    // The array has one slot per out edge, matching the loop below.
    RoutingNode[] children = new RoutingNode[n.outDegree()];
    int i = 0;
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
      RoutingNode child = routingNodeOf(e.target());
      // Every child's top is aligned to the same row line.
      child.translateY(top - child.getMinY());
      if (right == null) {
        // The first child's left side is put at x = 0. Its right contour starts the row's contour.
        child.translateX(-child.getMinX());
        right = child.getBorder(1);
      } else {
        double d = right.distance(child.getBorder(3));
        // If the two contours have no common y range, the gap falls back to the child's left side
        // minus the rightmost value of the row's contour.
        if (d == Double.MAX_VALUE) {
          d = child.getMinX() - maxOf(right);
        }
        // With the current gap d, this leaves a gap of exactly distance. For example, d = 4 and
        // distance = 10 move the child 6 to the right.
        child.translateX(distance - d);
        right.merge(child.getBorder(1));
      }
      if (i == 0) {
        firstX = child.centerX();
      }
      lastX = child.centerX();
      children[i] = child;
    }
    // The node is centered over the midpoint of the first and last child. For example, child
    // centers 20 and 100 with the node center at 0 give dx = -60.
    double dx = shape.centerX() - (firstX + lastX) / 2;
    for (i = 0; i < children.length; i++) {
      children[i].translateX(dx);
      shape.merge(children[i]);
    }
  }

  private static double maxOf(IntervalSet border) {
    // NaN values in the border are skipped. A border with no number yields -Double.MAX_VALUE.
    double max = -Double.MAX_VALUE;
    for (IntervalSet.IntervalNode in = border.firstNode(); in != null; in = border.nextNode(in)) {
      double v = border.getValue(in);
      if (!Double.isNaN(v)) {
        max = Math.max(max, v);
      }
    }
    return max;
  }

  /**
   * Routes the edge orthogonally: down from its source point to the given y, across, and down
   * to its target point. Ends that are aligned get a straight edge.
   */
  protected void routeEdge(Edge e, double y) {
    EdgeLayout path = graph.getEdgeLayout(e);
    // Old bends are dropped first, so aligned ends end up with no bends and a straight edge.
    path.clear();
    Corner p = graph.getSourcePointAbs(e);
    Corner c = graph.getTargetPointAbs(e);
    if (Math.abs(p.x - c.x) > 1e-6) {
      path.addPoint(p.x, y);
      path.addPoint(c.x, y);
    }
  }

  /**
   * Implementations build the result in the strategy's frame, with the children below the node.
   */
  protected abstract RoutingNode layoutNode(Node n, byte kind);
}
