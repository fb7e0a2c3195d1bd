package dalrarel.graphalgo;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Connectivity of graphs: biconnected and connected components, reachable nodes and the edges
 * that close cycles.
 */
public class BccComputer {

	/**
	 * Has only static methods.
	 */
	private BccComputer() {
	}

	/**
	 * Computes the biconnected components of <I>g</I>, edge directions ignored. Each edge gets
	 * the number of its component (0 to count-1) in <I>compId</I>; each self-loop forms a
	 * component of its own. The articulation points, whose removal splits their connected
	 * component, are marked true in <I>articulation</I>, all other nodes false.
	 * Returns the number of components.
	 */
	public static int compute(Graph g, EdgeMap compId, NodeMap articulation) {
		int n = g.nodeCount();
		int count = 0;
		// Self-loops take the first numbers; the search below skips them.
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			if (ec.edge().isSelfLoop())
				compId.setInt(ec.edge(), count++);
		}
		int[] number = new int[n];
		int[] low = new int[n];
		Edge[] parentEdge = new Edge[n];
		EdgeCursor[] cursors = new EdgeCursor[n];
		boolean[] isArticulation = new boolean[n];
		// These are explicit stacks instead of recursion, so a deep graph cannot overflow the call
		// stack. Each node is pushed once. Each edge that is not a self-loop is pushed once, as a
		// tree edge or as a back edge from its lower end, so the array sizes suffice.
		Node[] stack = new Node[n];
		Edge[] edgeStack = new Edge[g.edgeCount()];
		int edgeTop = 0;
		int counter = 0;
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node root = nc.node();
			// 0 means not yet numbered; the counter starts at 1.
			if (number[root.index()] != 0)
				continue;
			int rootChildren = 0;
			int top = 0;
			stack[0] = root;
			number[root.index()] = low[root.index()] = ++counter;
			cursors[root.index()] = root.edges();
			while (top >= 0) {
				Node v = stack[top];
				int vi = v.index();
				EdgeCursor ec = cursors[vi];
				if (ec.ok()) {
					Edge e = ec.edge();
					ec.next();
					// The parent is skipped by edge, not by node, so a parallel edge to the parent
					// counts as a back edge and keeps the pair in one component.
					if (e == parentEdge[vi] || e.isSelfLoop())
						continue;
					Node w = e.opposite(v);
					int wi = w.index();
					if (number[wi] == 0) {
						// tree edge
						edgeStack[edgeTop++] = e;
						parentEdge[wi] = e;
						number[wi] = low[wi] = ++counter;
						cursors[wi] = w.edges();
						stack[++top] = w;
						if (v == root)
							rootChildren++;
					} else if (number[wi] < number[vi]) {
						// back edge to an ancestor; the ancestor sees it later and skips it
						edgeStack[edgeTop++] = e;
						low[vi] = Math.min(low[vi], number[wi]);
					}
				} else {
					// Here v is finished, and its low value passes to its parent.
					top--;
					if (v == root)
						continue;
					Edge tree = parentEdge[vi];
					Node u = tree.opposite(v);
					int ui = u.index();
					low[ui] = Math.min(low[ui], low[vi]);
					// No edge from the subtree of v reaches above u. On the path a-b-c, numbered
					// 1, 2, 3, low of c is 3, which is at least 2, the number of b, so b-c becomes
					// a component and b is an articulation point.
					if (low[vi] >= number[ui]) {
						// u separates the subtree of v: its edges form one component
						Edge f;
						do {
							f = edgeStack[--edgeTop];
							compId.setInt(f, count);
						} while (f != tree);
						count++;
						// The root separates only when it has more than one child in the search;
						// that is checked after the loop.
						if (u != root)
							isArticulation[ui] = true;
					}
				}
			}
			if (rootChildren > 1)
				isArticulation[root.index()] = true;
		}
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
			articulation.setBool(nc.node(), isArticulation[nc.node().index()]);
		return count;
	}

	/**
	 * Returns the node sets of the biconnected components of <I>g</I> (see
	 * {@link #compute(Graph, EdgeMap, NodeMap)}). An articulation point is in each of
	 * its components; a node without edges is in none.
	 */
	public static NodeQueue[] compute(Graph g) {
		EdgeMap compId = g.createEdgeMap();
		NodeMap articulation = g.createNodeMap();
		int count = compute(g, compId, articulation);
		EdgeList[] edges = toEdgeLists(g, compId, count);
		NodeQueue[] result = new NodeQueue[count];
		// Marks hold i+1, so 0 means unmarked and the array needs no clearing between components.
		int[] mark = new int[g.nodeCount()];
		for (int i = 0; i < count; i++) {
			result[i] = new NodeQueue();
			for (EdgeCursor ec = edges[i].edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				if (mark[e.source().index()] != i + 1) {
					mark[e.source().index()] = i + 1;
					result[i].add(e.source());
				}
				if (mark[e.target().index()] != i + 1) {
					mark[e.target().index()] = i + 1;
					result[i].add(e.target());
				}
			}
		}
		g.disposeEdgeMap(compId);
		g.disposeNodeMap(articulation);
		return result;
	}

	/**
	 * Returns one edge list per component number, from the numbers in <I>compId</I> (0 to
	 * count-1).
	 */
	public static EdgeList[] toEdgeLists(Graph g, EdgeMap compId, int count) {
		EdgeList[] result = new EdgeList[count];
		for (int i = 0; i < count; i++)
			result[i] = new EdgeList();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			result[compId.getInt(ec.edge())].add(ec.edge());
		return result;
	}

	/**
	 * Computes the connected components of <I>g</I>, edge directions ignored. Each node gets the
	 * number of its component (0 to count-1, in the order of the first nodes) in <I>compOut</I>.
	 * Returns the number of components.
	 */
	public static int computeComponents(Graph g, NodeMap compOut) {
		int[] comp = new int[g.nodeCount()];
		java.util.Arrays.fill(comp, -1);
		// Each node is queued at most once, so n slots suffice.
		Node[] queue = new Node[g.nodeCount()];
		int count = 0;
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node root = nc.node();
			if (comp[root.index()] >= 0)
				continue;
			int head = 0;
			int tail = 0;
			queue[tail++] = root;
			comp[root.index()] = count;
			while (head < tail) {
				Node v = queue[head++];
				for (NodeCursor nbs = v.neighbors(); nbs.ok(); nbs.next()) {
					Node w = nbs.node();
					if (comp[w.index()] < 0) {
						comp[w.index()] = count;
						queue[tail++] = w;
					}
				}
			}
			count++;
		}
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
			compOut.setInt(nc.node(), comp[nc.node().index()]);
		return count;
	}

	/**
	 * Returns the edges of each connected component of <I>g</I> (see
	 * {@link #computeComponents(Graph, NodeMap)}), one list per component; a component of a
	 * single node has an empty list.
	 */
	public static EdgeList[] findComponents(Graph g) {
		NodeMap comp = g.createNodeMap();
		int count = computeComponents(g, comp);
		EdgeList[] result = new EdgeList[count];
		for (int i = 0; i < count; i++)
			result[i] = new EdgeList();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next())
			result[comp.getInt(ec.edge().source())].add(ec.edge());
		g.disposeNodeMap(comp);
		return result;
	}

	/**
	 * Returns whether <I>g</I> is connected when edge directions are ignored. The empty graph is
	 * connected.
	 */
	public static boolean isConnected(Graph g) {
		boolean[] reached = new boolean[g.nodeCount()];
		if (g.isEmpty())
			return true;
		// A fresh array forbids no edge.
		markReachableNodes(g, g.firstNode(), false, new boolean[g.edgeCount()], reached);
		for (int i = 0; i < reached.length; i++) {
			if (!reached[i])
				return false;
		}
		return true;
	}

	/**
	 * Marks in <I>reached</I> (by node index) the start node and every node reachable from it.
	 * Edges marked true in <I>forbidden</I> (by edge index) are not used. If <I>directed</I> is
	 * true, edges are followed from source to target only.
	 */
	public static void markReachableNodes(Graph g, Node start, boolean directed,
			boolean[] forbidden, boolean[] reached) {
		Node[] queue = new Node[g.nodeCount()];
		int head = 0;
		int tail = 0;
		queue[tail++] = start;
		// Nodes already marked in reached are never queued, so they block the search as well.
		reached[start.index()] = true;
		while (head < tail) {
			Node v = queue[head++];
			for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Node w = e.opposite(v);
				if (!forbidden[e.index()] && !reached[w.index()]) {
					reached[w.index()] = true;
					queue[tail++] = w;
				}
			}
		}
	}

	/**
	 * Returns the start nodes and the nodes reachable from them along the edge directions in at
	 * most <I>maxDepth</I> steps, in the order of their distance.
	 */
	public static NodeQueue reachableNodes(Graph g, NodeQueue starts, int maxDepth) {
		NodeQueue result = new NodeQueue();
		int[] depth = new int[g.nodeCount()];
		java.util.Arrays.fill(depth, -1);
		// A start node given twice is added once.
		for (NodeCursor nc = starts.nodes(); nc.ok(); nc.next()) {
			if (depth[nc.node().index()] < 0) {
				depth[nc.node().index()] = 0;
				result.add(nc.node());
			}
		}
		// the result doubles as the queue of the breadth first search
		for (NodeCursor nc = result.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			int d = depth[v.index()];
			// A maxDepth of 0 or less returns only the start nodes.
			if (d >= maxDepth)
				continue;
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				Node w = e.target();
				if (depth[w.index()] < 0) {
					depth[w.index()] = d + 1;
					result.add(w);
				}
			}
		}
		return result;
	}

	/**
	 * Returns edges whose removal leaves <I>g</I> without directed cycles: the edges that a depth
	 * first search finds leading back to a node on its path, self-loops included.
	 */
	public static EdgeList findCycleEdges(Graph g) {
		EdgeList cycleEdges = new EdgeList();
		// Only the back edges are needed; the finishing numbers are dropped.
		GraphAlgorithms.depthFirst(g, new int[g.nodeCount()], cycleEdges);
		return cycleEdges;
	}
}
