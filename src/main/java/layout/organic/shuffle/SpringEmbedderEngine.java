package layout.organic.shuffle;

import java.util.Random;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

/**
 * A spring embedder. Stand-in: a plain single-level spring embedder, where the option module
 * (dalrarel.graph.transform.SpringEmbedderLayouter) names a multilevel layout ("GRIP").
 * <p>
 * After an initial placement the nodes move in rounds: in every round each
 * pair of nodes pushes apart with k*k/d and each edge pulls its ends together with d*d/k, where k
 * is the preferred edge length and d the distance of the node centers, or of the node borders
 * when node sizes are used. A node moves along the sum of its forces, but at most by the current
 * temperature. The initial rounds start at a temperature of the initial temperature times a
 * tenth of the preferred edge length and cool down linearly; the final rounds start at a tenth of
 * that and cool down to nothing. Edges become straight lines.
 * <p>
 * The initial placement is random within a square whose side grows with the square root of the
 * node count. The smart initial placement instead puts the nodes in breadth-first order, starting
 * with a node of the largest degree, each at the middle of its placed neighbors plus a random
 * offset of one edge length. In deterministic mode the random numbers are the same in every run.
 */
public class SpringEmbedderEngine extends AbstractLayouter {
  private int preferredEdgeLength = 80;
  private int initialRounds = 20;
  private int finalRounds = 30;
  private int initialTemperature = 10;
  private boolean useNodeSizes = false;
  private boolean deterministic = false;
  private boolean smartInitialPlacement = false;

  public int getPreferredEdgeLength() {
    return preferredEdgeLength;
  }

  public void setPreferredEdgeLength(int preferredEdgeLength) {
    this.preferredEdgeLength = preferredEdgeLength;
  }

  public int getInitialRounds() {
    return initialRounds;
  }

  public void setInitialRounds(int initialRounds) {
    this.initialRounds = initialRounds;
  }

  public int getFinalRounds() {
    return finalRounds;
  }

  public void setFinalRounds(int finalRounds) {
    this.finalRounds = finalRounds;
  }

  public int getInitialTemperature() {
    return initialTemperature;
  }

  public void setInitialTemperature(int initialTemperature) {
    this.initialTemperature = initialTemperature;
  }

  public boolean isUseNodeSizes() {
    return useNodeSizes;
  }

  public void setUseNodeSizes(boolean useNodeSizes) {
    this.useNodeSizes = useNodeSizes;
  }

  public boolean isDeterministic() {
    return deterministic;
  }

  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  public void setSmartInitialPlacement(boolean smartInitialPlacement) {
    this.smartInitialPlacement = smartInitialPlacement;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  public void doLayoutCore(LayoutGraph graph) {
    // Edges are reset before any node moves; only node centers are set later, so edges end as
    // straight lines.
    EdgeLayoutUtils.resetAllEdges(graph);
    // Seed 0 repeats the same sequence each run. Placement, coincident nodes in delta and the
    // smart offsets all draw from this one generator, so changing the order of draws changes the
    // layout.
    Random random = deterministic ? new Random(0L) : new Random();
    Node[] nodes = graph.getNodeArray();
    if (nodes.length == 0) {
      return;
    }
    double[] x = new double[nodes.length];
    double[] y = new double[nodes.length];
    double[] radius = new double[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      // Half the mean of getWidth2 and getHeight2: 40 and 20 give 15. A zero radius makes
      // distances run between centers.
      radius[i] = useNodeSizes ? (graph.getWidth2(nodes[i]) + graph.getHeight2(nodes[i])) / 4.0 : 0.0;
    }
    if (smartInitialPlacement) {
      placeSmart(graph, x, y, random);
    } else {
      // The square grows with the root of the node count: 16 nodes at length 80 give a side of
      // 320.
      double side = Math.sqrt(nodes.length) * preferredEdgeLength;
      for (int i = 0; i < nodes.length; i++) {
        x[i] = random.nextDouble() * side;
        y[i] = random.nextDouble() * side;
      }
    }
    // With the defaults, 10 * 80 / 10 = 80.
    double start = initialTemperature * preferredEdgeLength / 10.0;
    for (int round = 0; round < initialRounds; round++) {
      // Linear cooling, with the defaults 80, 76, ..., 4; it never reaches zero here. With zero
      // rounds the body never runs, so nothing divides by zero.
      runRound(graph, x, y, radius, random, start * (initialRounds - round) / initialRounds);
    }
    for (int round = 0; round < finalRounds; round++) {
      // Starts at a tenth of start and cools towards zero: with the defaults, 8 down to 8 / 30,
      // about 0.27.
      runRound(graph, x, y, radius, random, start / 10.0 * (finalRounds - round) / finalRounds);
    }
    // Written back by array position, while placeSmart and runRound index by Node.index(); the two
    // orders must agree.
    for (int i = 0; i < nodes.length; i++) {
      graph.setCenter(nodes[i], x[i], y[i]);
    }
  }

  /**
   * Breadth-first placement at the middle of the placed neighbors, one component after the other.
   */
  private void placeSmart(LayoutGraph graph, double[] x, double[] y, Random random) {
    boolean[] placed = new boolean[graph.nodeCount()];
    int count = 0;
    // One pass per connected component: a start node, then everything reached from it
    // breadth-first.
    while (count < placed.length) {
      Node start = null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // The strict comparison keeps the first unplaced node of largest degree in cursor order.
        if (!placed[v.index()] && (start == null || v.degree() > start.degree())) {
          start = v;
        }
      }
      double spread = Math.sqrt(placed.length) * preferredEdgeLength;
      // The first component starts at the origin, later ones at a random point in a square of side
      // sqrt(n) * length.
      x[start.index()] = count == 0 ? 0.0 : random.nextDouble() * spread;
      y[start.index()] = count == 0 ? 0.0 : random.nextDouble() * spread;
      placed[start.index()] = true;
      count++;
      NodeQueue queue = new NodeQueue();
      queue.add(start);
      while (!queue.isEmpty()) {
        Node v = queue.pop();
        for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
          Node w = nc.node();
          if (placed[w.index()]) {
            continue;
          }
          double sx = 0.0;
          double sy = 0.0;
          int n = 0;
          for (NodeCursor nn = w.neighbors(); nn.ok(); nn.next()) {
            // n ends at least 1: v, which reached w, is already placed.
            if (placed[nn.node().index()]) {
              sx += x[nn.node().index()];
              sy += y[nn.node().index()];
              n++;
            }
          }
          double angle = random.nextDouble() * 2.0 * Math.PI;
          // Exactly one edge length from the middle of the placed neighbors, in a random
          // direction.
          x[w.index()] = sx / n + Math.cos(angle) * preferredEdgeLength;
          y[w.index()] = sy / n + Math.sin(angle) * preferredEdgeLength;
          placed[w.index()] = true;
          count++;
          queue.add(w);
        }
      }
    }
  }

  /**
   * One round: the forces on every node, then every node moves by at most the temperature.
   */
  private void runRound(LayoutGraph graph, double[] x, double[] y, double[] radius, Random random,
      double temperature) {
    int n = x.length;
    double k = preferredEdgeLength;
    double[] fx = new double[n];
    double[] fy = new double[n];
    for (int i = 0; i < n; i++) {
      // Each pair once, with equal and opposite pushes; the cost per round is quadratic in the
      // node count.
      for (int j = i + 1; j < n; j++) {
        double[] d = delta(x, y, radius, i, j, random);
        double f = k * k / d[2];
        // d points from i to j, so subtracting moves i away from j.
        fx[i] -= d[0] * f;
        fy[i] -= d[1] * f;
        fx[j] += d[0] * f;
        fy[j] += d[1] * f;
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int i = e.source().index();
      int j = e.target().index();
      // A self-loop would pull a node towards itself.
      if (i == j) {
        continue;
      }
      double[] d = delta(x, y, radius, i, j, random);
      // At d = k the pull k equals the push k * k / k, so two joined nodes alone settle one edge
      // length apart. Parallel edges each pull.
      double f = d[2] * d[2] / k;
      fx[i] += d[0] * f;
      fy[i] += d[1] * f;
      fx[j] -= d[0] * f;
      fy[j] -= d[1] * f;
    }
    for (int i = 0; i < n; i++) {
      double length = Math.sqrt(fx[i] * fx[i] + fy[i] * fy[i]);
      // A zero force leaves the node in place and avoids dividing by zero.
      if (length > 0.0) {
        double step = Math.min(length, temperature);
        x[i] += fx[i] / length * step;
        y[i] += fy[i] / length * step;
      }
    }
  }

  /**
   * The unit vector from node i to node j and the distance between them, at least a hundredth of
   * the preferred edge length. Nodes on the same spot get a random direction.
   */
  private double[] delta(double[] x, double[] y, double[] radius, int i, int j, Random random) {
    double dx = x[j] - x[i];
    double dy = y[j] - y[i];
    double d = Math.sqrt(dx * dx + dy * dy);
    // Nodes on nearly the same spot get a random unit direction and distance 1, keeping the forces
    // finite.
    if (d < 1.0E-6) {
      double angle = random.nextDouble() * 2.0 * Math.PI;
      dx = Math.cos(angle);
      dy = Math.sin(angle);
      d = 1.0;
    } else {
      dx /= d;
      dy /= d;
    }
    // Negative when the nodes overlap.
    double free = d - radius[i] - radius[j];
    // The floor bounds the push: at length 80 the distance is at least 0.8 and the push at most
    // 6400 / 0.8 = 8000.
    return new double[] {dx, dy, Math.max(free, 0.01 * preferredEdgeLength)};
  }
}
