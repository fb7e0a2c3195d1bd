package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupNodeHider;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayouterChain;
import dalrarel.layout.PortConstraint;
import dalrarel.router.ortho.OrthogonalEdgeRouter;

/**
 * A layouter that, before running the next layouter, connects all edges
 * that cross the boundary of a top level group node to the group node
 * itself and hides all nodes that have a parent group node.<br>
 * After the next layouter has finished, the hidden nodes are restored and
 * moved along with their group node, and the edges are connected to their
 * original end nodes again. How these edges are treated afterwards depends
 * on the mode, see {@link #setMode(byte)}.
 */
public class EdgeReversingLayouter extends AbstractEdgeRouter {
  /**
   * These fields are filled by reverseEdges and read by restoreEdges, so the two calls must be
   * paired on the same instance. A second reverseEdges before restoreEdges overwrites what the
   * first one saved.
   */
  private GraphTransaction  nodeMover;
  private Map               outEdgeTargets;
  private Map               inEdgeSources;
  private Map               nodeOffsets;
  private DataMap           nodeMarks;
  private DataMap           nodeGroupDp;
  private DataMap           edgeGroupDp;
  private EdgeLayouter      layouter;

  /** Resets the ports of the restored edges that have no strong port constraint. */
  public static final byte MODE_DEFAULT             = 0;
  /** Marks the restored edges as selected edges and runs the edge layouter on them. */
  public static final byte MODE_SELECTED_EDGES      = 3; 
  /** Resets the style of the restored edges. */
  public static final byte MODE_REROUTE             = 4;
  
  private byte              mode = MODE_DEFAULT;
  
  /**
   * Sets how the edges are marked for
   * <code>EdgeLayouter</code> to redraw them.
   * Possible values are one of the constants <code>MODE_*</code> contained in
   * this class.
   *
   * Default value is {@link #MODE_DEFAULT}.
   * @see #MODE_DEFAULT
   * @see #MODE_SELECTED_EDGES
   * @see #MODE_REROUTE
   */
  public void setMode(byte mode) {
    this.mode = mode;
  }
  
  /**
   * Checks the current mode for marking edges.
   * @see #setMode
   */
  public byte getMode() {
    return this.mode;
  }
  
  /**
   * Provides a hook for a custom edge layouter.
   * @param layouter The layouter to use in {@link #MODE_SELECTED_EDGES}.
   */
  public void setLayouter(EdgeLayouter layouter) {
    this.layouter = layouter;
  }
  
  public EdgeLayouter getLayouter() {
    // The default layouter is created on first access and kept, so later calls return the same
    // instance.
    if(layouter == null) {
      layouter = createDefaultLayouter();
    }
    
    return layouter;
  }
  
  private EdgeLayouter createDefaultLayouter() {
    final OrthogonalEdgeRouter cfg = new OrthogonalEdgeRouter();
    cfg.setMode((byte) 2);
    cfg.setLocalCrossingMinimization(true);
    cfg.setGridSpacing(4);
    cfg.setMargin(0);
    cfg.setCenterToSpaceRatio(0.8);
    cfg.setReroutingEnabled(false);
    return new LayouterChain(new GroupNodeHider(), cfg);
  }

  /**
   * Asks the next layouter
   * whether it can layout the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    // The graph is reduced to top-level nodes only while the next layouter is asked, and is
    // restored before the answer is returned.
    if(this.getNext() != null) {
      this.reverseEdges(graph);

      boolean result = this.getNext().canLayout(graph);
      
      this.restoreEdges(graph, true);
      
      return result;
    }
    
    return true;
  }
  
  /**
   * Uses the next layouter
   * to layout the graph.
   */
  public void doLayout(LayoutGraph graph) {
    if(this.getNext() != null) {
      this.reverseEdges(graph);

      // The restore step is in finally so hidden nodes, grouping maps and redirected edges come
      // back even when the next layouter throws.
      try {
        this.doLayoutNext(graph);
      } finally {
        this.restoreEdges(graph, false);
      }
    }
  }
  
  void reverseEdges(LayoutGraph graph) {
    this.nodeMover = new GraphTransaction(graph);
    LayoutChecker graphHelper = new LayoutChecker(graph);
    
    this.outEdgeTargets = new HashMap();
    this.inEdgeSources  = new HashMap();
    this.nodeOffsets    = new HashMap();
    
    NodeCursor nodeCursor = graph.nodes();
    while (nodeCursor.ok()) {
      Node nestedGroup = nodeCursor.node();
      if (graphHelper.isGroupNode(nestedGroup)
          && graphHelper.nextNode(nestedGroup) == null) {
        EdgeCursor edgeCursor = graphHelper.getEdgesGoingIn(nestedGroup).edges();
        while (edgeCursor.ok()) {
          Edge connectedEdge = edgeCursor.edge();
          // Edges already ending at the group itself are left as they are. Only edges ending at a
          // descendant are recorded, with their original target, and attached to the group.
          if (connectedEdge.target() != nestedGroup) {
            this.inEdgeSources.put(connectedEdge, connectedEdge.target());
            // The absolute end point is read before changeEdge and written back after it, so the
            // edge keeps its drawn end point on the new node.
            Corner sourcePort = graph.getTargetPointAbs(connectedEdge);
            graph.changeEdge(connectedEdge, connectedEdge.source(), nestedGroup);
            graph.setTargetPointAbs(connectedEdge, sourcePort);
          }
          edgeCursor.next();
        }
        edgeCursor = graphHelper.getEdgesGoingOut(nestedGroup).edges();
        while (edgeCursor.ok()) {
          Edge connectedEdge = edgeCursor.edge();
          if (connectedEdge.source() != nestedGroup) {
            this.outEdgeTargets.put(connectedEdge, connectedEdge.source());
            Corner targetPort = graph.getSourcePointAbs(connectedEdge);
            graph.changeEdge(connectedEdge, nestedGroup, connectedEdge.target());
            graph.setSourcePointAbs(connectedEdge, targetPort);
          }
          edgeCursor.next();
        }

        // This is the offset of the descendants' bounding box from the group's location. For
        // example, a group at (100,50) with descendants spanning from (110,70) gives an offset of
        // (10,20).
        Rectangle2D nodesBounds = EdgeLayoutUtils.boundsOfNodes(graph, graphHelper.getDescendants(nestedGroup).nodes());
        Corner nodeOffset = new Corner(
            nodesBounds.getX() - graph.getX(nestedGroup),
            nodesBounds.getY() - graph.getY(nestedGroup));
        nodeOffsets.put(nestedGroup, nodeOffset);
      }
      nodeCursor.next();
    }    
    
    // Every node that has a parent is collected first and hidden afterwards, so graph.nodes() is
    // not altered while it is being walked.
    NodeQueue topLevelGroups = new NodeQueue();
    nodeCursor = graph.nodes();
    while (nodeCursor.ok()) {
      Node nestedGroup = nodeCursor.node();
      if (graphHelper.nextNode(nestedGroup) != null) {
        topLevelGroups.add(nestedGroup);
      }
      nodeCursor.next();
    }
    
    nodeCursor = topLevelGroups.nodes();
    while (nodeCursor.ok()) {
      Node child = nodeCursor.node();
      nodeMover.hide(child);
      nodeCursor.next();
    }    
    
    graphHelper.dispose();
    
    // The three grouping maps are held and unregistered so the next layouter does not see the
    // grouping. restoreEdges registers them again.
    nodeGroupDp = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
    nodeMarks = graph.getDataMap(GroupingKeys.NODE_ID_KEY);
    edgeGroupDp = graph.getDataMap(GroupingKeys.PARENT_ID_KEY);
    
    graph.removeDataProvider(GroupingKeys.GROUP_FLAG_KEY);
    graph.removeDataProvider(GroupingKeys.NODE_ID_KEY);
    graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
  }
  
  /** With queryOnly set, as canLayout restores the graph, the mode handling is skipped. */
  void restoreEdges(LayoutGraph graph, boolean queryOnly) {
    // The maps are registered again before the LayoutChecker is created, matching reverseEdges,
    // where the checker was also built while they were present.
    graph.setProvider(GroupingKeys.GROUP_FLAG_KEY, nodeGroupDp);
    graph.setProvider(GroupingKeys.NODE_ID_KEY, nodeMarks);
    graph.setProvider(GroupingKeys.PARENT_ID_KEY, edgeGroupDp);
    
    // The descendants must be visible again before they can be moved with their group.
    this.nodeMover.restore();
    EdgeMap changedEdges = graph.createEdgeMap();

    LayoutChecker graphHelper = new LayoutChecker(graph);
    NodeCursor nodeCursor = graph.nodes();
    while (nodeCursor.ok()) {
      Node nestedGroup = nodeCursor.node();
      if (graphHelper.isGroupNode(nestedGroup)
          && graphHelper.nextNode(nestedGroup) == null) {
        NodeQueue children = graphHelper.getDescendants(nestedGroup);
        // This relies on every top-level group having an offset stored by reverseEdges, so the
        // grouping must not change between the two calls.
        Corner nodeOffset = (Corner)nodeOffsets.get(nestedGroup);
        Rectangle2D nodesBounds = EdgeLayoutUtils.boundsOfNodes(graph, children.nodes());
        // The shift restores the saved offset. For example, with the group now at (300,200), an
        // offset of (10,20) and descendants at (110,70), they move by (200,150).
        EdgeLayoutUtils.moveNodesAndInternalEdges(graph, children.nodes(),
            graph.getX(nestedGroup) + nodeOffset.x - nodesBounds.getX(),
            graph.getY(nestedGroup) + nodeOffset.y - nodesBounds.getY());
      }
      nodeCursor.next();
    }
    
    for (Edge reversedEdge : (Set<Edge>) outEdgeTargets.keySet()) {
      Corner sourcePorr = graph.getSourcePointAbs(reversedEdge);
      graph.changeEdge(reversedEdge, (Node)outEdgeTargets.get(reversedEdge), reversedEdge.target());
      graph.setSourcePointAbs(reversedEdge, sourcePorr);
      // Every reconnected edge is marked here; the mode handling below works only on marked edges.
      changedEdges.setBool(reversedEdge, true);
    }
    for (Edge reversedEdge : (Set<Edge>) inEdgeSources.keySet()) {
      Corner targetPort = graph.getTargetPointAbs(reversedEdge);
      graph.changeEdge(reversedEdge, reversedEdge.source(), (Node)inEdgeSources.get(reversedEdge));
      graph.setTargetPointAbs(reversedEdge, targetPort);
      changedEdges.setBool(reversedEdge, true);
    }
    
    if (queryOnly) {
      // The graph is only being queried; the edges are left as they were.
    } else if (this.mode == MODE_REROUTE) {
      EdgeCursor edgeCursor = graph.edges();
      while (edgeCursor.ok()) {
        Edge edge = edgeCursor.edge();
        if (changedEdges.getBool(edge)) {
          EdgeLayoutUtils.resetEdgeStyle(graph, edge);
        }
        
        edgeCursor.next();        
      }
    } else if(this.mode == MODE_SELECTED_EDGES) {
      DataMap previousSelection = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
      // The reconnected edges are registered as the selected edges, so the edge layouter handles
      // just those.
      graph.setProvider(EdgeLayouter.SELECTED_EDGES, changedEdges);
      try {
        this.getLayouter().doLayout(graph);
      } finally {
        if (previousSelection != null) {
          graph.setProvider(EdgeLayouter.SELECTED_EDGES, previousSelection);
        } else {
          graph.removeDataProvider(EdgeLayouter.SELECTED_EDGES);
        }
      }
    } else if(this.mode == MODE_DEFAULT) {
      DataMap sourcePortConstraints = graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
      for (Edge reversedEdge : (Set<Edge>) outEdgeTargets.keySet()) {
        // Only strong port constraints keep their port. Every other reconnected edge gets its end
        // point set to the relative offset (0,0).
        if(!isMarked(reversedEdge, sourcePortConstraints)) {
          graph.setSourcePoint(reversedEdge, Corner.ZERO);
        }
      }
      DataMap targetPortConstraints = graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS);
      for (Edge reversedEdge : (Set<Edge>) inEdgeSources.keySet()) {
        if(!isMarked(reversedEdge, targetPortConstraints)) {
          graph.setTargetPoint(reversedEdge, Corner.ZERO);
        }
      }
    }
      
    graphHelper.dispose();
    graph.disposeEdgeMap(changedEdges);
  }
  
  /**
   * Returns true only when the map holds a strong PortConstraint for the edge. A null map, a
   * missing entry or another type of value all give false.
   */
  boolean isMarked(Edge edge, DataMap dataMap) {  
    if(dataMap == null) {
      return false;
    }
      
    Object id = dataMap.get(edge);
    if(!(id instanceof PortConstraint)) {
      return false;
    }
      
    PortConstraint c = (PortConstraint) id;
    return c.isStrong();
  }
}
