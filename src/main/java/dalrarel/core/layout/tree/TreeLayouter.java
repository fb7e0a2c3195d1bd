package dalrarel.core.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.tree.support.TreeEdgeSettings;
import dalrarel.core.layout.tree.support.TreeHelper;
import dalrarel.core.layout.tree.support.TreeNodeSettings;
import dalrarel.hull.Corner;
import dalrarel.hull.IntervalSet;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;
import dalrarel.tree.assistant.DelegatingTreeLayouter.SubtreeResult;

/**
 * Lays out a directed graph as a forest of layered trees, top to bottom. Each node is placed in
 * the layer of its depth below its root; a node with several incoming edges hangs below the
 * source of its first one, and its other incoming edges are routed afterwards. The subtrees of the
 * children of a node lie side by side below it, packed along their contours (or, without
 * compaction, their bounding boxes), ordered by the tree helper's wishes and then by the x of
 * their edges' source points, and the row is aligned so that the point given by the edge
 * alignment between its first and last child lies below the mean source point of the edges. Edges
 * are routed orthogonally through the middle of the gap between the layers. Strong port
 * constraints keep the end points of their edges; other end points are reset to the node centers.
 * The trees lie side by side; the first root keeps its center.
 */
public class TreeLayouter implements EdgeLayouter {
  private final TreeNodeSettings nodeSettings = new TreeNodeSettings();
  private final TreeEdgeSettings edgeSettings = new TreeEdgeSettings();
  private TreeHelper helper;

  private LayoutGraph graph;
  private NodeMap parentEdge;
  private NodeMap depth;
  private double[] layerTop;

  public TreeNodeSettings getNodeSettings() {
    return nodeSettings;
  }

  public TreeEdgeSettings getEdgeSettings() {
    return edgeSettings;
  }

  /**
   * Creates the helper that takes the order wishes for the children of the nodes of the graph;
   * the next layout honors them.
   */
  public TreeHelper createTreeHelper(LayoutGraph graph) {
    helper = new TreeHelper();
    return helper;
  }

  /**
   * Every graph can be laid out.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    // An empty graph has no first root whose center could be kept.
    if (graph.nodeCount() == 0) {
      return;
    }
    this.graph = graph;
    parentEdge = graph.createNodeMap();
    depth = graph.createNodeMap();
    // The maps are disposed and the graph dropped even if a step throws.
    try {
      // Ports are reset first, because childEdges sorts by source points and layoutSubtree
      // averages them. The spanning forest must exist before layers, since depth follows parent
      // edges.
      resetPorts();
      NodeQueue roots = spanningForest();
      assignLayers();
      Node first = roots.first();
      // The first root's center is taken before placement; afterwards the forest is shifted so its
      // x comes back.
      Corner firstCenter = graph.getCenter(first);
      SubtreeResult previous = null;
      IntervalSet right = null;
      ArrayList results = new ArrayList();
      for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
        SubtreeResult tree = layoutSubtree(nc.node());
        if (previous != null) {
          // Each tree is measured against the merged right border of all trees before it, not only
          // the previous one.
          tree.translate(distance(right, tree, previous), 0);
          right.merge(border(tree, 1));
        } else {
          right = border(tree, 1);
        }
        previous = tree;
        results.add(tree);
      }
      // Only x is restored; y comes from the layer. For example, a root at x 100 that was placed
      // at 40 shifts every tree by 60.
      double dx = firstCenter.x - graph.getCenterX(first);
      for (int i = 0; i < results.size(); i++) {
        ((SubtreeResult) results.get(i)).translate(dx, 0);
      }
      // Routing needs the final positions, so it comes last.
      routeEdges();
    } finally {
      graph.disposeNodeMap(parentEdge);
      graph.disposeNodeMap(depth);
      this.graph = null;
    }
  }

  /**
   * Sets the end points to the node centers, except those kept by strong port constraints.
   */
  private void resetPorts() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      PortConstraint spc = PortConstraint.getSourceConstraint(graph, e);
      PortConstraint tpc = PortConstraint.getTargetConstraint(graph, e);
      // A missing or weak constraint loses its point. Offset zero is the node center.
      if (spc == null || !spc.isStrong()) {
        graph.setSourcePoint(e, Corner.ZERO);
      }
      if (tpc == null || !tpc.isStrong()) {
        graph.setTargetPoint(e, Corner.ZERO);
      }
      // Old bends are dropped for every edge, including those with kept ports.
      graph.getEdgeLayout(e).clear();
    }
  }

  /**
   * Chooses the tree edges: depth first from the nodes without incoming edges (and from nodes on
   * cycles that no such node reaches), each node keeping the edge by which it was reached first.
   * Returns the roots in the order found.
   */
  private NodeQueue spanningForest() {
    NodeQueue roots = new NodeQueue();
    NodeMap reached = graph.createNodeMap();
    // Pass 0 starts only at nodes without incoming edges. Pass 1 picks up nodes still unreached,
    // which lie on cycles or below them. Node order decides which node of such a cycle becomes the
    // root.
    for (int pass = 0; pass < 2; pass++) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        if (!reached.getBool(v) && (pass == 1 || v.inDegree() == 0)) {
          roots.add(v);
          NodeQueue stack = new NodeQueue(v);
          // Nodes are marked when added, not when taken, so each gets one parent edge and is added
          // once.
          reached.setBool(v, true);
          while (!stack.isEmpty()) {
            Node u = stack.pop();
            for (EdgeCursor ec = u.outEdges(); ec.ok(); ec.next()) {
              Node w = ec.edge().target();
              if (!reached.getBool(w)) {
                reached.setBool(w, true);
                // Parent edges lead from nodes already reached, so following them up never loops.
                // A root has no parent edge.
                parentEdge.set(w, ec.edge());
                stack.add(w);
              }
            }
          }
        }
      }
    }
    graph.disposeNodeMap(reached);
    return roots;
  }

  private Edge parentOf(Node v) {
    return (Edge) parentEdge.get(v);
  }

  private int depthOf(Node v) {
    // Depth is computed once and stored. The recursion climbs parent edges, as deep as the tree.
    Integer d = (Integer) depth.get(v);
    if (d == null) {
      Edge p = parentOf(v);
      d = Integer.valueOf(p == null ? 0 : depthOf(p.source()) + 1);
      depth.set(v, d);
    }
    return d.intValue();
  }

  /**
   * Puts each node in the layer of its depth, centered in the band of the layer; each band is as
   * high as its highest node, and the bands keep the layer spacing.
   */
  private void assignLayers() {
    ArrayList heights = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int d = depthOf(nc.node());
      // Nodes come in any order, so the list grows until index d exists.
      while (heights.size() <= d) {
        heights.add(Double.valueOf(0));
      }
      // A band is as high as the largest getHeight2 among its nodes.
      double h = Math.max(((Double) heights.get(d)).doubleValue(), graph.getHeight2(nc.node()));
      heights.set(d, Double.valueOf(h));
    }
    double[] center = new double[heights.size()];
    layerTop = new double[heights.size()];
    double y = 0;
    for (int d = 0; d < center.length; d++) {
      double h = ((Double) heights.get(d)).doubleValue();
      layerTop[d] = y;
      // For example, heights 30 and 50 with spacing 20 give tops 0 and 50 and centers 15 and 75.
      center[d] = y + h / 2;
      y += h + nodeSettings.getLayerSpacing();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Only y is set here; x moves later through the translations.
      graph.setCenter(v, graph.getCenterX(v), center[depthOf(v)]);
    }
  }

  /**
   * The tree edges leaving the node, in the order of the helper's wishes and then of their
   * source points.
   */
  private ArrayList childEdges(Node v) {
    ArrayList edges = new ArrayList();
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      // Only tree edges count. A non-tree edge to the node does not pull its target into this
      // subtree.
      if (parentOf(ec.edge().target()) == ec.edge()) {
        edges.add(ec.edge());
      }
    }
    final Comparator wishes = helper == null ? null : helper.getComparator();
    java.util.Collections.sort(edges, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Wishes decide first. Ties, or no helper, fall back to the source point x in ascending
        // order; the sort is stable, so equal edges keep out-edge order.
        int c = wishes == null ? 0 : wishes.compare(o1, o2);
        if (c != 0) {
          return c;
        }
        return Double.compare(graph.getSourcePoint((Edge) o1).x, graph.getSourcePoint((Edge) o2).x);
      }
    });
    return edges;
  }

  /**
   * Lays out the subtree of the node below it and returns its shape.
   */
  private SubtreeResult layoutSubtree(Node v) {
    SubtreeResult shape = new SubtreeResult(graph, v);
    ArrayList edges = childEdges(v);
    if (edges.isEmpty()) {
      return shape;
    }
    SubtreeResult row = null;
    IntervalSet right = null;
    double first = 0;
    double last = 0;
    double ports = 0;
    for (int i = 0; i < edges.size(); i++) {
      Edge e = (Edge) edges.get(i);
      // The recursion goes as deep as the tree.
      SubtreeResult child = layoutSubtree(e.target());
      if (row == null) {
        row = child;
        right = border(child, 1);
      } else {
        // Shifted to keep the node spacing from the merged right border of all children before it.
        child.translate(distance(right, child, row), 0);
        right.merge(border(child, 1));
        row.merge(child);
      }
      double x = graph.getTargetPointAbs(e).x;
      if (i == 0) {
        first = x;
      }
      last = x;
      ports += graph.getSourcePointAbs(e).x;
    }
    // Alignment 0 puts the first child's target point under the mean of the source points, 1 the
    // last, 0.5 the middle. For example, targets at 0 and 100 with alignment 0.5 and a mean of 60
    // shift the row by 10.
    double anchor = first + (last - first) * edgeSettings.getEdgeAlignment();
    row.translate(ports / edges.size() - anchor, 0);
    shape.merge(row);
    return shape;
  }

  /**
   * The shift along x that puts the shape the node spacing right of the border of the shapes
   * before it.
   */
  private double distance(IntervalSet right, SubtreeResult shape, SubtreeResult before) {
    double d = right.distance(border(shape, 3));
    // Double.MAX_VALUE is taken as no overlap in y; then the gap between this shape and the one
    // before is used.
    if (d == Double.MAX_VALUE) {
      d = shape.getMinX() - before.getMaxX();
    }
    // The result is the spacing minus the current gap. For example, spacing 10 and gap 4 shift by
    // 6, while gap 15 shifts by -5, moving the shape closer.
    return nodeSettings.getNodeSpacing() - d;
  }

  /**
   * The right (1) or left (3) border of the shape, or of its bounding box without compaction.
   */
  private IntervalSet border(SubtreeResult shape, int side) {
    if (nodeSettings.isCompactionEnabled()) {
      return shape.getBorder(side);
    }
    // One interval over all y at the max or min x, so without compaction shapes pack by their
    // bounding boxes.
    return new IntervalSet(-Double.MAX_VALUE, Double.MAX_VALUE, side == 1 ? shape.getMaxX() : shape.getMinX());
  }

  /**
   * Routes every edge down from its source point to the middle of the gap above its target's
   * layer, across, and down to its target point. An edge whose target lies no lower than its
   * source stays straight.
   */
  private void routeEdges() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayout path = graph.getEdgeLayout(e);
      path.clear();
      Corner s = graph.getSourcePointAbs(e);
      Corner t = graph.getTargetPointAbs(e);
      NodeBox target = graph.getNodeLayout(e.target());
      // An edge whose ends share an x, or whose target node does not lie below the source point,
      // gets no bends.
      if (Math.abs(s.x - t.x) < 1e-6 || target.getY() <= s.y) {
        continue;
      }
      // The middle of the gap above the target's layer.
      double y = layerTop[depthOf(e.target())] - nodeSettings.getLayerSpacing() / 2;
      // Held at s.y or lower, so the path never rises above its source point.
      path.addPoint(s.x, Math.max(y, s.y));
      path.addPoint(t.x, Math.max(y, s.y));
    }
  }
}
