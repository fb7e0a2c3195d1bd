/*
 * Assigns an integer layer to every node of a directed layout graph, writing it into the caller's
 * NodeMap and returning the number of layers. computeRoute sends the work to assignLayers when the
 * iterative flag is true, and otherwise to layoutIterative, which repeats layoutPass until the
 * layer count stops shrinking. Both paths follow the same steps. They hide group nodes in a
 * GraphTransaction and add a temporary root with an edge to every node lacking in-edges. They then
 * build a starting order with one node per layer and pull nodes toward their neighbours unless a
 * layer is loaded at or past the threshold. Finally they remove the root, shift every layer down
 * by one and restore what they hid.
 */
package dalrarel.layout2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.util.Comparators;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.graphalgo.BccComputer;
import dalrarel.core.algo.Cycles;
import dalrarel.graphalgo.GraphAlgorithms;
import dalrarel.core.algo.SpanningTrees;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.core.layout.layered.grouping.GroupingSupport;

public class LayeredLayouter implements RouteComputer {

  /**
   * Read only by computeRoute: true routes to assignLayers, false to layoutIterative.
   */
  private boolean iterative = true;
  /**
   * Layer load at or above which a node stops moving, but only when hasSharedParent or
   * hasSharedChild also holds for it.
   */
  int threshold = 5;
  /**
   * When true, assignLayers ranks with RankLayerer instead of orderNodes.
   */
  boolean alternateRanking = false;

  public boolean getIterative() {
    return iterative;
  }

  public void setIterative(boolean iterative) {
    this.iterative = iterative;
  }

  public int getThreshold() {
    return threshold;
  }

  public void setThreshold(int aThreshold) {
    this.threshold = aThreshold;
  }

  /**
   * Writes layers into layerMap and returns the layer count after compactLayers has closed the
   * gaps. The graph must carry a "groupingSupport" data map whose value for the graph is a
   * GroupingSupport. Group nodes stay hidden until gt.restore at the end, so they get no new layer
   * here.
   */
  private int assignLayers(LayoutGraph graph, final NodeMap layerMap, EdgeList edge) {
    GraphTransaction gt = new GraphTransaction(graph);
    GroupingSupport groupingSupport = (GroupingSupport) graph.
        getDataMap("groupingSupport").get(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (groupingSupport.isGroupNode(node)) {
        gt.hide(node);
      }
    }
    EdgeList __extraEdges = null;
    // The root gets an edge to each node that has no in-edges, isolated nodes included, so
    // afterwards the root is the only node without in-edges.
    final Node root = graph.createNode();
    // ensure connectedness of data structure
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (node != root && node.inDegree() == 0) {
        graph.createEdge(root, node);
      }
    }
    int layerCount = 0;
    if (!alternateRanking) {
      // orderNodes gives each node it reaches a distinct layer 0, 1, 2 and so on, and the root
      // comes out at layer 0.
      orderNodes(graph, layerMap, root);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();

      }
      // The largest layer orderNodes can hand out is nodeCount - 1, so arrays of size nodeCount +
      // 1 hold every index the loops below use.
      layerCount = graph.nodeCount() + 1;
    } else {
      RankLayerer rankLayerer = new RankLayerer();
      // Gives the root the smallest possible y coordinate before RankLayerer ranks the graph.
      graph.setLocation(root, 0, -Double.MAX_VALUE);
      layerCount = rankLayerer.computeRoute(graph, layerMap, edge);
    }
    //create layer span map
    NodeMap baseLayerMap = EdgeValuesFactory.
        createIntNodeMap(new int[graph.nodeCount()]);
    // propagateLayer stores in baseLayerMap, for each node, the larger of its own layer and its
    // successors' layers.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      propagateLayer(baseLayerMap, nc.node(), layerMap);
    }
    // number of nodes reachable from each node
    final NodeMap successSizeMap = EdgeValuesFactory.
        createIntNodeMap(new int[graph.nodeCount()]);
    // Integer.MAX_VALUE as the depth bound makes this the full count of nodes reachable from each
    // node; it only breaks ties in the comparator.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      successSizeMap.setInt(node,
                       BccComputer.reachableNodes(graph, new NodeQueue(node),
                                     Integer.MAX_VALUE).size());
    }

    // Orders by ascending layer, then by ascending reach count. Two nodes in layer 2 with reach 5
    // and 3 sort with the reach-3 node first.
    Comparator nodeComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        int layerIdentifier1 = layerMap.getInt(o1);
        int layerIdentifier2 = layerMap.getInt(o2);
        int rv = layerIdentifier1 - layerIdentifier2;
        if (rv == 0) {
          rv = successSizeMap.getInt(o1) - successSizeMap.getInt(o2);
        }
        return rv;
      }
    };
    NodeQueue q = new NodeQueue(graph.getNodeArray());
    // The queue is sorted once, so later moves do not change the processing order.
    q.sort(nodeComparator);
    DataMap sxMap = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    DataMap txMap = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
    while (!q.isEmpty()) {
      Node node = q.pop();
      int layerIdentifier = layerMap.getInt(node);
      // Rebuilt from scratch for each node. A layer's load is its node count, plus one for each
      // cross-group edge passing through it, plus one for each group whose span covers it.
      int[] layerLoad = new int[layerCount];
      NodeCursor nc1 = graph.nodes();
      for (; nc1.ok(); nc1.next()) {
        layerLoad[layerMap.getInt(nc1.node())]++;
      }
      // count the edges between different groups that cross each layer
      EdgeCursor ecx = graph.edges();
      for (; ecx.ok(); ecx.next()) {
        Edge ed = ecx.edge();
        if (ed.source() == root) {
          continue;
        }
        // An edge counts when either group map is missing or its two group values differ both by
        // reference and by equals. Edges in the same group are counted per group through
        // computeSpanBounds instead.
        if (sxMap == null || txMap == null ||
            (sxMap.get(ed) != txMap.get(ed) &&
             (sxMap.get(ed) == null || !sxMap.get(ed).equals(txMap.get(ed))))) {
          // Only interior layers are loaded. An edge from layer 1 to layer 4 adds one to layers 2
          // and 3, and an edge between adjacent layers adds nothing.
          int minP = Math.min(layerMap.getInt(ed.source()), layerMap.getInt(ed.target())) + 1;
          int maxP = Math.max(layerMap.getInt(ed.source()), layerMap.getInt(ed.target())) - 1;
          for (int i = minP; i <= maxP; i++) {
            layerLoad[i]++;
          }
        }
      }
      Map groupMap = new HashMap();
      computeSpanBounds(graph, layerMap, groupMap);
      Iterator git = groupMap.entrySet().iterator();
      while (git.hasNext()) {
        Map.Entry groupEntry = (Map.Entry) git.next();
        int[] value = (int[]) groupEntry.getValue();
        int minLayer = value[0];
        int maxLayer = value[1];
        for (int i = minLayer; i <= maxLayer; i++) {
          layerLoad[i]++;
        }
      }
      int threshold = getThreshold();
      // Ends as the highest layer among the node's predecessors, or -1 with none, so the node
      // never reaches or passes a predecessor.
      int startLayer = -1;
      // search for incoming edges, get the maximum depth
      for (Edge comingIn = node.firstInEdge(); comingIn != null;
           comingIn = comingIn.nextIn()) {
        startLayer = Math.
            max(layerMap.getInt(comingIn.source()),
                startLayer);
      }

      // move the node up while the layers above it are not too full
      for (int i = layerIdentifier - 1; i > startLayer; i--) {
        // Taken together, the condition stops only when the layer's load is at least the threshold
        // and hasSharedParent is true. With the node at 6, predecessors at 2 and 3, and threshold
        // 5, layers 5 and 4 are tried. A load of 5 in layer 5 stops the node at 6 only if its sole
        // parent has another child at its level. Loads are not updated as the node moves, while
        // hasSharedParent sees the node's new layer.
        if (layerLoad[i] >= threshold &&
            (layerLoad[i] < threshold ||
             hasSharedParent(node, layerMap, root)
                )) {
          break;
        }
        layerMap.setInt(node, i);
      }
    }
    // A second sweep, in descending layer order, pulls nodes down toward their successors.
    assignLayersBounded(graph, layerMap, layerCount, root);
    int maxD = 0;
    if (root != null) {
      // Removing the root and subtracting one from every layer undoes the offset of the root's
      // layer. compactLayers then renumbers from zero anyway.
      graph.removeNode(root);
      for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
        Node node = nc2.node();
        layerMap.setInt(node, layerMap.getInt(node) - 1);
      }
    }
    for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
      maxD = Math.max(maxD, layerMap.getInt(nc2.node()));
    }
    // compactLayers returns the number of layers, one more than the highest layer.
    maxD = compactLayers(graph, layerMap, layerMap) - 1;
    gt.restore();
    return maxD + 1;
  }

  /**
   * Result is the maximum of the node's layer and its direct successors' layers. A node at 3 with
   * successors at 5 and 2 gets 5.
   */
  private void propagateLayer(NodeMap layerMap, Node node,
                              DataMap dataMap) {
    int layer = dataMap.getInt(node);
    for (Edge outgoing = node.firstOutEdge(); outgoing != null;
         outgoing = outgoing.nextOutEdge()) {
      layer = Math.max(layer, dataMap.getInt(outgoing.target()));
    }
    layerMap.setInt(node, layer);
  }

  /**
   * True when the node has exactly one in-edge and either that parent is the root or the parent
   * has more than one out-edge to targets at or below the node's layer. The node itself is one of
   * those targets, so count > 1 needs a sibling at the same level or deeper.
   */
  private boolean hasSharedParent(Node node,
                                  NodeMap layerMap, Node root) {
    if (node.inDegree() != 1) {
      return false;
    }
    Node onlyParent = node.firstInEdge().source();
    if (onlyParent == root) {
      return true;
    }
    int nodeLayer = layerMap.getInt(node);
    int count = 0;
    for (Edge outgoing = onlyParent.firstOutEdge(); outgoing != null;
         outgoing = outgoing.nextOutEdge()) {
      if (layerMap.getInt(outgoing.target()) >= nodeLayer) {
        count++;
      }
    }
    return (count > 1);
  }

  /**
   * Mirror of hasSharedParent: exactly one out-edge, and the child is the root or has more than
   * one in-edge from sources at or above the node's layer.
   */
  private boolean hasSharedChild(Node node, NodeMap layerMap,
                                 Node root) {
    if (node.outDegree() != 1) {
      return false;
    }
    Node onlyChild = node.firstOutEdge().target();
    if (onlyChild == root) {
      return true;
    }
    int nodeLayer = layerMap.getInt(node);
    int count = 0;
    for (Edge graphIn = onlyChild.firstInEdge(); graphIn != null;
         graphIn = graphIn.nextIn()) {
      if (layerMap.getInt(graphIn.source()) <= nodeLayer) {
        count++;
      }
    }
    return (count > 1);
  }

  public void setAlternateRanking(boolean aAlternateRanking) {
    this.alternateRanking = aAlternateRanking;
  }

  /**
   * Cycle edges are found before the spanning tree is built and are removed from the graph
   * afterwards. Tree edges that no longer belong to a graph are dropped. Every other edge is
   * hidden through the caller's transaction, so only spanning-tree edges stay visible.
   */
  private void collapseGroups(LayoutGraph graph, GraphTransaction transaction) {
    DataMap sxMap = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    EdgeList edge = BccComputer.findCycleEdges(graph);
    Map grpCounter = new HashMap();
    // Counts the nodes that share each non-null source-group value. These counts make edges of
    // larger groups cheaper in the spanning tree.
    for (NodeCursor ncx = graph.nodes(); ncx.ok(); ncx.next()) {
      final Node node = ncx.node();
      if (sxMap != null) {
        final Object grp = sxMap.get(node);
        if (grp != null) {
          Integer ng = (Integer) grpCounter.get(grp);
          if (ng != null) {
            grpCounter.put(grp, new Integer(ng.intValue() + 1));
          } else {
            grpCounter.put(grp, new Integer(1));
          }
        }
      }
    }
    EdgeMap costs = EdgeValuesFactory.createEdgeMap(new HashMap());
    for (NodeCursor ncx = graph.nodes(); ncx.ok(); ncx.next()) {
      final Node node = ncx.node();
      if (sxMap != null) {
        final Object grp = sxMap.get(node);
        if (grp != null) {
          Integer cnt = (Integer) grpCounter.get(grp);
          for (EdgeCursor ex = node.edges(); ex.ok(); ex.next()) {
            final Edge e = ex.edge();
            if (cnt != null) {
              // A group of 4 nodes gives each edge touching its members cost 0.25. An edge between
              // members of two groups keeps the value from whichever endpoint is visited last.
              costs.setDouble(e, 1D / cnt.doubleValue());
            } else {
              costs.setDouble(e, 1D);
            }
          }
        }
      }
    }
    EdgeList mst = SpanningTrees.minimumSpanningTree(graph, costs);
    while (!edge.isEmpty()) {
      graph.removeEdge(edge.pop());
    }
    for (EdgeCursor ecx = mst.edges(); ecx.ok();) {
      if (ecx.edge().getGraph() == null) {
        mst.removeAt(ecx);
      }
      ecx.next();
    }
    EdgeList delEdges = new EdgeList(graph.edges());
    for (EdgeCursor mc = mst.edges(); mc.ok(); mc.next()) delEdges.remove(mc.edge());
    transaction.hideEdges(delEdges.edges());
  }

  /**
   * For each group, records in groupMap the interior layer range {min, max} covered by its edges.
   * An edge qualifies only when both group maps exist and its target-group value is non-null and
   * equals its source-group value.
   */
  private void computeSpanBounds(Graph graph, DataMap dm, Map groupMap) {
    DataMap sourceGegenDataMap = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    DataMap targetOriginDataMap = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (sourceGegenDataMap != null && targetOriginDataMap != null &&
          (targetOriginDataMap.get(edge) != null &&
           targetOriginDataMap.get(edge).
           equals(sourceGegenDataMap.get(edge)))) {
        Object sourceOrigin = targetOriginDataMap.get(edge);
        int[] bounds = (int[]) groupMap.get(sourceOrigin);
        if (bounds == null) {
          bounds = new int[] {
              Integer.MAX_VALUE, Integer.MIN_VALUE};
          groupMap.put(sourceOrigin, bounds);
        }
        // Edges 2→4 and 3→7 of one group give bounds [3, 6]. A group whose only edge joins layers
        // 2 and 3 gets [3, 2], which the callers' loops skip.
        bounds[0] = Math.min(bounds[0], dm.getInt(edge.source()) + 1);
        bounds[0] = Math.min(bounds[0], dm.getInt(edge.target()) + 1);
        bounds[1] = Math.max(bounds[1], dm.getInt(edge.source()) - 1);
        bounds[1] = Math.max(bounds[1], dm.getInt(edge.target()) - 1);
      }
    }
  }

  /**
   * Sizes are measured along out-edges from the center TreeDecomposition finds. Nodes not
   * reachable from it keep their previous map value.
   */
  private static void fillSubtreeSizes(Graph g,
                                       NodeMap subTreeSizeMap) {
    Node minCenter = TreeDecomposition.findCenter(g);
    computeSubtreeSize
        (minCenter, subTreeSizeMap);
  }

  /**
   * Recursive sum along out-edges: a leaf gives 1, and a node with two leaf children gives 3. A
   * cycle reachable from n would never end the recursion.
   */
  private static int computeSubtreeSize(Node n,
                                        NodeMap subTreeSizeMap) {
    int subTreeSize = 1;
    for (Edge ce = n.firstOutEdge(); ce != null; ce = ce.nextOutEdge()) {
      subTreeSize += computeSubtreeSize(ce.target(),
                                        subTreeSizeMap);
    }
    subTreeSizeMap.setInt(n, subTreeSize);
    return subTreeSize;
  }

  private static void computeReachCounts(Graph g,
                                         NodeMap data) {
    // Copies g into a fresh graph node for node and edge for edge, then makes the copy acyclic
    // with Cycles.makeAcyclic before counting.
    Graph d = new Graph(); // workhorse
    NodeMap gToD = g.createNodeMap();
    NodeMap dToG = d.createNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Node dNode = d.createNode();
      gToD.set(node, dNode);
      dToG.set(node, dNode);
    }
    for (EdgeCursor ecx = g.edges(); ecx.ok(); ecx.next()) {
      Edge edge = ecx.edge();
      d.createEdge((Node) gToD.get(edge.source()), (Node) gToD.
                          get(edge.target()));
    }
    // now ensure that d does not have any cycles
    Cycles.makeAcyclic(d);
    int freeNodes = 0;
    // prepare bookkeping data
    NodeMap pointer = d.createNodeMap();
    for (NodeCursor nc2 = d.nodes(); nc2.ok(); nc2.next()) {
      pointer.setInt(nc2.node(), -1);
    }
    // traverse nodes of d and associate their informational value
    for (NodeCursor nc2 = d.nodes(); nc2.ok(); nc2.next()) {
      final Node root = nc2.node();
      int nodAm = root.index();
      int count = root.outDegree() + 0;
      for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final Node own = e.target();
        pointer.setInt(own, root.index());
      }
      for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final Node tar = e.target();
        for (Edge f = root.firstInEdge(); f != null; f = e.nextIn()) {
          final Node own = f.source();
          if (pointer.getInt(own) != nodAm) {
            pointer.setInt(own, nodAm);
            count++;
          }
        }
      }
      // double count set union, assign counter to result set
      data.setInt(dToG.get(root), count);
    }
  }

  /**
   * Impact score used by orderNodes. It first counts the distinct nodes reachable forward from n
   * and its free group siblings. It then walks backwards from every reached or visited node,
   * through nodes not yet reached or visited, and adds what each walk finds. Each walk adds its
   * results to the exclusion set, so a predecessor is counted only once.
   */
  int countNewNodes(Graph g, Node n, boolean[] visitedNodes) {
    int res = 0;
    boolean[] reachedNodes = new boolean[g.nodeCount()];
    NodeQueue nq = collectFreeSuccessors(g, n, visitedNodes);
    for (NodeCursor nc = nq.nodes(); nc.ok(); nc.next()) {
      res += markReachable(nc.node(), reachedNodes);
    }
    // done with instant neighbors
    // continue with tree contractions of children
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node last = nc.node();
      if (visitedNodes[last.index()]) {
        reachedNodes[last.index()] = true;
      }
    }
    boolean[] visitedOrReachedNodes = new boolean[g.nodeCount()];
    for (int i = 0; i < reachedNodes.length; i++) {
      visitedOrReachedNodes[i] = visitedNodes[i] || reachedNodes[i];
    }
    boolean[] newReachedNodes = new boolean[g.nodeCount()];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node last = nc.node();
      if (!reachedNodes[last.index()]) {
        continue;
      }
      res +=
          markReachableExcluding(last, visitedOrReachedNodes,
                                 newReachedNodes);
      for (int i = 0; i < newReachedNodes.length; i++) {
        visitedOrReachedNodes[i] = visitedOrReachedNodes[i] ||
            newReachedNodes[i];
      }
    }
    return res;
  }

  /**
   * Returns only current unless a source-group map exists and current has exactly one in-edge.
   * Siblings qualify when their edge from that parent carries an identical (==) group value and
   * they are not yet visited.
   */
  private NodeQueue collectFreeSuccessors(Graph g, Node current,
                                          boolean[] visitedNodes) {
    // the node itself plus its unvisited siblings that share the group
    // of its only incoming edge
    NodeQueue nq = new NodeQueue(current);
    DataMap groupingSupport = g.
        getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    if (groupingSupport != null && current.inDegree() == 1) {
      Edge comingIn = current.firstInEdge();
      Object groupingID = groupingSupport.get(comingIn);
      Node parent = comingIn.source();
      for (Edge descending = parent.firstOutEdge(); descending != null;
           descending = descending.nextOutEdge()) {
        if (descending != comingIn &&
            groupingSupport.get(descending) == groupingID &&
            !visitedNodes[descending.target().index()]) {
          nq.add(descending.target());
        }
      }
    }
    return nq;
  }

  /**
   * Forward depth-first walk that returns how many nodes it newly marks. Already marked nodes
   * contribute nothing, so shared reachedNodes arrays make counts across calls disjoint.
   */
  private int markReachable(Node n, boolean[] reachedNodes) {
    int res = 0;
    if (!reachedNodes[n.index()]) {
      res++;
      reachedNodes[n.index()] = true;
    }
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      Node tar = e.target();
      if (!reachedNodes[tar.index()]) {
        res += markReachable(tar, reachedNodes);
      }
    }
    return res;
  }

  /**
   * Backward walk over in-edges that never enters excluded or already reached nodes, returning the
   * number newly marked.
   */
  private int markReachableExcluding(Node n,
                                     boolean[] excludedNodes,
                                     boolean[] reachedNodes) {
    int res = 0;
    if (!reachedNodes[n.index()]) {
      res++;
      reachedNodes[n.index()] = true;
    }
    for (Edge e = n.firstInEdge(); e != null; e = e.nextIn()) {
      Node tar = e.source();
      if (!excludedNodes[tar.index()] && !reachedNodes[tar.index()]) {
        res += markReachableExcluding(tar, excludedNodes,
                                      reachedNodes);
      }
    }
    return res;
  }

  /**
   * Topological order by in-degree counting. A node enters nzero when its count of unprocessed
   * predecessors reaches zero, and only nodes that get there receive a layer. Each chosen node
   * gets the next layer number.
   */
  private void orderNodes(Graph g, NodeMap output,
                          Node origin) {
    int[] counts = new int[g.nodeCount()];
    NodeQueue nzero = new NodeQueue();
    boolean[] alreadVisitedNodes = new boolean[g.nodeCount()];
    int highestActivationLayer = 0;
    NodeCursor nc0 = g.nodes();
    for (; nc0.ok(); nc0.next()) {
      Node an = nc0.node();
      int cnt = an.inDegree();
      counts[an.index()] = cnt;
      if (cnt == 0) {
        nzero.add(an);
      }
    }
    while (!nzero.isEmpty()) {
      // pick the free node with the smallest impact
      ChainNode best = null;
      final int stride = Integer.MAX_VALUE;
      int bestImpact = stride;
      // Picks the smallest score, and the strict < keeps the earliest candidate on ties.
      // Subtracting nodeCount favours nodes for which causesCycle holds. With 10 nodes, such a
      // node scoring 4 becomes -6 and beats one scoring 2.
      for (ChainNode last = nzero.firstCell();
           last != null; last = last.next()) {
        Node vay = (Node) last.getInfo();
        int dim = countNewNodes(g, vay, alreadVisitedNodes);
        if (causesCycle(g, vay, alreadVisitedNodes, origin)) {
          dim -= g.nodeCount();
        }
        if (dim < bestImpact) {
          bestImpact = dim;
          best = last;
        }
      }
      final Node next = (Node) best.getInfo();
      nzero.removeCell(best);
      int fc = next.index();
      for (Edge e = next.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        counts[e.target().index()]--;
        if (counts[e.target().index()] == 0) {
          nzero.add(e.target());
        }
      }
      // mark this node as visited
      alreadVisitedNodes[next.index()] = true;
      // now output the node layer association
      output.setInt(next, highestActivationLayer++);
    }

  }

  /**
   * True when bim is an unvisited ancestor, reached backwards through unvisited nodes, of an
   * unvisited target of some edge that leaves the visited set. Edges leaving springWise are
   * ignored.
   */
  private boolean causesCycle(Graph g, Node bim,
                              boolean[] alreadyVisitedNodes,
                              Node springWise) {
    for (EdgeCursor ecx = g.edges(); ecx.ok(); ecx.next()) {
      Edge edge = ecx.edge();
      if (edge.source() == springWise) {
        continue;
      }
      if (alreadyVisitedNodes[edge.source().index()] &&
          !alreadyVisitedNodes[edge.target().index()]) {
        Node n = edge.target();
        boolean[] excludedNodes =
            new boolean[g.nodeCount()];
        markReachableExcluding(n, alreadyVisitedNodes,
                               excludedNodes);
        if (excludedNodes[bim.index()]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mirror of the upward sweep in assignLayers. Nodes are handled from the highest layer down, and
   * each moves toward one above its lowest successor's layer. Nodes without out-edges keep
   * minIncomingLayer at Integer.MAX_VALUE and never move.
   */
  private void assignLayersBounded(Graph graph,
                                   final NodeMap layerMap,
                                   int layerCount,
                                   Node root) {
    Comparator nodeComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        int layerIdentifier1 = layerMap.getInt(o1);
        int layerIdentifier2 = layerMap.getInt(o2);
        int rv = layerIdentifier2 - layerIdentifier1;
        return rv;
      }
    };
    NodeQueue q = new NodeQueue(graph.getNodeArray());
    q.sort(nodeComparator);
    DataMap sxMap = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    DataMap txMap = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
    while (!q.isEmpty()) {
      Node node = q.pop();
      int layerIdentifier = layerMap.getInt(node);
      int[] layerLoad = new int[layerCount];
      NodeCursor nc1 = graph.nodes();
      for (; nc1.ok(); nc1.next()) {
        layerLoad[layerMap.getInt(nc1.node())]++;
      }
      // count the edges between different groups that cross each layer
      EdgeCursor ecx = graph.edges();
      for (; ecx.ok(); ecx.next()) {
        Edge ed = ecx.edge();
        if (ed.source() == root) {
          continue;
        }
        if (sxMap == null || txMap == null ||
            (sxMap.get(ed) != txMap.get(ed) &&
             (sxMap.get(ed) == null || !sxMap.get(ed).equals(txMap.get(ed))))) {
          int minP = Math.min(layerMap.getInt(ed.source()), layerMap.getInt(ed.target())) + 1;
          int maxP = Math.max(layerMap.getInt(ed.source()), layerMap.getInt(ed.target())) - 1;
          for (int i = minP; i <= maxP; i++) {
            layerLoad[i]++;
          }
        }
      }
      Map groupMap = new HashMap();
      computeSpanBounds(graph, layerMap, groupMap);
      Iterator git = groupMap.entrySet().iterator();
      while (git.hasNext()) {
        Map.Entry groupEntry = (Map.Entry) git.next();
        int[] value = (int[]) groupEntry.getValue();
        int minLayer = value[0];
        int maxLayer = value[1];
        for (int i = minLayer; i <= maxLayer; i++) {
          layerLoad[i]++;
        }
      }
      int threshold = getThreshold();
      final int limitDimension = Integer.MAX_VALUE;
      int minIncomingLayer = limitDimension;
      // search for outgoing edges, get the minimum target layer
      for (Edge comingIn = node.firstOutEdge(); comingIn != null;
           comingIn = comingIn.nextOutEdge()) {
        minIncomingLayer = Math.
            min(layerMap.getInt(comingIn.target()),
                minIncomingLayer);
      }
      if (minIncomingLayer < limitDimension) {
        // move the node down while the layers below it are not too full
        for (int i = layerIdentifier + 1; i < minIncomingLayer; i++) {
          // Stops only when the layer's load reaches the threshold and hasSharedChild holds.
          // Otherwise the node moves on to layer i.
          if (layerLoad[i] >= threshold &&
              (layerLoad[i] < threshold ||
               hasSharedChild(node, layerMap, root)
                  )
              ) {
            break;
          }
          layerMap.setInt(node, i);
        }
      }
    }
  }

  /**
   * Sorts nodes by layer and subtracts the accumulated gaps so the layers become 0, 1, 2 and so on
   * with no empty layers. Sorted layers [2, 2, 5, 6, 9] become [0, 0, 1, 2, 3] and the method
   * returns 4. An empty graph returns 0.
   */
  private int compactLayers(Graph graph, DataMap dataMap, DataAcceptor layerMap) {
    if (graph.isEmpty()) {
      return 0;
    }
    Node[] nodeArray = graph.getNodeArray();
    Arrays.sort(nodeArray, Comparators.byValue(dataMap));
    int lastLayerPosition = dataMap.getInt(nodeArray[0]);
    int virtualCompactLayers = lastLayerPosition;
    // double compact mapping because a layer may contain more than one
    // node, each of them contributing to the same "out" layor
    for (int i = 0; i < nodeArray.length; i++) {
      final int iLayer = dataMap.getInt(nodeArray[i]);
      if (iLayer - lastLayerPosition > 1) {
        // virtualCompactLayers starts at the lowest layer, so the first node maps to 0. Each gap
        // wider than one adds its missing layers to it.
        virtualCompactLayers += iLayer - lastLayerPosition - 1;
      }
      int prevPosition = iLayer - virtualCompactLayers;
      layerMap.setInt(nodeArray[i], prevPosition);
      lastLayerPosition = iLayer;
    }
    return lastLayerPosition - virtualCompactLayers + 1;
  }

  /**
   * Both branches write resultMap and return the number of layers.
   */
  public int computeRoute(LayoutGraph g, NodeMap resultMap, EdgeList edgeList) {
    if (iterative) {
      return assignLayers(g, resultMap, edgeList);
    } else {
      return layoutIterative(g, resultMap, edgeList);
    }
  }

  /**
   * One forward pass, then reversed passes repeated while the count strictly falls. Counts 7, 5, 5
   * stop with 5. The counts are positive and must fall each round, so the loop ends.
   */
  private int layoutIterative(LayoutGraph g, NodeMap resultMap, EdgeList edgeList) {
    int oldD = layoutPass(g, resultMap, edgeList, false);
    int d = layoutPass(g, resultMap, edgeList, true);
    while (oldD > d) {
      oldD = d;
      d = layoutPass(g, resultMap, edgeList, true);
    }
    return d;
  }

  /**
   * With reversed false, layers start from a topological order. With reversed true, they start
   * from resultMap's values left by the previous pass. Unlike assignLayers, nothing is compacted
   * here, so empty layers may remain in the result.
   */
  public int layoutPass(LayoutGraph g, NodeMap resultMap, EdgeList edgeList,
                        boolean reversed) {
    int d = 0;
    GraphTransaction gt = new GraphTransaction(g);
    GroupingSupport groupingSupport = (GroupingSupport) g.
        getDataMap("groupingSupport").get(g);
    {
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        if (groupingSupport.isGroupNode(node)) {
          gt.hide(node);
        }
      }
    }
    //use extra edges to determine source and sink
    EdgeMap wt = EdgeValuesFactory.createEdgeMap(new HashMap());
    final Node nw = g.createNode();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (node == nw) {
        continue;
      }
      if (node.inDegree() == 0) {
        // Marks each edge added from the temporary node nw in wt.
        wt.setBool(g.createEdge(nw, node), true);
      }
    }
    GraphTransaction cycleGt = new GraphTransaction(g);
    // Cycle edges are hidden in their own transaction, and collapseGroups then hides
    // non-spanning-tree edges into gt. Subtree sizes are therefore computed on the remaining tree
    // before gt's edges are shown again.
    cycleGt.hideEdges(BccComputer.findCycleEdges(g).edges());
    collapseGroups(g, gt);
    NodeMap pMap = EdgeValuesFactory.createIntNodeMap(new int[g.nodeCount()]);
    fillSubtreeSizes (g, pMap);
    // Installs a comparator on the edges' target values in pMap, the subtree sizes just computed.
    g.setComparators(null, Comparators.byTargetValue(pMap));
    gt.unhideEdges();
    final NodeMap layerMap = resultMap;
    if (!reversed) {
      // Layers 0 to n-1 follow the topological order, one node per layer.
      NodeQueue nqx = GraphAlgorithms.topologicalOrder(g);
      for (NodeCursor nc1 = nqx.nodes(); nc1.ok(); nc1.next()) {
        layerMap.setInt(nc1.node(), d++);
      }
    }
    else {
      // Setting nw to -1 and then adding one to every node puts nw at 0 and shifts the rest up by
      // one. d becomes the highest layer plus one, so layerLoad covers every index.
      layerMap.setInt(nw, -1);
      d = 0;
      for (NodeCursor nc7 = g.nodes(); nc7.ok(); nc7.next()) {
        layerMap.setInt(nc7.node(), layerMap.getInt(nc7.node()) + 1);
        d = Math.max(d, layerMap.getInt(nc7.node()));
      }
      d++;
    }

    NodeMap baseLayerMap = EdgeValuesFactory.createIntNodeMap(
        new int[g.nodeCount()]);
    for (NodeCursor nc8 = g.nodes(); nc8.ok(); nc8.next()) {
      propagateLayer(baseLayerMap, nc8.node(), layerMap);
    }
    // if this value is currently at a layer higher than its
    // predecessors (not necessarily in immediate succession of layers), place it
    // to the next possible layer
    final Comparator nodeComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        int value1 = layerMap.getInt(o1);
        int value2 = layerMap.getInt(o2);
        int rv = value1 - value2;
        if (rv == 0) {
          rv = pMap.getInt(o1) - pMap.getInt(o2);
        }
        return rv;
      }
    };
    NodeQueue q = new NodeQueue(g.getNodeArray());
    q.sort(nodeComparator);
    DataMap sxMap = g.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    DataMap txMap = g.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
    while (!q.isEmpty()) {
      Node node = q.pop();
      int layerIdentifier = layerMap.getInt(node);
      int[] layerLoad = new int[d];
      NodeCursor nc1 = g.nodes();
      for (; nc1.ok(); nc1.next()) {
        layerLoad[layerMap.getInt(nc1.node())]++;
      }
      // count the edges between different groups that cross each layer
      EdgeCursor ecx = g.edges();
      for (; ecx.ok(); ecx.next()) {
        Edge ed = ecx.edge();
        if (ed.source() == nw) {
          continue;
        }
        if (sxMap == null || txMap == null ||
            (sxMap.get(ed) != txMap.get(ed) &&
             (sxMap.get(ed) == null || !sxMap.get(ed).equals(txMap.get(ed))))) {
          int minP = Math.min(layerMap.getInt(ed.source()), layerMap.getInt(ed.target())) + 1;
          int maxP = Math.max(layerMap.getInt(ed.source()), layerMap.getInt(ed.target())) - 1;
          for (int i = minP; i <= maxP; i++) {
            layerLoad[i]++;
          }
        }
      }
      Map groupMap = new HashMap();
      computeSpanBounds(g, layerMap, groupMap);
      Iterator git = groupMap.entrySet().iterator();
      while (git.hasNext()) {
        Map.Entry groupEntry = (Map.Entry) git.next();
        int[] value = (int[]) groupEntry.getValue();
        int minLayer = value[0];
        int maxLayer = value[1];
        for (int i = minLayer; i <= maxLayer; i++) {
          layerLoad[i]++;
        }
      }
      int threshold = getThreshold();
      int startLayer = -1;
      // search for incoming edges, get the maximum depth
      for (Edge comingIn = node.firstInEdge(); comingIn != null;
           comingIn = comingIn.nextIn()) {
        startLayer = Math.
            max(layerMap.getInt(comingIn.source()),
                startLayer);
      }

      // Same upward move as in assignLayers, with nw in the role of the root.
      for (int i = layerIdentifier - 1; i > startLayer; i--) {
        if (layerLoad[i] >= threshold &&
            (layerLoad[i] < threshold ||
             hasSharedParent(node, layerMap, nw)
                )) {
          break;
        }
        layerMap.setInt(node, i);
      }
    }
    int maxD = 0;
    if (nw != null) {
      // Dropping nw and subtracting one undoes the shift made for it.
      g.removeNode(nw);
      for (NodeCursor nc2 = g.nodes(); nc2.ok(); nc2.next()) {
        Node node = nc2.node();
        layerMap.setInt(node, layerMap.getInt(node) - 1);
      }
    }
    // Restores the two transactions in the reverse of the order they hid things.
    cycleGt.restore();
    gt.restore();
    for (NodeCursor nc2 = g.nodes(); nc2.ok(); nc2.next()) {
      maxD = Math.max(maxD, layerMap.getInt(nc2.node()));
    }
    return maxD + 1;
  }

  /**
   * True when at least threshold nodes sit exactly in layer thislayer.
   */
  private boolean hasAtLeastCount(Graph graph, DataMap lmap, int thislayer,
                                  int threshold) {
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (lmap.getInt(nc.node()) == thislayer) {
        count++;
      }
    }
    return count >= threshold;
  }

}
