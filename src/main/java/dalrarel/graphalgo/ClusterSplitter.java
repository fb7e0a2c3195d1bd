package dalrarel.graphalgo;

import dalrarel.core.base.Chain;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.graph.util.queue.GraphNodeQueue;

/**
 * Contains algorithms that split a graph into clusters.
 */
public class ClusterSplitter {

	private ClusterSplitter() {
		// do not instantiate
	}

	/**
	 * Splits the nodes of a graph into clusters by repeatedly extracting a
	 * cluster (see {@link #extractCluster(Graph)}) and hiding its nodes and
	 * their edges until the graph is empty. The hidden elements are restored
	 * at the end. Each node from the given graph is contained in exactly one
	 * cluster.
	 */
	public static NodeQueue[] splitIntoClusters(Graph graph) {
		final Chain result = new Chain();
		// The tracker records what is hidden so that restore() can bring back the full graph.
		final GraphTransaction tracker = new GraphTransaction(graph);

		// Each cluster picks at least one node, so the loop always ends.
		while (!graph.isEmpty()) {
			final NodeQueue cluster = extractCluster(graph);
			result.add(cluster);
			// hide the cluster's edges and nodes
			for (NodeCursor nc = cluster.cursor(); nc.ok(); nc.next()) {
				// Edges are hidden before their nodes so none is left with a hidden end.
				tracker.hideEdges(nc.node().edges());
			}
			tracker.hideNodes(cluster);
		}
		tracker.restore();
		return (NodeQueue[]) result.toArray(new NodeQueue[result.size()]);
	}

	/**
	 * Greedily picks nodes of lowest remaining degree; the neighbours of a
	 * picked node are excluded from further picks. The picked nodes are
	 * returned.
	 */
	public static NodeQueue extractCluster(Graph graph) {
		final NodeQueue result = new NodeQueue();

		GraphNodeQueue deque = new GraphNodeQueue(graph);
		Node n;
		Node neighbour;
		Node other;
		NodeCursor nc;
		NodeCursor nco;

		for (nc = graph.nodes(); nc.ok(); nc.next()) {
			n = nc.node();
			// initial priority = degree
			deque.add(n, n.degree());
		}
		NodeMap visited = EdgeValuesFactory
				.createNodeFilter(new boolean[graph.nodeCount()]);
		while (!deque.isEmpty()) {
			n = deque.removeMin();
			result.add(n);
			visited.setBool(n, true);

			for (nc = n.neighbors(); nc.ok(); nc.next()) {
				neighbour = nc.node();
				if (visited.getBool(neighbour))
					continue;
				// lower the degree of the neighbour's neighbours
				for (nco = neighbour.neighbors(); nco.ok(); nco.next()) {
					other = nco.node();
					if (visited.getBool(other))
						continue;
					// A neighbour of n is about to be removed, so each of its remaining neighbours
					// loses one edge.
					deque.changePriority(other, deque.getPriority(other) - 1);
				}
			}
			// exclude the neighbours of the picked node
			for (nc = n.neighbors(); nc.ok(); nc.next()) {
				neighbour = nc.node();
				if (!visited.getBool(neighbour)) {
					deque.remove(neighbour);
					visited.setBool(neighbour, true);
				}
			}
		}
		return result;
	}
}
