package dalrarel.layout.orthogonal.cluster;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.grouping.LayerRowLayouter;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterUtil;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyFactory;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterEdgeOrder;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterGraph;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterHelper;
import dalrarel.c.h.c.b.routing.SubgraphLayouter;
import dalrarel.core.layout.orthogonal.pipeline.LayoutPipeline;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * Layouter that works on nested graphs and preserves the nested structure.
 * This algorithm extends an orthogonal layouter algorithm to layout group nodes.
 * <br>
 * Group nodes are handled by cutting the connecting edges at the group borders.
 * After the layout, the points of the split edges are joined into the
 * original edges and the auxiliary nodes are removed.
 *
 * @see SubgraphLayouter
 */
public class ClusterLayouter extends AbstractLayouter {

	/**
	 * Hierarchy used for the split; when null at layout time one is built from the graph. It is
	 * reset to null after every layout, so a hider passed to setNodeHider applies to one call
	 * only.
	 */
	private HierarchyInfo nodeHider = null;
	private ClusterGraph splitGraph;
	private LayoutGraph graph;
	private int spacing;
	private int bendMode = 1;
	private boolean compact = true;
	private boolean straighten = true;
	private EdgeList edgeList;
	private NodeQueue nodeQueue;
	/**
	 * Creates a new instance of ClusterLayouter
	 */
	public ClusterLayouter() {
		// Group nodes stay visible to the base layouter because NodeSplitter replaces them with
		// border dummies itself; components are arranged by LayerRowLayouter here, and the inner
		// pipeline's own component layouter is off.
		setGroupNodeHidingEnabled(false);
		setParallelEdgeLayouterEnabled(false);
		setComponentLayouter(new LayerRowLayouter());
		setComponentLayouterEnabled(true);
		setSpacing(25);
	}

	
	/**
	 * Sets the hierarchy information to be used for layouting the group nodes
	 * @param hider the hierarchy information
	 */
	public void setNodeHider(HierarchyInfo hider) {
		this.nodeHider = hider;
	}
	
	/**
	 * Sets the spacing between node bounding boxes
	 * @param s the spacing to set.
	 */
	public void setSpacing(int s) {
		this.spacing = s;
	}
	
	/**
	 * Retrieves the spacing between node bounding boxes
	 * @return the spacing.
	 */
	public int getSpacing() {
		return spacing;
	}

	/**
	 * @param mode the bendMode to set
	 */
	public void setBendMode(int mode) {
		this.bendMode = mode;
	}

	/**
	 * @return the bendMode.
	 */
	public int getBendMode() {
		return bendMode;
	}

	/**
	 * @param compact the compact to set
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * @return the compact.
	 */
	public boolean isCompact() {
		return compact;
	}

	/**
	 * @param straighten the straighten to set
	 */
	public void setStraighten(boolean straighten) {
		this.straighten = straighten;
	}

	/**
	 * @return the straighten.
	 */
	public boolean isStraighten() {
		return straighten;
	}

	/**
	 * Any graph is accepted; graphs with no nesting are handled the same way.
	 */
	public boolean canLayoutCore(LayoutGraph graph) {
		return true;
	}

	/**
	 * Order matters: edges are registered, group-to-descendant edges are split, split edges are
	 * registered in ClusterEdgeOrder order, and dummies are inserted, all before the pipeline runs
	 * on the prepared graph.
	 */
	public void doLayoutCore(LayoutGraph layoutGraph) {
		graph = layoutGraph;
		nodeQueue = new NodeQueue();
		edgeList = new EdgeList();
		// Snapshots are taken before splitHighDegreeNodes adds dummies, so edgeList holds only the
		// caller's edges, which GroupBoundsCalculator later gives their final points.
		this.nodeQueue.appendAll(graph.nodes()); 
        this.edgeList.appendAll(graph.edges());

		
		if(nodeHider == null) {
			nodeHider = HierarchyFactory.create(graph);
		}
		
		splitGraph = new ClusterGraph(graph, this.nodeHider);
		
		// register all edges for the events
		EdgeCursor ec = this.splitGraph.getGraph().edges();
		while(ec.ok()) {
			this.splitGraph.registerEdge(ec.edge());
			ec.next();
		}

		// splits edges that connect a group node with one of its descendants
		splitHighDegreeNodes();
		
		// Registration follows the order computed by ClusterEdgeOrder, not the graph's edge order.
		EdgeCursor splitEdges = 
            ClusterEdgeOrder.order(splitGraph.getGraph(), splitGraph.getHierarchy()).edges();

        while(splitEdges.ok()) {
            splitGraph.registerSplitEdge(splitEdges.edge());
            splitEdges.next();
        }
		
		ClusterHelper.insertDummies(splitGraph);
		LayoutPipeline pipeline = new LayoutPipeline();
		
		pipeline.setGridSize(this.spacing);
		pipeline.setComponentLayouterEnabled(false);
		// Off too: that stage hides edges of edgeList, which NodeSplitter puts back before it does.
		pipeline.setParallelEdgeLayouterEnabled(false);
		
		SubgraphLayouter layouter = new SubgraphLayouter(splitGraph);
		layouter.setAlgorithm(bendMode);
        layouter.setPostProcessing(straighten);
        layouter.setRouteAll(compact);
		pipeline.setLayouter(layouter);
		// Must stay off: NodeSplitter, set as mapping stage below, expects the group nodes to
		// still be in the graph.
		pipeline.setGroupNodeHidingEnabled(false);
		
		pipeline.setMappingStage(new NodeSplitter(splitGraph, edgeList));
		
		NodeEdgeCollector collector = new NodeEdgeCollector();
		collector.setHiddenNodes(nodeHider);
		collector.setSplitGraph(splitGraph);
		
		
		pipeline.setCrossingMinimizer(collector);
		
		InsetsAdjuster adj = new InsetsAdjuster();
		
		adj.setRoutingMode(1);
		pipeline.setConfigStage(adj);
		
		
		// Straightening is not done by the pipeline; it is passed to SubgraphLayouter as
		// post-processing instead.
		pipeline.setCompactionEnabled(false);
		pipeline.setStraighteningEnabled(false);
		pipeline.setOptimizationEnabled(false);
		
		pipeline.doLayout(graph);
		// remove the dummy nodes of the split edges
		restoreEdgePaths();
		// All per-run state is dropped so the layouter keeps no reference to the graph between
		// runs.
		splitGraph.dispose();
		nodeHider = null;
		splitGraph = null;
		graph = null;
		edgeList = null;
		nodeQueue = null;
	}
	
	/**
	 * For every edge with split parts, disposes of the dummy between them, taken as the target of
	 * the first part.
	 */
	void restoreEdgePaths() {
		EdgeCursor ec = graph.edges();
		while(ec.ok()) {
			Edge e = ec.edge();
			EdgeList sp = this.splitGraph.getSplitEdges(e);
			if(sp != null) {
				this.graph.removeNode(sp.first().target());
			}
			ec.next();
		}
	}
	
	
	/**
	 * Replaces each edge whose endpoints are a group and one of its descendants by two edges
	 * through a zero-size dummy. The dummy gets a cluster node under the ancestor's getChild()
	 * cluster.
	 */
	private void splitHighDegreeNodes() {
		EdgeCursor edgeCur = graph.edges();
		// Walks from the last edge to the first; the current edge is removed only after its two
		// replacements are built.
		edgeCur.toLast();
		while(edgeCur.ok()) {
			Edge e = edgeCur.edge();
			ClusterNode source = nodeHider.getClusterNode(e.source());
			ClusterNode target = nodeHider.getClusterNode(e.target());
			ClusterNode lca = (ClusterNode) ClusterUtil.commonAncestor(source, target);
			
			// The common ancestor equals the source, so the source cluster contains the target.
			if(lca == source) {
				// source is an ancestor of target
				ClusterNode child = (ClusterNode) source.getChild();
				Node dummy = graph.createNode();
				// Zero size, so the dummy only adds a point on the path and takes no area.
				graph.setSize(dummy, 0.0, 0.0);
				child.addChild(nodeHider.createClusterNode(child, dummy));
				
				Edge split = graph.createEdge(e.source(), dummy);
				Edge reconn = graph.createEdge(dummy, e.target());		
				EdgeList list = new EdgeList();
				list.add(split);
				list.add(reconn);
				
				
				//replace edge
				splitGraph.replaceEdge(e, list);
				graph.removeEdge(e);
				
			} else if(lca == target) {
				ClusterNode child = (ClusterNode) target.getChild();
				Node dummy = graph.createNode();
				graph.setSize(dummy, 0.0, 0.0);
				child.addChild(nodeHider.createClusterNode(child, dummy));
				Edge split = graph.createEdge(e.source(), dummy);
				Edge reconn = graph.createEdge(dummy, e.target());		
				EdgeList list = new EdgeList();
				list.add(split);
				list.add(reconn);
				//replace edge
				splitGraph.replaceEdge(e, list);
				graph.removeEdge(e);
			} 

			edgeCur.prev();
		}
	}
	

	/**
	 * Helper method for debugging.
	 * @param view the graph
	 */
	protected void printEdges(Graph2DView view) {
		NodeCursor nc = view.getGraph().nodes();
		
		while(nc.ok()) {
			Node n = nc.node();
			System.out.println("\nNode ["+n+"]: ");
			System.out.println("Outedges: ");
			EdgeCursor oe = n.outEdges();
			while(oe.ok()) {
				System.out.println("\t"+oe.edge());
				oe.next();
			}
			
			nc.next();
		}
	}
	
	
	/**
	 * Helper method for debugging
	 * @param view the graph
	 */
	protected void printFaces(Graph2DView view) {
		System.out.println("\nFaces: \n------");
		FaceCursor fc = view.faces();
		while(fc.ok()) {
			System.out.println(fc.face());
			fc.next();
		}
	}
}
