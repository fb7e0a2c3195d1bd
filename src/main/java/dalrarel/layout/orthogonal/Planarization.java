package dalrarel.layout.orthogonal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeQueue;

/**
 * Planarizes a graph along a node order: the nodes lie on a line in that order and every edge is
 * drawn as an arc on one of the two sides of the line, the left or the right one. Two arcs on one
 * side cross when their ends interleave, so each side takes only arcs that do not interleave.
 * Arcs are given a side in order of their cost (highest first) and then of their length
 * (shortest first); an arc that fits on neither side is hidden: it is taken out of the graph.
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
     * Gives every edge a side or hides it. The rank of a node (by its index) is its position in
     * the order; the order itself is not read otherwise.
     */
    public void planarize(NodeQueue order, final int[] rank) {
        leftEdges = new ArrayList();
        rightEdges = new ArrayList();
        hiddenEdges = new EdgeList();
        Edge[] edges = graph.getEdgeArray();
        final int[] cost = new int[edges.length];
        for (int i = 0; i < edges.length; i++) {
            cost[i] = costModel == null ? 1 : costModel.getInt(edges[i]);
        }
        Integer[] sorted = new Integer[edges.length];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = Integer.valueOf(i);
        }
        final Edge[] all = edges;
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object o1, Object o2) {
                int i1 = ((Integer) o1).intValue();
                int i2 = ((Integer) o2).intValue();
                if (cost[i1] != cost[i2]) {
                    return cost[i1] > cost[i2] ? -1 : 1;
                }
                int s1 = span(all[i1], rank);
                int s2 = span(all[i2], rank);
                return s1 != s2 ? s1 - s2 : i1 - i2;
            }
        });
        for (int k = 0; k < sorted.length; k++) {
            Edge e = edges[sorted[k].intValue()];
            if (fits(e, leftEdges, rank)) {
                leftEdges.add(e);
            } else if (fits(e, rightEdges, rank)) {
                rightEdges.add(e);
            } else {
                hiddenEdges.add(e);
                graph.removeEdge(e);
            }
        }
    }

    private static int span(Edge e, int[] rank) {
        return Math.abs(rank[e.source().index()] - rank[e.target().index()]);
    }

    private static boolean fits(Edge e, ArrayList side, int[] rank) {
        int a = Math.min(rank[e.source().index()], rank[e.target().index()]);
        int b = Math.max(rank[e.source().index()], rank[e.target().index()]);
        for (int i = 0; i < side.size(); i++) {
            Edge f = (Edge) side.get(i);
            int c = Math.min(rank[f.source().index()], rank[f.target().index()]);
            int d = Math.max(rank[f.source().index()], rank[f.target().index()]);
            if ((a < c && c < b && b < d) || (c < a && a < d && d < b)) {
                return false;
            }
        }
        return true;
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
