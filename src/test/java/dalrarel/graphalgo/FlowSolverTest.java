/*
 * Checks that FlowSolver assigns integer ranks to nodes so that every edge spans at least its
 * minimum length while the weighted sum of spans is minimised. It is called once from scratch with
 * default lengths of 1, and once with caller-supplied lengths, a spanning tree of tight edges and
 * feasible starting ranks that it improves in place.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

public class FlowSolverTest {

    @Test
    public void ranksMinimiseWeightedLength() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        Edge dc = g.createEdge(d, c);
        EdgeMap weights = g.createEdgeMap();
        // getEdgeArray lists edges in creation order, so indices 0 and 1 are a->b and b->c.
        weights.setInt(g.getEdgeArray()[0], 1);
        weights.setInt(g.getEdgeArray()[1], 1);
        weights.setInt(dc, 5);
        NodeMap rank = g.createNodeMap();
        // minimum lengths default to 1: longest path ranks put d at 0, the optimum at 1
        assertEquals(3, FlowSolver.solve(g, rank, weights, null));
        assertEquals(0, rank.getInt(a));
        assertEquals(1, rank.getInt(b));
        assertEquals(2, rank.getInt(c));
        // d may sit at most at c's rank minus 1. At rank 0 the weight-5 edge d->c would span 2 and
        // cost 10 instead of 5.
        assertEquals(1, rank.getInt(d));
    }

    @Test
    public void givenTightTreeAndRanksAreImproved() {
        // the way EdgeBundler calls it: feasible ranks and the tight edges as the tree
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ac = g.createEdge(a, c);
        EdgeMap weights = g.createEdgeMap();
        EdgeMap lengths = g.createEdgeMap();
        EdgeMap tree = g.createEdgeMap();
        weights.setInt(ab, 1);
        weights.setInt(bc, 5);
        weights.setInt(ac, 1);
        lengths.setInt(ab, 1);
        lengths.setInt(bc, 1);
        lengths.setInt(ac, 3);
        // The ranks a 0, b 1, c 3 are feasible: b->c spans 2 and a->c exactly its minimum of 3.
        // The tree edges a->b and a->c are tight.
        tree.setBool(ab, true);
        tree.setBool(ac, true);
        NodeMap rank = g.createNodeMap();
        rank.setInt(a, 0);
        rank.setInt(b, 1);
        rank.setInt(c, 3);
        assertEquals(4, FlowSolver.solve(g, rank, weights, lengths, tree, null, true));
        assertEquals(0, rank.getInt(a));
        // Moving b to rank 2 keeps every span feasible. It cuts the weighted sum from 1*1 + 5*2 +
        // 1*3 = 14 to 1*2 + 5*1 + 1*3 = 10.
        assertEquals(2, rank.getInt(b));
        assertEquals(3, rank.getInt(c));
    }
}
