package dalrarel.graphalgo;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * Assigns integer ranks to the nodes of a connected graph so that every edge (v, w) has
 * rank(w) - rank(v) at least its minimum length and the sum of the edge lengths, each multiplied
 * by its weight, is as small as possible. The ranks are computed with the network simplex method
 * and shifted so that the smallest is 0.
 */
public class FlowSolver {

	private FlowSolver() {
	}

	/**
	 * Writes the ranks to <I>rankMap</I> and returns the number of ranks used (highest rank plus
	 * one). Missing weights count as 1, missing minimum lengths as 1.
	 */
	public static int solve(Graph graph, NodeMap rankMap, DataMap weights, DataMap minLengths) {
		// A new instance per call, so calls share no state.
		return new NetworkSimplexLayout().layout(graph, rankMap, weights, minLengths);
	}

	/**
	 * Like {@link #solve(Graph, NodeMap, DataMap, DataMap)}. If <I>treeEdges</I> is not null,
	 * the edges marked true in it must form a spanning tree of edges whose length equals their
	 * minimum length; the search starts from that tree. <I>root</I> is the root of the tree (the
	 * first node if null). If <I>useGivenRanks</I> is true, the ranks in <I>rankMap</I> are the
	 * start and must keep every minimum length.
	 */
	public static int solve(Graph graph, NodeMap rankMap, DataMap weights, DataMap minLengths,
			DataMap treeEdges, Node root, boolean useGivenRanks) {
		// The preconditions on the tree and on the given ranks are not checked here.
		return new NetworkSimplexLayout().layout(graph, rankMap, weights, minLengths, treeEdges,
				root, useGivenRanks);
	}
}
