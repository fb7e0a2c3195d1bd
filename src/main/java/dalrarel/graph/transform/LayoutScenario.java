package dalrarel.graph.transform;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.graph.util.DataProvider;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.layout.LayoutGraph;
import dalrarel.tree.assistant.CompactTreeRouter;
import dalrarel.tree.assistant.EdgeRouterBase;
import dalrarel.tree.assistant.LayoutStrategy;
import dalrarel.graph.layout.tree.NamedRouter;
import dalrarel.graph.layout.tree.PortAssigner;
import dalrarel.graph.layout.tree.SideChooser;
import dalrarel.tree.assistant.TreeEdgeRouter;
import dalrarel.graph.layout.tree.TreeLayouter;
import dalrarel.tree.assistant.TwoSidedLayouter;

/**
 * A scenario sets a specific strategy on each node of a
 * tree to be layouted, allowing to chose between different layout scenarios.
 * 
 */
abstract class LayoutScenario {

	/**
	 * A layout scenario that applies a port assigner with automatic placement
	 * to the whole tree, starting at its center.
	 */
	public static final LayoutScenario straightEdgeScenario = new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			PortAssigner lassigner =
				new PortAssigner();
			lassigner.setPlacement(EdgeRouterBase.Placement.AUTO);
			lassigner.setPriority(1);
			applyRecursive(TreeDecomposition.findCenter(graph), lassigner);
		}
	};

	/**
	 * A layout scenario that applies a port assigner with centered ports and
	 * automatic placement to the whole tree, starting at its center.
	 */
	public static final LayoutScenario centeredEdgeScenario = new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			PortAssigner lassigner =
				new PortAssigner(
					EdgeRouterBase.Kind.CENTER,
					EdgeRouterBase.Kind.CENTER);
			lassigner.setPlacement(EdgeRouterBase.Placement.AUTO);
			lassigner.setPriority(1);
			applyRecursive(TreeDecomposition.findCenter(graph), lassigner);
		}
	};

	/**
	 * A layout scenario that sets a compact tree router with a spacing of 20
	 * on the layouter.
	 */
	public static final LayoutScenario spacingScenario = new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			CompactTreeRouter ctr = new CompactTreeRouter();
			ctr.setSpacing(20.0);
			layouter.setRouter(ctr);
		}
	};

	/**
	 * A layout scenario that puts a two sided layouter on the center node and
	 * splits its children into two halves of equal size, each half getting its
	 * own side chooser for the whole subtree.
	 */
	public static final LayoutScenario balancedSplitScenario = new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			Node leaf = TreeDecomposition.findCenter(graph);
			SideChooser cooridln1 = new SideChooser(EdgeRouterBase.Kind.NORTH);
			cooridln1.setPlacement(EdgeRouterBase.Placement.AUTO);
			SideChooser cooridln2 = new SideChooser();
			cooridln2.setPlacement(EdgeRouterBase.Placement.AUTO);
			applyNode(
				leaf,
				new TwoSidedLayouter(
					EdgeRouterBase.Kind.NONE,
					cooridln1,
					cooridln2));
			// Children with index below half the child count get the first chooser, the rest the
			// second. An odd count puts the extra child on the second side, e.g. 5 children give 2
			// and 3.
			int ccount = leaf.outDegree() / 2;
			// The graph is taken from the center node, so the strategy map and the graph used
			// below refer to the same graph the center belongs to.
			graph = (LayoutGraph) leaf.getGraph();

			int i = 0;
			// Split order follows the out-edge order of the center, so reordering edges changes
			// which subtree lands on which side.
			for (Edge e = leaf.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				Node m = e.target();
				if (i < ccount) {
					applyRecursive(m, cooridln1);
				} else {
					applyRecursive(m, cooridln2);
				}
				i++;
			}
		}
	};

	/**
	 * A layout scenario that configures the first three levels of a binary tree
	 * separately. Throws an IllegalStateException if the tree is not binary.
	 */
	public static final LayoutScenario binaryTreeScenario = new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			Node root = TreeDecomposition.findCenter(graph);
			//build layout strategies
			SideChooser cooridln1 = new SideChooser(EdgeRouterBase.Kind.SOUTH);
			cooridln1.setPlacement(EdgeRouterBase.Placement.NONE);
			SideChooser cooridln2 = new SideChooser();
			cooridln2.setPlacement(EdgeRouterBase.Placement.NONE);
			TwoSidedLayouter center =
				new TwoSidedLayouter(EdgeRouterBase.Kind.NONE, cooridln1, cooridln2);
			// Only the center layouter gets an explicit side; the second-level layouters keep
			// their default.
			center.setSide((byte) 1);
			applyNode(root, center);

			//assign left/right layout to direct descendants of center
			if (root.outDegree() != 2)
				throw new IllegalStateException(
					"May only be used with a binary tree.");
			// The first two out-edges are read directly, so the child count check above must stay
			// ahead of these lines or a null edge is dereferenced.
			Node left = root.firstOutEdge().target();
			Node right = root.firstOutEdge().nextOutEdge().target();
			cooridln1 = new SideChooser(EdgeRouterBase.Kind.CENTER);
			cooridln1.setPlacement(EdgeRouterBase.Placement.NONE);
			cooridln2 = new SideChooser(EdgeRouterBase.Kind.EAST);
			cooridln2.setPlacement(EdgeRouterBase.Placement.NONE);
			TwoSidedLayouter nodeLayouter =
				new TwoSidedLayouter(EdgeRouterBase.Kind.NORTH, cooridln1, cooridln2);
			// Both children share one layouter instance, so changing it later affects both
			// subtrees.
			applyNode(left, nodeLayouter);
			applyNode(right, nodeLayouter);

			//assign routing strategies to next level
			PortAssigner lassigner =
				new PortAssigner(
					EdgeRouterBase.Kind.CENTER,
					EdgeRouterBase.Kind.CENTER);
			lassigner.setPlacement(EdgeRouterBase.Placement.NONE);
			lassigner.setPriority(1);
			PortAssigner rassigner =
				new PortAssigner(
					EdgeRouterBase.Kind.EAST,
					EdgeRouterBase.Kind.EAST);
			rassigner.setPlacement(EdgeRouterBase.Placement.NONE);
			rassigner.setPriority(1);

			// Both grandchild levels are checked before any port assigner is applied, so a
			// non-binary second level throws before the third level is set.
			if (left.outDegree() != 2)
				throw new IllegalStateException(
					"May only be used with a binary tree.");
			if (right.outDegree() != 2)
				throw new IllegalStateException(
					"May only be used with a binary tree.");

			Node ll = left.firstOutEdge().target();
			Node lr = left.firstOutEdge().nextOutEdge().target();

			// The first grandchild of each side gets centered ports and the second eastern ports,
			// regardless of which side it is on.
			applyRecursive(ll, lassigner);
			applyRecursive(lr, rassigner);

			Node rl = right.firstOutEdge().target();
			Node rr = right.firstOutEdge().nextOutEdge().target();

			applyRecursive(rl, lassigner);
			applyRecursive(rr, rassigner);

		}
	};

	/**
	 * A layout scenario that puts a two sided layouter on the center node of a
	 * binary tree and a separate port assigner on each of its two subtrees.
	 * Throws an IllegalStateException if the center has not exactly two children.
	 */
	public static final LayoutScenario binaryPairScenario = new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			Node leaf = TreeDecomposition.findCenter(graph);
			//assign routing strategies to top level
			PortAssigner lassigner =
				new PortAssigner(
					EdgeRouterBase.Kind.EAST,
					EdgeRouterBase.Kind.EAST);
			lassigner.setPlacement(EdgeRouterBase.Placement.NONE);
			lassigner.setPriority(1);
			PortAssigner rassigner =
				new PortAssigner(
					EdgeRouterBase.Kind.CENTER,
					EdgeRouterBase.Kind.CENTER);
			rassigner.setPlacement(EdgeRouterBase.Placement.NONE);
			rassigner.setPriority(1);
			// The same assigners set on the center layouter are reused for the two subtrees, so
			// their settings apply at both places.
			applyNode(
				leaf,
				new TwoSidedLayouter(EdgeRouterBase.Kind.NONE, lassigner, rassigner));

			//split children
			if (leaf.outDegree() != 2)
				throw new IllegalStateException(
					"May only be used with a binary tree.");
			Node left = leaf.firstOutEdge().target();
			Node right = leaf.firstOutEdge().nextOutEdge().target();

			applyRecursive(left, lassigner);
			applyRecursive(right, rassigner);
		}
	};

	/**
	 * A layout scenario that puts a tree edge router on the center node and
	 * splits its children into two halves of equal size. Each child gets a side
	 * chooser, the nodes below it a compact tree router of its half.
	 */
	public static final LayoutScenario splitSpacingScenario =
		new LayoutScenario() {
		protected void setUp() {
			super.setUp();
			Node leaf = TreeDecomposition.findCenter(graph);
			applyNode(leaf, new TreeEdgeRouter());
			CompactTreeRouter c1 =
				new CompactTreeRouter(EdgeRouterBase.Kind.NORTH);
			CompactTreeRouter c2 = new CompactTreeRouter();
			SideChooser coolin1 = new SideChooser(EdgeRouterBase.Kind.NORTH);
			coolin1.setPlacement(EdgeRouterBase.Placement.AUTO);
			SideChooser coolin2 = new SideChooser();
			coolin2.setPlacement(EdgeRouterBase.Placement.AUTO);
			// Same split rule as the balanced split: an odd child count puts the extra child in
			// the second half.
			int ccount = leaf.outDegree() / 2;
			graph = (LayoutGraph) leaf.getGraph();

			int i = 0;
			for (Edge e = leaf.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				Node m = e.target();
				if (i < ccount) {
					applyNode(m, coolin1);
					// The child itself keeps its side chooser; only nodes below it get the compact
					// router.
					applyToChildren(m, c1);
				} else {
					applyNode(m, coolin2);
					applyToChildren(m, c2);
				}
				i++;
			}
		}
	};

	protected LayoutGraph graph;
	protected TreeLayouter layouter;
	protected NodeMap nodeMap;

	protected LayoutScenario() {
	}

	/**
	 * Applies a strategy to a single node
	 */
	protected void applyNode(Node leaf, LayoutStrategy stgy) {
		// Overwrites any strategy set earlier on this node, so later calls in a setup win.
		nodeMap.set(leaf, stgy);
	}

	/**
	 * Applies a strategy to a node and all nodes reachable from it.
	 */
	protected void applyRecursive(Node leaf, LayoutStrategy stgy) {
		applyNode(leaf, stgy);
		// Recursion follows out-edges only and has no visited check, so it relies on the graph
		// being a tree; a cycle would recurse without end.
		applyToChildren(leaf, stgy);
	}

	/**
	 * Sets a strategy on all nodes that are reachable from a parent.
	 * The parent remains untouched.
	 */
	protected void applyToChildren(Node leaf, LayoutStrategy stgy) {
		for (Edge e = leaf.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			applyRecursive(e.target(), stgy);
		}
	}

	/**
	 * Runs the layouter on the graph using this scenario.
	 */
	public final void runLayout(TreeLayouter layouter,
		LayoutGraph graph) {
		begin(layouter, graph);
		try {
			// Runs on the stored graph, which setUp may have replaced with the center node's
			// graph.
			layouter.doLayout(this.graph);
		} finally {
			// Providers are removed even when the layout throws, so the graph is not left with
			// this scenario's maps attached.
			cleanUp(this.graph);
		}
		// Fields are cleared only after a normal return; if the layout throws they keep their
		// values.
		this.layouter = null;
		this.graph = null;
	}

	/**
	 * This method is called by begin to do concrete set up work.
	 */
	protected void setUp() {
		// The node map is created fresh per run and disposed by cleanUp through the layouter key.
		nodeMap = graph.createNodeMap();
		graph.setProvider(TreeLayouter.LAYOUTER_KEY, nodeMap);
		graph.setProvider(
			TreeLayouter.LABEL_PROVIDER_KEY,
			new LabelProvider());
	}

	/**
	 * Stores the layouter and the graph and sets up the data providers.
	 * If the graph contains no nodes stop execution here. 
	 */
	public void begin(TreeLayouter layouter, LayoutGraph graph) {
		this.graph = graph;
		this.layouter = layouter;
		// An empty graph installs no providers and skips setUp, since finding a center needs at
		// least one node.
		if (graph.nodeCount() == 0)
			return;

		setUp();
	}

	/**
	 * Removes all data providers installed by this layout scenario.
	 */
	public static void cleanUp(Graph graph) {
		DataMap md =
			graph.getDataMap(TreeLayouter.LAYOUTER_KEY);
		if (md != null) {
			// Only a node map of the expected type is disposed; any other provider under the key
			// is just removed.
			if (md instanceof NodeMap) {
				graph.disposeNodeMap((NodeMap) md);
			}
		}
		graph.removeDataProvider(TreeLayouter.LAYOUTER_KEY);
		graph.removeDataProvider(TreeLayouter.LABEL_PROVIDER_KEY);
	}
	
	/**
	 * Provides the comparator or the name of the strategy set on a node.
	 */
	class LabelProvider extends DataProvider {
		public Object get(Object dataHolder) {
			// Nodes without a strategy, or with one of another type, give a null label.
			LayoutStrategy strat = (LayoutStrategy)nodeMap.get(dataHolder);
			if(strat instanceof EdgeRouterBase) {
				return ((EdgeRouterBase)strat).getComparator();
			} else if(strat instanceof NamedRouter) {
				return ((NamedRouter)strat).getName();
			} else
				return null;
		}
	}
}
