package dalrarel.graphalgo;

import dalrarel.core.base.Chain;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.PathCursor;
import dalrarel.graph.util.DataValues;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.RingQueue;
import dalrarel.graph.util.queue.DistanceQueue;
import dalrarel.graph.util.queue.HeapDistanceQueue;

public class ShortestPaths {

	private ShortestPaths() {
	}

	/**
	 * Performs a breadth first search on <I>g</I> starting at node
	 * <I>source</I>. On completion <I>minCost</I> holds the number of
	 * hops from <I>source</I> to each node.
	 *
	 * If <I>directed</I> is true then edges are traversed in their
	 * preferred direction (source to target). Otherwise edges are
	 * traversed regardless of their orientation.
	 */
	public static void hopTreeFrom(Graph g, Node source, boolean directed, double[] minCost) {
		hopTree(g, source, directed, minCost, new Edge[g.nodeCount()]);
	}

	/**
	 * Performs a breadth first search on <I>g</I> starting at node
	 * <I>source</I>. On completion <I>minCost</I> holds the number of
	 * hops from <I>source</I> to each node.  Additionally, <I>pred</I>
	 * holds a shortest path tree rooted at <I>source</I> that associates
	 * each node in <I>g</I> with the edge used to reach the node in the
	 * tree (nodes that are not connected to <I>source</I> and the source
	 * itself have a <I>null</I> entry).
	 *
	 * If <I>directed</I> is true then edges are traversed in their
	 * preferred direction (source to target). Otherwise edges are
	 * traversed regardless of their orientation.
	 */
	public static void hopTree(Graph g, Node source, boolean directed, double[] minCost, Edge[] pred) {
		int numNodes = g.nodeCount();
		// Capacity numNodes + 1 suffices: a node is queued only while its pred is null, so at most
		// once.
		RingQueue aQueue = new RingQueue(numNodes + 1);
		for (int i = 0; i < numNodes; i++) {
			pred[i] = null;
			minCost[i] = Double.POSITIVE_INFINITY;
		}

		minCost[source.index()] = 0;
		// marks the source as already reached
		pred[source.index()] = g.firstEdge();
		aQueue.add(source);
		while (!aQueue.isEmpty()) {
			Node nextNode = (Node) aQueue.pollFirst();
			// Every node first reached from nextNode is one hop farther; unreached nodes keep
			// positive infinity.
			double d = minCost[nextNode.index()] + 1;

			for (Edge nextEdge = nextNode.firstOutEdge(); nextEdge != null; nextEdge = nextEdge.nextOutEdge()) {
				int neighborIndex = nextEdge.target().index();
				if (pred[neighborIndex] == null) {
					pred[neighborIndex] = nextEdge;
					minCost[neighborIndex] = d;
					aQueue.add(nextEdge.target());
				}
			}

			if (!directed) {
				for (Edge nextEdge = nextNode.firstInEdge(); nextEdge != null; nextEdge = nextEdge.nextIn()) {
					int neighborIndex = nextEdge.source().index();
					if (pred[neighborIndex] == null) {
						pred[neighborIndex] = nextEdge;
						minCost[neighborIndex] = d;
						aQueue.add(nextEdge.source());
					}
				}
			}
		}
		// Removes the marker so the source reports no tree edge.
		pred[source.index()] = null;
	}

	/**
	 * Like {@link #hopTree(Graph, Node, boolean, double[], Edge[])}, but
	 * stores the hop distances and the tree edges in the given node maps.
	 */
	public static void hopTreeRecord(
		Graph g,
		Node source,
		boolean directed,
		NodeMap minDistance,
		NodeMap predecessor) {
		double[] minCost = newDistances(g);
		Edge[] pred = newEdgeArray(g);

		hopTree(g, source, directed, minCost, pred);

		copyDistances(g, minCost, minDistance);
		copyEdges(g, pred, predecessor);
	}

	/**
	 * Shortest path computation for directed acyclic graphs.
	 * Returns <I>false</I> if <I>g</I> has no topological numbering.
	 */
	public static boolean tryShortestPath(Graph g, Node source, double[] edgeLengths, double[] minCost) {
		Edge[] pred = new Edge[g.nodeCount()];
		return shortestPathDag(g, source, edgeLengths, minCost, pred);
	}

	/**
	 * Shortest path algorithm for directed acyclic graphs.
	 * This shortest path method may be used on graphs with negative
	 * length/cost edges, provided that the graph contains no cycles.
	 * <p>
	 * Returns true if the graph has a topological numbering,
	 * and false otherwise (in this case, shortest path computations should be performed with a
	 * more general algorithm.)
	 */
	public static boolean shortestPathDag(
		Graph g,
		Node source,
		double[] edgeLengths,
		double[] minCost,
		Edge[] pred) {
		int numNodes = g.nodeCount();
		int[] levelLengths = new int[numNodes];
		if (!GraphAlgorithms
			.topologicalNumbering(g, levelLengths)) {
			// Returns before touching minCost and pred, so on false both hold what the caller
			// passed in.
			return false;
		}
		// Inverts the numbering: nodeLevels[k] is the node numbered k, which requires the numbers
		// to be distinct and within 0..numNodes-1.
		Node[] nodeLevels = new Node[numNodes];
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			nodeLevels[levelLengths[v.index()]] = v;
		}
		for (int i = 0; i < numNodes; i++) {
			minCost[i] = Double.POSITIVE_INFINITY;
			pred[i] = null;
		}
		minCost[source.index()] = 0.0d;
		// The sentinel marks source as reached so its out edges get relaxed; with no edges there
		// is nothing to relax.
		pred[source.index()] = g.edgeCount() == 0 ? null : g.firstEdge();
		// In topological order every edge into v comes from an earlier node, so minCost[v] is
		// final when v is visited, negative lengths included. Nodes with null pred are unreachable
		// and skipped.
		for (int level = 0; level < numNodes; level++) {
			Node v = nodeLevels[level];
			if (pred[v.index()] != null) {
				double d = minCost[v.index()];
				for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
					int j = e.index();
					int w_index = e.target().index();
					if (pred[w_index] == null
						|| d + edgeLengths[j] < minCost[w_index]) {
						pred[w_index] = e;
						minCost[w_index] = d + edgeLengths[j];
					}
				}
			}
		}
		// The sentinel must not remain as the source's tree edge.
		pred[source.index()] = null;
		return true;
	}

	/**
	 * Like {@link #shortestPathDag(Graph, Node, double[], double[], Edge[])},
	 * but reads the edge lengths from a data map and stores the distances
	 * and the tree edges in the given node maps.
	 */
	public static boolean shortestPathByLength(
		Graph g,
		Node source,
		DataMap edgeLengthValues,
		NodeMap minCost,
		NodeMap pred) {
		double[] edgeLengths = edgeLengths(g, edgeLengthValues);
		double[] d = newDistances(g);
		Edge[] e = newEdgeArray(g);

		boolean result = shortestPathDag(g, source, edgeLengths, d, e);

		copyDistances(g, d, minCost);
		copyEdges(g, e, pred);
		return result;
	}

	/**
	 * Dijkstra's shortest path algorithm.
	 * This algorithm should not be used on graphs where edges may
	 * have a length/cost less than zero.
	 */
	public static void dijkstraPotentials(
		Graph g,
		Node source,
		boolean directed,
		double[] edgeLengths,
		double[] minCost) {
		Edge[] pred = new Edge[g.nodeCount()];
		dijkstraPotentialsWith(g, source, directed, edgeLengths, minCost, pred);
	}

	/**
	 * Dijkstra's shortest path algorithm.
	 * This algo should not be used on graphs where costs/lengths may be
	 * negative.
	 *
	 * @param g  			Graph
	 * @param source		source node
	 * @param directed		whether edges are traversed only from source to target
	 * @param edgeLengths	edge length data
	 * @param minCost		return shortest path distances for the nodes
	 * @param pred			return predecessor (tree) edges for each node
	 */
	public static void dijkstraPotentialsWith(
		Graph g,
		Node source,
		boolean directed,
		double[] edgeLengths,
		double[] minCost,
		Edge[] pred) {

		DistanceQueue heap = new HeapDistanceQueue(g);
		// Initialize.
		for (int i = 0; i < g.nodeCount(); i++) {
			pred[i] = null;
			minCost[i] = Double.POSITIVE_INFINITY;
		}
		minCost[source.index()] = 0;
		heap.insert(source, 0);

		while (!heap.isEmpty()) {
			Node v = heap.poll();
			double d = minCost[v.index()];
			for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
				Node w = out.target();
				int j = out.index();
				double c = d + edgeLengths[j];
				// First reach of w inserts it into the heap; source is excluded because it is
				// already reached while its pred stays null.
				if (pred[w.index()] == null && w != source) {
					minCost[w.index()] = c;
					heap.insert(w, c);
					pred[w.index()] = out;
				}
				else if (c < minCost[w.index()]) {
					// With non-negative lengths a polled node never gets a smaller c, so decrease
					// only applies to nodes still in the heap.
					minCost[w.index()] = c;
					heap.decrease(w, c);
					pred[w.index()] = out;
				}
			}
			if (!directed) {
				for (Edge out = v.firstInEdge(); out != null; out = out.nextIn()) {
					Node w = out.source();
					int j = out.index();
					double c = d + edgeLengths[j];
					if (pred[w.index()] == null && w != source) {
						minCost[w.index()] = c;
						heap.insert(w, c);
						pred[w.index()] = out;
					}
					else if (c < minCost[w.index()]) {
						minCost[w.index()] = c;
						heap.decrease(w, c);
						pred[w.index()] = out;
					}
				}
			}
		}
	}

	/**
	 * Dijkstra's shortest path algorithm.
	 * This algo should not be used on graphs where edge-costs/lengths
	 * may be negative.
	 * <p> Maps are used to lookup given edge lengths,
	 * and to store minimum route and accumulated distance from source.
	 */
	public static void dijkstraRecord(
		Graph g,
		Node source,
		boolean directed,
		DataMap edgeLengths,
		NodeMap minDistance,
		NodeMap predecessor) {
		double[] dist = edgeLengths(g, edgeLengths);

		double[] minCost = newDistances(g);
		Edge[] pred = newEdgeArray(g);

		dijkstraPotentialsWith(g, source, directed, dist, minCost, pred);

		copyDistances(g, minCost, minDistance);
		copyEdges(g, pred, predecessor);
	}

	/**
	 * Returns the cost of a shortest path between source and target,
	 * or Double.POSITIVE_INFINITY if the nodes are not connected.
	 *
	 * If <I>directed</I> is true then edges are traversed in their
	 * preferred direction (source to target). Otherwise edges are
	 * traversed regardless of their orientation.
	 */
	public static double pathCost(
		Graph g,
		Node source,
		Node target,
		boolean directed,
		double[] edgeLengths,
		Edge[] predecessor) {
		return bidirectionalSearch(
			g,
			source,
			target,
			directed,
			edgeLengths,
			predecessor);
	}

	/**
	 * Returns a list of edges describing a shortest path from source to target,
	 * or the empty list if the nodes are not connected.
	 *
	 * If <I>directed</I> is true then edges are traversed in their
	 * preferred direction (source to target). Otherwise edges are
	 * traversed regardless of their orientation.
	 */
	public static EdgeList findPath(
		Graph g,
		Node source,
		Node target,
		boolean directed,
		double[] edgeLengths) {
		Edge[] pred = new Edge[g.nodeCount()];

		// pred is fresh, so after a successful search only nodes on the path have entries.
		if (pathCost(g, source, target, directed, edgeLengths, pred)
			!= Double.POSITIVE_INFINITY)
			return pathEdges(source, target, pred);
		return new EdgeList();
	}

	/**
	 * Returns a list of edges describing a shortest path from source to target,
	 * or the empty list if the nodes are not connected.
	 *
	 * If <I>directed</I> is true then edges are traversed in their
	 * preferred direction (source to target). Otherwise edges are
	 * traversed regardless of their orientation.
	 */
	public static EdgeList findPathByLength(
		Graph g,
		Node source,
		Node target,
		boolean directed,
		DataMap edgeLengthValues) {
		return findPath(
			g,
			source,
			target,
			directed,
			edgeLengths(g, edgeLengthValues));
	}

	public static double pathLengthRecord(
		Graph g,
		Node source,
		Node target,
		boolean directed,
		DataMap edgeLengthValues,
		NodeMap minDistance) {
		double[] edgeLengths = edgeLengths(g, edgeLengthValues);
		Edge[] pred = newEdgeArray(g);

		double length =
			bidirectionalSearch(
				g,
				source,
				target,
				directed,
				edgeLengths,
				pred);

		// The node map receives the predecessor edges.
		copyEdges(g, pred, minDistance);

		return length;
	}

	// Runs Dijkstra searches from source and from target at the same time
	// until they meet on a shortest path.
	private static double bidirectionalSearch(
		Graph g,
		Node source,
		Node target,
		boolean directed,
		double[] edgeLengths,
		Edge[] pred) {
		Node[] root = { source, target };
		// d starts at 0 and e at null; a null e entry on a node that is not that side's root means
		// the node is not yet reached on that side.
		double[][] d = new double[2][g.nodeCount()];
		Edge[][] e = new Edge[2][g.nodeCount()];
		DistanceQueue[] heap =
			{ new HeapDistanceQueue(g), new HeapDistanceQueue(g) };
		heap[0].insert(root[0], 0.0d);
		heap[1].insert(root[1], 0.0d);
		// When source equals target, minCost stays 0 and the search ends once both sides have
		// polled that node.
		boolean checkSource = (source != target);
		double minCost = 0.0d;

		// Each round polls at most one node per side, source side first.
		while (!heap[0].isEmpty() || !heap[1].isEmpty()) {
			for (int side = 0; side < 2; side++) {
				if (!heap[side].isEmpty()) {
					Node v = heap[side].poll();
					int v_index = v.index();
					// Stops when v is settled on this side, has been reached by the other side, is
					// no longer pending in the other heap, and its two partial distances add up
					// exactly to the best meeting cost seen so far.
					if ((v == root[1 - side] || e[1 - side][v_index] != null)
						&& !heap[1 - side].contains(v)
						&& d[0][v_index] + d[1][v_index] == minCost) {

						// both searches met: record the path in pred
						Node w = v;
						int w_index = w.index();
						// Walks the source-side tree edges back from the meeting node, so pred
						// holds the edge leading into each node on the source half.
						while (w != source) {
							pred[w_index] = e[0][w_index];
							w = pred[w_index].opposite(w);
							w_index = w.index();
						}
						Node u = v;
						int u_index = u.index();
						Edge enext;
						// Walks the target-side edges onward from the meeting node and stores each
						// edge at the node it leads to, so the whole path reads back from target
						// to source through pred. Entries off the path are left as they were.
						while ((enext = e[1][u_index]) != null) {
							u = enext.opposite(u);
							u_index = u.index();
							pred[u_index] = enext;
						}
						return minCost;
					}
					Edge out;
					boolean inCursor = false;
					// Undirected: out edges first, then in edges, switching via inCursor.
					// Directed: the source side follows out edges and the target side follows in
					// edges, so both grow along edge direction toward each other.
					if (!directed) {
						out = v.firstOutEdge();
						if (out == null) {
							out = v.firstInEdge();
							inCursor = true;
						}
					}
					else if (side == 0)
						out = v.firstOutEdge();
					else {
						out = v.firstInEdge();
						inCursor = true;
					}
					while (out != null) {
						int j = out.index();
						Node w = out.opposite(v);
						int w_index = w.index();
						double c = d[side][v_index] + edgeLengths[j];
						if (e[side][w_index] == null && w != root[side]) {
							d[side][w_index] = c;
							heap[side].insert(w, c);
						}
						else if (c < d[side][w_index]) {
							heap[side].decrease(w, c);
							d[side][w_index] = c;
						}
						else {
							// An edge that improves nothing only advances the cursor; continue
							// skips recording it in e.
							if (inCursor)
								out = out.nextIn();
							else
								out = out.nextOutEdge();
							if (out == null
								&& !directed
								&& !inCursor) {
								out = v.firstInEdge();
								inCursor = true;
							}
							continue;
						}
						// w was reached for the first time or improved, so this edge becomes w's
						// tree edge on this side.
						e[side][w_index] = out;
						// w is now known to both searches, so the sum of its two distances is a
						// candidate meeting cost.
						if (w == root[1 - side]
							|| e[1 - side][w_index] != null) {
							// The first meeting must overwrite the placeholder 0 whatever its
							// value; later meetings replace it only when cheaper.
							if (checkSource
								|| d[0][w_index] + d[1][w_index] < minCost) {
								checkSource = false;
								minCost = d[0][w_index] + d[1][w_index];
							}
						}
						if (inCursor)
							out = out.nextIn();
						else
							out = out.nextOutEdge();
						if (out == null && !directed && !inCursor) {
							out = v.firstInEdge();
							inCursor = true;
						}
					}
				}
			}
		}
		// No meeting: pred[target] is cleared so path extraction from target yields nothing.
		pred[target.index()] = null;
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Performs the generic bellman-ford algorithm.
	 * <p>Returns true if no negative length/cost cycle reachable from
	 * source was found, and false otherwise.
	 */
	public static boolean bellmanFordCheck(
		Graph g,
		Node source,
		boolean directed,
		double[] edgeLengths,
		double[] minCost) {
		Edge[] pred = new Edge[g.nodeCount()];
		return bellmanFord(g, source, directed, edgeLengths, minCost, pred);
	}

	/**
	 * Queue based bellman-ford algorithm.
	 * <p>Returns true if no negative length/cost cycle reachable from
	 * source was found, and false otherwise.
	 */
	public static boolean bellmanFord(
		Graph g,
		Node source,
		boolean directed,
		double[] edgeLengths,
		double[] minCost,
		Edge[] pred) {
		int numNodes = g.nodeCount();
		int numPasses = 0;
		// Capacity numNodes + 1: inQueue keeps each node in the queue at most once, plus one null
		// separator.
		RingQueue queue = new RingQueue(numNodes + 1);
		boolean[] inQueue = new boolean[numNodes];
		for (int i = 0; i < numNodes; i++) {
			pred[i] = null;
			minCost[i] = Double.POSITIVE_INFINITY;
		}
		minCost[source.index()] = 0;
		queue.add(source);
		inQueue[source.index()] = true;
		// null separates the passes
		queue.add(null);

		// A pass runs up to the null marker. A pass ending with an empty queue means all distances
		// are final and true is returned; still relaxing after numNodes passes means a negative
		// cycle reachable from source.
		while (numPasses < numNodes) {
			Node v = (Node) queue.pollFirst();
			if (v == null) {
				numPasses++;
				if (queue.isEmpty())
					return true;
				queue.add(null);
				continue;
			}
			int v_index = v.index();
			inQueue[v_index] = false;
			double d = minCost[v_index];

			for (Edge out = v.firstOutEdge(); out != null; out = out.nextOutEdge()) {
				Node w = out.target();
				int w_index = w.index();
				int j = out.index();
				double c = d + edgeLengths[j];
				// The first reach of any node other than source always counts, even at positive
				// infinity cost; source itself only gets a pred through a cycle that lowers its
				// cost below 0.
				if ((pred[w_index] == null && w != source)
					|| c < minCost[w_index]) {
					minCost[w_index] = c;
					pred[w_index] = out;
					if (!inQueue[w_index]) {
						queue.add(w);
						inQueue[w_index] = true;
					}
				}
			}
			if (directed)
				continue;
			for (Edge in = v.firstInEdge(); in != null; in = in.nextIn()) {
				Node w = in.source();
				int w_index = w.index();
				int j = in.index();
				double c = d + edgeLengths[j];
				if ((pred[w_index] == null && w != source)
					|| c < minCost[w_index]) {
					minCost[w_index] = c;
					pred[w_index] = in;
					if (!inQueue[w_index]) {
						queue.add(w);
						inQueue[w_index] = true;
					}
				}
			}
		}
		// A pred on source means a negative cycle runs through source itself.
		if (pred[source.index()] != null)
			return false;
		boolean[] reached = new boolean[g.nodeCount()];
		boolean[] nonTree = new boolean[g.edgeCount()];
		// Flags every edge that is not the pred of its target; undirected, also every edge that is
		// not the pred of its source.
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e != pred[e.target().index()])
				nonTree[e.index()] = true;
		}
		if (!directed)
			for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				if (e != pred[e.source().index()])
					nonTree[e.index()] = true;
			}
		BccComputer.markReachableNodes(
			g,
			source,
			directed,
			nonTree,
			reached);
		boolean[] visited = new boolean[g.nodeCount()];
		// Nodes still marked inQueue were left unsettled after the last pass; from each one not
		// yet visited, markReachable rewrites pred along its walk. The method then always returns
		// false.
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			int n_index = n.index();
			if (inQueue[n_index] && !visited[n_index])
				markReachable(g, n, directed, reached, visited, pred);
		}
		return false;
	}

	/**
	 * Performs the generic bellman-ford algorithm.
	 * <p>Returns true if no negative cycle reachable from source was
	 * found, and false otherwise.
	 * The minimum costs from source are stored in the node map minCost,
	 * the shortest path tree edges in the node map pred.
	 */
	public static boolean bellmanFordRecord(
		Graph g,
		Node source,
		boolean directed,
		DataMap edgeLengthValues,
		NodeMap minCost,
		NodeMap pred) {
		double[] lengths = edgeLengths(g, edgeLengthValues);
		double[] dist = newDistances(g);
		Edge[] e = newEdgeArray(g);

		boolean result = bellmanFord(g, source, directed, lengths, dist, e);

		copyDistances(g, dist, minCost);
		copyEdges(g, e, pred);
		return result;
	}

	/**
	 * Depth-first walk from n over unvisited nodes; each entered node flagged in reached gets the
	 * entering edge as its pred. Recursion depth grows with the length of the walk.
	 */
	private static void markReachable(
		Graph g,
		Node n,
		boolean directed,
		boolean[] reached,
		boolean[] visited,
		Edge[] pred) {
		visited[n.index()] = true;
		for (Edge out = n.firstOutEdge(); out != null; out = out.nextOutEdge()) {
			Node w = out.target();
			int w_index = w.index();
			if (visited[w_index])
				continue;
			if (reached[w_index])
				pred[w_index] = out;
			markReachable(g, w, directed, reached, visited, pred);
		}
		if (!directed)
			for (Edge in = n.firstInEdge(); in != null; in = in.nextIn()) {
				Node w = in.source();
				int w_index = w.index();
				if (visited[w_index])
					continue;
				if (reached[w_index])
					pred[w_index] = in;
				markReachable(g, w, directed, reached, visited, pred);
			}
	}

	/**
	 * Same as
	 * {@link #shortestPathAuto(Graph, Node, boolean, double[], double[], Edge[])}
	 * without returning the predecessor edges.
	 */
	public static boolean bellmanFordSimple(
		Graph g,
		Node source,
		boolean directed,
		double[] edgeLengths,
		double[] minCost) {
		Edge[] pred = new Edge[g.nodeCount()];
		return shortestPathAuto(
			g,
			source,
			directed,
			edgeLengths,
			minCost,
			pred);
	}

	/**
	 * Chooses an algorithm to compute
	 * shortest paths from source to all other nodes in the graph.
	 * <p>
	 * Directed acyclic graphs are handled by the algorithm based on the
	 * topological ordering. Otherwise Dijkstra's algorithm is used if all
	 * edge lengths are non-negative, and Bellman-Ford otherwise.
	 * <p>
	 * Returns true if no negative length
	 * cycle reachable from source was found, and false otherwise.
	 */
	public static boolean shortestPathAuto(
		Graph g,
		Node source,
		boolean directed,
		double[] edgeLengths,
		double[] minCost,
		Edge[] pred) {
		// The DAG attempt runs only for directed searches; when it fails, minCost and pred are
		// left untouched.
		boolean isDag = false;
		// Try DAG Algorithm: O(n+m)
		if (directed)
			isDag =
				shortestPathDag(g, source, edgeLengths, minCost,
					pred);
		if (isDag)
			return true;
		boolean nonnegative = true;
		EdgeCursor ec;
		// A negative length on any edge of g, reachable or not, selects Bellman-Ford.
		for (ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int j = e.index();
			if (edgeLengths[j] < 0) {
				nonnegative = false;
				break;
			}
		}
		if (nonnegative)
			dijkstraPotentialsWith(
				g,
				source,
				directed,
				edgeLengths,
				minCost,
				pred);
		else
			return bellmanFord(
				g,
				source,
				directed,
				edgeLengths,
				minCost,
				pred);
		// With non-negative lengths no negative cycle can exist, so Dijkstra's result is reported
		// as true.
		return true;
	}

	/**
	 * Like
	 * {@link #shortestPathAuto(Graph, Node, boolean, double[], double[], Edge[])},
	 * but reads the edge lengths from a data map and stores the distances
	 * and the tree edges in the given node maps.
	 */
	public static boolean shortestPathAutoRecord(
		Graph g,
		Node source,
		boolean directed,
		DataMap edgeLengthValues,
		NodeMap minDistance,
		NodeMap predecessor) {
		double[] dist = edgeLengths(g, edgeLengthValues);

		double[] minCost = newDistances(g);
		Edge[] pred = newEdgeArray(g);

		boolean result =
			shortestPathAuto(
				g,
				source,
				directed,
				dist,
				minCost,
				pred);

		copyDistances(g, minCost, minDistance);
		copyEdges(g, pred, predecessor);

		return result;

	}

	/**
	 * Performs the Bellman-Ford algorithm on <I>g</I> from an added super
	 * source to obtain node potentials that are subsequently used to
	 * compute new edge costs for running Dijkstra's algorithm from each
	 * node in <I>g</I>.  <p>
	 *
	 * If <I>g</I> contains no negative length cycle then this algorithm
	 * returns true and the array <I>nodePotentials</I> associates every node
	 * <I>a</I> with a vector of shortest path distances from <I>a</I> to
	 * every node in <I>g</I>.  In this case,
	 * <I>nodePotentials</I>[<I>a</I>][<I>b</I>] is the minimum
	 * cost of traversing from node <I>a</I> to node <I>b</I>.
	 * If no such path exists, then <I>nodePotentials</I>[<I>a</I>][<I>b</I>]
	 * is Double.POSITIVE_INFINITY.
	 *
	 * If a negative length cycle exists, then <I>nodePotentials</I> is
	 * not modified and the method returns false.
	 */
	public static boolean allPairsPotentials(
		Graph g,
		boolean directed,
		double[] edgeLengths,
		double[][] nodePotentials) {
		// The graph is changed temporarily: a super source with an edge to every node is added,
		// and removed again before either return.
		int numRealEdges = g.edgeCount();

		// Connect everything to a source node.
		Node superSource = g.createNode();
		EdgeList extraOut = new EdgeList();
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			if (n != superSource)
				extraOut.add(g.createEdge(superSource, n));
		}

		// Run single source algorithm on the source node.
		double[] bfCosts = new double[g.edgeCount()];
		double[] sourceCosts = new double[g.nodeCount()];
		Edge[] pred = new Edge[g.nodeCount()];
		// The added edges keep cost 0 because bfCosts is zero-filled and only the first
		// numRealEdges entries are copied; this relies on the added edges getting indices at or
		// above numRealEdges.
		System.arraycopy(edgeLengths, 0, bfCosts, 0, numRealEdges);
		boolean nonnegcycle =
			!bellmanFord(g, superSource, directed, bfCosts, sourceCosts, pred);

		// Get rid of the source and new edges.
		while (!extraOut.isEmpty()) {
			Edge e = extraOut.pop();
			g.removeEdge(e);
		}
		g.removeNode(superSource);
		if (nonnegcycle)
			return false;

		// Compute the new edge costs with respect to the node potentials.
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int j = e.index();
			// Reweighting with potentials h: cost' = h(source) + cost - h(target), never negative
			// when h are shortest distances. For h(u) = -3, cost -2, h(v) = -5: -3 - 2 + 5 = 0.
			bfCosts[j] =
				sourceCosts[e.source().index()]
					+ edgeLengths[j]
					- sourceCosts[e.target().index()];
		}

		// Run Dijkstra from each node.
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			// pred is reused; each run resets it. Each row nodePotentials[n] needs nodeCount
			// entries.
			dijkstraPotentialsWith(
				g,
				n,
				directed,
				bfCosts,
				nodePotentials[n.index()],
				pred);
		}

		int nIndex, m, m2, i;
		double c;

		m = Math.min(g.nodeCount(), nodePotentials.length);

		// Undo the reweighting.
		for (nIndex = 0; nIndex < m; nIndex++) {
			// Undoes the reweighting: dist(a, b) = dist'(a, b) - h(a) + h(b). Unreachable entries
			// stay positive infinity.
			c = sourceCosts[nIndex];

			m2 = Math.min(g.nodeCount(), sourceCosts.length);

			for (i = 0; i < m2; ++i)
				nodePotentials[nIndex][i] += sourceCosts[i] - c;
		}

		return true;
	}

	/**
	 * Marks every edge of <I>g</I> that lies on a minimum hop
	 * <I>u</I>-to-<I>v</I> path by setting <I>true</I> in <I>labels</I>.
	 */
	public static void criticalEdges(
		Graph g,
		Node u,
		Node v,
		boolean directed,
		EdgeMap labels) {

		// Form layer graph.
		NodeMap layers = EdgeValuesFactory.createIntNodeMap(new int[g.nodeCount()]);
		NodeMap labeled = EdgeValuesFactory.createNodeFilter(new boolean[g.nodeCount()]);
		NodeQueue[] levels =
			LayerBuilder.layers(g, new NodeQueue(u), directed, layers);
		int layerLength = layers.getInt(v);

		// Edges into the target from the previous layer lie on a minimum path.
		for (Edge e = v.firstInEdge(); e != null; e = e.nextIn()) {
			// Only edges that climb exactly one layer into v lie on a minimum hop path.
			if (layers.getInt(e.source()) + 1 == layers.getInt(e.target())) {
				labels.setBool(e, true);
				labeled.setBool(e.source(), true);
			}
		}

		// For undirected graphs the edges emanating from the target are considered too.
		if (!directed) {
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				if (layers.getInt(e.target()) + 1 == layers.getInt(e.source())) {
					labels.setBool(e, true);
					labeled.setBool(e.target(), true);
				}
			}
		}

		// Labels nodes and edges that lead back to the source.
		NodeCursor nc;
		// Only already labeled nodes pass labels further back, so just edges on some minimum hop
		// path to v are marked; layer 0 is not walked since nothing lies before it.
		for (int category = layerLength - 1; category > 0; --category) {
			nc = levels[category].cursor();
			while (nc.ok()) {
				Node n = nc.node();
				if (labeled.getBool(n)) {
					for (Edge e = n.firstInEdge(); e != null; e = e.nextIn()) {
						if (layers.getInt(e.source()) + 1 == layers.getInt(e.target())) {
							labels.setBool(e, true);
							labeled.setBool(e.source(), true);
						}
					}
					if (!directed) {
						for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
							if (layers.getInt(e.target()) + 1
								== layers.getInt(e.source())) {
								labels.setBool(e, true);
								labeled.setBool(e.target(), true);
							}
						}
					}
				}
				nc.next();
			}
		}
	}


	/**
	 * Computes the k shortest paths from node a to node b.
	 *
	 * @param	g			the graph
	 * @param	labels		edge lengths
	 * @param	a			the source node
	 * @param	b			the target node
	 * @param	k			limit the number of shortest paths sought
	 */
	public static Chain kShortestPath(
		Graph g,
		DataMap labels,
		Node a,
		Node b,
		int k) {
		return (new KShortestPaths())
			.kShortestPath(g, labels, a, b, k);
	}

	/**
	 * Computes the k shortest paths from node a to node b
	 * and returns them as a cursor.
	 *
	 * @param	g			the graph
	 * @param	labels		edge lengths
	 * @param	a			the source node
	 * @param	b			the target node
	 * @param	k			limit the number of shortest paths sought
	 */
	public static PathCursor kShortestPathEdges(
		Graph g,
		DataMap labels,
		Node a,
		Node b,
		int k) {
		return (new KShortestPaths())
			.kShortestPathEdges(g, labels, a, b, k);
	}

	// Returns an array that assigns the cost 1.0 to every edge.
	public static double[] unitCapacities(Graph g) {
		double[] result = new double[g.edgeCount()];
		for (int i = 0; i < g.edgeCount(); i++)
			result[i] = 1.0d;
		return result;
	}

	// Converts a predecessor array of a shortest path tree to a
	// a list of path nodes (e.g., as returned by the Dijkstra algo).
	public static NodeQueue pathFromEdges(
		Node source,
		Node target,
		Edge[] predecessor) {
		return pathFromLengths(
			source,
			target,
			DataValues.fromEdges(predecessor));
	}

	// Converts a predecessor map of a shortest path tree to a
	// a list of path nodes (e.g., as returned by the Dijkstra algo).
	public static NodeQueue pathFromLengths(
		Node source,
		Node target,
		DataMap predecessor) {

		NodeQueue path = new NodeQueue();
		Edge e = (Edge) predecessor.get(target);
		// Lists target first, then its predecessors back to the tree root; empty when target has
		// no pred, including when target is the root.
		if (e != null) {
			path.add(target);
			while (e != null) {
				target = e.opposite(target);
				path.add(target);
				e = (Edge) predecessor.get(target);
			}
		}
		return path;
	}

	/**
	 * Converts a predecessor array of a shortest path tree to a
	 * an edge list describing the shortest path from source to target.
	 */
	public static EdgeList pathEdges(
		Node source,
		Node target,
		Edge[] predecessor) {
		return pathEdgesByLength(
			source,
			target,
			DataValues.fromEdges(predecessor));
	}

	/** Converts a predecessor map of a shortest path tree to a
	 * an edge list describing the shortest path from source to target.
	 */
	public static EdgeList pathEdgesByLength(
		Node source,
		Node target,
		DataMap predecessor) {

		EdgeList path = new EdgeList();
		// Edges come out from target back toward the root; the walk stops at the first node with a
		// null pred, so the root's entry must be null.
		for (Edge e = (Edge) predecessor.get(target); e != null;
			e = (Edge) predecessor.get(target)) {
			path.add(e);
			target = e.opposite(target);
		}
		return path;
	}

	private static double[] edgeLengths(Graph g, DataMap edgeLengthValues) {
		// Indexed by edge index, so edge indices must lie in 0..edgeCount-1.
		double[] d = new double[g.edgeCount()];
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int j = e.index();
			d[j] = edgeLengthValues.getDouble(e);
		}
		return d;
	}

	private static double[] nodeLengths(Graph g, DataMap nodeLengthValues) {
		double[] d = new double[g.nodeCount()];
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			int j = v.index();
			d[j] = nodeLengthValues.getDouble(v);
		}
		return d;
	}

	private static double[] newDistances(Graph g) {
		return new double[g.nodeCount()];
	}

	private static Edge[] newEdgeArray(Graph g) {
		return new Edge[g.nodeCount()];
	}

	private static void copyDistances(
		Graph g,
		double[] array,
		NodeMap nodeMap) {
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			nodeMap.setDouble(n, array[n.index()]);
		}
	}

	private static void copyEdges(Graph g, Edge[] array, NodeMap nodeMap) {
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			nodeMap.set(n, array[n.index()]);
		}
	}

	/**
	 * Breadth first search from source that stops after the given
	 * number of layers. Reached nodes are stored in <I>invalid</I>,
	 * edges into the next layer or within the same layer in <I>tree</I>.
	 *
	 * If <I>filter</I> is not null, both lists are afterwards replaced by
	 * the nodes and edges on minimum hop paths from source to the
	 * reached nodes accepted by <I>filter</I>.
	 *
	 * If <I>directed</I> is true then traversal proceeds along
	 * edges only. Otherwise the graph is viewed as an undirected graph.
	 */
	public static void layeredSearch(
		Graph g,
		Node source,
		DataMap filter,
		boolean directed,
		int highestAllowedLayer,
		EdgeList tree,
		NodeQueue invalid) {
		// Stamps: 0 unreached, 1 for source, k for nodes first reached in layer k. The filter pass
		// later uses negative stamps for queued nodes and Integer.MAX_VALUE for processed ones.
		NodeMap timeStamps =
			EdgeValuesFactory.createIntNodeMap(new int[g.nodeCount()]);
		// Capacity nodeCount + 1: each node is queued once, plus the separator.
		RingQueue traversal = new RingQueue(g.nodeCount() + 1);
		// marks the end of a layer in the queue
		Object separator = new Object();
		traversal.add(source);
		traversal.add(separator);
		timeStamps.setInt(source, 1);
		// invalid is written here unconditionally and tree is cleared when filter is set, so both
		// must be non-null in those cases.
		invalid.add(source);
		int time = 2;
		// The separator always stays queued, so a size of 1 means only it remains.
		while (1 < traversal.size()) {
			// Reaching the separator ends a layer: it moves to the back and time advances, unless
			// time already exceeds highestAllowedLayer.
			if (traversal.peekFirst() == separator) {
				traversal.add(traversal.pollFirst());
				if (time > highestAllowedLayer)
					break;
				time++;
				continue;
			}
			Node n = (Node) traversal.pollFirst();
			for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				Node to = e.target();
				int toTime = timeStamps.getInt(to);
				if (toTime == 0) {
					traversal.add(to);
					timeStamps.setInt(to, time);
					if (tree != null)
						tree.add(e);
					if (invalid != null)
						invalid.add(to);
				}
				else if (toTime == time) {
					// Another edge into a node already placed in the layer being built.
					if (tree != null)
						tree.add(e);
				}
			}
			if (!directed)
				for (Edge e = n.firstInEdge(); e != null; e = e.nextIn()) {
					Node from = e.source();
					int fromTime = timeStamps.getInt(from);
					if (fromTime == 0) {
						traversal.add(from);
						timeStamps.setInt(from, time);
						if (tree != null)
							tree.add(e);
						if (invalid != null)
							invalid.add(from);
					}
					else if (fromTime == time) {
						if (tree != null)
							tree.add(e);
					}
				}
		}
		if (filter == null)
			return;
		traversal.clear();

		// Only consider those reached nodes that are accepted by filter
		for (NodeCursor nc = invalid.cursor(); nc.ok(); nc.next()) {
			Node n = nc.node();
			if (filter.getBool(n)) {
				// A negative stamp marks an accepted node as queued for the backward walk.
				timeStamps.setInt(n, -timeStamps.getInt(n));
				traversal.add(n);
			}
		}

		invalid.clear();
		tree.clear();
		// Layer of each node once it has been processed by the backward walk.
		int[] processedTime = new int[g.nodeCount()];

		// Walk back along edges from the previous layer
		while (!traversal.isEmpty()) {
			Node n = (Node) traversal.pollFirst();
			int nTime = -timeStamps.getInt(n);
			timeStamps.setInt(n, Integer.MAX_VALUE);
			processedTime[n.index()] = nTime;
			invalid.add(n);
			for (Edge e = n.firstInEdge(); e != null; e = e.nextIn()) {
				Node from = e.source();
				int fromTime = timeStamps.getInt(from);
				// Edges from the previous layer are kept and their start node is queued once; its
				// stamp turns negative so it never matches again. A node at layer 3 (stamp -3,
				// nTime 3) takes a neighbor stamped 2. Edges from processed nodes
				// (Integer.MAX_VALUE) of the previous layer are kept too, and so are edges from a node of the previous
				// layer that is queued already (stamp -2 here). Unreached nodes (stamp 0) are never
				// taken.
				if (fromTime > 0 && fromTime + 1 == nTime) {
					tree.add(e);
					traversal.add(from);
					timeStamps.setInt(from, -fromTime);
				}
				else if ((fromTime == Integer.MAX_VALUE && processedTime[from.index()] + 1 == nTime)
					|| (fromTime < 0 && -fromTime + 1 == nTime)) {
					tree.add(e);
				}
			}
			if (!directed)
				for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
					Node to = e.target();
					int toTime = timeStamps.getInt(to);
					if (toTime > 0 && toTime + 1 == nTime) {
						tree.add(e);
						traversal.add(to);
						timeStamps.setInt(to, -toTime);
					}
					else if ((toTime == Integer.MAX_VALUE && processedTime[to.index()] + 1 == nTime)
						|| (toTime < 0 && -toTime + 1 == nTime)) {
						tree.add(e);
					}
				}
		}
	}

}
