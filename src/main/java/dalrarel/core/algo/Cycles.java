package dalrarel.core.algo;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.graphalgo.BccComputer;

/**
 * Removes the directed cycles of a graph.
 */
public class Cycles {
    private Cycles() {
    }

    /**
     * Makes the graph acyclic: the edges that a depth first search finds leading back to a node
     * on its path are reversed, and self-loops are removed.
     */
    public static void makeAcyclic(Graph g) {
        // The edges come in a separate list, so reversing or removing them in the graph does not
        // disturb this walk.
        for (EdgeCursor ec = BccComputer.findCycleEdges(g).edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Reversing a self-loop would leave the same loop, so it is removed instead.
            if (e.isSelfLoop()) {
                g.removeEdge(e);
            } else {
                g.reverseEdge(e);
            }
        }
    }
}
