package dalrarel.graphalgo;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * Assigns a graph structure-depending weight to a graph's nodes.
 */
class NodeWeights {

	/**
	 * Assigns a node weight based on the distance to all other nodes.
	 * For nodes i in 1..n, distances d_ij and the weight w,
	 * $w[i] = \frac{1}{ \sum_j = 1..n d_{ij}}$.
	 * The distances are computed from the given edge lengths.
	 */
	static void assignNormalizedWeights(final Graph graph,
			final NodeMap weight, final DataMap len, final boolean invert) {
		double[] eLengths = new double[graph.edgeCount()];
		EdgeCursor ec = graph.edges();
		int index = 0;
		while (ec.ok()) {
			eLengths[index++] = len.getDouble(ec.edge());
			ec.next();
		}
		final int numOfNodes = graph.nodeCount();
		final double[][] distMat = new double[numOfNodes][numOfNodes];
		// Fills distMat with all-pair distances from the edge lengths in graph edge order.
		ShortestPaths.allPairsPotentials(graph, invert, eLengths, distMat);

		final NodeCursor nc = graph.nodes();
		double sum = 0.0;
		// The matrix rows are assumed to follow node cursor order; the cursor advances together
		// with i.
		for (int i = 0; i != numOfNodes; ++i) {
			sum = 0.0;
			for (int i2 = 0; i2 != numOfNodes; ++i2) {
				sum += distMat[i][i2];
			}
			// A node whose distances add up to zero, such as a lone node, gets positive infinity.
			weight.setDouble(nc.node(), 1.0 / sum);
			nc.next();
		}
	}

	/**
	 * Assigns each node the reciprocal of the sum of its distances to all
	 * nodes, computing the distances separately for each node.
	 */
	static void assignInverseRowSums(final Graph graph,
			final NodeMap weight, final boolean invert) {

		final double[] distances = new double[graph.nodeCount()];

		double sum = 0.0;
		final NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			final Node node = nc.node();
			sum = 0.0;
			// Reuses one distance array for every source node.
			ShortestPaths.hopTreeFrom(graph, node, invert, distances);
			for (int i = 0; i != graph.nodeCount(); ++i) {
				sum += distances[i];
			}
			// A zero sum gives positive infinity.
			weight.setDouble(node, 1.0 / sum);
			nc.next();
		}
	}
}
