package dalrarel.graphalgo;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * Computes a maximum flow from a source to a sink along augmenting paths with the fewest edges
 * (Edmonds-Karp).
 */
public class PathFinder {

	/**
	 * Returns the value of a maximum flow from <I>source</I> to <I>sink</I> for the int edge
	 * capacities in <I>cap</I>, and writes the flow of every edge as an int to <I>flowOut</I>.
	 */
	public int compute(Graph g, Node source, Node sink, DataMap cap, EdgeMap flowOut) {
		int[] capacity = new int[g.edgeCount()];
		int[] flow = new int[g.edgeCount()];
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			capacity[ec.edge().index()] = cap.getInt(ec.edge());
		Edge[] pred = new Edge[g.nodeCount()];
		Node[] queue = new Node[g.nodeCount()];
		int total = 0;
		while (true) {
			// breadth first search in the residual graph
			java.util.Arrays.fill(pred, null);
			// A new array each round, so nodes from the last search count as unreached.
			boolean[] reached = new boolean[g.nodeCount()];
			int head = 0;
			int tail = 0;
			queue[tail++] = source;
			reached[source.index()] = true;
			// The search ends as soon as the sink is reached; the path found has the fewest edges.
			while (head < tail && !reached[sink.index()]) {
				Node v = queue[head++];
				for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
					Node w = e.target();
					// Forward residual edge: it can take more flow.
					if (!reached[w.index()] && flow[e.index()] < capacity[e.index()]) {
						reached[w.index()] = true;
						pred[w.index()] = e;
						queue[tail++] = w;
					}
				}
				// Backward residual edge: reaching the source of an edge that carries flow means
				// cancelling some of that flow.
				for (Edge e = v.firstInEdge(); e != null; e = e.nextIn()) {
					Node w = e.source();
					if (!reached[w.index()] && flow[e.index()] > 0) {
						reached[w.index()] = true;
						pred[w.index()] = e;
						queue[tail++] = w;
					}
				}
			}
			// No augmenting path is left, so the flow is maximal.
			if (!reached[sink.index()])
				break;
			// The bottleneck is always positive, because every edge on the path has residual
			// capacity.
			int amount = Integer.MAX_VALUE;
			for (Node w = sink; w != source;) {
				Edge e = pred[w.index()];
				// The edge is used forward when w is its target, and backward otherwise.
				if (e.target() == w) {
					amount = Math.min(amount, capacity[e.index()] - flow[e.index()]);
					w = e.source();
				} else {
					amount = Math.min(amount, flow[e.index()]);
					w = e.target();
				}
			}
			for (Node w = sink; w != source;) {
				Edge e = pred[w.index()];
				if (e.target() == w) {
					flow[e.index()] += amount;
					w = e.source();
				} else {
					flow[e.index()] -= amount;
					w = e.target();
				}
			}
			total += amount;
		}
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			flowOut.setInt(ec.edge(), flow[ec.edge().index()]);
		return total;
	}
}
