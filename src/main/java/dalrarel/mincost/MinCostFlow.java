/*
 * Computes a minimum-cost flow with lower and upper arc capacities, arc costs and node supplies by
 * capacity scaling. setup copies the maps into index-based arrays. solve then adds high-cost
 * artificial arcs through the first node and removes lower bounds and negative costs. For halving
 * values of delta it saturates arcs by reduced cost and sends excess along Dijkstra paths from
 * findPath, which share dist, potential, the heap and pathNodes with it through fields. Finally
 * the graph is restored, results are written out and, in debug mode, noNegativeCycle checks the
 * residual network.
 */
package dalrarel.mincost;

import dalrarel.core.base.BoundsException;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.util.Stopwatch;
import dalrarel.graph.util.queue.NodeQueue;
import dalrarel.graphalgo.FlowSearch;

public class MinCostFlow {

  private Graph net;
  private int[] lowerCap;
  private int[] upperCap;
  private int[] cost;
  private int[] supply;
  /**
   * Distances from the current search start, Integer.MAX_VALUE meaning not reached; reused by
   * findPath and noNegativeCycle.
   */
  private int[] dist;
  /**
   * Node potentials kept across all scaling phases; findPath changes them and solve reports them.
   */
  private int[] potential;
  private int[] flow;
  private int arcCount;
  private int nodeCount;
  /**
   * One more than the sum of positive supplies, used in place of any upper capacity of
   * Integer.MAX_VALUE; supplies 3, 4, -7 give 8.
   */
  private int infCap;
  private Stats stats = new Stats();
  private boolean debug = false;
  private boolean strict = true;
  private Heap heap;
  /**
   * One heap entry per node, by node index, created in setup and reused by every search.
   */
  private HeapEntry[] nodes;
  /**
   * Nodes in the order findPath extracted them, pathLen of them valid; only these get new
   * potentials.
   */
  private int[] pathNodes;
  private int pathLen;

  public MinCostFlow() {
  }

  public String getStats() {
    return stats.toString();
  }

  public void setDebug(boolean val) {
    this.debug = val;
  }

  public void disableStrict(NodeQueue nodeQueue) {
    this.strict = false;
  }

  /**
   * Returns the sum of flow times cost over the real arcs, lower bounds included, and writes flows
   * to flowMap and, if potentialMap is not null, potentials. Artificial arcs and arc reversals
   * made during the run are undone before the infeasibility exception or the return.
   */
  public int solve(Graph net, DataMap lowerCaps, DataMap upperCaps, DataMap costs,
                   DataMap supplies, EdgeMap flowMap, NodeMap potentialMap) {
    stats.reset();

    setup(net, lowerCaps, upperCaps, costs, supplies);

    // determine maximum cost and maximum capacity
    int maxcost = 0;
    int maxcap = 0;
    for (EdgeCursor ec = net.edges(); ec.ok(); ec.next()) {
      int i = ec.edge().index();
      int tmp = Math.abs(cost[i]);
      if (tmp > maxcost) maxcost = tmp;
      if (upperCap[i] > maxcap) maxcap = upperCap[i];
    }
    // Guards maxPathCost = maxcost * nodeCount; with maxcost 100 and 5 nodes the artificial arc
    // cost is 500, above the cost of any path of at most nodeCount - 1 real arcs.
    if (Integer.MAX_VALUE / nodeCount < maxcost) {
      throw new RuntimeException("Internal error: maxPathCost overflow!");
    }
    int maxPathCost = maxcost * nodeCount;

    // insert artificial arcs
    EdgeList artificialEdges = new EdgeList();
    // Every other node gets an arc to and from the first node, so any supply has some route to any
    // demand.
    Node terminal = net.firstNode();
    for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (n != terminal) {
        artificialEdges.add(net.createEdge(n, terminal));
        artificialEdges.add(net.createEdge(terminal, n));
      }
    }

    // Recounted after the artificial arcs so the working arrays below cover them too.
    arcCount = net.edgeCount();
    potential = new int[nodeCount];
    flow = new int[arcCount];
    int[] excess = new int[nodeCount];
    Edge[] pred = new Edge[nodeCount];

    int[] cap = new int[arcCount];
    int[] resCost = new int[arcCount];
    int[] resCap = new int[arcCount];

    // set excess values of the vertices
    for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
      int i = nc.node().index();
      int sup = supply[i];
      // maxcap also takes the largest absolute supply, which feeds the starting delta.
      maxcap = Math.abs(sup) > maxcap ? Math.abs(sup) : maxcap;
      excess[i] = sup;
    }

    // determine initial values for artificial arcs
    for (EdgeCursor ec = artificialEdges.edges(); ec.ok(); ec.next()) {
      int i = ec.edge().index();
      // Integer.MAX_VALUE in cap marks an arc as artificial; the next loop relies on that mark to
      // skip it.
      cap[i] = Integer.MAX_VALUE;
      resCost[i] = maxPathCost;
      resCap[i] = Integer.MAX_VALUE;
    }

    // determine initial values for "normal" arcs
    EdgeList negativeArcs = new EdgeList();
    for (EdgeCursor ec = net.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      int u = e.source().index();
      int v = e.target().index();
      // artificial arcs keep their initial values
      if (cap[i] != Integer.MAX_VALUE) {
        cap[i] = upperCap[i];
        resCost[i] = cost[i];
        // The lower bound is treated as already sent: lower 2, upper 5 on u->v leaves cap 3,
        // excess[u] down 2 and excess[v] up 2.
        int tmp = lowerCap[i];
        if (tmp != 0) {
          excess[u] -= tmp;
          excess[v] += tmp;
          cap[i] -= tmp;
        }
        resCap[i] = cap[i];
        // A negative-cost arc is taken as saturated and turned around with positive cost; cost -4,
        // cap 3 on u->v moves 3 from u's excess to v's and leaves v->u with cost 4 and residual 3.
        if (resCost[i] < 0) {
          negativeArcs.add(e);
          excess[u] -= cap[i];
          excess[v] += cap[i];
          resCost[i] = -resCost[i];
          net.reverseEdge(e);
        }
      }
    }

    int delta = 1;
    // delta starts as the smallest power of two above maxcap * arcCount / nodeCount^2; maxcap 10,
    // 12 arcs and 3 nodes give 120 / 9 = 13 and delta 16.
    int largeCostVal = (maxcap * arcCount / (nodeCount * nodeCount));
    while (largeCostVal >= delta) delta = delta << 1;

    while (delta > 0) {
      stats.scalings++;

      // saturate all admissible arcs
      for (EdgeCursor ec = net.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int i = e.index();
        int u = e.source().index();
        int v = e.target().index();
        // With reduced cost under the current potentials, an arc is saturated whole when at least
        // delta is free and the cost is negative, and emptied whole when it carries at least delta
        // and the cost is positive.
        int currentRedCost = resCost[i] + potential[u] - potential[v];

        if (resCap[i] >= delta && currentRedCost < 0) {
          excess[v] += resCap[i];
          excess[u] -= resCap[i];
          flow[i] = cap[i];
          resCap[i] = 0;
        } else if (flow[i] >= delta && currentRedCost > 0) {
          excess[u] += flow[i];
          excess[v] -= flow[i];
          flow[i] = 0;
          resCap[i] = cap[i];
        }
      }

      // adjust vertex potentials
      for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        int v = n.index();
        // A node keeps sending until its excess falls below delta or findPath reaches no node with
        // a deficit of at least delta; augmentations also counts that final failed search.
        while (excess[v] >= delta) {
          stats.augmentations++;
          Node w = findPath(n, delta, resCost, resCap, flow, excess, pred);
          if (w != null) {
            int w_num = w.index();
            // Amount sent is the least of the start's excess, each arc's residual and the end's
            // deficit; excess 7, residuals 5 and 9, deficit 4 give 4.
            int tmp2 = excess[v];
            Node x = w;
            // Walks pred back from w; an arc reached at its target was used forward and limited by
            // resCap, one reached at its source was used backward and limited by its flow.
            while (x != n) {
              Edge e = pred[x.index()];
              int tmp;
              if (x == e.target()) {
                tmp = resCap[e.index()];
                x = e.source();
              } else {
                tmp = flow[e.index()];
                x = e.target();
              }
              tmp2 = tmp2 < tmp ? tmp2 : tmp;
            }
            tmp2 = tmp2 <= -excess[w_num] ? tmp2 : -excess[w_num];
            Node y = w;
            // Second walk applies the amount to the same arcs, keeping flow and resCap in step.
            while (y != n) {
              Edge e = pred[y.index()];
              int i = e.index();
              if (y == e.target()) {
                flow[i] += tmp2;
                resCap[i] -= tmp2;
                y = e.source();
              } else {
                flow[i] -= tmp2;
                resCap[i] += tmp2;
                y = e.target();
              }
            }
            excess[v] -= tmp2;
            excess[w_num] += tmp2;
          } else break;
        }
      }
      // Halving to zero ends the loop after the delta 1 phase.
      delta = delta >> 1;
    }

    // reverse arcs from negativeArcs set
    for (EdgeCursor ec = negativeArcs.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      // Flow on a turned-around arc is how much of the initial saturation was undone; cap 3 with
      // reversed flow 1 gives real flow 2.
      flow[i] = cap[i] - flow[i];
      net.reverseEdge(e);
    }
    boolean feasible = true;
    // Flow left on any artificial arc means the real arcs could not meet the supplies.
    for (EdgeCursor ec = artificialEdges.edges(); ec.ok(); ec.next()) {
      if (flow[ec.edge().index()] != 0) {
        feasible = false;
      }
    }
    for (EdgeCursor ec = artificialEdges.edges(); ec.ok(); ec.next()) {
      net.removeEdge(ec.edge());
    }
    if (!feasible) {
      throw new RuntimeException("Internal error: no feasible flow found!");
    }
    int totalCost = 0;
    // lowerCap and cost were sized before the artificial arcs, so remaining edge indices must fall
    // inside that size; adding lowerCap undoes the earlier shift.
    for (EdgeCursor ec = net.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      flow[i] += lowerCap[i];
      totalCost += flow[i] * cost[i];
      flowMap.setInt(e, flow[i]);
    }

    // Potentials are reported relative to the smallest; {-3, 2, 0} becomes {0, 5, 3}.
    int minPotential = Integer.MAX_VALUE;
    for (int i = 0; i < nodeCount; i++) {
      if (potential[i] < minPotential) minPotential = potential[i];
    }

    if (potentialMap != null) {
      for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        potentialMap.setInt(n, potential[n.index()] - minPotential);
      }
    }

    // Each run marks the nodes it reaches, so later starts cover only parts not yet reached.
    if (debug) {
      int[] checked = new int[nodeCount];
      for (int i = 0; i < nodeCount; i++) {
        if (checked[i] == 0) {
          if (!noNegativeCycle(i, checked)) {
            throw new RuntimeException("Internal error: negative " +
                "cost cycle found!");
          }
        }
      }
    }
    stats.finish();
    return totalCost;
  }

  /**
   * Delegates with the graph's default data map as lower capacities.
   */
  public int solve(Graph mincost, DataMap upperCap, DataMap cost, DataMap supply, EdgeMap flow, NodeMap potential) {
    return solve(mincost, mincost.defaultDataMap(), upperCap, cost, supply, flow, potential);
  }

  /**
   * The value from FlowSearch.pathLength becomes supply at source and demand at target; no other
   * node is set in the new map.
   */
  public int solveBetween(Graph mincost, Node source, Node target, DataMap upperCap, DataMap cost, EdgeMap flow, NodeMap potential) {
    int tmp = FlowSearch.pathLength(mincost, source, target, upperCap, flow);
    NodeMap supply = mincost.createNodeMap();
    supply.setInt(source, tmp);
    supply.setInt(target, -tmp);
    return solve(mincost, upperCap, cost, supply, flow, potential);
  }

  /**
   * Copies the input maps into arrays by node and edge index and sizes the search structures.
   * Throws BoundsException on a negative capacity, a lower bound above the upper, or an infinite
   * lower bound.
   */
  private void setup(Graph net, DataMap lowerCap, DataMap uCap, DataMap cost, DataMap supply) {
    this.net = net;

    arcCount = net.edgeCount();
    nodeCount = net.nodeCount();

    this.lowerCap = new int[arcCount];
    this.upperCap = new int[arcCount];
    this.cost = new int[arcCount];
    this.supply = new int[nodeCount];
    this.dist = new int[nodeCount];
    this.heap = new Heap(nodeCount);
    this.nodes = new HeapEntry[nodeCount];
    this.pathNodes = new int[nodeCount];

    int check = 0;
    infCap = 1;
    EdgeCursor ec;
    for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      int i = n.index();
      nodes[i] = new HeapEntry(n, i);
      this.supply[i] = supply.getInt(n);
      check += this.supply[i];
      if (this.supply[i] > 0) {
        infCap += this.supply[i];
      }
    }

    // An unbalanced total only prints a warning; solving continues.
    if (check != 0) {
      System.err.println("Warning: supply constraint broken!");
    }

    for (ec = net.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.index();
      this.cost[i] = cost.getInt(e);
      // A null lower-capacity map leaves every lower bound at zero.
      if (lowerCap != null) this.lowerCap[i] = lowerCap.getInt(e);
      this.upperCap[i] = uCap.getInt(e);

      if (this.lowerCap[i] < 0 || this.upperCap[i] < 0) {
        throw new BoundsException("found negative capacity");
      } else if (this.lowerCap[i] > this.upperCap[i]) {
        throw new BoundsException("found lCap > uCap");
      } else if (this.upperCap[i] == Integer.MAX_VALUE) {
        this.upperCap[i] = infCap;
        if (this.lowerCap[i] == Integer.MAX_VALUE) {
          throw new BoundsException("found infinite lCap");
        }
      }
    }
  }

  /**
   * Dijkstra from start over arcs with at least delta residual, forward by resCap and backward by
   * flow, lengths adjusted by potentials. Returns the first extracted node with excess at most
   * -delta, or null if none is reachable; pred holds the arc that last improved each node.
   */
  private Node findPath(Node start, int delta, int[] resCost, int[] resCap, int[] flow, int[] excess, Edge[] pred) {
    for (int i = 0; i < nodeCount; i++) {
      dist[i] = Integer.MAX_VALUE;
    }
    Node t = null;
    int s = start.index();
    dist[s] = 0;
    heap.clear();
    heap.insert(0, nodes[s]);
    pathLen = 0;
    while (!heap.isEmpty()) {
      stats.extractMins++;
      HeapEntry h = heap.peek();
      heap.remove(h);
      Node n = h.node;
      int nn = h.index;
      pathNodes[pathLen++] = nn;
      // Checked on extraction, not insertion, so the target is the nearest deficit node by key.
      if (excess[nn] <= -delta) {
        t = n;
        break;
      }
      // Backward moves subtract resCost because they undo flow.
      int tmp = dist[nn] + potential[nn];
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        int i = e.index();
        if (resCap[i] >= delta) {
          int w = e.target().index();
          int len = tmp - potential[w] + resCost[i];
          if (len < dist[w]) {
            // Integer.MAX_VALUE means the node is not yet in the heap this search; otherwise its
            // key is lowered in place.
            if (dist[w] == Integer.MAX_VALUE) heap.insert(len, nodes[w]);
            else heap.updateKey(nodes[w], len);
            dist[w] = len;
            pred[w] = e;
          }
        }
      }

      for (Edge e = n.firstInEdge(); e != null; e = e.nextIn()) {
        int i = e.index();
        if (flow[i] >= delta) {
          Node w = e.source();
          int len = tmp - potential[w.index()] - resCost[i];
          if (len < dist[w.index()]) {
            if (dist[w.index()] == Integer.MAX_VALUE) heap.insert(len, nodes[w.index()]);
            else heap.updateKey(nodes[w.index()], len);
            dist[w.index()] = len;
            pred[w.index()] = e;
          }
        }
      }
    }

    // Each extracted node shifts by dist[v] - dist[t], so dist 2 with dist[t] 5 lowers the
    // potential by 3; nodes never extracted keep theirs.
    if (t != null) {
      int tmp = dist[t.index()];
      for (int i = pathLen - 1; i >= 0; i--) {
        int v = pathNodes[i];
        potential[v] += dist[v] - tmp;
      }
    }
    return t;
  }

  /**
   * Bellman-Ford from start on the final residual network with original costs, arcs usable forward
   * below upperCap and backward while carrying flow. After nodeCount passes it returns false if
   * any arc still relaxes; every reached node is marked in checked.
   */
  private boolean noNegativeCycle(int start, int[] checked) {
    for (int i = 0; i < nodeCount; i++) {
      dist[i] = Integer.MAX_VALUE;
    }
    dist[start] = 0;
    checked[start] = 1;

    EdgeCursor ec;
    for (int i = 0; i <= net.nodeCount() - 1; i++) {
      for (ec = net.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int u = e.source().index();
        int j = e.index();
        int v = e.target().index();
        if (flow[j] < upperCap[j] && dist[u] != Integer.MAX_VALUE) {
          int tmp = dist[u] + cost[j];
          if (dist[v] > tmp) {
            dist[v] = tmp;
            checked[v] = 1;
          }
        }
        if (flow[j] > 0 && dist[v] != Integer.MAX_VALUE) {
          int tmp = dist[v] - cost[j];
          if (dist[u] > tmp) {
            dist[u] = tmp;
            checked[u] = 1;
          }
        }
      }
    }
    for (ec = net.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int j = e.index();
      int u = e.source().index();
      int v = e.target().index();
      if (dist[u] != Integer.MAX_VALUE &&
          flow[j] < upperCap[j] && dist[v] > dist[u] + cost[j]) {
        return false;
      } else if (dist[v] != Integer.MAX_VALUE &&
          flow[j] > 0 && dist[u] > dist[v] - cost[j]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Counters for one solve call: reset starts the timer, finish stores elapsed time for toString.
   */
  private class Stats {
    private String elapsed;
    private Stopwatch timer = new Stopwatch();
    int scalings;
    int augmentations;
    int extractMins;

    public Stats() {
    }

    public void reset() {
      scalings = 0;
      augmentations = 0;
      extractMins = 0;
      elapsed = "0";
      timer.reset();
      timer.start();
    }

    public void finish() {
      elapsed = timer.toString();
    }

    public String toString() {
      return "\nMinCostFlow-Statistics:\n" + "   Time: " + elapsed + "\n" + "   Scalings: " + scalings + "\n" +
          "   Augmentations : " + augmentations + "\n" + "   ExtractMins: " + extractMins;
    }
  }

  /**
   * Binary min-heap stored from slot 1, each entry's heapPos kept in step so updateKey and remove
   * can find it; two extra slots hold the slot-0 sentinel and the copy siftDown writes past the
   * end.
   */
  class Heap {
    private MinCostFlow.HeapEntry[] heap;
    private int elements;

    public Heap(int maxNodes) {
      heap = new HeapEntry[maxNodes + 2];
      elements = 0;
    }

    public void insert(int key, MinCostFlow.HeapEntry item) {
      elements++;
      item.key = key;
      item.heapPos = elements;
      siftUp(elements, item);
    }

    public void clear() {
      for (int i = 1; i <= elements; i++) {
        heap[i] = null;
      }
      elements = 0;
    }

    public void siftUp(int p, MinCostFlow.HeapEntry item) {
      // The item itself sits in slot 0, so once pp reaches 0 the key comparison fails and the loop
      // stops at the root.
      heap[0] = item;
      int pp = p / 2;
      HeapEntry h = heap[pp];
      while (h.key > item.key) {
        heap[p] = h;
        h.heapPos = p;
        p = pp;
        pp = pp >> 1;
        h = heap[pp];
      }
      heap[p] = item;
      item.heapPos = p;
    }

    public void siftDown(int p, MinCostFlow.HeapEntry item) {
      int pp = p << 1;
      heap[elements + 1] = heap[elements];
      while (pp <= elements) {
        MinCostFlow.HeapEntry h = heap[pp];
        if (pp < elements) {
          if (heap[pp + 1].key < h.key) {
            h = heap[++pp];
          }
        }
        if (item.key <= h.key) break;
        heap[p] = h;
        h.heapPos = p;
        p = pp;
        pp = pp << 1;
      }
      heap[p] = item;
      item.heapPos = p;
    }

    /**
     * The last entry fills the removed slot and moves down or up by comparing keys; removing the
     * last entry just drops it.
     */
    public void remove(MinCostFlow.HeapEntry item) {
      HeapEntry h = heap[elements];
      heap[elements] = null;
      elements--;
      if (item != h) {
        if (h.key > item.key) siftDown(item.heapPos, h);
        else siftUp(item.heapPos, h);
      }
    }

    /**
     * Only sifts up, so it serves decreased keys, which is how findPath calls it.
     */
    public void updateKey(MinCostFlow.HeapEntry item, int key) {
      item.key = key;
      siftUp(item.heapPos, item);
    }

    public MinCostFlow.HeapEntry peek() {
      return heap[1];
    }

    public boolean isEmpty() {
      return elements == 0;
    }

    public int size() {
      return elements;
    }
  }

  /**
   * key holds the tentative distance, index the node index, heapPos the slot in Heap's array.
   */
  static class HeapEntry {
    int key;
    Node node;
    int index;
    int heapPos;

    HeapEntry(Node n, int i) {
      node = n;
      index = i;
    }
  }

}
