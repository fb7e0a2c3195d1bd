package dalrarel.layout.cost;

import java.util.Hashtable;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.util.Stopwatch;
import dalrarel.graph.util.DataProvider;
import dalrarel.graph.util.Logger;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.hull.Points;
import dalrarel.hull.PolylineCursor;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.AngleLabelModel;
import dalrarel.layout.CandidatePosition;
import dalrarel.layout.DefaultLabelScorer;
import dalrarel.layout.EdgeEndpointCalculator;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LabelScorer;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.ModelResult;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelCandidate;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.OffsetLabelModel;
import dalrarel.layout.grouping.LayoutChecker;
import dalrarel.core.layout.grouping.GroupingKeys;
import app.layout.cost.GridEdgeRouter;
import app.layout.cost.LabelTask;
import app.layout.cost.NodeTask;
import app.layout.cost.PlacementTask;

/**
 * Base for label layouters. It places node and edge labels after the optional next layouter has
 * run, builds candidate positions per label, and marks, and optionally drops, candidates that
 * overlap nodes or edges. Subclasses do the placement itself in runLayout.
 */
public abstract class AbstractLabelLayouter extends AbstractEdgeRouter {

	private LabelScorer scorer = null;
	private boolean edgeOverlapRemoval = false;
	private boolean nodeOverlapRemoval = false;
	private boolean checkEndpoints = false;
	private boolean useGridRouting = false;
	private boolean includeNodeLabels = true;
	private boolean includeEdgeLabels = true;
	private boolean preferAngles = false;
	private Object dataKey = null;
	LayoutChecker checker;
	
	/**
	 * A DefaultLabelScorer is installed here, so labelScore uses the fallback formula only after
	 * setScorer(null).
	 */
	protected AbstractLabelLayouter()
	{
		// default scorer
		setScorer(new DefaultLabelScorer());		
	}

	public LabelScorer getScorer()
	{
		return scorer;
	}

	public boolean isUseGridRouting() {
		return useGridRouting;
	}

	public void setUseGridRouting(boolean useGridRouting) {
		this.useGridRouting = useGridRouting;
	}
	
	public boolean isPreferAngles() {
		return preferAngles;
	}

	public void setPreferAngles(boolean preferAngles) {
		this.preferAngles = preferAngles;
	}
	
	public void setNodeOverlapRemoval(boolean nodeOverlapRemoval) {
		this.nodeOverlapRemoval = nodeOverlapRemoval;
	}

	public void setEdgeOverlapRemoval(boolean edgeOverlapRemoval) {
		this.edgeOverlapRemoval = edgeOverlapRemoval;
	}

	public boolean isNodeOverlapRemoval() {
		return nodeOverlapRemoval;
	}

	public boolean isEdgeOverlapRemoval() {
		return edgeOverlapRemoval;
	}

	public void setIncludeNodeLabels(boolean includeNodeLabels) {
		this.includeNodeLabels = includeNodeLabels;
	}

	public void setIncludeEdgeLabels(boolean includeEdgeLabels) {
		this.includeEdgeLabels = includeEdgeLabels;
	}

	public boolean isIncludeNodeLabels() {
		return includeNodeLabels;
	}

	public boolean isIncludeEdgeLabels() {
		return includeEdgeLabels;
	}

	public void setDataKey(Object dataKey) {
		this.dataKey = dataKey;
	}

	public Object getDataKey() {
		return dataKey;
	}

	/**
	 * Without a next layouter, labeling alone can always run; otherwise the next layouter decides.
	 */
	public boolean canLayout(LayoutGraph graph)
	{
		return (getNext() != null) ? getNext().canLayout(graph) : true;
	}
	
	/**
	 * The next layouter runs first, so labels are placed against the final node and edge geometry.
	 */
	public void doLayout(LayoutGraph graph)
	{
		if (getNext() != null) {
			getNext().doLayout(graph);
		}
		placeAllLabels(graph);
	}
	
	/**
	 * Places every label, filtered by the data map under the data key when one is set; with no key
	 * every label gets a normal task.
	 */
	public void placeAllLabels(LayoutGraph graph)
	{
		try {
			// Initialize
			Logger.log(this, "Start labeling");
			// Prepare layout checker
			if (graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY) != null) {
				// The checker lives only for this call and only when the graph carries a map under
				// GroupingKeys.GROUP_FLAG_KEY; the node overlap handler skips its containment checks
				// when it is null.
				checker = new LayoutChecker(graph);
			}
			Stopwatch timer = new Stopwatch();
			
			PlacementTask[] tasks;
			DataMap data = (dataKey != null) ? graph.getDataMap(dataKey) : null;
			tasks = createTasks(graph, data);
			Logger.log(this, "Label Number: " + tasks.length);
			// Order matters: tasks and their overlap marks are built before runLayout, and items
			// are collected before grid routing reroutes edges.
			runLayout(graph, tasks);
			collectItems(tasks);
			if (useGridRouting) {
				configureGridRouter(graph, tasks.length);
			}
			Logger.log(this, "Time: " + timer);
		} finally {
			// Runs even when labeling throws, so a later call on a graph without that key never
			// sees a leftover checker.
			if (checker != null) {
				// Release (cache) internal layouting information
				checker.dispose();
				checker = null;
			}
		}		
	}

	/**
	 * Like placeAllLabels, but filtered by the map under the given key and without creating a
	 * layout checker. If that map is null, no label is skipped.
	 */
	public void placeLabelsForKey(LayoutGraph graph, Object key) 
	{
		// Initialize
		Stopwatch timer = new Stopwatch();
		
		PlacementTask[] tasks;
		tasks = createTasks(graph, graph.getDataMap(key));
		Logger.log(this, "Label Number: " + tasks.length);
		runLayout(graph, tasks);
		collectItems(tasks);
		if (useGridRouting) {
			configureGridRouter(graph, tasks.length);
		}
		Logger.log(this, "Time: " + timer);
	}
	
	/**
	 * Only labels whose ports appear in nodeItems or edgeItems are placed normally; every other
	 * label still gets a task, marked skipped. The chains must hold only NodeLabelLayout and EdgeLabelLayout
	 * items respectively, or the casts below throw.
	 */
	public void placeLabelsOf(LayoutGraph graph, final Chain nodeItems, final Chain edgeItems)
	{
		try {
			// Initialize
			Stopwatch timer = new Stopwatch();
			// Prepare layout checker
			if (graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY) != null) {
				checker = new LayoutChecker(graph);
			}
			// Initialize
			final Hashtable marked = new Hashtable(); 
			// One shared marker is enough, since only presence in the table is tested. Hashtable
			// rejects null keys, so a null entry in either chain throws here.
			final Object marker = new Object();
			for (Cursor2 cin = nodeItems.cursor(); cin.ok(); cin.next()) {
				marked.put((NodeLabelLayout) cin.current(), marker);
			}
			for (Cursor2 cin = edgeItems.cursor(); cin.ok(); cin.next()) {
				marked.put((EdgeLabelLayout) cin.current(), marker);
			}
			
			PlacementTask[] tasks;
			tasks = createTasks(graph, new DataProvider() {
				
				public Object get(Object obj) {
					// Returns true iff the label is contained in one of
					// the specified chains
					return Boolean.valueOf(marked.get(obj) != null);
				} 
			});
			// Once tasks exist the table is emptied, so the matcher answers false from then on and
			// must not be consulted after createTasks returns.
			marked.clear();
			runLayout(graph, tasks);
			collectItems(tasks);
			if (useGridRouting) {
				configureGridRouter(graph, tasks.length);
			}
			Logger.log(this, "Time: " + timer);
		} finally {
			if (checker != null) {
				// Release (cache) internal layouting information
				checker.dispose();
				checker = null;
			}
		}		
		
	}
	
	/**
	 * Reroutes all edges with a grid router whose grid size grows with the problem size. For
	 * example, 800 nodes + 300 edges + 50 labels = 1150 gives a grid of 10.0. A sum above 5000
	 * gives 20.0, and 1000 or less gives 5.0.
	 */
	protected void configureGridRouter(LayoutGraph graph, int partLabels)
	{
		// Setup preferences
		GridEdgeRouter gridRouter = new GridEdgeRouter();
		// Setup parameters
		int sum = graph.nodeCount() + graph.edgeCount() + partLabels;
		if (sum > 5000) {
			// Large graph
			gridRouter.setGridSize(20.0);
		} else if (sum > 1000) {
			// Medium graph
			gridRouter.setGridSize(10.0);
		} else {
			// Small graph
			gridRouter.setGridSize(5.0);
		}
		gridRouter.setSearchRadius(35.0);
		gridRouter.setPortSpacing(5.0);
		gridRouter.setOnlyConnected(true);
		gridRouter.setCompactRouting(true);
		gridRouter.setAvoidFixedNodes(false);
		// Start routing
		gridRouter.routeAllEdges(graph);
	}
	
	/**
	 * Builds one task per label: node labels first in labeledNodes order, then edge labels in edge
	 * order, so each task's id equals its array index. The array size comes from countTasks, so
	 * both must visit the same labels or the array overflows or ends in null entries.
	 */
	private PlacementTask[] createTasks(LayoutGraph graph, DataMap data)
	{
		// Count number of partial labels
		PlacementTask[] tasks = new PlacementTask[countTasks(graph)];	
		// Build result chains for each label
		int task = 0, i, n;
		NodeLabelLayout[] nports;
		Node[] nowners = graph.getNodeArray();
		for (n=0; n < nowners.length; n++) {
			nports = graph.getNodeLabels(nowners[n]);
			i=0;
			while (i < nports.length) {
				tasks[task] = new LabelTask(task, nports[i]);
				// Skipped tasks still get candidates built below, so their candidates still take
				// part in both overlap passes.
				if (data!=null && !data.getBool(nports[i])) {
					// Skip this task
					tasks[task].setSkipped(true);
				}
				if (!includeNodeLabels) {
					// Skip this task
					tasks[task].setSkipped(true);
				}
				// Offset-model labels that are placed get their candidate chain built directly;
				// skipped ones and other models compute candidates through route.
				if (nports[i].getModel() instanceof OffsetLabelModel && !tasks[task].isSkipped()) {
					// Build text bounds
					Chain bounds = LabelChains.build(nports[i],  graph);
					tasks[task].setResult(bounds);						
				} else {
					tasks[task].route(graph);
				}
				task++;
				i++;
			}
		}	
		EdgeLabelLayout[] eports;
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			eports = graph.getEdgeLabels(ec.edge());			
			i=0;
			while (i < eports.length) {
				tasks[task] = new NodeTask(task, eports[i]);
				if (data!=null && !data.getBool(eports[i])) {
					// Skip this task
					tasks[task].setSkipped(true);
				}
				if (!includeEdgeLabels) {
					// Skip this task
					tasks[task].setSkipped(true);
				}
				if (eports[i].getModel() instanceof AngleLabelModel && !tasks[task].isSkipped()) {
					// Build text bounds
					Chain bounds = LabelChains.build(eports[i],  graph, preferAngles);
					tasks[task].setResult(bounds);						
				} else {
					tasks[task].route(graph);
				}
				task++;
				i++;
			}
			ec.next();
		}

		// Compute node/label overlaps
		handleNodeOverlaps(graph, tasks);
		// Compute edge/label overlaps
		handleEdgeOverlaps(graph, tasks);
	
		return tasks;		
	}
	
	/**
	 * Sweeps node frames together with every candidate of every task. Candidates hit by the
	 * handler get factor 1.0. With node overlap removal on, candidates reporting a node overlap
	 * are then dropped, which can leave a task with no candidates.
	 */
	void handleNodeOverlaps(LayoutGraph graph, PlacementTask[] tasks)
	{
		Stopwatch timer = new Stopwatch();
		Logger.log(this, "Handle Node Overlaps !");

		Chain items = new Chain();
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			items.add(new NodeBoundsItem(graph.getFrame(nc.node()), nc.node()));
			nc.next();
		}
		for (int task = 0; task < tasks.length; task++) {
			for (Cursor2 cin = tasks[task].getResult().cursor(); cin.ok(); cin.next()) {
				items.add(cin.current());
			}
		}
		Points.resolve(items, new NodeOverlapHandler(graph, checker));
		if (nodeOverlapRemoval) {
			for (int task = 0; task < tasks.length; task++) {
				Chain candidates = tasks[task].getResult();
				ChainNode ctn;
				for (ctn = candidates.firstCell(); ctn != null; ctn = ctn.next()) {
					ModelResult result = (ModelResult) ctn.getInfo(); 
					if (result.nodeOverlap() > 0.0) {
						// Remove this candidate
						candidates.removeCell(ctn);
					} 				
				}
			}
		}		
		Logger.log(this, "Time: " + timer);
	}
	
	/**
	 * Same pattern for edges. Each segment of each edge path is wrapped with its edge, so the
	 * handler can tell which edge a crossing belongs to.
	 */
	void handleEdgeOverlaps(LayoutGraph graph, PlacementTask[] tasks)
	{
		Stopwatch timer = new Stopwatch();
		Logger.log(this, "Handle Edge Overlaps !");
		Chain items = new Chain();
		for (int task = 0; task < tasks.length; task++) {
			for (Cursor2 cin = tasks[task].getResult().cursor(); cin.ok(); cin.next()) {
				items.add(cin.current());
			}
		}
		LineSegment intersection;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			for (PolylineCursor pc = EdgeLayoutUtils.edgePath(graph, ec.edge()).segments(); pc.ok(); pc.next()) {
				intersection = pc.segment();
				items.add(new EdgeIntersection(intersection, ec.edge()));
			}
		}
		// checkEndpoints is copied into the handler at this point; changing it afterwards does not
		// affect this pass.
		Points.resolve(items, new EdgeOverlapHandler(graph, checkEndpoints));
		if (edgeOverlapRemoval) {
			for (int task = 0; task < tasks.length; task++) {
				Chain candidates = tasks[task].getResult();
				ChainNode ctn;
				for (ctn = candidates.firstCell(); ctn != null; ctn = ctn.next()) {
					ModelResult result = (ModelResult) ctn.getInfo(); 
					if (result.edgeOverlap() > 0.0) {
						// Remove this candidate
						candidates.removeCell(ctn);
					} 				
				}
			}
		}		
		Logger.log(this, "Time: " + timer);
	}
	
	
	/**
	 * Must count exactly the labels createTasks visits, since the task array is sized from this.
	 */
	private static int countTasks(LayoutGraph graph)
	{
		// Count number of partial labels
		int ports = 0;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			ports += graph.getNodeLabels(nc.node()).length;
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			ports += graph.getEdgeLabels(ec.edge()).length;
		}
		return ports;
	}
		
	public void setScorer(LabelScorer scorer)
	{
		this.scorer = scorer;
	}
	
	/**
	 * With a scorer set, its result is returned unchanged. The fallback favours edge positions
	 * near the middle: position 0.5 scores 1.0, 0.25 or 0.75 score 0.5, and 0 or 1 score 0.0. Any
	 * other payload scores 1.0.
	 */
	public double labelScore(ModelResult result)
	{
		double score = 0.0;
		if (scorer != null) {
			score = scorer.score(result);
		} else { // Default score evaluation
			Object payload = result.getState();
			if (payload instanceof EdgeEndpointCalculator.EdgeState) {
				double pos = ((EdgeEndpointCalculator.EdgeState) payload).getPosition();
				score = 1.0 - Math.abs(2*(0.5 - pos));
			} else {
				score = 1.0;
			}
		}
		return score;
	}

	/**
	 * Performs the placement on prepared tasks; each task already holds its candidate chain with
	 * overlap marks applied.
	 */
	protected abstract void runLayout(LayoutGraph graph, PlacementTask[] tasks);
	
	// Container for the last layout result
	Chain labelItems;
	boolean collectLabelItems = false;
	
	/**
	  Returns a collection of all data items that were considered
	  during the last label layout. If no label was computed or if this
	  layouter was not configured to {@link #isCollectLabelItems() collect}
	  these items, it will return <code>null</code>.
	 */
	public Chain getLabelItems()
	{
		return labelItems;
	}

	/**
	  Determines if this layouter is configured to collect the
	  data items that were considered during the label layout so
	  they can be queried with {@link #getLabelItems()}. This 
	  setting is disabled by default. 
	 */
	public void setCollectLabelItems(boolean collect)
	{
		collectLabelItems = collect;
	}

	/**
	  Determines if this layouter is configured to collect the
	  data items that were considered during the label layout so
	  they can be queried with {@link #getLabelItems()}.
	 */
	public boolean isCollectLabelItems()
	{
		return collectLabelItems;
	}
	
	/**
	 * Refills the same Chain instance, so a chain obtained earlier from getLabelItems changes on
	 * the next run. When collection is off, the previous contents are kept, not cleared.
	 */
	private void collectItems(PlacementTask[] tasks)
	{	
		if (!collectLabelItems) {
			return;
		}
		// Initialize and collect items
		if (labelItems == null) {
			labelItems = new Chain();
		} else {
			labelItems.clear();
		}
		for (int task = 0; task < tasks.length; task++) {
			for (Cursor2 cin = tasks[task].getResult().cursor(); cin.ok(); cin.next()) {
				labelItems.add(cin.current());
			}
		}		
	}

	/**
	  Determines if edges whose source or target key value equals the
	  one of the label's edge are ignored when computing edge/label
	  overlaps.
	 */
	public boolean isCheckEndpoints()
	{
		return checkEndpoints;
	}

	public void setCheckEndpoints(boolean check)
	{
		this.checkEndpoints = check;
	}
	
	/**
	 * A node frame as a rectangle item for the overlap sweep, tagged with its node so the handler
	 * can recognise it.
	 */
	static final class NodeBoundsItem extends EdgeInfo {
		
		Node node;	
		
		public NodeBoundsItem(EdgeInfo bounds, Node node)
		{
			super(bounds.x, bounds.y, bounds.width, bounds.height);
			this.node = node;
		}	
	}		
	
	/**
	 * A single path segment, tagged with the edge it came from.
	 */
	static class EdgeIntersection extends LineSegment {

		Edge edge;
		
		EdgeIntersection(LineSegment it, Edge edge)
		{
			super(it.getStart(), it.getEnd());
			this.edge = edge;
		}
		
		Edge getEdge()
		{
			return edge;
		}
	}
	

	static class EdgeOverlapHandler implements Points.Handler {

		LayoutGraph graph;
		boolean checkEndpoints;
		
		EdgeOverlapHandler(LayoutGraph graph, boolean checkEndpoints)
		{
			this.checkEndpoints = checkEndpoints;
			this.graph = graph;
		}
		
		/**
		 * Acts only on label/segment pairs, whichever argument holds the label. Label/label pairs
		 * and pairs without a label return without changes.
		 */
		public void handle(Object obj1, Object obj2)
		{
			ModelResult label = null;
			EdgeIntersection segment = null;
			if (obj1 instanceof ModelResult) {
				label = (ModelResult) obj1;
			}
			if (obj1 instanceof EdgeIntersection) {
				segment = (EdgeIntersection) obj1;
			}
			if (!(obj2 instanceof ModelResult)) {				
			} else if (label != null) {
				// Ignore both labels since no label - label intersections are tested ...
				return;
			} else {
				label = (ModelResult) obj2;
			}
			if (label==null) {
				// No label to handle!
				return;
			}
			// Check for label/edge intersection
			if (obj2 instanceof EdgeIntersection) {
				segment = (EdgeIntersection) obj2;
			}
			// With checkEndpoints on, segments of edges that share the label edge's value under
			// SOURCE_GROUP_KEY or under TARGET_GROUP_KEY are ignored. Both maps must then exist on the graph.
			if (checkEndpoints && label.getOwner() instanceof EdgeLabelLayout) {
				// extract contained edge
				if (segment.getEdge() instanceof Edge) {
					Edge edge = segment.getEdge();
					// Direct arc object!!!
					DataMap map = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
					Object object = map.get(edge);
					if (object != null) {
						if (object.equals(map.get(graph.getLabelEdge((EdgeLabelLayout) label.getOwner())))) {
							// This edge should be neglected!
							return;
						}
					}
					// Direct arc object!!!
					map = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
					object = map.get(edge);
					if (object != null) {
						if (object.equals(map.get(graph.getLabelEdge((EdgeLabelLayout) label.getOwner())))) {
							// This edge should be neglected!
							return;
						}
					}
				}
			}
			// A fixed edge label never counts as overlapping its own edge.
			if (label.isFixed() && label.getOwner() instanceof EdgeLabelLayout) {
				if (graph.getLabelEdge((EdgeLabelLayout) label.getOwner()) == segment.getEdge()) {
					// Neglect this intersection ...
					return;
				}
			}
			// Weight 1.0 marks the overlap, and only segments that really cross the label box count.
			if (segment.intersects(label.getBounds())) {
				label.setWeight(1.0);
			}
		}
	}
	
	static class NodeOverlapHandler implements Points.Handler {
		
		LayoutChecker checker;
		LayoutGraph graph;
		
		public NodeOverlapHandler(LayoutGraph graph, LayoutChecker checker)
		{
			this.checker = checker;
			this.graph = graph;
		}

		/**
		 * Gives a label candidate factor 1.0 when it meets a node frame. Fixed box labels are
		 * exempt. When the checker covers the node, a label lying wholly inside the bounds of a
		 * node reached through checker.nextNode is exempt too. The node-label walk starts at the
		 * label's owner itself; the edge-label walks start at the node after the edge's source and
		 * after its target.
		 */
		public void handle(Object obj1, Object obj2)
		{
			ModelResult label = null;
			Node node = null;
			if (obj1 instanceof ModelResult) {
				label = (ModelResult) obj1;
			} else if (obj1 instanceof NodeBoundsItem) {
				node = ((NodeBoundsItem) obj1).node;
			}
			if (obj2 instanceof ModelResult) {
				if (label != null) {
					// Ignore both labels since no label - label intersections are tested ...
					return;
				}
				label = (ModelResult) obj2;
			} else if (obj2 instanceof NodeBoundsItem) {
				if (node != null) {
					// Ignore both nodes!
					return;
				}
				node = ((NodeBoundsItem) obj2).node;
			}
			if (label == null) {
				// No label to handle!
				return;
			}
			// Check for label/node intersection
			if (label instanceof NodeLabelCandidate) {
				NodeLabelCandidate labelBox = (NodeLabelCandidate) label;
				if (labelBox.isFixed()) {
					// Fixed labels are not checked
					return;
				}
				if (checker != null && node != null && checker.isGroupNode(node)) {
					// Check for node label that is contained inside frame bounds of node
					NodeBox nodeBounds = graph.getNodeLayout(node);
					for (Node owner=graph.getLabelOwner((NodeLabelLayout)
							labelBox.getOwner()); owner != null; owner = checker.nextNode(owner)) {
						if (owner == node 
								&& nodeBounds.getX() <= labelBox.getX() 
								&& nodeBounds.getY() <= labelBox.getY() 
								&& nodeBounds.getX() + nodeBounds.getWidth() >= labelBox.getX() + labelBox.getWidth()
								&& nodeBounds.getY() + nodeBounds.getHeight() >= labelBox.getY() + labelBox.getHeight()
						) {
							// Label is inside item bounds of that node
							return;
						}
					}					
				}
			} else if (label instanceof CandidatePosition && checker != null && node != null && checker.isGroupNode(node)) {
				// Check for edge label that is contained inside any of the node/edge groups
				CandidatePosition labelBox = (CandidatePosition) label;
				Edge edge = graph.getLabelEdge((EdgeLabelLayout) labelBox.getOwner());
				NodeBox nodeBounds = graph.getNodeLayout(node);
				for (Node owner=checker.nextNode(edge.source()); owner != null; owner = checker.nextNode(owner)) {
					if (owner == node 
							&& nodeBounds.getX() <= labelBox.getX() 
							&& nodeBounds.getY() <= labelBox.getY() 
							&& nodeBounds.getX() + nodeBounds.getWidth() >= labelBox.getX() + labelBox.getWidth()
							&& nodeBounds.getY() + nodeBounds.getHeight() >= labelBox.getY() + labelBox.getHeight()
					) {
						// Label is inside item bounds of that node
						return;
					}
				}
				for (Node owner=checker.nextNode(edge.target()); owner != null; owner = checker.nextNode(owner)) {
					if (owner == node 
							&& nodeBounds.getX() <= labelBox.getX() 
							&& nodeBounds.getY() <= labelBox.getY() 
							&& nodeBounds.getX() + nodeBounds.getWidth() >= labelBox.getX() + labelBox.getWidth()
							&& nodeBounds.getY() + nodeBounds.getHeight() >= labelBox.getY() + labelBox.getHeight()
					) {
						// Label is inside item bounds of that node
						return;
					}
				}
			}
			label.setFactor(1.0);			
		}
	}
	
}
