package dalrarel.graphalgo;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.mincost.MinCostFlow;

/**
 * Contains algorithms for determining flows and paths in graphs.
 */
public class FlowSearch {

	/**
	 * Computes a minimum cost flow with {@link MinCostFlow} from the given lower
	 * and upper capacities, costs and supply/demand values and returns its cost.
	 */
	public static int computeFlow(final Graph g, final DataMap cap,
			final DataMap supDem, final DataMap flowValues,
			final DataMap reachable, final EdgeMap eMap,
			final NodeMap considered) {
		// A new computer is used for each call, so no state carries over between calls.
		return (new MinCostFlow()).solve(g, cap, supDem, flowValues,
				reachable, eMap, considered);
	}

	/**
	 * Same as {@link #computeFlow}, using {@link Graph#defaultDataMap()}
	 * as lower capacities.
	 */
	public static int computeFlowDefault(final Graph g, final DataMap base,
			final DataMap supDem, final DataMap flowValues,
			final EdgeMap eMap, final NodeMap considered) {
		// The default capacities take the place of cap, and the other arguments are passed on in
		// the order the computeFlow parameters expect.
		return computeFlow(g, g.defaultDataMap(), base, supDem, flowValues, eMap,
				considered);
	}

	/**
	 * Computes a minimum cost maximum flow from source to sink with
	 * {@link MinCostFlow} and returns its cost.
	 */
	public static int computeFlowBetween(final Graph g, final Node source,
			final Node sink, final DataMap base, final DataMap flowValues,
			final EdgeMap eMap, final NodeMap considered) {
		return (new MinCostFlow()).solveBetween(g, source, sink,
				base, flowValues, eMap, considered);
	}

	/**
	 * Searches a path from source to target with {@link PathFinder} and
	 * returns the result.
	 */
	public static int pathLength(final Graph g, final Node source,
			final Node target, final DataMap alloc, final EdgeMap eMap) {
		return (new PathFinder()).compute(g, source, target, alloc, eMap);
	}

	/**
	 * Like {@link #pathLength}, and additionally marks in {@code fMap} every
	 * node reachable from source along edges whose value in {@code alloc}
	 * exceeds the one in {@code eMap}.
	 */
	public static int pathLengthAndMark(final Graph g, final Node source,
			final Node target, final DataMap alloc,
			final EdgeMap eMap, final NodeMap fMap) {
		// The path search runs first; the marking then reads the same alloc and eMap values.
		final int length = pathLength(g, source, target, alloc, eMap);
		// mark nodes reachable from source
		markReachable(g, source, alloc, eMap, fMap);
		return length;
	}

	// marks n and recursively every unmarked target of an out-edge whose
	// value in alloc exceeds the one in eMap
	static void markReachable(final Graph g, final Node n, final DataMap alloc,
			final DataMap eMap, final NodeMap fMap) {
		// The node is marked before its edges are followed, so cycles end the recursion.
		fMap.setBool(n, true);
		Edge e = n.firstOutEdge();
		while (e != null) {
			if (!fMap.getBool(e.target())) {
				// Only edges with positive remaining value (alloc minus eMap) are followed.
				if (alloc.getInt(e) - eMap.getInt(e) > 0) {
					markReachable(g, e.target(), alloc, eMap, fMap);
				}
			}
			e = e.nextOutEdge();
		}
	}
}
