package dalrarel.tree.assistant;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

/**
 * A layout algorithm that produces rectilinar layouts for trees
 * with hierarchic structure.
 *
 */
public class TreeLayouter extends AbstractLayouter {

  /**
   * Orientation values are compared by identity, so a data map must return these exact constant
   * objects; an equal string from elsewhere does not match.
   */
  public final static Object SUBTREE_ORIENTATION_KEY = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";
  public final static Object HORIZONTAL_SUBTREE_VALUE = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";
  public final static Object VERTICAL_SUBTREE_VALUE = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";
  /**
   * Per-subtree extents: size is measured along the sibling direction and position along the level
   * direction.
   */
  static class NodeBounds
  {
    double size;
    double position;
    double start;
    double end;
  }

  private double siblingDistance;
  private double levelDistance;

  private NodeMap nodeData;
  private TreeRootFinder rootFinder;

  protected LayoutGraph graph;
  private Comparator childComparator;

  /**
   * Constructor for class TreeLayouter. Creates a layouter that produces
   * rectilinear layouts for graphs with tree structure where the distances
   * between sibling nodes and levels is 10.
   */
  public TreeLayouter() {
    siblingDistance = 10;
    levelDistance = 10;
  }

  /**
   * Sets the minimum distance between siblings.
   */
  public void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
  }

  /**
   * Gets the minimum distance between siblings
   */
  public double getSiblingDistance() {
    return siblingDistance;
  }

  /**
   * Sets the minimum distance between levels
   */
  public void setLevelDistance(double levelDistance) {
    this.levelDistance = levelDistance;
  }

  /**
   * Gets the minimum distance between levels
   */
  public double getLevelDistance() {
    return levelDistance;
  }

  /**
   * Lays out the graph.
   */
  public void doLayoutCore(LayoutGraph graph) {
    // The check runs before anything is changed, so a rejected graph keeps its edge paths.
    if (!TreeDecomposition.isAcyclic(graph))
      throw new GraphStructureException("Graph is not a tree");

    //ensure that all edges are ordinary (not bends)
    EdgeLayoutUtils.resetAllEdges(graph);

    this.graph = graph;
    //ensure a root
    EdgeList centers = TreeDecomposition.centerEdges(graph);
    // The root is the first node with no incoming edges.
    rootFinder = new TreeRootFinder(graph);
    Node root = rootFinder.getRoot();

    //create a map that can be used to assign data to nodes
    nodeData = graph.createNodeMap();

    //calculate bounds for subtrees at every node. Bounds of children are calculated
    //before bounds of parents are calculated.
    calculateBounds(root);

    //place the subtrees starting at the root; every node is placed
    //before its own children are placed.
    placeChildren(root);
    // The bounds map is removed only after both passes, because placement still reads the bounds
    // of every child.
    graph.disposeNodeMap(nodeData);

    //reset orientation
    while (!centers.isEmpty()) {
      EdgeLayoutUtils.reversePath(graph.getEdgeLayout(centers.pop()));
    }
  }

  /**
   * Queries whether this layouter can layout the given graph.
   * It requires the graph to have a tree structure.
   */
  public boolean canLayoutCore(LayoutGraph graph) {
    return TreeDecomposition.isAcyclic(graph);
  }

  //returns whether the successors of the specified node have to be placed
  //normal to the parent edges or parallel to the parent edges

  /**
   * Checks whether the children of the given node should be arranged orthogonal to the edges leading to their parent.
   * This is not the default behavior; it has to be enabled using a corresponding data provider.
   * @param node the possible root of a subtree
   * @return true if the children of the node should be arranged orthogonal to the edges leading to their parent, false otherwise.
   * @see #isHorizontalSubtree(Node)
   * @see #placeHorizontalSubtrees(Node)
   * @see #placeVerticalSubtrees(Node)
   * @see #SUBTREE_ORIENTATION_KEY
   * @see #VERTICAL_SUBTREE_VALUE
   * @see #HORIZONTAL_SUBTREE_VALUE   
   */
  protected boolean isVerticalSubtree(Node node) {
    // Without an orientation map every node is horizontal. With a map, a node mapped to neither
    // value is laid out as horizontal.
    DataMap map = graph.getDataMap(SUBTREE_ORIENTATION_KEY);
    if (map == null) {
      return false;
    } else {
      return map.get(node) == VERTICAL_SUBTREE_VALUE;
    }
  }

    /**
     * Checks whether the children of the given node should be arranged parallel to the edges leading to their parent.
     * This is the default behavior unless it was changed using a corresponding data provider.
     * @param node the possible root of a subtree
     * @return true if the children of the node should be arranged parallel to the edges leading to their parent, false otherwise.     
     * @see #isVerticalSubtree(Node)
     * @see #placeHorizontalSubtrees(Node)
     * @see #placeVerticalSubtrees(Node)
     * @see #SUBTREE_ORIENTATION_KEY
     * @see #VERTICAL_SUBTREE_VALUE
     * @see #HORIZONTAL_SUBTREE_VALUE
     */
  protected boolean isHorizontalSubtree(Node node) {
    DataMap map = graph.getDataMap(SUBTREE_ORIENTATION_KEY);
    if (map == null) {
      return true;
    } else {
      return map.get(node) == HORIZONTAL_SUBTREE_VALUE;
    }
  }

  void placeChildren(Node node) {
    if (isVerticalSubtree(node)) {
      placeVerticalSubtrees(node);
    } else {
      placeHorizontalSubtrees(node);
    }
  }

  void calculateBounds(Node node) {
    if (isVerticalSubtree(node)) {
      calculateVerticalBounds(node);
    } else {
      calculateHorizontalBounds(node);
    }
  }

  /**
   * Post-order pass: each child's bounds are computed and stored before the parent's totals are
   * formed. Example: children with sizes 30 and 20, siblingDistance 10, give childTotalSize
   * 30+10+20+10 = 60, added to the node's own getWidth2.
   */
  void calculateHorizontalBounds(Node node) {
    NodeBounds nodeBounds = new NodeBounds();
    nodeBounds.size = graph.getWidth2(node);
    nodeBounds.position = graph.getHeight2(node);

    nodeData.set(node, nodeBounds);

    if (!rootFinder.isLeaf(node)) {
      double maxChildPos = 0;
      double childTotalSize = 0;
      NodeCursor succ = getSortedChildren(node);

      while (succ.ok()) {
        Node m = succ.node();
        calculateBounds(m);
        NodeBounds b2 = (NodeBounds) nodeData.get(m);

        maxChildPos = Math.max(maxChildPos, b2.position);
        // Every child adds a siblingDistance, including the last one.
        childTotalSize += b2.size + siblingDistance;
        succ.next();
      }
      // Depth is the node's own getHeight2, plus one level gap, plus the deepest child, not the
      // sum of the children.
      nodeBounds.position = nodeBounds.position + levelDistance + maxChildPos;
      nodeBounds.size += childTotalSize;
    }
  }

  /**
   * Mirror of the horizontal case. Child positions are summed, each with a levelDistance, and only
   * the widest child size counts, plus one siblingDistance.
   */
  void calculateVerticalBounds(Node node) {
    NodeBounds nodeBounds = new NodeBounds();
    nodeBounds.size = graph.getWidth2(node);
    nodeBounds.position = graph.getHeight2(node);
    nodeData.set(node, nodeBounds);
    if (!rootFinder.isLeaf(node)) {
      double maxChildSize = 0;
      double childTotalPos = 0;
      NodeCursor succ = getSortedChildren(node);

      while (succ.ok()) {
        Node m = succ.node();
        calculateBounds(m);
        NodeBounds b2 = (NodeBounds) nodeData.get(m);
        maxChildSize = Math.max(maxChildSize, b2.size);
         childTotalPos += b2.position + levelDistance;
        succ.next();
      }
      nodeBounds.size = nodeBounds.size + siblingDistance + maxChildSize;
      nodeBounds.position +=  childTotalPos;
    }
  }

  /**
   * With a comparator set, the children are sorted in place during the bounds pass, before
   * placement runs.
   */
  protected NodeCursor getSortedChildren(Node node) {
    if (childComparator != null) {
      node.sortOutEdges(childComparator);
    }
    return node.successors();
  }

  /**
   * Gets the comparator used to order the successors when drawing the tree.
   * @return the comparator used to order the successors when drawing the tree.
   * @see #setChildComparator(java.util.Comparator)
   */
  public Comparator getChildComparator() {
    return childComparator;
  }


  /**
   * Sets a comparator that is used to order the successors when drawing the tree.
   * @param comparator the comparator used to order the successors when drawing the tree.
   * @see #getChildComparator()
   */
  public void setChildComparator(Comparator comparator) {
    this.childComparator = comparator;
  }

  /**
   * Children are stacked one after another along the level direction. Each one is offset by the
   * previous child's subtree position plus levelDistance.
   */
  void placeVerticalSubtrees(Node root) {
    NodeBounds b = (NodeBounds) nodeData.get(root);
     double x = graph.getY(root) + graph.getHeight2(root) + levelDistance;
    double y = graph.getX(root) + graph.getWidth2(root) + siblingDistance;

    for (EdgeCursor outEdges = root.outEdges(); outEdges.ok(); outEdges.next()) {
      Edge edge = outEdges.edge();
      Node target = edge.target();
      NodeBounds b2 = (NodeBounds) nodeData.get(target);
      // The child is located before recursing, because its own children are placed from its top
      // and left.
      graph.setLocation(target, y, x);
      x += b2.position + levelDistance;
      placeChildren(target);

      //now adjust edges
      EdgeLayout points = graph.getEdgeLayout(edge);
      points.clear();
      // The edge path is cleared and anchored at the parent's center x and the child's center y.
      points.addPoint(graph.getCenterX(root), graph.getCenterY(target));
    }
  }

  /**
   * Children are laid out side by side along the sibling direction. Each one is advanced by the
   * previous child's subtree size plus siblingDistance.
   */
  void placeHorizontalSubtrees(Node root) {
    NodeBounds b = (NodeBounds) nodeData.get(root);
    double x = graph.getY(root) + graph.getHeight2(root) + levelDistance;
    double y = graph.getX(root) + graph.getWidth2(root) + siblingDistance;

    for (EdgeCursor outEdges = root.outEdges(); outEdges.ok(); outEdges.next()) {
      Edge edge = outEdges.edge();
      Node target = edge.target();
      NodeBounds b2 = (NodeBounds) nodeData.get(target);
      // As in the vertical case, the child must be positioned before placeChildren reads its
      // location.
      graph.setLocation(target, y, x);
      y += b2.size + siblingDistance;
      placeChildren(target);

      //now adjust edges
      EdgeLayout points = graph.getEdgeLayout(edge);
      points.clear();
      points.addPoint(graph.getCenterX(target), graph.getCenterY(root));
    }
  }

}
