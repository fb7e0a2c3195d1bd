package dalrarel.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * A layout stage that hides multi-edges from the following layouter
 * and afterwards routes them as parallel curved edges next to the
 * edge that represents them.
 */
public class EdgeBundlingLayouter extends AbstractEdgeRouter {
  boolean directed;

  protected EdgeList removedEdges = new EdgeList();
  public EdgeMap mergeMap;

  protected double bundleSpacing = 10;

  private boolean reverse = false;
  private double spacing = 20.0d;
  private double curvature = 0.1d;
  private boolean smoothing = true;

  public EdgeBundlingLayouter(EdgeLayouter next) {
    this();
    setNext(next);
  }

  public EdgeBundlingLayouter() {
    directed = false;
  }

  public boolean isDirected()
  {
    return directed;
  }
  public void setDirected(boolean directed)
  {
    this.directed = directed;
  }
  public void setBundleSpacing(double spacing)
  {
    this.bundleSpacing = spacing;
  }
  public double getBundleSpacing()
  {
    return bundleSpacing;
  }

  public void doLayout(LayoutGraph g) {
    // mergeMap must exist before collectEdges, which fills it.
    mergeMap = g.createEdgeMap();
    // Duplicates are removed before the next stage runs, so it only sees one edge per node pair.
    collectEdges(g);
    doLayoutNext(g);
    // Removed edges are restored before createBends so the merged edges are in the graph again
    // when they get their curved paths.
    restoreEdges(g);
    createBends(g, mergeMap);
    g.disposeEdgeMap(mergeMap);
  }

  public boolean canLayout(LayoutGraph g) {
    boolean result = true;
    // Without a successor the graph is not touched and true is returned.
    if (getNext() == null) {
      return result;
    }
    // The edges are collected and restored again, so the graph has the same edges on return. This
    // replaces the mergeMap field.
    mergeMap = g.createEdgeMap();
    collectEdges(g);
    result = canLayoutNext(g);
    restoreEdges(g);
    g.disposeEdgeMap(mergeMap);
    return result;
  }



  protected void createBends(LayoutGraph g, EdgeMap mergeMap) {
    for (dalrarel.core.base.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      //if edge has multi-edges
      if(mergeMap.get(edge)!=null) {
        EdgeList mergedEdges = (EdgeList)(mergeMap.get(edge));
        // Self-loops are always built with reverse = false.
        if (edge.isSelfLoop())
        {         
          EdgeLayoutUtils.buildParallelCurvedEdges(g,edge,mergedEdges,bundleSpacing,smoothing,false,spacing,curvature);           
        }
        else
        {          
          EdgeLayoutUtils.buildParallelCurvedEdges(g,edge,mergedEdges,bundleSpacing,smoothing,reverse,spacing,curvature);
        }
      }
    }
  }

  /**
   * Removes multiple edges between nodes from the graph
   */
  protected void collectEdges(Graph g) {

    // Maps each opposite node to the first edge seen from v toward it.
    NodeMap edgeMap = g.createNodeMap();
    NodeCursor nc = g.nodes();
    EdgeCursor ec;
    Edge e;
    Node v;
    Node w;
    Edge re; //remembered edge
    for (; nc.ok(); nc.next()) { //for all nodes
      v = nc.node();
      // In directed mode only out-edges are grouped, so v->w and w->v stay separate. Otherwise
      // both directions merge.
      ec = directed ? v.outEdges() : v.edges();
      for (; ec.ok(); ec.next()) { //for all edges of node
        e = ec.edge();
        w = e.opposite(v);
        re = (Edge) (edgeMap.get(w));
        // In undirected mode a self-loop is seen twice from v; the second visit finds itself and
        // is skipped.
        if (re != e) {
          //w is a new successor of v: remember edge e
          if (re == null) {
            edgeMap.set(w, e);
          } else {
            // Merged edges are keyed by the first edge kept for the pair, which later receives the
            // bundle.
            if (mergeMap.get(re) == null) {
              mergeMap.set(re, new EdgeList());
            }
            ((EdgeList)(mergeMap.get(re))).add(e);
            removedEdges.add(e);
            g.removeEdge(e);
          }
        }
      }
      //reset map
      ec = v.edges();
      for (; ec.ok(); ec.next()) {
        w = (ec.edge()).opposite(v);
        edgeMap.set(w, null);
      }
    }
    g.disposeNodeMap(edgeMap);
  }

      /**
   * Restores multiple edges to the graph which have been removed
   */
  private void restoreEdges(Graph g) {
    // Edges are restored in the order they were removed.
    while (!removedEdges.isEmpty()) {
      g.addEdge(removedEdges.pop());
    }
  }


  /**
   * Gets whether the generated parallel edges are built in reverse
   * direction. Self-loops are never reversed.
   */
  public boolean isReverse()
  {
    return reverse;
  }
  /**
   * Sets whether the generated parallel edges are built in reverse
   * direction. Self-loops are never reversed.
   */
  public void setReverse(boolean reverse)
  {
    this.reverse = reverse;
  }
  /**
   * Gets the spacing used when building the parallel curved edges.
   */
  public double getSpacing() {
    return spacing;
  }
  /**
   * Sets the spacing used when building the parallel curved edges.
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }
  /**
   * Gets the curvature used when building the parallel curved edges.
   */
  public double getCurvature() {
    return curvature;
  }
  /**
   * Sets the curvature used when building the parallel curved edges.
   */
  public void setCurvature(double curvature) {
    this.curvature = curvature;
  }
  /**
   * Gets the smoothing state to be used for this mapper when smoothing bundled
   * edges
   */
  public boolean isSmoothing() {
    return smoothing;
  }
  /**
   * Sets whether to apply smoothing when generating bundled edges
   */
  public void setSmoothing(boolean smoothing) {
    this.smoothing = smoothing;
  }
}
