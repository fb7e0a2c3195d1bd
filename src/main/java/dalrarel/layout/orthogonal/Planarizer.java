package dalrarel.layout.orthogonal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

/**
 * Orders the nodes of a graph for a planarization along a line (see {@link Planarization}). The
 * order is a depth-first walk, so that neighbours come close to each other. Edges typed 1 by the
 * edge types must run forward in the order and edges typed 2 backward, as far as the types allow
 * it; pinned edges are followed first. With randomization, start node and ties are chosen at
 * random (from a fixed seed, so that runs repeat).
 */
public class Planarizer {
    private Graph graph;
    private boolean randomized;
    private DataMap pinnedEdges;
    private DataMap edgeTypes;
    /**
     * The generator lives as long as the instance, so repeated calls on one instance draw
     * different random choices. A new instance repeats the first run.
     */
    private final Random random = new Random(42);

    public void setGraph(Graph graph) {
        this.graph = graph;
    }

    public void setRandomized(boolean randomized) {
        this.randomized = randomized;
    }

    /** Edges (true) that the walk follows before the others. */
    public void setPinnedEdges(DataMap pinnedEdges) {
        this.pinnedEdges = pinnedEdges;
    }

    /** Edge types (int): 1 runs forward in the order, 2 backward, others are free. */
    public void setEdgeTypes(DataMap edgeTypes) {
        this.edgeTypes = edgeTypes;
    }

    /**
     * Replaces the content of the list by the nodes of the graph in the computed order.
     */
    public void orderNodes(NodeQueue result) {
        result.clear();
        int n = graph.nodeCount();
        // number of typed edges that force a node after a node not placed yet
        int[] waiting = new int[n];
        // waiting[v] counts the typed edges whose earlier end has not been placed yet. A node with
        // a count above 0 is not picked as a neighbour.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Node before = earlier(ec.edge());
            if (before != null) {
                waiting[ec.edge().opposite(before).index()]++;
            }
        }
        Node[] nodes = graph.getNodeArray();
        HashSet placed = new HashSet();
        ArrayList path = new ArrayList();
        // Each pass places exactly one node, so the loop runs n times.
        while (placed.size() < n) {
            Node next = null;
            // follow the walk back until a placed node has a free neighbour
            for (int i = path.size() - 1; i >= 0 && next == null; i--) {
                next = pickNeighbour((Node) path.get(i), placed, waiting);
            }
            if (next == null) {
                // If no node is ready, the start is the node with the fewest waiting edges, and
                // the constraints of those edges are broken.
                next = pickStart(nodes, placed, waiting);
            }
            placed.add(next);
            path.add(next);
            result.add(next);
            // Placing this node releases the nodes its typed edges were holding back.
            for (EdgeCursor ec = next.edges(); ec.ok(); ec.next()) {
                if (earlier(ec.edge()) == next) {
                    waiting[ec.edge().opposite(next).index()]--;
                }
            }
        }
    }

    /** The end of a typed edge that must come first, or null for a free edge. */
    private Node earlier(Edge e) {
        // A node cannot come before itself, so self-loops constrain nothing.
        if (edgeTypes == null || e.isSelfLoop()) {
            return null;
        }
        int type = edgeTypes.getInt(e);
        if (type == 1) {
            return e.source();
        }
        if (type == 2) {
            return e.target();
        }
        return null;
    }

    private Node pickNeighbour(Node v, HashSet placed, int[] waiting) {
        ArrayList pinned = new ArrayList();
        ArrayList free = new ArrayList();
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            Node w = ec.edge().opposite(v);
            if (placed.contains(w) || waiting[w.index()] > 0) {
                continue;
            }
            if (pinnedEdges != null && pinnedEdges.getBool(ec.edge())) {
                pinned.add(w);
            } else {
                free.add(w);
            }
        }
        // Pinned neighbours take precedence; free ones are used only when no pinned one is
        // placeable.
        ArrayList choice = pinned.isEmpty() ? free : pinned;
        if (choice.isEmpty()) {
            return null;
        }
        if (randomized) {
            return (Node) choice.get(random.nextInt(choice.size()));
        }
        // Without randomization the choice is the first in edge order, so the result is
        // deterministic.
        return (Node) choice.get(0);
    }

    /**
     * A node to start a new walk at: a node no typed edge waits for (at random with
     * randomization), else the node with the fewest waiting edges.
     */
    private Node pickStart(Node[] nodes, HashSet placed, int[] waiting) {
        ArrayList ready = new ArrayList();
        Node best = null;
        for (int i = 0; i < nodes.length; i++) {
            Node v = nodes[i];
            if (placed.contains(v)) {
                continue;
            }
            if (waiting[v.index()] <= 0) {
                ready.add(v);
            }
            // The strict comparison keeps the first node, in node array order, that has the
            // minimum count.
            if (best == null || waiting[v.index()] < waiting[best.index()]) {
                best = v;
            }
        }
        if (ready.isEmpty()) {
            return best;
        }
        if (randomized) {
            Collections.shuffle(ready, random);
        }
        return (Node) ready.get(0);
    }
}
