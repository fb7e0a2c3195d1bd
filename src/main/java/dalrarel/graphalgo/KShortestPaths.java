package dalrarel.graphalgo;

import java.util.Comparator;
import java.util.PriorityQueue;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.PathCursor;

/**
 * Finds the k shortest directed paths between two nodes for non-negative edge lengths. The paths
 * need not be simple: a path may run through a cycle if that makes it one of the k shortest.
 * Paths are grown from the source in order of their length, and every node ends at most k of
 * them, since a path longer than the k-th shortest one to a node can not lead to one of the k
 * shortest paths to the target.
 */
public class KShortestPaths {

	/**
	 * Returns up to k shortest paths from a to b, the shortest first, each as an
	 * {@link EdgeList}. The lengths are read from <I>lengths</I> as doubles.
	 */
	public Chain kShortestPath(Graph g, DataMap lengths, Node a, Node b, int k) {
		Chain result = new Chain();
		int[] ended = new int[g.nodeCount()];
		// Paths of equal length are polled in the order they were made. This makes the result
		// deterministic, and the comparator returns 0 only when a path is compared with itself.
		PriorityQueue queue = new PriorityQueue(11, new Comparator() {
			public int compare(Object o1, Object o2) {
				PartialPath p1 = (PartialPath) o1;
				PartialPath p2 = (PartialPath) o2;
				if (p1.length != p2.length)
					return p1.length < p2.length ? -1 : 1;
				return p1.order < p2.order ? -1 : (p1.order == p2.order ? 0 : 1);
			}
		});
		int order = 0;
		// The empty path at a, with length 0 and no edge; if a == b it is the first result.
		queue.add(new PartialPath(a, 0, null, null, order++));
		// Stops once b has ended k paths or no path is left to grow.
		while (!queue.isEmpty() && ended[b.index()] < k) {
			PartialPath p = (PartialPath) queue.poll();
			Node v = p.node;
			// Any later path to v is at least as long as the k already ended there, so it is
			// dropped.
			if (ended[v.index()] >= k)
				continue;
			ended[v.index()]++;
			if (v == b)
				result.add(p.edges());
			// Paths are grown beyond b as well, since one of the k shortest may leave b and come
			// back to it. Lengths must not be negative, or the polling order no longer follows
			// length.
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				queue.add(new PartialPath(e.target(), p.length + lengths.getDouble(e), e, p,
						order++));
			}
		}
		return result;
	}

	/**
	 * Like {@link #kShortestPath(Graph, DataMap, Node, Node, int)}, but returns a cursor over the
	 * paths.
	 */
	public PathCursor kShortestPathEdges(Graph g, DataMap lengths, Node a, Node b, int k) {
		return new ChainPathCursor(kShortestPath(g, lengths, a, b, k).cursor());
	}

	/** A path from the source, kept as its last edge and the path before it. */
	static class PartialPath {
		final Node node;
		final double length;
		final Edge last;
		final PartialPath before;
		final int order;

		PartialPath(Node node, double length, Edge last, PartialPath before, int order) {
			this.node = node;
			this.length = length;
			this.last = last;
			this.before = before;
			this.order = order;
		}

		EdgeList edges() {
			EdgeList list = new EdgeList();
			// Walks back to the start path, whose last edge is null. addFirst puts the edges in
			// order from a to b.
			for (PartialPath p = this; p.last != null; p = p.before)
				list.addFirst(p.last);
			return list;
		}
	}

	/** A path cursor over a cursor of edge lists. */
	static class ChainPathCursor implements PathCursor {
		private final Cursor2 cursor;

		ChainPathCursor(Cursor2 cursor) {
			this.cursor = cursor;
		}

		public boolean ok() {
			return cursor.ok();
		}

		public void next() {
			cursor.next();
		}

		public void prev() {
			cursor.prev();
		}

		public Object current() {
			return cursor.current();
		}

		public void toFirst() {
			cursor.toFirst();
		}

		public void toLast() {
			cursor.toLast();
		}

		public int size() {
			return cursor.size();
		}
	}
}
