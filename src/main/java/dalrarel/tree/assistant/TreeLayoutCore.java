/*
 * Lays out a tree top-down by levels. doLayoutCore rejects graphs with cycles, lets
 * TreeDecomposition.centerEdges orient the tree, and reverses the returned edges back at the end.
 * In between it sorts each node's out-edges with the comparator, builds contour profiles bottom-up
 * in computeProfile, and turns their shifts into x coordinates in placeRoot and placeChildren.
 * Finally assignCoordinates sets y per level plus optional ports and bends. The graph, layoutTree
 * and profiles fields carry state between these steps, and the order matters because placeChildren
 * reads the shifts that computeProfile writes.
 */
package dalrarel.tree.assistant;

import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

class TreeLayoutCore extends AbstractLayouter {

  private static final boolean debug = false;

  /**
   * Gives the root, depth and leaf test for the current tree; rebuilt on each doLayoutCore call.
   */
  private TreeRootFinder layoutTree;
  private LayoutGraph graph;
  private double siblingDistance = 20;
  private double levelDistance = 40;
  private Comparator comparator = new DefaultNodeComparator();
  /**
   * Maps each node to its NodeProfile; created and disposed within one doLayoutCore call.
   */
  private NodeMap profiles;
  private int bendStyle = STYLE_DEFAULT;

  public static final int STYLE_DEFAULT = 0;
  public static final int STYLE_ONE = 1;
  public static final int STYLE_TWO = 2;

  public static final int ROUTE_DEFAULT = 0;
  public static final int ROUTE_ONE = 1;
  /**
   * STYLE_ONE sets ports at the bottom and top centers, STYLE_TWO spreads source ports across the
   * node's width, other values set no ports.
   */
  private int edgeStyle = STYLE_DEFAULT;


  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  public Comparator getComparator() {
    return comparator;
  }

  public void setEdgeStyle(int style) {
    edgeStyle = style;
  }

  public int getEdgeStyle() {
    return edgeStyle;
  }

  public void setBendStyle(int layoutStyle) {
    bendStyle = layoutStyle;
  }

  public int getBendStyle() {
    return bendStyle;
  }

  public void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
  }

  public double getSiblingDistance() {
    return siblingDistance;
  }

  public void setLevelDistance(double levelDistance) {
    this.levelDistance = levelDistance;
  }

  public double getLevelDistance() {
    return levelDistance;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return TreeDecomposition.isAcyclic(graph);
  }

  public void doLayoutCore(LayoutGraph graph) {
    if (!canLayoutCore(graph)) {
      throw new GraphStructureException("Graph is not a tree");
    }
    // The returned edges are reversed back, with their paths, once layout is done.
    EdgeList edges = TreeDecomposition.centerEdges(graph);

    this.graph = graph;
    this.layoutTree = new TreeRootFinder(graph);

    //reset
    EdgeLayoutUtils.resetAllEdges(graph);
    // Created even for an empty graph, so the dispose below always has a map.
    profiles = graph.createNodeMap();

    if (!graph.isEmpty()) {
      // Sorting first fixes the left-to-right child order that computeProfile and fillLevels
      // follow.
      applyComparators();

      computeProfile(layoutTree.getRoot());

      placeRoot(layoutTree);

      assignCoordinates(layoutTree);
    }
    //restore the original edge directions
    while (!edges.isEmpty()) {
      Edge edge = edges.pop();
      // The path is reversed along with the edge so its bends stay ordered from source to target.
      EdgeLayoutUtils.reversePath(graph.getEdgeLayout(edge));
      graph.reverseEdge(edge);
    }
    graph.disposeNodeMap(profiles);
  }

  private void applyComparators() {
    if (comparator != null) {
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        Node n = nc.node();
        n.sortOutEdges(comparator);
        nc.next();
      }
    }
  }

  private void computeLevelWidths(double[] widths, int level, Node node) {
    widths[level] = Math.max(widths[level], graph.getHeight2(node));
    NodeCursor nc = node.successors();
    while (nc.ok()) {
      computeLevelWidths(widths, level + 1, nc.node());
      nc.next();
    }
  }

  /**
   * Each level is a band as tall as its tallest node, with levelDistance between bands, and nodes
   * are centered vertically in their band. Example: heights 30 and 20 with levelDistance 40 give
   * band bottoms 30 and 90, so level 0 centers at y 15 and level 1 at y 80.
   */
  private void assignCoordinates(TreeRootFinder tree) {
    Chain[] levels = splitLevels(tree);

    //compute maximum height per level (each element of the chain represents a node)
    double[] heights = new double[levels.length];
    for (int i = 0; i < levels.length; i++) {
      Chain chain = levels[i];
      double h = 0;
      for (Cursor2 cursor = chain.cursor(); cursor.ok(); cursor.next()) {
        Node n = (Node) cursor.current();
        h = Math.max(h, graph.getHeight2(n));
      }
      heights[i] = h;
    }

    //place nodes
    double y = -levelDistance;
    for (int i = 0; i < levels.length; i++) {
      y = y + levelDistance + heights[i];
      //place nodes at same level
      for (Cursor2 cursor = levels[i].cursor(); cursor.ok(); cursor.next()) {
        Node n = (Node) cursor.current();
        graph.setCenter(n, graph.getCenterX(n), y - heights[i] / 2);
      }
    }

    //place the edges (roughly)
    if (edgeStyle == STYLE_ONE) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        NodeBox bounds = graph.getNodeLayout(e.source());
        graph.setSourcePoint(e, new Corner(0, bounds.getHeight() / 2));
        bounds = graph.getNodeLayout(e.target());
        graph.setTargetPoint(e, new Corner(0, -bounds.getHeight() / 2));
      }
    } else if (edgeStyle == STYLE_TWO) {
      //now adjust the edges
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        if (node.outDegree() > 0) {
          // Each out-edge gets an equal slot with its port at the slot's center: width 60 and
          // three children give factor 20 and source x offsets -20, 0 and 20.
          double factor = graph.getWidth2(node) / node.outDegree();
          double offset = -graph.getWidth2(node) / 2 + factor / 2;
          for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            graph.setSourcePoint(edge, new Corner(offset, graph.getHeight2(node) / 2));
            // This uses the child's height, so the target port matches the child's top.
            graph.setTargetPoint(edge, new Corner(0, -graph.getHeight2(edge.target()) / 2));
            offset = offset + factor;
          }
        }
      }
    }

    // Only nodes with more than one child get bends. For each level but the last, level is the top
    // of the next band and baseY the bottom of the current band. The bends sit levelDistance/2.5
    // above the next band: heights[0] 30 and levelDistance 40 give level 70 and bends at y 54.
    if (bendStyle == STYLE_ONE) {
      //place artificial bend points
      Cursor2 levelcursor;
      EdgeCursor ec;
      double level = 0;
      double baseY = heights[0];
      for (int i = 0; i < levels.length - 1; i++) {
        Chain levelNodes = levels[i];
        level = baseY + levelDistance;
        for (levelcursor = levelNodes.cursor(); levelcursor.ok(); levelcursor.next()) {
          Node n = (Node) levelcursor.current();
          if (n.outDegree() > 1) {
            for (ec = n.outEdges(); ec.ok(); ec.next()) {
              Chain bends = graph.getPointList(ec.edge());
              // Both bends share one y and take the source and target port x, so the edge drops,
              // runs horizontally, then drops to the child.
              bends.add(new Corner(graph.getCenterX(ec.edge().source()) + graph.getSourcePoint(ec.edge()).getX(), level - levelDistance / 2.5));
              bends.add(new Corner(graph.getCenterX(ec.edge().target()) + graph.getTargetPoint(ec.edge()).getX(), level - levelDistance / 2.5));
              graph.setPath(ec.edge(), bends);
            }
          }
        }
        baseY = level + heights[i + 1];
      }
    }
  }

  private Chain[] splitLevels(TreeRootFinder tree) {
    // One chain per level; getDepth must count the root's level too, or fillLevels indexes past
    // the array.
    Chain[] levels = new Chain[tree.getDepth()];

    for (int i = 0; i < levels.length; i++) {
      levels[i] = new Chain();
    }
    tree.getRoot();
    fillLevels(tree.getRoot(), 0, levels);
    return levels;
  }

  /**
   * Pre-order walk, so each chain lists its nodes in sorted child order, left to right.
   */
  private void fillLevels(Node n, int level, Chain[] levels) {
    levels[level].add(n);
    NodeCursor nc = n.successors();
    while (nc.ok()) {
      fillLevels(nc.node(), level + 1, levels);
      nc.next();
    }
  }

  private void placeRoot(TreeRootFinder tree) {
    Node root = tree.getRoot();
    // The root sits at x 0; every other node gets its parent's x plus its own profile shift.
    graph.setCenter(root, 0, graph.getCenterY(root));
    placeChildren(root);
  }

  private void placeChildren(Node parent) {
    NodeCursor nc = parent.successors();
    while (nc.ok()) {
      Node child = nc.node();

      NodeProfile profile = (NodeProfile) profiles.get(child);
      graph.setCenter(child, graph.getCenterX(parent) + profile.shift, graph.getCenterY(child));

      placeChildren(child);
      nc.next();
    }
  }

  /**
   * Builds the profile of the subtree at node from its children's profiles, left to right, after
   * recursing into each child. Contours hold one ProfileSegment per level, each offset relative to
   * the segment above.
   */
  private void computeProfile(Node node) {
    if (layoutTree.isLeaf(node)) {
      profiles.set(node, new NodeProfile(node));
      return;
    }

    NodeCursor nc = node.successors();
    Node child = nc.node();
    nc.next();
    computeProfile(child);
    NodeProfile profile2 = (NodeProfile) profiles.get(child);
    // The merged profile reuses the first child's contour chains, so later edits change them in
    // place; offsets are measured from the first child's center.
    NodeProfile profile1 = new NodeProfile(profile2.leftContour, profile2.rightContour, 0);
    // With one child the shift stays 0, so the child is centered below the node.
    if (!nc.ok()) {
      //only one child
      profile1.leftContour.addFirst(new ProfileSegment(graph.getWidth2(node) / 2, 0));
      profile1.rightContour.addFirst(new ProfileSegment(graph.getWidth2(node) / 2, 0));
      profiles.set(node, profile1);
      return;
    }
    while (nc.ok()) {
      child = nc.node();
      nc.next();

      computeProfile(child);
      profile2 = (NodeProfile) profiles.get(child);

      //the cumulative offsets to the root
      double off1 = 0;
      double off2 = 0;
      //the minimum distance betewen cumulative offsets
      double distanceLeft = Integer.MAX_VALUE;

      //compute minimal distance between nodes and the two subtrees
      Cursor2 rc = profile1.rightContour.cursor();
      Cursor2 lc = profile2.leftContour.cursor();
      // Only levels that both contours reach are compared; off1 and off2 are the x positions of
      // the facing segment centers relative to the first child.
      while (rc.ok() && lc.ok()) {
        ProfileSegment rightSegment = (ProfileSegment) rc.current();
        rc.next();

        ProfileSegment leftSegment = (ProfileSegment) lc.current();
        lc.next();

        off1 = off1 + rightSegment.offset;
        off2 = off2 + leftSegment.offset;
        distanceLeft = Math.min(distanceLeft, off2 - off1 - rightSegment.halfWidth - leftSegment.halfWidth);
      }
      //now compute assumed shift
      profile2.shift = siblingDistance - distanceLeft;
      off2 = off2 + profile2.shift;
      //combine profile2 with profile1
      //the first segment of the right contour carries the shift
      ProfileSegment first = (ProfileSegment) profile2.rightContour.first();
      // With the shift stored here, the new right contour's cumulative offsets are also relative
      // to the first child.
      first.offset = profile2.shift;
      //if the left contour of the new subtree ends first ...
      if (rc.ok() && !lc.ok()) {
        // The deeper part of the old right contour is appended, with its first offset rebased from
        // off1 onto the end of profile2's right contour.
        double offset = off1 - profileWidth(profile2.rightContour);
        while (rc.ok()) {
          ProfileSegment rightSegment = (ProfileSegment) rc.current();
          rc.next();
          profile2.rightContour.add(new ProfileSegment(rightSegment.halfWidth, rightSegment.offset + offset));
          offset = 0;
        }
      } else if (!rc.ok() && lc.ok()) {
        // Same rebasing for the new subtree's deeper left part; off2 already includes the shift.
        double offset = off2 - profileWidth(profile1.leftContour);
        while (lc.ok()) {
          ProfileSegment leftSegment = (ProfileSegment) lc.current();
          lc.next();
          profile1.leftContour.add(new ProfileSegment(leftSegment.halfWidth, leftSegment.offset + offset));
          offset = 0;
        }
      }
      profile1.rightContour = profile2.rightContour;
    }
    profiles.set(node, profile1); //put combined profile for subtree rooted at node

    //correct horizontal shifts
    double shiftCorrection = -profile2.shift / 2.0;
    for (nc = node.successors(); nc.ok();) {
      Node successor = nc.node();
      nc.next();

      NodeProfile profile = (NodeProfile) profiles.get(successor);
      profile.shift = profile.shift + shiftCorrection;
      ((ProfileSegment) profile.rightContour.first()).offset = ((ProfileSegment) profile.rightContour.first()).offset + shiftCorrection;
      ((ProfileSegment) profile.leftContour.first()).offset = ((ProfileSegment) profile.leftContour.first()).offset + shiftCorrection;
    }
    // The node's own level goes on top with offset 0 as the reference for the levels below.
    profile1.leftContour.addFirst(new ProfileSegment(graph.getWidth2(node) / 2, 0));
    profile1.rightContour.addFirst(new ProfileSegment(graph.getWidth2(node) / 2, 0));
  }

  private double profileWidth(Chain list) {
    double result = 0;
    for (Cursor2 c = list.cursor(); c.ok(); c.next()) {
      ProfileSegment segment = (ProfileSegment) c.current();
      result = result + segment.offset;
    }
    return result;
  }

  /**
   * Per-level contours of a subtree, plus shift, the subtree root's x offset from its parent's
   * center.
   */
  class NodeProfile {
    Chain rightContour;
    Chain leftContour;
    double shift;

    NodeProfile() {
      this(new Chain(), new Chain(), 0);
    }

    /**
     * Tree consists of one node only
     */
    NodeProfile(Node node) {
      this();
      ProfileSegment segment = new ProfileSegment(graph.getWidth2(node) / 2, 0);
      leftContour.addFirst(segment);
      segment = new ProfileSegment(graph.getWidth2(node) / 2, 0);
      rightContour.addFirst(segment);
    }

    NodeProfile(Chain leftContour, Chain rightContour, double shift) {
      this.leftContour = leftContour;
      this.rightContour = rightContour;
      this.shift = shift;
    }

    public String toString() {
      return "offset=" + shift;
    }
  }

  /**
   * One contour level: half the width of that level's extreme node and its x offset from the
   * segment one level up.
   */
  class ProfileSegment {
    double offset;
    double halfWidth;

    ProfileSegment(double halfWidth, double offset) {
      this.halfWidth = halfWidth;
      this.offset = offset;
    }

    public String toString() {
      return "{offset:" + offset + " hw:" + halfWidth + "}";
    }
  }
}
