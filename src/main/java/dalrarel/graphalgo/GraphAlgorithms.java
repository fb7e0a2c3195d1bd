package dalrarel.graphalgo;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Orders the nodes of a directed graph by a depth first search along the edge directions.
 */
public class GraphAlgorithms {

	private GraphAlgorithms() {
	}

	/**
	 * Numbers the nodes 0 to n-1 (by node index in <I>number</I>) so that every edge of an
	 * acyclic graph goes from a lower to a higher number. On a graph with cycles the numbering is
	 * filled as well; then only the edges that close a cycle go from a higher to a lower number.
	 * Returns false if the graph has a cycle.
	 */
	public static boolean topologicalNumbering(Graph g, int[] number) {
		int[] finish = new int[g.nodeCount()];
		boolean acyclic = depthFirst(g, finish, null);
		for (int i = 0; i < finish.length; i++)
			number[i] = finish.length - 1 - finish[i];
		return acyclic;
	}

	/**
	 * Returns the nodes in the order of
	 * {@link #topologicalNumbering(Graph, int[])}.
	 */
	public static NodeQueue topologicalOrder(Graph g) {
		int[] number = new int[g.nodeCount()];
		topologicalNumbering(g, number);
		Node[] order = new Node[g.nodeCount()];
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
			order[number[nc.node().index()]] = nc.node();
		return new NodeQueue(order);
	}

	/**
	 * Ranks the nodes 0 to n-1 (by node index in <I>rank</I>) in the order in which a depth
	 * first search finishes them. Every edge that does not close a cycle goes from a higher to a
	 * lower rank, so the edges from a lower to a higher rank (and self-loops) are the ones whose
	 * removal leaves the graph acyclic.
	 */
	public static void rankNodes(Graph g, int[] rank) {
		// The ranks are the finishing numbers as they are.
		depthFirst(g, rank, null);
	}

	/**
	 * Depth first search along the out-edges from every node not reached yet, in node order.
	 * <I>finish</I> receives the finishing number of each node; the edges that lead back to a
	 * node still on the search path (self-loops too) go to <I>backEdges</I> when it is not null.
	 * Returns true if there is no such edge.
	 */
	static boolean depthFirst(Graph g, int[] finish, EdgeList backEdges) {
		int n = g.nodeCount();
		// 0 unreached, 1 on the search path, 2 finished
		byte[] state = new byte[n];
		Edge[] next = new Edge[n];
		Node[] stack = new Node[n];
		int count = 0;
		boolean acyclic = true;
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node root = nc.node();
			if (state[root.index()] != 0)
				continue;
			int top = 0;
			stack[0] = root;
			state[root.index()] = 1;
			next[root.index()] = root.firstOutEdge();
			while (top >= 0) {
				Node v = stack[top];
				Edge e = next[v.index()];
				if (e == null) {
					state[v.index()] = 2;
					// A node finishes only after all its out-edges are done. In an acyclic graph
					// every target therefore finishes before its source.
					finish[v.index()] = count++;
					top--;
					continue;
				}
				// Moves on before descending, so returning to v resumes at its next out-edge.
				next[v.index()] = e.nextOutEdge();
				Node w = e.target();
				if (state[w.index()] == 0) {
					state[w.index()] = 1;
					next[w.index()] = w.firstOutEdge();
					stack[++top] = w;
				} else if (state[w.index()] == 1) {
					acyclic = false;
					if (backEdges != null)
						backEdges.add(e);
				}
			}
		}
		return acyclic;
	}
}
