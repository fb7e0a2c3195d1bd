package dalrarel.graphalgo;

import java.util.Arrays;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.StopException;
import dalrarel.graph.util.EdgeValuesFactory;

/**
 * Contains different algorithms for tree-like graphs.
 */
public class TreeDecomposition {

	private TreeDecomposition() {
		// do not instantiate
	}

	/**
	 * Splits the given graph into the node sets computed by
	 * {@link #splitComponents(Graph)} and returns the edges inside each of
	 * these sets.
	 */
	public static EdgeList[] decompose(Graph graph) {
		return createSubgraphs(graph, splitComponents(graph));
	}

	/**
	 * For each of the given node sets, collects the edges of the given graph
	 * that connect two nodes of that set (self-loops excluded).
	 */
	public static EdgeList[] createSubgraphs(final Graph graph,
			final NodeQueue[] nodeSets) {
		// One edge list per node set, in the same order as nodeSets.
		final EdgeList[] result = new EdgeList[nodeSets.length];
		final int[] marks = new int[graph.nodeCount()];
		// Each set gets a fresh mark value, so the marks array never needs clearing between sets;
		// marks from earlier sets simply stop matching.
		int mark = 1;
		for (int i = 0; i < nodeSets.length; ++i, ++mark) {
			final NodeQueue nodeSet = nodeSets[i];
			final EdgeList edges = new EdgeList();
			for (NodeCursor nc = nodeSet.cursor(); nc.ok(); nc.next()) {
				marks[nc.node().index()] = mark;
			}
			for (NodeCursor nc = nodeSet.cursor(); nc.ok(); nc.next()) {
				final Node node = nc.node();
				for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
					final Edge edge = ec.edge();
					// Only out-edges are scanned, so each edge inside the set is appended once,
					// from its source.
					if (marks[edge.opposite(node).index()] == mark
							&& !edge.isSelfLoop()) {
						edges.add(edge);
					}
				}
			}
			result[i] = edges;
		}
		return result;
	}

	/**
	 * Determines the tree-shaped parts of the given directed graph. Nodes
	 * whose descendants form a tree are pruned from the leaves upwards. Each
	 * returned queue starts with a node that has pruned children and contains
	 * these children together with all their descendants.
	 */
	public static NodeQueue[] splitComponents(Graph graph) {
		// Holds the count of out-edges not yet pruned; a node whose count reaches zero heads a
		// tree hanging off its single parent.
		final int[] degree = new int[graph.nodeCount()];
		final Chain roots = new Chain();
		final NodeQueue deque = new NodeQueue();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			degree[node.index()] = node.outDegree();
			// Pruning starts at sinks with exactly one parent; a sink with several parents is not
			// part of a tree.
			if (node.outDegree() == 0 && node.inDegree() == 1) {
				deque.add(node);
			}
		}
		while (!deque.isEmpty()) {
			final Node node = deque.pop();
			if (node.inDegree() > 0) {
				final Node pred = node.firstInEdge().source();
				--degree[pred.index()];
				// A parent is pruned only when all its children are pruned and it has at most one
				// parent itself; a parent with no in-edges is queued but stops the walk at line
				// 84.
				if (pred.inDegree() <= 1 && degree[pred.index()] == 0) {
					deque.add(pred);
				}
			}
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node root = nc.node();
			final int d = degree[root.index()];
			// A fully pruned node that is not a single-parent child (for example a source) roots a
			// whole tree, so it collects all its descendants.
			if (d == 0 && root.inDegree() != 1 && root.outDegree() > 0) {
				final NodeQueue subtree = new NodeQueue();
				subtree.add(root);
				addDescendants(root, subtree);
				roots.add(subtree);
			} else if (d > 0 && d < root.outDegree()) {
				final NodeQueue subtree = new NodeQueue();
				subtree.add(root);
				for (NodeCursor nec = root.successors(); nec.ok(); nec.next()) {
					final Node node = nec.node();
					if (degree[node.index()] == 0 && node.inDegree() == 1) {
						subtree.add(node);
						addDescendants(node, subtree);
					}
				}
				roots.add(subtree);
			}
		}
		return (NodeQueue[]) roots.toArray(new NodeQueue[roots.size()]);
	}

	/**
	 * Repeatedly moves nodes with a single remaining edge into the collection
	 * of the node at the other end of that edge. For every node that collected
	 * other nodes, a queue starting with that node and holding the collected
	 * nodes is returned.
	 */
	public static NodeQueue[] buildClusters(Graph graph) {
		// Indexed by node index; each queue gathers the nodes that were folded into that node.
		NodeQueue[] components = new NodeQueue[graph.nodeCount()];
		EdgeList[] new_l = new EdgeList[graph.nodeCount()];
		final Chain list = new Chain();
		final NodeQueue deque = new NodeQueue();

		for (int i = 0; i < graph.nodeCount(); ++i) {
			components[i] = new NodeQueue();
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			int index = nc.node().index();
			components[index] = new NodeQueue();
			new_l[index] = new EdgeList();
			for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
				new_l[index].add(ec.edge());
			}
			// Nodes with exactly one edge start the folding; isolated nodes never join a cluster.
			if (new_l[index].size() == 1) {
				deque.add(nc.node());
			}
		}
		while (!deque.isEmpty()) {
			Node node = deque.pop();
			// The last two nodes of a tree both reach one edge; after the first folds into the
			// second, the second has none left and is skipped.
			if (new_l[node.index()].size() == 0)
				continue;
			Edge c = new_l[node.index()].cursor().edge();
			Node other = c.opposite(node);
			// The folded node's collection moves along with it, so a node's cluster holds its
			// whole folded subtree.
			components[other.index()].appendAll(components[node.index()]);
			components[node.index()].clear();
			components[other.index()].add(node);
			new_l[other.index()].remove(c);
			if (new_l[other.index()].size() == 1) {
				deque.add(other);
			}
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			int i = nc.node().index();
			// Only nodes that collected something are reported, with the collecting node placed
			// first.
			if (components[i].size() > 0) {
				components[i].addFirst(nc.node());
				list.add(components[i]);
			}
		}
		return (NodeQueue[]) list.toArray(new NodeQueue[list.size()]);
	}

	/**
	 * Returns whether the given graph is an arborescence and has a maximal
	 * degree (number of outgoing edges) less than or equal to the given value.
	 * The empty graph is considered to be an arborescence.
	 */
	public static boolean hasMaxDegreeAtMost(final Graph graph,
			final int maxDegree) {
		if (isArborescence(graph)) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				if (nc.node().outDegree() > maxDegree)
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true iff the graph is a weakly connected arborescence (i.e. a
	 * tree and has no branching towards the root). The empty graph is
	 * considered to be an arborescence.
	 */
	public static boolean isArborescence(Graph graph) {
		if (graph.isEmpty())
			return true;
		// any connected acyclic graph has precisely edges = nodes - 1
		if (graph.nodeCount() != graph.edgeCount() + 1)
			return false;

		// check for precisely one node with indegree 0 and no other with
		// indegree > 1
		boolean rootFound = false;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			if (node.inDegree() == 0) {
				if (rootFound)
					return false;
				rootFound = true;
			} else if (node.inDegree() != 1) {
				return false;
			}
		}
		// The counts alone allow a cycle plus a separate path, so connectivity is checked too.
		if (!BccComputer.isConnected(graph))
			return false;

		return rootFound;
	}

	/**
	 * Returns whether the graph is a tree when edge directions are ignored.
	 * The empty graph yields true.
	 */
	public static boolean isAcyclic(final Graph graph) {
		if (graph.isEmpty())
			return true;

		// any connected acyclic graph has precisely edges = nodes - 1
		if (graph.nodeCount() != graph.edgeCount() + 1)
			return false;

		// catch cycles via StopExceptions
		final AcyclicChecker checker = new AcyclicChecker();
		try {
			checker.start(graph);
			return true;
		} catch (StopException s) {
			return false;
		}
	}

	/**
	 * Any non-tree edge or a second component means the graph is not a tree; StopException ends
	 * the traversal early.
	 */
	static class AcyclicChecker extends EdgeVisitor {
		AcyclicChecker() {
			setDirected(false);
		}

		protected void visitEdge(Edge e, Node target, boolean treeEdge) {
			if (!treeEdge)
				throw new StopException(null);
		}

		protected void nextComponent(Node n) {
			throw new StopException(null);
		}
	}

	/**
	 * Returns whether every node has indegree at most one and at least one
	 * node has indegree zero. The empty graph yields true.
	 */
	public static boolean hasNoInnerBranching(final Graph graph) {
		if (graph.isEmpty())
			return true;

		// check for at least one source and no node with indegree > 1
		boolean sourceFound = false;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			if (node.inDegree() == 0) {
				sourceFound = true;
			} else if (node.inDegree() != 1) {
				return false;
			}
		}
		return sourceFound;
	}

	/**
	 * Returns all nodes without outgoing edges if {@code isSink} is true,
	 * otherwise all nodes with exactly one edge.
	 */
	public static NodeQueue selectNodes(final Graph graph,
			final boolean isSink) {
		final NodeQueue nodes = new NodeQueue();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			if ((isSink && node.outDegree() == 0)
					|| (!isSink && node.degree() == 1)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * Finds the root of a tree-like graph and returns it.
	 */
	public static Node findRoot(final Graph graph) {
		// A single node has no leaf with degree one, so the layer computation would have no start.
		if (graph.nodeCount() == 1)
			return graph.firstNode();

		// Layers grow inward from the degree-one nodes; the first node of the last layer is the
		// innermost.
		final NodeQueue[] layers = LayerBuilder
				.layers(graph, selectNodes(graph, false));
		return layers[layers.length - 1].first();
	}

	/**
	 * Returns the center of the given tree-like graph. Directed trees are
	 * centered at the unique node of in- or out-degree zero, others at the
	 * centroid (see {@link #findCentroid(Graph)}).
	 */
	public static Node findCenter(final Graph graph) {
		Node root = null;
		NodeCursor nc = graph.nodes();
		int count = 0;
		// One source makes the graph an out-tree rooted there.
		for (nc.toFirst(); nc.ok(); nc.next()) {
			if (nc.node().inDegree() == 0) {
				root = nc.node();
				++count;
			}
		}
		if (count == 1)
			return root;
		int sinkCount = 0;
		// Otherwise one sink makes it an in-tree rooted there.
		for (nc.toFirst(); nc.ok(); nc.next()) {
			if (nc.node().outDegree() == 0) {
				root = nc.node();
				++sinkCount;
			}
		}
		if (sinkCount == 1)
			return root;

		return findCentroid(graph);
	}

	/**
	 * Returns the node of the given tree-like graph that lies on the paths
	 * between the most pairs of nodes.
	 */
	public static Node findCentroid(final Graph graph) {
		// Uses a fresh int array sized to the node count as weight storage, so the computed values
		// are discarded.
		return findWeightedCentroid(graph, EdgeValuesFactory.createIntNodeMap(new int[graph
				.nodeCount()]));
	}

	/**
	 * Stores for each node of the given tree-like graph the number of node
	 * pairs whose connecting path passes through it and returns a node with
	 * the highest value. The edge directions are restored afterwards.
	 */
	public static Node findWeightedCentroid(final Graph graph,
			final NodeMap weights) {
		// start at the first node
		final Node root = graph.firstNode();
		final Node[] centroid = new Node[1];
		final int[] sizes = new int[graph.nodeCount()];
		// The value -1 marks sizes not yet computed; every node reached is overwritten before its
		// parent reads it.
		Arrays.fill(sizes, -1);

		// direct the tree away from the start node
		final EdgeList inwardEdges = traverseFrom(graph, root);
		// The starting value of -1 makes sure some node is picked even when all pair counts are
		// zero.
		scanSubtree(root, weights, centroid, sizes, -1);
		// restore the original edge directions
		for (EdgeCursor ec = inwardEdges.cursor(); ec.ok(); ec.next()) {
			graph.reverseEdge(ec.edge());
		}
		return centroid[0];
	}

	/**
	 * Directs the given tree-like graph away from its center (see
	 * {@link #findCenter(Graph)}) and returns the edges that were reversed
	 * for that.
	 */
	public static EdgeList centerEdges(final Graph graph) {
		return traverseFrom(graph, findCenter(graph));
	}

	/**
	 * Computes weights for all nodes, starting at the center. A leaf is
	 * assigned 1 and an inner node the maximum of its childrens' weights plus
	 * 1.
	 */
	public static void assignWeights(Graph graph, NodeMap weights) {
		computeHeight(findCenter(graph), weights);
	}

	/**
	 * Computes tree sizes for all nodes, starting at the center. A leaf is
	 * assigned 1 and an inner node the sum of its childrens' weights plus 1.
	 */
	public static void assignSubtreeSizes(Graph graph, NodeMap weights) {
		countSubtree(findCenter(graph), weights);
	}

	// computes subtree sizes
	// returns subtree size at node
	private static int countSubtree(Node node, NodeMap weights) {
		// Assumes the edges point away from the node; with a cycle the recursion would not end.
		int result = 1;
		Edge ee = node.firstOutEdge();
		while (ee != null) {
			result += countSubtree(ee.target(), weights);
			ee = ee.nextOutEdge();
		}
		weights.setInt(node, result);
		return result;
	}

	// computes weights/heights
	// returns height of tree rooted at node
	private static int computeHeight(Node node, NodeMap weights) {
		int result = 0;
		Edge ee = node.firstOutEdge();
		while (ee != null) {
			result = Math.max(result, computeHeight(ee.target(), weights));
			ee = ee.nextOutEdge();
		}
		weights.setInt(node, result + 1);
		return result + 1;
	}


	// stores for each node the number of node pairs whose path passes through
	// it and returns the highest value found; centroid[0] receives its node
	private static int scanSubtree(Node node, NodeMap weights,
			Node[] centroid, int[] sizes, int centroidValue) {
		// Adds up the sizes of the child subtrees, which excludes the node itself.
		int sum = 0;
		Edge ee = node.firstOutEdge();
		while (ee != null) {
			Node child = ee.target();
			// The best value from the children is carried upward so the returned value is the
			// maximum over the whole subtree.
			int subSum = scanSubtree(child, weights, centroid, sizes, centroidValue);
			if (subSum > centroidValue)
				centroidValue = subSum;
			sum += sizes[child.index()];
			ee = ee.nextOutEdge();
		}
		// Pairs with one end below the node and the other end outside its subtree. For example,
		// with 7 nodes and 4 below: 4 * (7 - 1 - 4) = 8.
		int result = sum * (node.getGraph().nodeCount() - 1 - sum);
		ee = node.firstOutEdge();
		while (ee != null) {
			Node child = ee.target();
			Edge ee2 = ee.nextOutEdge();
			while (ee2 != null) {
				Node child2 = ee2.target();
				// Pairs with ends under two different children also pass through the node. For
				// example, children of sizes 2 and 3 give 6 pairs.
				result += (sizes[child.index()] * sizes[child2.index()]);
				ee2 = ee2.nextOutEdge();
			}
			ee = ee.nextOutEdge();
		}
		weights.setInt(node, result);
		// Counts the node itself; parents read this after the recursion returns.
		sizes[node.index()] = sum + 1;
		if (result > centroidValue) {
			centroidValue = result;
			centroid[0] = node;
		}
		return centroidValue;
	}

	/**
	 * Traverses the given graph starting from the {@code root}, ignoring edge
	 * directions, and reverses every tree edge that points towards the root.
	 * The reversed edges are returned.
	 */
	public static EdgeList traverseFrom(final Graph graph, final Node root) {
		final EdgeList reversed = new EdgeList();
		final EdgeVisitor visitor = new EdgeVisitor() {
			protected void visitEdge(Edge e, Node target, boolean treeEdge) {
				// A tree edge whose source is the newly reached node points back toward the root.
				if (treeEdge && e.source() == target)
					reversed.add(e);
			}
		};
		visitor.setDirected(false);
		visitor.start(graph, root);
		// Edges are reversed only after the traversal, so the visitor never sees a graph that is
		// being changed.
		for (EdgeCursor ec = reversed.cursor(); ec.ok(); ec.next()) {
			graph.reverseEdge(ec.edge());
		}
		return reversed;
	}

	// appends all descendants of the given node to the queue
	private static void addDescendants(Node root, NodeQueue deque) {
		// Has no visited check, so on a shared descendant it appends duplicates, and on a cycle it
		// never ends.
		for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
			deque.add(nc.node());
			addDescendants(nc.node(), deque);
		}
	}

	/**
	 * Determines the lowest common ancestor (where each node is its own
	 * ancestor) in a rooted tree of the given nodes. Returns null if
	 * {@code nodes} is empty.
	 * 
	 * @param nodes The nodes to find the ancestor of.
	 * @param rooted Set to true if the edges point from parents to children.
	 *            If false, they are assumed to point from children to
	 *            parents.
	 */
	public static Node findLowestCommonAncestor(final Graph graph,
			final Node root, final boolean rooted, final NodeQueue nodes) {
		if (nodes.size() == 0)
			return null;
		// 0 means unvisited. The first node's path to the root is numbered from 1, rising toward
		// the root, so a higher number means closer to the root.
		final int[] visitation = new int[graph.nodeCount()];
		// start with main path of first ancestor
		final NodeCursor nc = nodes.cursor();
		Node candidate = nc.node();
		if (candidate == root)
			return root;

		int index = 1;
		while (candidate != root) {
			visitation[candidate.index()] = index++;
			candidate = neighbourOf(candidate, rooted);
		}
		visitation[candidate.index()] = index;

		// walk up from the other nodes until a visited node is reached
		candidate = nc.node();
		nc.next();
		while (candidate != root && nc.ok()) {
			Node next = nc.node();
			if (next == root) {
				return root;
			}
			// If the node lies higher than the current candidate on the numbered path, it
			// becomes the candidate.
			if (visitation[next.index()] > visitation[candidate.index()]) {
				candidate = next;
			} else {
				// Climbs from the node, marking steps with 1, until it reaches a node already
				// marked.
				while (visitation[next.index()] == 0) {
					visitation[next.index()] = 1;
					next = neighbourOf(next, rooted);
				}
				// A value of 1 means the climb ended on a path already marked, not on the first
				// node's path; such a meeting point does not move the candidate.
				if (visitation[next.index()] != 1
						&& visitation[next.index()] > visitation[candidate.index()]) {
					candidate = next;
				}
			}
			nc.next();
		}
		return candidate;
	}

	private static Node neighbourOf(Node node, boolean rooted) {
		// Assumes the node has a parent in the given direction; this is never called on the root.
		return rooted ? node.firstInEdge().source() : node.firstOutEdge().target();
	}
}
