package layout.organic.shuffle;

import dalrarel.core.base.Chain;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.graph.util.DataProvider;

/**
 * This layouter slightly changes the topology of the given graph by splitting
 * long edges into segments and calculating (via its {@link #getNext()
 * coreLayouter}) a layout for the new graph.  After that, the original graph is recreated with
 * the calculated layout and the positions of the new edge control points.
 */
public class EdgeSubdivisionLayouter implements LayoutModule {
  EdgeLayouter coreLayouter;
  
  /**
   * The maximum length of an edge segment. Edges at least twice as long as this value will be split into segments.
   */
  double maxSegmentLength = 100;

  /**
   * Set the value for {@link #maxSegmentLength}.
   */
  public void setMaxSegmentLength(double maxSegmentLength) {
    this.maxSegmentLength = maxSegmentLength;
  }

  /**
   * Return the value for {@link #maxSegmentLength}.
   */
  public double getMaxSegmentLength() {
    return maxSegmentLength;
  }

  /**
   * Always returns true.
   */
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Splits long edges, lets {@link #getNext()} lay out the resulting graph
   * and restores the original edges. Does nothing if no core layouter is set.
   */
  public void doLayout(final LayoutGraph graph) {
    // This is a hull layouter, so if we didnt get a core layouter
    // we cannot do anything
    if (coreLayouter != null) {
      // maps split nodes to their original edges
      final NodeMap splitNodes = graph.createNodeMap();
      // maps edge segments to their parent edges
      EdgeMap splitEdgeMap = graph.createEdgeMap();

      splitEdges(graph, splitNodes, splitEdgeMap, getMaxSegmentLength());

      // modify the EdgeLayouter.SELECTED_NODES data map to fit the new nodes
      final DataMap selectedEdges = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
      final DataMap originalSelectedNodes = graph.getDataMap(EdgeLayouter.SELECTED_NODES);
      DataProvider selectedNodes = new DataProvider() {
        public boolean getBool(Object nodeObj) {
          Object original = splitNodes.get(nodeObj);
          if (original != null) {
            return (selectedEdges != null) ? selectedEdges.getBool(original) : false;
          }
          // Treated as unselected if the graph has no SELECTED_NODES map.
          return (originalSelectedNodes != null) ? originalSelectedNodes.getBool(nodeObj) : false;
        }
      };
      graph.setProvider(EdgeLayouter.SELECTED_NODES, selectedNodes);
      coreLayouter.doLayout(graph);
      // Puts the original map back before the split nodes are removed.
      graph.setProvider(EdgeLayouter.SELECTED_NODES, originalSelectedNodes);

      restoreSplitEdges(graph, splitNodes);
      graph.disposeNodeMap(splitNodes);
      graph.disposeEdgeMap(splitEdgeMap);
    }
  }

  /**
   * Splits all edges of the graph that are at least twice as long as maxLength.
   * 
   * @param graph The given graph.
   * @param splitNodes Out parameter that will map all nodes involved in edge segments to the original edges.
   * @param splitEdgeMap Out parameter that will map all edge segments to their original edges.
   * @param maxLength The maximum segment length
   */
  private void splitEdges(LayoutGraph graph, NodeMap splitNodes, EdgeMap splitEdgeMap, double maxLength) {
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      splitEdge(graph, e, splitNodes, splitEdgeMap, maxLength);
    }
  }

  /**
   * Replaces the given edge by a chain of segments of equal length along its path,
   * if the edge is at least twice as long as maxLength.
   * 
   * @param edge The edge to be split
   */
  private void splitEdge(LayoutGraph graph, Edge edge, NodeMap splitNodes, EdgeMap splitEdgeMap,
      double maxLength) {
    // get the current length of the edge (edge bends included)
    double length = EdgeLayoutUtils.pathLength(graph, edge);
    // Truncated: a length of 250 with a maximum of 100 gives 2 segments of 125 joined by 1 new
    // node, while anything under 200 stays whole.
    int segments = (int) (length / maxLength);
    if (segments <= 1)
      return;
    int splitCount = segments - 1;
    double step = length / segments;

    Chain bends = graph.getPathList(edge);

    Corner p1 = (Corner) bends.pop();
    Corner p2 = null;
    Node targetNode = edge.source();

    Object parent = splitEdgeMap.get(edge);
    // Looks up the edge this one was split from; otherwise the edge itself is the original.
    Edge origEdge = parent == null ? edge : (Edge) splitEdgeMap.get(edge);

    // excess is the length already walked past the last placed node, so spacing stays equal to
    // step across bends.
    double excess = 0; // excess length of the previous segment
    while (!bends.isEmpty()) {
      p2 = p1;
      p1 = (Corner) bends.pop();
      double segmentLength = Corner.distanceBetween(p2, p1);
      double dx = (p1.x - p2.x) / segmentLength;
      double dy = (p1.y - p2.y) / segmentLength;
      double pos = step - excess;
      if (pos < segmentLength) {
        do {
          double x = p2.x + pos * dx;
          double y = p2.y + pos * dy;
          Node newNode = graph.createNode();
          graph.setCenter(newNode, x, y);

          splitNodes.set(newNode, origEdge);
          Edge newEdge = graph.createEdge(targetNode, newNode);
          splitEdgeMap.set(newEdge, origEdge);

          targetNode = newNode;
          pos += step;
        } while (pos < segmentLength);
        // The leftover length on this piece after the last node, carried into the next piece.
        excess = segmentLength - (pos - step);
      } else {
        excess += segmentLength;
      }

    }
    // The last segment ends at the real target, and the original edge is removed so that
    // restoreSplitEdges can find it with contains() and reinsert it.
    splitEdgeMap.set(graph.createEdge(targetNode, edge.target()), origEdge);
    graph.removeEdge(edge);
  }

  /** Smooths every edge the given number of times. */
  private void smoothEdges(LayoutGraph graph, int passes) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      for (int i = 0; i < passes; i++) {
        smoothEdge(graph, e);
      }
    }
  }

  /**
   * Replaces the bends of the edge by the midpoints of consecutive points of its path.
   * 
   * @param graph
   *          The graph that contains the edge
   * @param e
   *          The edge to smoothen the edge bends for.
   */
  private void smoothEdge(LayoutGraph graph, Edge e) {
    if (graph.getEdgeLayout(e).pointCount() == 0)
      return;
    Chain bends = graph.getPathList(e);
    Corner prev = (Corner) bends.pop();
    Corner current;

    Chain newBends = new Chain();
    while (!bends.isEmpty()) {
      current = (Corner) bends.pop();
      newBends.add(Corner.midpoint(prev, current));
      prev = current;
    }
    
    graph.setPath(e, newBends);
  }

  /**
   * Edges that have been split into several segments are restored into a single edge whose
   * path runs through the points of its segments; repeated consecutive points are skipped.
   * Afterwards the split nodes are removed.
   * 
   * @param graph The graph that contains the split edges
   * @param splitNodes The required mapping from split nodes to original edges.
   */
  private void restoreSplitEdges(LayoutGraph graph, NodeMap splitNodes) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Edge splitEdge = (Edge) splitNodes.get(node);
      // Restores each removed original edge once, triggered by the first of its split nodes that
      // the loop meets.
      if (splitEdge != null && !graph.contains(splitEdge)) {
        // find the first split node of the edge chain
        Node n = node;
        // Walks backwards through single in-edges until the source is no longer a split node.
        for (Node prev = n.inEdges().edge().source(); splitNodes.get(prev) != null; prev = n.inEdges().edge().source()) {
          n = prev;
        }
        graph.addEdge(splitEdge);
        Edge segment = n.firstInEdge();

        Chain chain = new Chain();
        Corner lastBend = null;

        // Collects path points segment by segment up to the final segment that reaches a real
        // node, skipping points repeated at the joins.
        while (splitNodes.get(segment.target()) != null) {
          Corner sp = graph.getSourcePointAbs(segment);
          if (!sp.equals(lastBend)) {
            chain.add(sp);
          }
          chain.appendAll(graph.getPointList(segment));
          lastBend = graph.getTargetPointAbs(segment);
          if (!lastBend.equals(sp)) {
            chain.add(lastBend);
          }
          segment = segment.target().firstOutEdge();
        }
        Corner sp = graph.getSourcePointAbs(segment);
        if (!sp.equals(lastBend)) {
          chain.add(sp);
        }
        chain.appendAll(graph.getPointList(segment));
        Corner ep = graph.getTargetPointAbs(segment);
        if (!ep.equals(sp)) {
          chain.add(ep);
        }
        graph.setBendsFromList(splitEdge, chain);
      }
    }
    // Remove the edge split nodes.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (splitNodes.get(nc.node()) != null)
        graph.removeNode(nc.node());
    }
  }

  /**
   * Returns the average edge length for the given graph
   */
  double averageEdgeLength(LayoutGraph graph) {
    double result = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      result += edgeLength(graph, ec.edge());
    }
    return result / graph.edgeCount();
  }

  /**
   * Returns the distance between the end nodes of the given edge
   */
  double edgeLength(LayoutGraph graph, Edge e) {
    double length = EdgeLayoutUtils.distanceBetweenNodes(graph, e.source(), e.target());
    return length;
  }

  /**
   * Returns the module that is responsible for actually calculating the layout
   * of this edge splitting graph.
   */
  public EdgeLayouter getNext() {
    return coreLayouter;
  }
  
  /**
   * Sets the module that is responsible for actually calculating the layout
   * of this edge splitting graph.
   */ 
  public void setNext(EdgeLayouter layouter) {
    this.coreLayouter = layouter;
  }
}
