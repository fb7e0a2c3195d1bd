package dalrarel.tree.assistant;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.IntervalSet;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelLayout;

/**
 * A tree layouter that lets a {@link LayoutStrategy} per node arrange the subtrees of the node's
 * children. The strategies, the child comparators and the {@link PortPlacer}s are read per node
 * from the data maps under {@link #STRATEGY_KEY}, {@link #COMPARATOR_KEY} and
 * {@link #PORT_PLACER_KEY}; a node without a strategy gets a {@link DefaultTreeStrategy}, a node
 * without a port placer a {@link PortOffsetPlacer}.
 * <p>
 * The layout runs in these steps. The tree is directed away from its center. The children of every
 * node are sorted. Each strategy may split its node ({@link LayoutStrategy#createEdgeState}); the
 * {@link NodeSplitter} gets three acceptors that take the strategy, the port placer and the
 * comparator of the nodes it creates. Each strategy then gives the children of its node a kind
 * ({@link LayoutStrategy#placeNodes}), and the port placers set the edge ports. Bottom up, each
 * strategy arranges the subtree results of the children around the result of its own node
 * ({@link LayoutStrategy#placeAssistants}, with the node results first and the subtree results
 * second). Finally the root keeps its place, the splits are undone in reverse order and the edges
 * get back their directions.
 */
public class DelegatingTreeLayouter extends AbstractLayouter {
  /** The key of the node map that holds the {@link LayoutStrategy} of each node. */
  public static final Object STRATEGY_KEY = "DelegatingTreeLayouter.STRATEGY_KEY";

  /** The key of the node map that holds the {@link Comparator} of the out edges of each node. */
  public static final Object COMPARATOR_KEY = "DelegatingTreeLayouter.COMPARATOR_KEY";

  /** The key of the node map that holds the {@link PortPlacer} of each node. */
  public static final Object PORT_PLACER_KEY = "DelegatingTreeLayouter.PORT_PLACER_KEY";

  /** The room kept between a node and the edge labels above it. */
  static final double LABEL_GAP = 2;

  /**
   * Both off by default: labels take no room in the shapes.
   */
  private boolean labelNodes;
  private boolean labelEdges;
  /**
   * One instance, shared by all nodes without a strategy of their own.
   */
  private final LayoutStrategy defaultStrategy = new DefaultTreeStrategy(EdgeRouterBase.Kind.DEFAULT,
      EdgeRouterBase.Kind.DEFAULT);
  private final PortPlacer defaultPortPlacer = new PortOffsetPlacer();

  /**
   * Set only during doLayoutCore and reset to null in its finally block.
   */
  private LayoutGraph graph;
  /**
   * These maps live only during doLayoutCore: created there and disposed in its finally block.
   */
  private NodeMap strategies;
  private NodeMap comparators;
  private NodeMap placers;
  private NodeMap kinds;
  private NodeMap nodeResults;
  private NodeMap subtreeResults;

  /**
   * Sets whether the shape of a node includes its labels, so that no other node is placed on
   * them.
   */
  public void setLabelNodes(boolean labelNodes) {
    this.labelNodes = labelNodes;
  }

  /**
   * Sets whether room is kept above each node for the labels of its incoming edge.
   */
  public void setLabelEdges(boolean labelEdges) {
    this.labelEdges = labelEdges;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return TreeDecomposition.isAcyclic(graph);
  }

  public void doLayoutCore(LayoutGraph graph) {
    // Checked again, so a caller that skips canLayoutCore still gets an exception.
    if (!canLayoutCore(graph)) {
      throw new GraphStructureException("Graph is not a tree");
    }
    // An empty graph has no root, so nothing is touched.
    if (graph.isEmpty()) {
      return;
    }
    this.graph = graph;
    // Edges turned to point away from the center; the finally block turns them back together with
    // their paths.
    EdgeList reversed = TreeDecomposition.centerEdges(graph);
    Node root = new TreeRootFinder(graph).getRoot();
    // The root's center before the layout; the result is moved back to it at the end.
    Corner rootCenter = graph.getCenter(root);
    // All bends are cleared, so the strategies start from empty paths.
    EdgeLayoutUtils.resetAllEdges(graph);

    strategies = graph.createNodeMap();
    comparators = graph.createNodeMap();
    placers = graph.createNodeMap();
    kinds = graph.createNodeMap();
    nodeResults = graph.createNodeMap();
    subtreeResults = graph.createNodeMap();
    // Splitters in the order they split; undone in reverse in the finally block.
    ArrayList splitters = new ArrayList();
    try {
      DataMap strategyData = graph.getDataMap(STRATEGY_KEY);
      DataMap comparatorData = graph.getDataMap(COMPARATOR_KEY);
      DataMap placerData = graph.getDataMap(PORT_PLACER_KEY);
      // The queue starts with every original node; nodes made by splits are appended below.
      NodeQueue open = new NodeQueue(graph.nodes());
      for (NodeCursor nc = open.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        // A missing data map leaves every node without an entry, so it gets the defaults.
        strategies.set(n, strategyData == null ? null : strategyData.get(n));
        comparators.set(n, comparatorData == null ? null : comparatorData.get(n));
        placers.set(n, placerData == null ? null : placerData.get(n));
        sortChildren(n);
      }

      // Nodes made by a split are split, sorted and laid out like the others.
      while (!open.isEmpty()) {
        Node n = open.pop();
        // Node count before the split; nodes from this index on in getNodeArray are taken as made
        // by the split.
        int count = graph.nodeCount();
        NodeSplitter splitter = strategyOf(n).createEdgeState(this, graph, n);
        if (splitter != null) {
          // The splitter writes the strategy, placer and comparator of its new nodes into the
          // maps.
          splitter.splitNode(strategies, placers, comparators);
          splitters.add(splitter);
          Node[] all = graph.getNodeArray();
          for (int i = count; i < all.length; i++) {
            // New nodes go back in the queue, so their strategies may split them in turn.
            open.add(all[i]);
            // Sorted now, as the loop above only sorted the nodes that existed then.
            sortChildren(all[i]);
          }
        }
      }

      // Kinds are set for all nodes, split ones included, before any ports are placed or subtrees
      // laid out.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        strategyOf(nc.node()).placeNodes(nc.node(), kinds);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // A node without a placer gets the shared PortOffsetPlacer.
        PortPlacer placer = (PortPlacer) placers.get(nc.node());
        (placer == null ? defaultPortPlacer : placer).placePorts(graph, nc.node());
      }

      // Bottom up from the root; returns the shape of the whole tree.
      SubtreeResult result = layoutSubtree(root);
      // Moves everything back under the root's old center. Example: old center (100, 50), now (20,
      // 10): shift by (80, 40).
      result.translate(rootCenter.x - graph.getCenterX(root), rootCenter.y - graph.getCenterY(root));
      // Runs after the move, which also shifted the connector points, so they land in final
      // coordinates.
      result.applyConnectors(graph);
    } finally {
      // Reverse order, since a later split may have split a node made by an earlier one.
      for (int i = splitters.size() - 1; i >= 0; i--) {
        ((NodeSplitter) splitters.get(i)).restoreNode();
      }
      graph.disposeNodeMap(strategies);
      graph.disposeNodeMap(comparators);
      graph.disposeNodeMap(placers);
      graph.disposeNodeMap(kinds);
      graph.disposeNodeMap(nodeResults);
      graph.disposeNodeMap(subtreeResults);
      // Each reversed edge gets its path reversed too, so its bends run from the original source
      // again.
      while (!reversed.isEmpty()) {
        Edge e = reversed.pop();
        EdgeLayoutUtils.reversePath(graph.getEdgeLayout(e));
        graph.reverseEdge(e);
      }
      this.graph = null;
    }
  }

  private LayoutStrategy strategyOf(Node n) {
    // Nodes without an entry, split ones included, use the default strategy.
    LayoutStrategy s = (LayoutStrategy) strategies.get(n);
    return s == null ? defaultStrategy : s;
  }

  /**
   * Sorts the out edges of a node with its comparator.
   */
  private void sortChildren(Node n) {
    // Without a comparator the out edges keep their current order.
    Comparator c = (Comparator) comparators.get(n);
    if (c != null) {
      n.sortOutEdges(c);
    }
  }

  /**
   * Lays out the subtrees of the children first, then lets the strategy of the node arrange them.
   * The node result handed to the strategy is made new before and after, so that a strategy that
   * grows it does not change the node result another strategy reads later.
   */
  private SubtreeResult layoutSubtree(Node n) {
    // Children first: the strategy below reads their subtree results from subtreeResults.
    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
      layoutSubtree(ec.edge().target());
    }
    // A fresh node result for the strategy, which may grow it.
    nodeResults.set(n, createNodeResult(n));
    Object kind = kinds.get(n);
    // A node without a kind passes NONE.
    byte k = kind == null ? LayoutStrategy.NONE : ((Number) kind).byteValue();
    SubtreeResult result = strategyOf(n).placeAssistants(nodeResults, subtreeResults, graph, n, k);
    if (result == null) {
      // The node result, possibly grown by the strategy, becomes the subtree result.
      result = (SubtreeResult) nodeResults.get(n);
    }
    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
      // Edge paths to the children are added here, so moving the result moves their bends.
      result.addLayout(graph.getEdgeLayout(ec.edge()));
      SubtreeResult child = (SubtreeResult) subtreeResults.get(ec.edge().target());
      // A child result the strategy returned as this result is not merged into itself; merge also
      // ignores null.
      if (child != result) {
        result.merge(child);
      }
    }
    subtreeResults.set(n, result);
    // Replaced again so that a later reader gets the bare node result, not the grown one.
    nodeResults.set(n, createNodeResult(n));
    return result;
  }

  /**
   * The result of a node alone: its box, with its labels if node labels are laid out, and with
   * room above it for the labels of its incoming edge if edge labels are laid out.
   */
  private SubtreeResult createNodeResult(Node n) {
    SubtreeResult r = new SubtreeResult(graph, n);
    NodeBox box = graph.getNodeLayout(n);
    if (labelNodes) {
      NodeLabelLayout[] labels = graph.getNodeLabels(n);
      for (int i = 0; labels != null && i < labels.length; i++) {
        // Label bounds are taken as absolute and anchored to the box, so they move with it.
        EdgeInfo b = labels[i].getBox().getBounds();
        r.addRect(box, b.getX(), b.getY(), b.getWidth(), b.getHeight());
      }
    }
    if (labelEdges && n.inDegree() > 0) {
      // Only the first in-edge counts; in the directed tree a node has at most one.
      EdgeLabelLayout[] labels = graph.getEdgeLabels(n.firstInEdge());
      double w = 0;
      double h = 0;
      for (int i = 0; labels != null && i < labels.length; i++) {
        w = Math.max(w, labels[i].getSize().getWidth());
        // Labels stack: heights add up, each with a gap, while the width is the widest one.
        h += labels[i].getSize().getHeight() + LABEL_GAP;
      }
      if (h > 0) {
        double cx = box.getX() + box.getWidth() / 2;
        // Example: box at (0, 0), width 40, labels 30 by 10 and 20 by 8: w 30, h 22, so the rect
        // lies at x 3, y -24, 34 by 24.
        r.addRect(box, cx - w / 2 - LABEL_GAP, box.getY() - h - LABEL_GAP, w + 2 * LABEL_GAP, h + LABEL_GAP);
      }
    }
    return r;
  }

  /**
   * The shape of a laid out subtree: the boxes of its nodes, the paths of its edges and further
   * rectangles and line segments that are kept free, together with the connector where the edge
   * from the parent attaches. Moving the result moves the node boxes and edge bends in the graph.
   * The borders are the contours of the shape: for each x the smallest (side 0, top) or largest
   * (side 2, bottom) y, for each y the largest (side 1, right) or smallest (side 3, left) x.
   */
  public static class SubtreeResult {
    /** The half thickness that a line segment takes in the borders. */
    static final double LINE = 0.5;

    protected final LayoutGraph graph;
    protected final Node node;
    final ArrayList boxes = new ArrayList();
    final ArrayList layouts = new ArrayList();
    final ArrayList rects = new ArrayList();
    final ArrayList segments = new ArrayList();
    /**
     * Identity set of every item across all lists, so shared objects are added and moved once.
     */
    final IdentityHashMap members = new IdentityHashMap();
    /** Start and end of the connector, or null while it is the target point of the in-edge. */
    double[] connector;
    /** The points of the connector that is being built. */
    final ArrayList connectorPoints = new ArrayList();
    /** Closed connectors: an edge and the points that its path takes last. */
    final ArrayList connectors = new ArrayList();

    /**
     * A result that holds the box of the node.
     */
    public SubtreeResult(LayoutGraph graph, Node node) {
      this.graph = graph;
      this.node = node;
      addBox(graph.getNodeLayout(node));
    }

    /**
     * A result that takes over everything the given one holds.
     */
    protected SubtreeResult(SubtreeResult source) {
      // Items are shared with the source, not copied, so moving either moves shared boxes, paths
      // and segments; only the connector array is cloned.
      this.graph = source.graph;
      this.node = source.node;
      merge(source);
      if (source.connector != null) {
        connector = (double[]) source.connector.clone();
      }
      connectorPoints.addAll(source.connectorPoints);
    }

    void addBox(NodeBox box) {
      if (members.put(box, Boolean.TRUE) == null) {
        boxes.add(box);
      }
    }

    /**
     * Adds an edge path; its bends move with this result.
     */
    public void addLayout(EdgeLayout layout) {
      if (members.put(layout, Boolean.TRUE) == null) {
        layouts.add(layout);
      }
    }

    /**
     * Adds the path of the edge.
     */
    public void addEdge(LayoutGraph graph, Edge e) {
      addLayout(graph.getEdgeLayout(e));
    }

    /**
     * Adds a rectangle that is kept free, given in absolute coordinates. With an anchor box it
     * keeps its offset to the box when the box moves.
     */
    void addRect(NodeBox anchor, double x, double y, double w, double h) {
      Rect r = new Rect();
      r.anchor = anchor;
      // Anchored rects keep their offset to the box; free ones keep absolute coordinates in dx and
      // dy.
      r.dx = anchor == null ? x : x - anchor.getX();
      r.dy = anchor == null ? y : y - anchor.getY();
      r.w = w;
      r.h = h;
      add(rects, r);
    }

    /**
     * Adds a line segment that is kept free.
     */
    void addSegment(double x1, double y1, double x2, double y2) {
      add(segments, new double[] {x1, y1, x2, y2});
    }

    /**
     * Takes over everything the other result holds; items it shares with this one are kept once.
     */
    public void merge(SubtreeResult other) {
      // Null and self are ignored. The other result's open connector and connector points are not
      // taken over.
      if (other == null || other == this) {
        return;
      }
      for (int i = 0; i < other.boxes.size(); i++) {
        addBox((NodeBox) other.boxes.get(i));
      }
      for (int i = 0; i < other.layouts.size(); i++) {
        addLayout((EdgeLayout) other.layouts.get(i));
      }
      for (int i = 0; i < other.rects.size(); i++) {
        add(rects, other.rects.get(i));
      }
      for (int i = 0; i < other.segments.size(); i++) {
        add(segments, other.segments.get(i));
      }
      for (int i = 0; i < other.connectors.size(); i++) {
        add(connectors, other.connectors.get(i));
      }
    }

    /**
     * Adds an item to one of the lists unless this result holds it already. Results that share an
     * item move it once, through the result that is moved.
     */
    private void add(List list, Object item) {
      // By identity: two equal but distinct arrays are both kept.
      if (members.put(item, Boolean.TRUE) == null) {
        list.add(item);
      }
    }

    /**
     * The rectangles of the shape as {x1, y1, x2, y2}: boxes, kept rectangles, segments and the
     * segments between the bends of the edge paths.
     */
    void collect(List out) {
      for (int i = 0; i < boxes.size(); i++) {
        NodeBox b = (NodeBox) boxes.get(i);
        out.add(new double[] {b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight()});
      }
      for (int i = 0; i < rects.size(); i++) {
        Rect r = (Rect) rects.get(i);
        double x = r.x();
        double y = r.y();
        out.add(new double[] {x, y, x + r.w, y + r.h});
      }
      for (int i = 0; i < segments.size(); i++) {
        double[] s = (double[]) segments.get(i);
        out.add(segmentRect(s[0], s[1], s[2], s[3]));
      }
      for (int i = 0; i < layouts.size(); i++) {
        EdgeLayout l = (EdgeLayout) layouts.get(i);
        // A path with n points gives n-1 segment rects; one point gives a dot, none gives nothing.
        for (int j = 0; j + 1 < l.pointCount(); j++) {
          Corner p = l.getPoint(j);
          Corner q = l.getPoint(j + 1);
          out.add(segmentRect(p.x, p.y, q.x, q.y));
        }
        if (l.pointCount() == 1) {
          Corner p = l.getPoint(0);
          out.add(segmentRect(p.x, p.y, p.x, p.y));
        }
      }
    }

    private static double[] segmentRect(double x1, double y1, double x2, double y2) {
      // Widened by LINE on each side. Example: (0, 0) to (10, 0) gives {-0.5, -0.5, 10.5, 0.5}.
      return new double[] {Math.min(x1, x2) - LINE, Math.min(y1, y2) - LINE, Math.max(x1, x2) + LINE,
          Math.max(y1, y2) + LINE};
    }

    /**
     * The bounds of the shape.
     */
    public Rectangle2D getBounds() {
      ArrayList all = new ArrayList();
      collect(all);
      double x1 = Double.MAX_VALUE;
      double y1 = Double.MAX_VALUE;
      double x2 = -Double.MAX_VALUE;
      double y2 = -Double.MAX_VALUE;
      for (int i = 0; i < all.size(); i++) {
        double[] r = (double[]) all.get(i);
        x1 = Math.min(x1, r[0]);
        y1 = Math.min(y1, r[1]);
        x2 = Math.max(x2, r[2]);
        y2 = Math.max(y2, r[3]);
      }
      // An empty shape collapses to the connector point instead of the unset extremes.
      if (all.isEmpty()) {
        return new Rectangle2D.Double(getConnectorX(), getConnectorY(), 0, 0);
      }
      return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Each of these collects the whole shape again.
     */
    public double getMinX() {
      return getBounds().getMinX();
    }

    public double getMaxX() {
      return getBounds().getMaxX();
    }

    public double getMinY() {
      return getBounds().getMinY();
    }

    public double getMaxY() {
      return getBounds().getMaxY();
    }

    /**
     * A new contour of one side of the shape: 0 top, 1 right, 2 bottom, 3 left. Top and bottom are
     * y values over x, right and left x values over y; outside the shape the values are undefined.
     */
    public IntervalSet getBorder(int side) {
      ArrayList all = new ArrayList();
      collect(all);
      // NaN where no rectangle covers, so gaps in the contour stay undefined.
      IntervalSet border = new IntervalSet(Double.NaN);
      for (int i = 0; i < all.size(); i++) {
        double[] r = (double[]) all.get(i);
        switch (side) {
          case 0:
            border.putMin(r[0], r[2], r[1]);
            break;
          case 1:
            border.putMax(r[1], r[3], r[2]);
            break;
          case 2:
            border.putMax(r[0], r[2], r[3]);
            break;
          default:
            border.putMin(r[1], r[3], r[0]);
            break;
        }
      }
      return border;
    }

    /**
     * Moves the whole shape.
     */
    public void translate(double dx, double dy) {
      // A zero move changes nothing and is skipped.
      if (dx == 0 && dy == 0) {
        return;
      }
      for (int i = 0; i < boxes.size(); i++) {
        NodeBox b = (NodeBox) boxes.get(i);
        b.setLocation(b.getX() + dx, b.getY() + dy);
      }
      for (int i = 0; i < layouts.size(); i++) {
        EdgeLayout l = (EdgeLayout) layouts.get(i);
        for (int j = 0; j < l.pointCount(); j++) {
          Corner p = l.getPoint(j);
          l.setPoint(j, p.x + dx, p.y + dy);
        }
      }
      for (int i = 0; i < rects.size(); i++) {
        Rect r = (Rect) rects.get(i);
        // Anchored rects follow their box, which is moved above; moving them here would shift them
        // twice.
        if (r.anchor == null) {
          r.dx += dx;
          r.dy += dy;
        }
      }
      for (int i = 0; i < segments.size(); i++) {
        double[] s = (double[]) segments.get(i);
        s[0] += dx;
        s[1] += dy;
        s[2] += dx;
        s[3] += dy;
      }
      if (connector != null) {
        connector[0] += dx;
        connector[1] += dy;
        connector[2] += dx;
        connector[3] += dy;
      }
      movePoints(connectorPoints, dx, dy);
      for (int i = 0; i < connectors.size(); i++) {
        movePoints((List) ((Object[]) connectors.get(i))[1], dx, dy);
      }
    }

    private static void movePoints(List points, double dx, double dy) {
      for (int i = 0; i < points.size(); i++) {
        Corner p = (Corner) points.get(i);
        // Corners are replaced, not changed, since copies of a point list share the same Corner
        // objects.
        points.set(i, new Corner(p.x + dx, p.y + dy));
      }
    }

    /**
     * Maps the whole shape with a transform that keeps the axes (a turn by quarters or a mirror):
     * box centers, bends, segments and connector points are mapped, edge ports are turned with
     * it, and a box whose axes are swapped swaps its width and height.
     */
    void transform(AffineTransform t) {
      // A nonzero shear x term means a quarter turn, which swaps width and height.
      boolean swap = t.getShearX() != 0;
      for (int i = 0; i < rects.size(); i++) {
        Rect r = (Rect) rects.get(i);
        // Rects go first, while their anchor boxes are still unmoved; they become absolute
        // afterwards.
        double[] c = map(t, r.x() + r.w / 2, r.y() + r.h / 2);
        double w = swap ? r.h : r.w;
        double h = swap ? r.w : r.h;
        r.w = w;
        r.h = h;
        // The anchor is dropped, as after a turn the offset to the box no longer holds.
        r.anchor = null;
        r.dx = c[0] - w / 2;
        r.dy = c[1] - h / 2;
      }
      for (int i = 0; i < boxes.size(); i++) {
        transformBox((NodeBox) boxes.get(i), t);
      }
      for (int i = 0; i < layouts.size(); i++) {
        transformLayout((EdgeLayout) layouts.get(i), t);
      }
      for (int i = 0; i < segments.size(); i++) {
        double[] s = (double[]) segments.get(i);
        double[] p = map(t, s[0], s[1]);
        double[] q = map(t, s[2], s[3]);
        s[0] = p[0];
        s[1] = p[1];
        s[2] = q[0];
        s[3] = q[1];
      }
      if (connector != null) {
        double[] p = map(t, connector[0], connector[1]);
        double[] q = map(t, connector[2], connector[3]);
        connector = new double[] {p[0], p[1], q[0], q[1]};
      }
      mapPoints(connectorPoints, t);
      for (int i = 0; i < connectors.size(); i++) {
        mapPoints((List) ((Object[]) connectors.get(i))[1], t);
      }
    }

    static void transformBox(NodeBox b, AffineTransform t) {
      double[] c = map(t, b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
      if (t.getShearX() != 0) {
        b.setSize(b.getHeight(), b.getWidth());
      }
      // The center stays at the mapped point; the corner is recomputed from the possibly swapped
      // size.
      b.setLocation(c[0] - b.getWidth() / 2, c[1] - b.getHeight() / 2);
    }

    static void transformLayout(EdgeLayout l, AffineTransform t) {
      for (int j = 0; j < l.pointCount(); j++) {
        Corner p = l.getPoint(j);
        double[] q = map(t, p.x, p.y);
        l.setPoint(j, q[0], q[1]);
      }
      // Ports are turned with deltaTransform, which leaves out the translation, as they are kept
      // relative to their nodes.
      Corner s = l.getSourcePoint();
      double[] sp = new double[] {s.x, s.y};
      t.deltaTransform(sp, 0, sp, 0, 1);
      l.setSourcePoint(new Corner(sp[0], sp[1]));
      Corner e = l.getTargetPoint();
      double[] tp = new double[] {e.x, e.y};
      t.deltaTransform(tp, 0, tp, 0, 1);
      l.setTargetPoint(new Corner(tp[0], tp[1]));
    }

    private static double[] map(AffineTransform t, double x, double y) {
      double[] p = new double[] {x, y};
      t.transform(p, 0, p, 0, 1);
      return p;
    }

    private static void mapPoints(List points, AffineTransform t) {
      for (int i = 0; i < points.size(); i++) {
        Corner p = (Corner) points.get(i);
        double[] q = map(t, p.x, p.y);
        points.set(i, new Corner(q[0], q[1]));
      }
    }

    /**
     * Sets the connector: the edge from the parent attaches at (x1, y1) and reaches the shape's
     * surroundings at (x2, y2).
     */
    public void setConnector(double x1, double y1, double x2, double y2) {
      connector = new double[] {x1, y1, x2, y2};
    }

    /**
     * The x coordinate where the edge from the parent attaches; unless set, the target point of
     * that edge, or the center of a node without one.
     */
    public double getConnectorX() {
      // Until a connector is set, it follows the in-edge's target point, read anew on every call.
      return connector != null ? connector[0] : defaultConnector().x;
    }

    public double getConnectorY() {
      return connector != null ? connector[1] : defaultConnector().y;
    }

    private Corner defaultConnector() {
      if (node.inDegree() > 0) {
        return graph.getTargetPointAbs(node.firstInEdge());
      }
      return graph.getCenter(node);
    }

    /**
     * Adds a point to the connector that is being built: the path of the edge from the parent
     * passes it on its way to the node.
     */
    public void addConnectorPoint(double x, double y) {
      connectorPoints.add(new Corner(x, y));
    }

    /**
     * Ends the connector: its points become the last bends of the edge from the parent when the
     * layout is done.
     */
    public void closeConnector() {
      // A node without an in-edge drops its points; the list is cleared either way.
      if (node.inDegree() > 0 && !connectorPoints.isEmpty()) {
        // A copy is stored, since connectorPoints is cleared next.
        add(connectors, new Object[] {node.firstInEdge(), new ArrayList(connectorPoints)});
      }
      connectorPoints.clear();
    }

    /**
     * Appends the points of the closed connectors to the paths of their edges.
     */
    void applyConnectors(LayoutGraph graph) {
      for (int i = 0; i < connectors.size(); i++) {
        Object[] c = (Object[]) connectors.get(i);
        Edge e = (Edge) c[0];
        // An edge without a graph is skipped.
        if (e.getGraph() == null) {
          continue;
        }
        EdgeLayout l = graph.getEdgeLayout(e);
        List points = (List) c[1];
        for (int j = 0; j < points.size(); j++) {
          Corner p = (Corner) points.get(j);
          // Appended after the existing bends, so they become the last bends before the target.
          l.addPoint(p.x, p.y);
        }
      }
      // Cleared so that a second call adds nothing twice.
      connectors.clear();
    }

    /**
     * A rectangle that is kept free, at a fixed offset from a box or, without one, in absolute
     * coordinates.
     */
    static class Rect {
      NodeBox anchor;
      double dx;
      double dy;
      double w;
      double h;

      double x() {
        // Anchored: offset from the box's current corner.
        return anchor == null ? dx : anchor.getX() + dx;
      }

      double y() {
        return anchor == null ? dy : anchor.getY() + dy;
      }
    }
  }
}
