package dalrarel.router.ortho;

import java.util.HashSet;
import java.util.Set;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.DataProvider;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.NodeBox;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.grouping.LayoutChecker;

/**
 * A layouter that routes the edges at group nodes in several passes of the
 * following layouters. Between the passes, the ends of those edges at group
 * nodes are moved to small split nodes at the ends of their paths; at the end
 * the edges are reconnected to their group nodes.<br>
 * This implementation assumes that an {@link OrthogonalEdgeRouter} is present
 * among the layouters that follow this stage.
 */
public class GroupNodeRouter extends AbstractEdgeRouter {

	boolean routeEnabled = false;
	final static Object groupBorderKey = "GroupNodeRouterStage#GROUP_BORDER_NODE_DBKEY";
	boolean borderNodesEnabled = true;

	/**
	 * Constructs a GroupNodeRouter without a coreLayouter
	 */
	public GroupNodeRouter() {
	}

	/**
	 * Constructs an GroupNodeRouter with a coreLayouter
	 */
	public GroupNodeRouter(EdgeLayouter coreLayouter) {
		super(coreLayouter);
	}

/**
 * Returns true if this layouter will be able to do a layout on
 * the specified graph.
 * @param graph the graph
 * @return true if this layouter will be able to do a layout on
 * the specified graph.
 */
public boolean canLayout(LayoutGraph graph) {
	// The guard takes the place of the next layouter while doLayout runs, so the passes reach the
	// guard instead of the real layouters. Its canLayout puts the saved layouter back, so the
	// three calls must stay in this order.
	if (getNext()==null) return true;
	
	GroupLayoutGuard wrapper = new GroupLayoutGuard(this);
	doLayout(graph);
	return wrapper.canLayout(graph);	
}

	/**
	 * Routes the edges at group nodes in several passes of the following
	 * layouters and restores the group nodes afterwards.
	 */
	public void doLayout(LayoutGraph graph){
		
		OrthogonalEdgeRouter orthogonalLayouter = findOrthogonalRouter();
		DataMap grouping = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
		boolean generateBorderNodes = borderNodesEnabled;
		// A bend penalty of zero or less turns off the generation of border nodes.
		if (orthogonalLayouter != null && orthogonalLayouter.getBendPenalty() <= 0){
			generateBorderNodes = false;
		}
		
		// For a degenerate graph, or when no OrthogonalEdgeRouter follows, the graph is only
		// passed on to the next layouter at the end of this method.
		if (!LayoutChecker.isDegenerate(graph)
				&& orthogonalLayouter != null) {
				
			EdgeMap layoutHelperSources = graph.createEdgeMap();
			EdgeMap layoutHelperTargets = graph.createEdgeMap();
			EdgeList edges = new EdgeList();
			
			NodeQueue groupNodes = new NodeQueue();
			NodeMap groupBorderMap = graph.createNodeMap();

			if (generateBorderNodes){
				graph.setProvider(groupBorderKey, groupBorderMap);
			}

			LayoutChecker groupChecker = new LayoutChecker(graph);
			// The locked nodes and edges: an edge picked in a round locks its ends and itself.
			Set locks = new HashSet();

			// collect all edges that are incident to groupNodes
			NodeCursor nc = graph.nodes();
			while (nc.ok()) {
				Node n = nc.node();
				if (grouping.getBool(n)) {
					
					edges.appendAll(n.edges());
					groupNodes.add(n);
					
					if (generateBorderNodes){
					//create border nodes
						Node borderNode = graph.createNode();
						
						NodeBox box = graph.getNodeLayout(n);
						// The border node gets one grid spacing as its size and is centered on the
						// top left corner of the group box. Its self edge bends at the other three
						// corners, so the loop traces the border. Box (0,0,100,50) gives bends
						// (100,0), (100,50) and (0,50).
						graph.setSize(borderNode, orthogonalLayouter.getGridSpacing(), orthogonalLayouter.getGridSpacing());
						graph.setCenter(borderNode, box.getX(), box.getY());
						
						Chain bends = new Chain();
						bends.add(new Corner(box.getX() + box.getWidth(), box.getY()));
						bends.add(new Corner(box.getX() + box.getWidth(), box.getY() + box.getHeight()));
						bends.add(new Corner(box.getX(), box.getY() + box.getHeight()));
						
						Edge selfEdge = graph.createEdge(borderNode, borderNode);
						graph.setPath(selfEdge, bends);
						groupBorderMap.set(borderNode, true);
					}
					
					// Group nodes start unlocked, so the rounds below collect their parents and
					// nested nodes.
					locks.remove(n);
				}
				nc.next();
			}
			
			DataMap selEdgesProvider = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
			DataMap selNodesProvider = graph.getDataMap(EdgeLayouter.SELECTED_NODES);
			// Mode 2 works on SELECTED_EDGES and mode 4 on SELECTED_NODES. The original mode is
			// restored after all passes.
			final byte origSOA = orthogonalLayouter.getMode();
			
			// The first pass routes the edges chosen under the original mode, leaving out the
			// border self edges.
			DataProvider prebendSep = new DataProvider() {
				public Object get(Object obj) {
					return Boolean.valueOf(getBool(obj));
				}

				public boolean getBool(Object obj) {
					Edge e = (Edge) obj;
					if (origSOA == 2 && !selEdgesProvider.getBool(e)) {
						return false;
					}
					if (origSOA == 4) {
						if (!(selNodesProvider.getBool(e.source())
							|| selNodesProvider.getBool(e.target()))) {
							return false;
						}
					} else if (groupBorderMap.getBool(e.source())) {
						return false;
					}
					
					return true;
				}
			};
			
			orthogonalLayouter.setMode((byte) 2);
			graph.setProvider(EdgeLayouter.SELECTED_EDGES, prebendSep);
			
			getNext().doLayout(graph);
			
			DataProvider postBendSep = new DataProvider() {
				public Object get(Object obj) {
					return Boolean.valueOf(getBool(obj));
				}

				public boolean getBool(Object obj) {
					Edge e = (Edge) obj;
					if (origSOA == 2 && !selEdgesProvider.getBool(e)) {
						return false;
					}
					if (origSOA == 4) {
						if (!(selNodesProvider.getBool(e.source())
							|| selNodesProvider.getBool(e.target()))) {
							return false;
						}
					} else if (groupBorderMap.getBool(e.source())) {
						return false;
					}
					
					// The later passes only take edges that touch a group node.
					if (grouping.getBool(e.source()) 
						|| grouping.getBool(e.target())){
						return true;
					} else {
						return false;
					}
				}
			};
			
			graph.setProvider(EdgeLayouter.SELECTED_EDGES, postBendSep);
			
			int groupIterations = 1;
			// The copy is consumed round by round, while edges keeps the full list for the
			// reconnection step.
			EdgeList tmpEdges = new EdgeList(edges.edges());
			Set lockedNodes = new HashSet();
			EdgeList lockedEdges = new EdgeList();

			// In each round, edges are picked whose endpoints' ancestors and nested nodes do not
			// clash with those already picked. The first remaining edge is always picked, so every
			// round removes at least one edge and the loop ends once the list is empty.
			while (true) {
				lockedEdges.clear();
				lockedNodes.clear();
				ChainNode next = tmpEdges.firstCell();

				// mark and temporarily remove those edges which have not yet been
				// embedded
				while (next != null) {
					Edge e = (Edge) next.getInfo();
					if (!lockedNodes.contains(e.source())
						&& !lockedNodes.contains(e.target())) {

						// Only unlocked endpoints add their parent chain and nested nodes to the
						// set blocked for this round.
						if (!locks.contains(e.source())) {
							Node parent = groupChecker.nextNode(e.source());
							while (parent != null) {
								lockedNodes.add(parent);
								parent = groupChecker.nextNode(parent);
							}
							for (Object nested : groupChecker.getDescendants(e.source())) lockedNodes.add(nested);
						}

						if (!locks.contains(e.target())) {
							Node parent = groupChecker.nextNode(e.target());
							while (parent != null) {
								lockedNodes.add(parent);
								parent = groupChecker.nextNode(parent);
							}
							for (Object nested : groupChecker.getDescendants(e.target())) lockedNodes.add(nested);
						}

						lockedEdges.add(e);
						tmpEdges.removeCell(next);
					}
					next = next.next();
				}
				
				if (lockedEdges.isEmpty()) {
					break;
				}

				EdgeCursor edgeCursor = lockedEdges.edges();

				// lock a well-defined environment in the graph
				for (; edgeCursor.ok(); edgeCursor.next()) {
					Edge e = edgeCursor.edge();
					// Locks build up across rounds. Only group nodes are unlocked again at the end
					// of the round.
					if (!locks.contains(e.source())) {
						locks.add(e.source());
					}
					if (!locks.contains(e.target())) {
						locks.add(e.target());
					}
					if (!locks.contains(e)) {
						locks.add(e);
					}
				}

				// layout the locked environment of the graph
				getNext().doLayout(graph);

				// move the ends at group nodes to split nodes at the path ends
				edgeCursor = lockedEdges.edges();
				for (; edgeCursor.ok(); edgeCursor.next()) {
					
					Edge e = edgeCursor.edge();

					// The group end is moved to a 5 by 5 split node at the path's first point, and
					// the path is kept. The group node is remembered so it can be reconnected
					// later. An edge between two groups gets two split nodes.
					if (grouping.getBool(e.source())) {
						Node splitNode = graph.createNode();
						graph.setSize(splitNode, 5, 5);
						
						Chain pathChain = graph.getPathList(e);
						Corner center = (Corner) pathChain.first();
						
						graph.setCenter(splitNode, center);
						
						Node sn = e.source();
						graph.changeEdge(e, splitNode, e.target());
						graph.setBendsFromList(e, pathChain);
						layoutHelperSources.set(e, sn);
						
					}
					if (grouping.getBool(e.target())) {
						
						Node splitNode = graph.createNode();
						graph.setSize(splitNode, 5, 5);
						
						Chain pathChain = graph.getPathList(e);
						Corner center = (Corner) pathChain.last();
						graph.setCenter(splitNode, center);
						
						Node tn = e.target();
						graph.changeEdge(e, e.source(), splitNode);
						graph.setBendsFromList(e, pathChain);
						layoutHelperTargets.set(e, tn);
					}
				}
				
				
				// Unlocking the group nodes lets later rounds pick edges at them again.
				NodeCursor groupNodeCursor = groupNodes.cursor();
				while (groupNodeCursor.ok()) {
					if (locks.contains(groupNodeCursor.node())) {
						locks.remove(groupNodeCursor.node());
					}
					groupNodeCursor.next();
				}

				// iterate until all edges are embedded
			}
			
			// lock the group nodes again
			NodeCursor groupNodeCursor = groupNodes.cursor();
			while (groupNodeCursor.ok()) {
				if (!locks.contains(groupNodeCursor.node())) {
					locks.add(groupNodeCursor.node());
				}
				groupNodeCursor.next();
			}

			// reconnect the edges to their group nodes and remove the split nodes
			EdgeCursor edgeCursor = edges.edges();
			while (edgeCursor.ok()) {
				Edge e = edgeCursor.edge();
				Node source = (Node) layoutHelperSources.get(e);
				Node splitSource = null;
				Node splitTarget = null;
				// A null entry means that end was never moved to a split node.
				if (source == null || source == e.source()) {
					source = e.source();
				} else {
					splitSource = e.source();
				}
				Node target = (Node) layoutHelperTargets.get(e);
				if (target == null || target == e.target()) {
					target = e.target();
				} else {
					splitTarget = e.target();
				}
				// The path is read before the endpoints change and applied again afterwards, so
				// reconnecting keeps the computed route.
				Chain path = graph.getPathList(e);
				graph.changeEdge(e, source, target);
				graph.setBendsFromList(e, path);
				if (splitSource != null) {
					graph.removeNode(splitSource);
				}
				// This test keeps the same node from being removed twice.
				if (splitTarget != null && splitTarget != splitSource) {
					graph.removeNode(splitTarget);
				}
				edgeCursor.next();
			}

			// remove the border nodes
			NodeCursor nodeCursor = graph.nodes();
			while (nodeCursor.ok()) {
				if (groupBorderMap.getBool(nodeCursor.node())) {
					graph.removeNode(nodeCursor.node());
				}
				nodeCursor.next();
			}

			// restore nodes and edges
			orthogonalLayouter.setMode(origSOA);
			// The original selected edges provider is put back. If there was none, the key stays
			// removed.
			graph.removeDataProvider(EdgeLayouter.SELECTED_EDGES);
			if (selEdgesProvider != null) {
				graph.setProvider(EdgeLayouter.SELECTED_EDGES, selEdgesProvider);
			}
			graph.disposeEdgeMap(layoutHelperSources);
			graph.disposeEdgeMap(layoutHelperTargets);
			graph.disposeNodeMap(groupBorderMap);
			groupChecker.dispose();
		} else {
			getNext().doLayout(graph);
		}

	}
	
	
	/**
	 * The search follows getNext through LayoutModule instances only. It stops at the first
	 * layouter that is not a module and returns null if no router is found.
	 */
	OrthogonalEdgeRouter findOrthogonalRouter(){
		EdgeLayouter layouter = getNext();
		while (layouter instanceof LayoutModule){
			if (layouter instanceof OrthogonalEdgeRouter){
				return (OrthogonalEdgeRouter) layouter;
			}
			layouter = ((LayoutModule)layouter).getNext();
		}
		return null;
	}

	
	/**
	 * Takes the place of the next layouter of a module and records whether
	 * its own next layouter can lay out the graph; canLayout puts the
	 * module's previous next layouter back.
	 */
	class GroupLayoutGuard extends AbstractEdgeRouter {
		EdgeLayouter savedLayouter;
		boolean layoutOk=true;
		LayoutModule wrapper;

		public GroupLayoutGuard(LayoutModule wrapper){ 
			savedLayouter = wrapper.getNext();
			setNext(savedLayouter);
			this.wrapper = wrapper;
			wrapper.setNext(this);
		}
		
		public void doLayout(LayoutGraph graph){
			if (!getNext().canLayout(graph))
				layoutOk=false;
		}

		public boolean canLayout(LayoutGraph graph){
			wrapper.setNext(savedLayouter);
			return layoutOk;
		}
	}
}
