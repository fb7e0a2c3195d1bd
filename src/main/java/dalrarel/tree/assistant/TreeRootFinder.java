package dalrarel.tree.assistant;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.LayoutGraph;

/**
 * Derives the tree structure from edge direction: parents are sources, children are targets, and
 * the root has no incoming edge.
 */
class TreeRootFinder
{
  LayoutGraph graph;
  Node root;
  /**
   * Constructor for TreeRootFinder. The root of <b>graph</b> is determined which makes
   * it possible to query tree structure. The specified graph must be a tree.
   */
  public TreeRootFinder(LayoutGraph graph)
  {
    this.graph = graph;
    findRoot();
  }

  /**
   * Returns the parent of node <b>n</b>. If <b>n</b> is the root, <code>null</code> is
   * returned.
   */
  public Node getParent(Node n)
  {
    Edge e = getParentEdge(n);

    return e == null ? null : e.source();
  }

  /**
   * Returns the edge from <b>n</b> to its parent. If <b>n</b> is the root, <code>
   * null</code> is returned
   */
  public Edge getParentEdge(Node n)
  {
    // Takes the first incoming edge. In a tree directed away from the root, a node has at most
    // one.
    return n.inEdges().edge();
  }

  /**
   * Returns whether the specified node is the root.
   */
  public boolean isRoot(Node n)
  {
    return root == n;
  }

  /**
   * Returns the root of the tree. <code>null</code> is returned if the graph is empty.
   */
  public Node getRoot()
  {
    // The search runs again while no root is known, so an empty graph keeps returning null.
    if (root == null)
      findRoot();
    return root;
  }

  /**
   * Returns the depth of the tree, an empty tree having depth -1.
   */
  public int getDepth()
  {
    if (root == null)
      return -1;

    return computeDepth(root);
  }

  /**
   * A leaf counts as depth 1. Example: a root with one leaf child gives 2.
   */
  private int computeDepth(Node node)
  {
    int d = 0;

    for (NodeCursor succs = node.successors(); succs.ok(); succs.next())
      d = Math.max(d, computeDepth(succs.node()));
    return d + 1;
  }

  /**
   * Returns whether the specified node has no successors.
   */
  public boolean isLeaf(Node n)
  {
    // Leaf status depends only on outgoing edges.
    return n.outDegree() == 0;
  }

  private void findRoot()
  {
    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
    {
      Node m = nodes.node();

      // The first node in iteration order with in-degree zero wins. Any other such node is never
      // the root.
      if (m.inDegree() == 0)
      {
        root = m;
        return;
      }

    }
  }
}
