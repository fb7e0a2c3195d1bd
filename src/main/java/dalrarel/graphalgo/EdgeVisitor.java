package dalrarel.graphalgo;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * Depth first search that reports what it meets to overridable hooks: each node when it is
 * reached, each edge once, and the start of every further component. The graph must not change
 * during the search.
 */
public abstract class EdgeVisitor {
	private boolean directed = true;
	private boolean visitAll;

	/**
	 * If true (the default), edges are followed from source to target only; otherwise in both
	 * directions.
	 */
	public void setDirected(boolean directed) {
		this.directed = directed;
	}

	/**
	 * If true, {@link #start(Graph, Node)} goes on with the nodes not reached from the start
	 * node. False by default.
	 */
	public void setVisitAll(boolean visitAll) {
		this.visitAll = visitAll;
	}

	/** Searches the whole graph, starting at its first node. */
	public void start(Graph g) {
		// This variant always goes on with the unreached nodes, whatever setVisitAll says.
		if (!g.isEmpty())
			search(g, g.firstNode(), true);
	}

	/**
	 * Searches from the given node; with {@link #setVisitAll(boolean)} set, the other nodes
	 * follow.
	 */
	public void start(Graph g, Node root) {
		search(g, root, visitAll);
	}

	/** Called when a node is reached, with its number in the order of reaching (from 0). */
	protected void visit(Node node, int number) {
	}

	/**
	 * Called once per edge that the search meets, with the node it leads to. <I>treeEdge</I> is
	 * true when that node is reached through this edge for the first time.
	 */
	protected void visitEdge(Edge e, Node target, boolean treeEdge) {
	}

	/**
	 * Called before the search starts again at a node not reached from the nodes searched
	 * before.
	 */
	protected void nextComponent(Node root) {
	}

	private void search(Graph g, Node first, boolean all) {
		boolean[] reached = new boolean[g.nodeCount()];
		// Edges are marked as seen, so without directions an edge is still reported once, not from
		// both ends.
		boolean[] seen = new boolean[g.edgeCount()];
		EdgeCursor[] cursors = new EdgeCursor[g.nodeCount()];
		Node[] stack = new Node[g.nodeCount()];
		// The number is kept in an array so the count goes on across components.
		int[] number = { 0 };
		searchFrom(first, reached, seen, cursors, stack, number);
		if (!all)
			return;
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			if (!reached[v.index()]) {
				// Called for every component except the first.
				nextComponent(v);
				searchFrom(v, reached, seen, cursors, stack, number);
			}
		}
	}

	private void searchFrom(Node root, boolean[] reached, boolean[] seen, EdgeCursor[] cursors,
			Node[] stack, int[] number) {
		int top = 0;
		stack[0] = root;
		reach(root, reached, cursors, number);
		while (top >= 0) {
			Node v = stack[top];
			EdgeCursor ec = cursors[v.index()];
			if (!ec.ok()) {
				top--;
				continue;
			}
			Edge e = ec.edge();
			// The cursor moves on before w is pushed, so when v is back on top it continues with
			// its next edge.
			ec.next();
			if (seen[e.index()])
				continue;
			seen[e.index()] = true;
			Node w = e.opposite(v);
			// False for any edge to a node already reached, whether it is an ancestor or lies in
			// another branch.
			boolean tree = !reached[w.index()];
			visitEdge(e, w, tree);
			if (tree) {
				reach(w, reached, cursors, number);
				stack[++top] = w;
			}
		}
	}

	private void reach(Node v, boolean[] reached, EdgeCursor[] cursors, int[] number) {
		reached[v.index()] = true;
		cursors[v.index()] = directed ? v.outEdges() : v.edges();
		visit(v, number[0]++);
	}
}
