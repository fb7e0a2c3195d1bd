package dalrarel.layout.orthogonal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeQueue;

/**
 * Planarizes a graph along a node order: the nodes lie on a line in that order and every edge is
 * drawn as an arc on one of the two sides of the line, the left or the right one. Two arcs on one
 * side cross when their ends interleave, so each side takes only arcs that do not interleave.
 * Arcs are given a side in order of their cost (highest first) and then of their length
 * (shortest first), each on the side a two-colouring of the interleaving arcs prefers; an arc that
 * fits on neither side is hidden: it is taken out of the graph. Self-loops get no side; they cross
 * nothing. Of parallel edges between neighbours in the order, only one is drawn on the left side,
 * so that the edge drawn along the line between them can lie innermost at both ends.
 */
public class Planarization {
    private Graph graph;
    private DataMap costModel;
    private ArrayList leftEdges = new ArrayList();
    private ArrayList rightEdges = new ArrayList();
    private EdgeList hiddenEdges = new EdgeList();

    /**
     * @param costModel an int per edge, the cost of hiding it
     */
    public Planarization(Graph graph, DataMap costModel) {
        this.graph = graph;
        this.costModel = costModel;
    }

    /**
     * Gives every edge a side or hides it. The edges hidden by the previous call are put back into
     * the graph first. The rank of a node (by its index) is its position in the order; the order
     * itself is not read otherwise.
     */
    public void planarize(NodeQueue order, final int[] rank) {
        // Only edges that are out of the graph and whose two ends are still in it are put back. An
        // edge that lost an end is dropped.
        for (EdgeCursor ec = hiddenEdges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.getGraph() == null && e.source().getGraph() == graph
                    && e.target().getGraph() == graph) {
                graph.addEdge(e);
            }
        }
        leftEdges = new ArrayList();
        rightEdges = new ArrayList();
        hiddenEdges = new EdgeList();
        // Index i of this array also indexes cost, sorted and side.
        Edge[] edges = graph.getEdgeArray();
        final int[] cost = new int[edges.length];
        for (int i = 0; i < edges.length; i++) {
            // Without a cost model every edge costs 1, so the order falls to span and index alone.
            cost[i] = costModel == null ? 1 : costModel.getInt(edges[i]);
        }
        Integer[] sorted = new Integer[edges.length];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = Integer.valueOf(i);
        }
        final Edge[] all = edges;
        // Order: higher cost first, then shorter span, then lower index, which makes the order
        // total. Example: costs 3 and 1 put the cost-3 edge first; at equal cost, spans 1 and 4
        // put the span-1 edge first.
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object o1, Object o2) {
                int i1 = ((Integer) o1).intValue();
                int i2 = ((Integer) o2).intValue();
                if (cost[i1] != cost[i2]) {
                    // Costs are compared rather than subtracted, so extreme values cannot
                    // overflow.
                    return cost[i1] > cost[i2] ? -1 : 1;
                }
                int s1 = span(all[i1], rank);
                int s2 = span(all[i2], rank);
                return s1 != s2 ? s1 - s2 : i1 - i2;
            }
        });
        int[] side = preferredSides(edges, sorted, rank);
        java.util.HashSet leftNeighbours = new java.util.HashSet();
        for (int k = 0; k < sorted.length; k++) {
            int i = sorted[k].intValue();
            Edge e = edges[i];
            // Self-loops get no side and are never hidden.
            if (e.isSelfLoop()) {
                continue;
            }
            // Edges between neighbours never interleave, so the colouring always gives them side
            // 0. Here the first of them (by priority) keeps the left side and the rest go right.
            // The lower rank names the pair of neighbours.
            if (span(e, rank) == 1) {
                // of parallel edges between neighbours in the order only one goes left
                int low = Math.min(rank[e.source().index()], rank[e.target().index()]);
                side[i] = leftNeighbours.add(Integer.valueOf(low)) ? 0 : 1;
            }
            ArrayList first = side[i] == 1 ? rightEdges : leftEdges;
            ArrayList second = side[i] == 1 ? leftEdges : rightEdges;
            // The preferred side is tried first, then the other side. Only if both fail is the
            // edge removed from the graph and kept for restoring on the next call.
            if (fits(e, first, rank)) {
                first.add(e);
            } else if (fits(e, second, rank)) {
                second.add(e);
            } else {
                hiddenEdges.add(e);
                graph.removeEdge(e);
            }
        }
    }

    /**
     * Two-colours the edges so that interleaving edges get different sides, walking the
     * interleaving edges from each edge in the given order. Where two interleaving edges would get
     * the same side, the later one keeps it (and is placed on the other side or hidden later).
     */
    private static int[] preferredSides(Edge[] edges, Integer[] sorted, int[] rank) {
        // -1 means no side yet.
        int[] side = new int[edges.length];
        java.util.Arrays.fill(side, -1);
        // Start edges are taken in priority order, so the edge with the highest priority in each
        // group gets side 0, the left side.
        for (int k = 0; k < sorted.length; k++) {
            int startEdge = sorted[k].intValue();
            if (side[startEdge] >= 0) {
                continue;
            }
            side[startEdge] = 0;
            java.util.LinkedList queue = new java.util.LinkedList();
            queue.add(Integer.valueOf(startEdge));
            while (!queue.isEmpty()) {
                int i = ((Integer) queue.removeFirst()).intValue();
                // Every edge is tested against every other, which is quadratic in the edge count.
                for (int j = 0; j < edges.length; j++) {
                    if (side[j] < 0 && interleave(edges[i], edges[j], rank)) {
                        side[j] = 1 - side[i];
                        queue.add(Integer.valueOf(j));
                    }
                }
            }
        }
        return side;
    }

    private static int span(Edge e, int[] rank) {
        // A self-loop has span 0.
        return Math.abs(rank[e.source().index()] - rank[e.target().index()]);
    }

    private static boolean fits(Edge e, ArrayList side, int[] rank) {
        for (int i = 0; i < side.size(); i++) {
            if (interleave(e, (Edge) side.get(i), rank)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the ends of the two edges interleave along the order. */
    private static boolean interleave(Edge e, Edge f, int[] rank) {
        int a = Math.min(rank[e.source().index()], rank[e.target().index()]);
        int b = Math.max(rank[e.source().index()], rank[e.target().index()]);
        int c = Math.min(rank[f.source().index()], rank[f.target().index()]);
        int d = Math.max(rank[f.source().index()], rank[f.target().index()]);
        // Strict comparisons: edges that share an end or nest do not interleave. Example: [1,4]
        // and [2,6] interleave, [1,4] and [2,3] nest, and [1,4] and [4,6] share an end.
        return (a < c && c < b && b < d) || (c < a && a < d && d < b);
    }

    /** The edges that were hidden, that is removed from the graph. */
    public EdgeList getHiddenEdges() {
        return hiddenEdges;
    }

    /** The edges drawn on the left side of the line. */
    public ArrayList getLeftEdges() {
        return leftEdges;
    }

    /** The edges drawn on the right side of the line. */
    public ArrayList getRightEdges() {
        return rightEdges;
    }
}
