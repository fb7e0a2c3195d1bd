package dalrarel.tree.assistant;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

/**
 * Base of radial tree layouts. Every subtree is kept inside a disk around its root node; the
 * children of a node sit on rays around it, each child's disk filling a wedge of the node's
 * sector. Angles are in degrees and local to a node: 180 points straight away from the node's
 * parent, and a sector of width w spans (360 - w) / 2 to (360 + w) / 2. For a root, 0 points
 * along the negative x axis and angles grow towards the positive y axis.
 * <p>
 * The layout runs bottom up: for each node the children are sorted ({@link #sortChildren(Node)})
 * and given a radius and a wedge ({@link #placeChildren(Node)}); then the coordinates are set top
 * down from the roots, which keep their centers. Edges become straight lines.
 */
public class RadialBase extends AbstractLayouter {

  /**
   * Placement data of a node, as seen from its parent.
   */
  public static class NodeInfo {
    /** Distance between the center of the parent and the center of this node. */
    public double radius;
    /** Half widths, in degrees, of the wedge that holds this node's subtree. */
    public double leftAngle;
    public double rightAngle;
    /** Free angle, in degrees, before the wedge. */
    public double gap;
    /** Radius of the disk around this node's center that holds its whole subtree. */
    double extent;
    /** Local angle, in degrees, of this node around its parent. */
    double angle;

    /**
     * Returns the angle this node takes from its parent's sector: gap and wedge.
     */
    public double totalAngle() {
      return gap + leftAngle + rightAngle;
    }
  }

  private double rootSectorAngle = 360;
  private double childSectorAngle = 180;
  private double growthFactor = 0.1;
  private double maxRadius = Double.MAX_VALUE;
  private double minimalNodeDistance = 10;
  private boolean compact = false;

  private NodeMap nodeInfos;
  protected LayoutGraph graph;

  /**
   * Sets compact mode, in which children are ordered by wanted angles (see
   * {@link #isAngleOrderEnabled()}).
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * Returns whether the children of a node are to be ordered by wanted angles. This holds in
   * compact mode.
   */
  public boolean isAngleOrderEnabled() {
    return compact;
  }

  /**
   * Returns the width in degrees of the sector that holds the children of a root.
   */
  public double getRootSectorAngle() {
    return rootSectorAngle;
  }

  /**
   * Returns the width in degrees of the sector that holds the children of a non-root node.
   */
  public double getChildSectorAngle() {
    return childSectorAngle;
  }

  /**
   * Returns the factor by which the child radii of a node grow when its children do not fit
   * into its sector. With 0.1, a radius of 100 becomes 110.
   */
  public double getGrowthFactor() {
    return growthFactor;
  }

  /**
   * Returns the largest radius a child may get.
   */
  public double getMaxRadius() {
    return maxRadius;
  }

  /**
   * Returns the placement data of a node.
   */
  protected NodeInfo getNodeInfo(Node node) {
    return (NodeInfo) nodeInfos.get(node);
  }

  /**
   * The graph must consist of trees whose edges point away from their roots.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    return TreeDecomposition.isArborescence(graph);
  }

  public void doLayoutCore(LayoutGraph graph) {
    // doLayoutCore checks the structure itself and throws on a graph that is not a forest,
    // whatever canLayoutCore returned.
    if (!isForest(graph)) {
      throw new GraphStructureException("Graph is not a tree");
    }
    this.graph = graph;
    // Edge layouts are reset, so every edge ends up as a straight line between its nodes.
    EdgeLayoutUtils.resetAllEdges(graph);
    nodeInfos = graph.createNodeMap();
    // The map is disposed even when a layout step throws.
    try {
      // Every node needs its info before the first pass, because a node reads the infos of its
      // children.
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        nodeInfos.set(nc.node(), new NodeInfo());
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node root = nc.node();
        if (root.inDegree() == 0) {
          layoutSubtree(root);
          // Roots keep their centers. Direction 0 fixes their frame.
          placeSubtree(root, 0);
        }
      }
    } finally {
      graph.disposeNodeMap(nodeInfos);
      nodeInfos = null;
    }
  }

  /**
   * Every node has at most one incoming edge and is reached from a node without one.
   */
  private static boolean isForest(LayoutGraph graph) {
    int reached = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // A node with two incoming edges cannot belong to a tree.
      if (node.inDegree() > 1) {
        return false;
      }
      if (node.inDegree() == 0) {
        reached += count(node);
      }
    }
    // Nodes on a cycle are never reached from a node without incoming edges, so the count falls
    // short.
    return reached == graph.nodeCount();
  }

  private static int count(Node node) {
    int n = 1;
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      n += count(nc.node());
    }
    return n;
  }

  /**
   * Bottom-up pass: lays out the children's subtrees, then places the children around the node,
   * then sets the extent of the node's subtree and its first radius from its parent.
   */
  private void layoutSubtree(Node node) {
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      layoutSubtree(nc.node());
    }
    NodeInfo info = getNodeInfo(node);
    double extent = halfDiagonal(node);
    if (node.outDegree() > 0) {
      sortChildren(node);
      placeChildren(node);
      // The children fill the sector centered on 180. For example, a 180 degree sector starts at
      // 90 and ends at 270.
      double angle = (360.0 - getSectorAngle(node)) / 2.0;
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        NodeInfo ci = getNodeInfo(ec.edge().target());
        // A child's angle is the middle of its wedge: the start, plus its gap, plus its left half
        // width.
        ci.angle = angle + ci.gap + ci.leftAngle;
        angle += ci.totalAngle();
        // The subtree's disk must cover each child's disk, whose center lies radius away.
        extent = Math.max(extent, ci.radius + ci.extent);
      }
    }
    info.extent = extent;
    if (node.inDegree() > 0) {
      Node parent = node.firstInEdge().source();
      // This is the first radius: the parent's half diagonal, plus the minimal distance, plus this
      // subtree's extent, so the disk stays clear of the parent's box. placeChildren of the parent
      // may grow it.
      info.radius = halfDiagonal(parent) + minimalNodeDistance + extent;
    }
  }

  /**
   * Top-down pass: moves the children of a node to their rays. direction is the angle in degrees
   * (standard orientation) from the parent to the node.
   */
  private void placeSubtree(Node node, double direction) {
    double cx = graph.getCenterX(node);
    double cy = graph.getCenterY(node);
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      Node child = ec.edge().target();
      NodeInfo ci = getNodeInfo(child);
      // A local angle of 180 keeps the parent's direction. For a root, angle 0 gives 180 degrees
      // (the negative x axis) and angle 90 gives 90 degrees (positive y).
      double childDirection = direction + 180.0 - ci.angle;
      double phi = Math.toRadians(childDirection);
      graph.setCenter(child, cx + ci.radius * Math.cos(phi), cy + ci.radius * Math.sin(phi));
      placeSubtree(child, childDirection);
    }
  }

  private double halfDiagonal(Node node) {
    double w = graph.getWidth2(node);
    double h = graph.getHeight2(node);
    // For example, w = 6 and h = 8 give 10 / 2 = 5.
    return Math.sqrt(w * w + h * h) / 2.0;
  }

  /**
   * Orders the out edges of a node, which is the order of its children around it. The base keeps
   * the present order.
   */
  protected void sortChildren(Node node) {
  }

  /**
   * Returns the width in degrees of the sector that holds the children of a node.
   */
  protected double getSectorAngle(Node node) {
    if (node.inDegree() == 0) {
      return getRootSectorAngle();
    }
    return getChildSectorAngle();
  }

  /**
   * Sets the wedge of every child from its radius: the half angle under which the child's subtree
   * disk is seen from the node. Gaps are reset.
   */
  protected void prepareChildren(Node node) {
    for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
      NodeInfo ci = getNodeInfo(nc.node());
      // The ratio is capped at 1 so asin stays defined. A radius of 0 gives a half width of 90
      // degrees.
      double ratio = ci.radius > 0 ? Math.min(1.0, ci.extent / ci.radius) : 1.0;
      // For example, an extent of 50 at radius 100 gives asin(0.5), a half width of 30 degrees on
      // each side.
      double half = Math.toDegrees(Math.asin(ratio));
      ci.leftAngle = half;
      ci.rightAngle = half;
      ci.gap = 0;
    }
  }

  /**
   * Gives the children of a node their radius and gap. The radii grow by the growth factor until
   * all wedges fit into the node's sector; the free angle is then spread evenly, half a share
   * before the first and after the last child.
   */
  protected void placeChildren(Node node) {
    double sector = getSectorAngle(node);
    int count = node.outDegree();
    while (true) {
      // The wedges are recomputed after every growth step, because they depend on the radii.
      prepareChildren(node);
      double total = 0;
      for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
        total += getNodeInfo(nc.node()).totalAngle();
      }
      if (total <= sector) {
        // For example, a 180 sector with 120 taken by 3 children gives share 20. The gaps are 10,
        // 20 and 20, and 10 stays free after the last child.
        double share = (sector - total) / count;
        boolean first = true;
        for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
          getNodeInfo(nc.node()).gap = first ? share / 2.0 : share;
          first = false;
        }
        return;
      }
      for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
        NodeInfo ci = getNodeInfo(nc.node());
        // No radius grows beyond maxRadius.
        ci.radius = Math.min(ci.radius * (1.0 + growthFactor), maxRadius);
      }
    }
  }
}
