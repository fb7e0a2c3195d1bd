package dalrarel.graphalgo;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * Turns feasible ranks into ranks whose tight edges span the graph: an edge e = (v, w) is tight
 * when rank(w) - rank(v) equals its minimum length. The tree of tight edges that holds the first
 * node is grown by shifting all its nodes until the edge with the least slack between the tree
 * and the other nodes becomes tight, as the network simplex method needs for its start.
 */
class InitialRanker {

	/**
	 * Changes <I>rank</I> (by node index) so that the tight edges connect all nodes of the
	 * connected graph <I>g</I>; every edge keeps rank(w) - rank(v) at least its minimum length
	 * <I>minLen</I> (by edge index), if it had it before.
	 */
	void rank(Graph g, int[] rank, int[] minLen) {
		// With no nodes there is nothing to rank, and there is no first node to grow a tree from.
		if (g.isEmpty())
			return;
		int n = g.nodeCount();
		boolean[] inTree = new boolean[n];
		Node[] queue = new Node[n];
		while (true) {
			// The tree is rebuilt from scratch each round. It never shrinks, because a shift moves
			// both ends of every tree edge by the same amount, so those edges stay tight.
			int size = tightTree(g.firstNode(), rank, minLen, inTree, queue);
			if (size == n)
				return;
			Edge best = null;
			int minSlack = Integer.MAX_VALUE;
			for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				// Only edges with exactly one end in the tree can join a new node to it.
				if (inTree[e.source().index()] != inTree[e.target().index()]) {
					int slack = slack(e, rank, minLen);
					if (slack < minSlack) {
						minSlack = slack;
						best = e;
					}
				}
			}
			// No edge leaves the tree, so the graph is not connected and the ranks are left as
			// they are.
			if (best == null)
				return;
			// the tree moves towards the other end of the edge, which leaves its slack 0
			int delta = inTree[best.target().index()] ? -minSlack : minSlack;
			// Example: the source is in the tree and the slack is 3. The tree ranks rise by 3, so
			// rank(w) - rank(v) falls by 3, down to the minimum length.
			for (int i = 0; i < n; i++) {
				if (inTree[i])
					rank[i] += delta;
			}
		}
	}

	private static int slack(Edge e, int[] rank, int[] minLen) {
		return rank[e.target().index()] - rank[e.source().index()] - minLen[e.index()];
	}

	// marks the nodes that tight edges connect to the start node; returns their number
	private static int tightTree(Node start, int[] rank, int[] minLen, boolean[] inTree,
			Node[] queue) {
		java.util.Arrays.fill(inTree, false);
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		inTree[start.index()] = true;
		while (head < tail) {
			Node v = queue[head++];
			for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Node w = e.opposite(v);
				if (!inTree[w.index()] && slack(e, rank, minLen) == 0) {
					inTree[w.index()] = true;
					queue[tail++] = w;
				}
			}
		}
		return tail;
	}
}
