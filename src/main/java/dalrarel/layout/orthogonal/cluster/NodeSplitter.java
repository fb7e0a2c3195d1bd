package dalrarel.layout.orthogonal.cluster;

import java.awt.Insets;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyTraversal;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyVisitor;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterGraph;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterHelper;
import dalrarel.core.layout.orthogonal.pipeline.MappingStage;
import dalrarel.core.layout.planar.EdgeEventListener;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;

/**
 * Mapping stage that replaces each group node by a chain of dummy nodes joined by border edges,
 * and after layout restores the group bounds and edge points.
 */
public class NodeSplitter implements MappingStage {

	/**
	 * Data map to store insets for dummy edges on group node borders.
	 */
	public static final String INSETS_KEY =
		"y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY";

	private ClusterGraph splitGraph;
	private Graph graph;
	private HierarchyInfo hierarchy;
	
	private EdgeList sourceEdges;
	private Graph2DView resultMap;
	private DataMap insetsMap;
	private EdgeMap insetsKey;
	private EdgeEventListener splitListener;
	
	/** 
	 * Creates a new instance of NodeSplitter
	 */
	public NodeSplitter(ClusterGraph cluster, EdgeList edges) {
		this.splitGraph = cluster;
		this.sourceEdges = edges;
		graph = this.splitGraph.getGraph();
		// Insets are read from the groupKey map as Insets; INSETS_KEY is created only when that
		// map exists, so insetsKey stays null whenever there are no insets to carry.
		insetsMap = graph.getDataMap(GroupingKeys.INSETS_KEY);
		
		if(insetsMap != null) {
			insetsKey = this.graph.createEdgeMap();	
			graph.setProvider(INSETS_KEY, insetsKey);
			
		}
		hierarchy = splitGraph.getHierarchy();
	}

	public void setGraphView(Graph2DView view) {
		// nothing to do
		
	}

	public void setLocalIndex(int localIndex) {
		// nothing to do
		
	}

	/**
	 * The split runs between beginSplit and endSplit; the view is built only afterwards, so it
	 * sees the split graph.
	 */
	public void applySplit() {
		ClusterHelper.prepareEdges(splitGraph, sourceEdges);
		this.splitGraph.beginSplit();
		HierarchyTraversal.traverse(
			new SplitNodeEdges(), this.hierarchy);
		this.splitGraph.endSplit();
	    this.resultMap = new Graph2DView(this.splitGraph.getGraph());
	
		//register edges for group node bend points
		EdgeCursor ec = this.splitGraph.getGraph().edges();
		while(ec.ok()) {
			Edge e = ec.edge();
			Edge orig = this.splitGraph.getSplitOf(e);
			resultMap.registerEdge(e, orig);
			if(this.splitGraph.isOuterEdge(e)) {
				resultMap.markOuterEdge(e);
			}
			ec.next();
		}
		
		
		// mark group nodes and hidden nodes
		NodeCursor nc = graph.nodes();
		while(nc.ok()) {
			Node n = nc.node();
			// Group and hidden nodes are both marked as group nodes in the view.
			if((splitGraph.isGroupNode(n))
					|| (splitGraph.isHiddenNode(n))) {
				resultMap.markGroupNode(n);
			}
			nc.next();
		}
		// update cache
		resultMap.update();
		//add listener for insets
		if(insetsKey != null) {
			splitListener = new SplitEdgeListener(insetsKey);
			resultMap.addListener(splitListener);
		}
		
		// start from an edge of the first top level node
		ClusterNode root = (ClusterNode) hierarchy.getRoot().children().current();
		Edge topLevelSource = this.splitGraph.getEdgeOrder(root.getNode()).edges().edge();
		resultMap.setStartEdge(resultMap.getMappedEdge(topLevelSource));
		
	}

	public Graph2DView getResult() {
		return this.resultMap;
	}

	/**
	 * Insets map and listener go first, then the view is disposed, and only then are bounds and
	 * edge points written back.
	 */
	public void undo() {
		if(insetsKey != null) {
			graph.removeDataProvider(insetsKey);
		}
		
		if(splitListener != null) {
			resultMap.removeListener(splitListener);
		}
		resultMap.release();
		
		//fill coordinates again
		GroupBoundsCalculator.calculate(splitGraph, sourceEdges);
	}

	/** 
	 * Debugging helper.
	 */
	private void printNodeBorders() {
		HierarchyTraversal.traverse(
			new NodePrinter(), hierarchy);
		
	}
	/**
	 * Visitor for group nodes to print node borders.
	 */
	private class NodePrinter implements HierarchyVisitor {
		public void visit(HierarchyNode node) {
			if(node.isRoot()) { //skip root group
				return;
			}
			if(node.isLeaf()) { // skip leaves
				return;
			}
			Node ynode = ((ClusterNode) node).getNode();

			System.out.println("Node: "+ynode);
			System.out.println("Border: "+splitGraph.getNodeEdges(ynode));
			
		}
	}

	class SplitEdgeListener implements EdgeEventListener {
		EdgeMap insets;

		SplitEdgeListener(EdgeMap insets) {
			this.insets = insets;
		}

		public void facesRestored(Edge e, Face[] p0, Face[] p1) {
			
		}
		public void facesChanged(Edge e, Face[] p0, Face[] p1) {
			
		}
		
		/**
		 * Every part inherits the inset of the split edge.
		 */
		public void edgeSplit(Edge source, Edge[] splits) {
			for(int i = 0; i < splits.length; i++) {
				insets.set(splits[i], insets.get(source));
			}
		}

		public void edgesMerged(Edge[] splits, Edge result) {
			insets.set(result, insets.get(splits[0]));
		}
	}

	/**
	 * Splits each group node into dummy nodes on its border.
	 */
	private class SplitNodeEdges implements HierarchyVisitor {

        /**
         * For each inner edge of a group node, a dummy node takes the group's place where the edge
         * crosses the border. The dummies are then chained by new border edges and the group node
         * is removed.
         */
        public void visit(HierarchyNode node) {
			if(node.isRoot()) { //skip root group
				return;
			}
			if(node.isLeaf()) { // skip leaves
				return;
			}
			
			Node ynode = ((ClusterNode) node).getNode();
			EdgeList edges = splitGraph.getInnerEdges(ynode); 
			// A group with no inner edges keeps its node and is not split.
			if(edges.size() == 0) { // nothing to do
				return;
			}
			EdgeList splitList = new EdgeList();
			
			//reconnect for each edge, cut at group node
			NodeQueue nodes  = new NodeQueue();
			//reverse order: 
			EdgeCursor ec = edges.edges();
			// Dummies are queued in reverse of inner-edge order; this order fixes the order of the
			// border chain.
			ec.toLast();
			while(ec.ok()) {
				//reconnect for each edge
				Edge current = ec.edge();
				Edge ipart = splitGraph.getSplitOf(current);
				Edge opart = splitGraph.getSplitPartner(current);
				Edge ipart_partner; 
				// When opart ends at the group node the pair is reversed, so opart and its split
				// swap roles.
				if(opart.target() == ynode) {
					// reversed edge
					ipart_partner = opart;
					opart = splitGraph.getSplitOf(opart);
				} else {
					ipart_partner = splitGraph.getSplitOf(opart);
				}
				
				//		split up node and edge
				Node dummy = graph.createNode();
				splitGraph.addNode(dummy);
				
				// current and opart now start at the dummy and both inner parts end there, so no
				// edge of this pair still touches ynode.
				graph.changeEdge(current, dummy, current.target());
				graph.changeEdge(opart, dummy, opart.target());
				graph.changeEdge(ipart, ipart.source(), dummy);
				graph.changeEdge(ipart_partner, ipart_partner.source(), dummy);
				
				//update topology
				EdgeList elist =  splitGraph.getEdgeOrder(dummy);
				elist.add(current);
				elist.add(opart);
				
				nodes.add(dummy);
				ec.prev();
			}
			
			
			Node last;
			// The edge list is non-empty here, so pop succeeds. n dummies get n-1 border edges and
			// the chain is not closed, e.g. 3 inner edges give 3 dummies and 2 border edges.
			Node snode = nodes.pop(); 
			Insets ins = null;
			if(insetsMap != null) {
				ins = (Insets) insetsMap.get(ynode);
			}
			EdgeList edgeList = new EdgeList();
			last = snode;
			NodeCursor nc = nodes.nodes();
			while(nc.ok()) {
				Node c = nc.node();
				Edge e = graph.createEdge(last, c);
                
		        if(insetsMap != null) {
		            insetsKey.set(e, ins);
		        }

				splitGraph.addEdge(e);
				// The reverse part is registered but hidden, so only e is visible as the border
				// edge.
				Edge op = splitGraph.getReverse(e);
				splitGraph.addEdge(op);
                splitGraph.getHiddenEdges().add(op);
				
				edgeList.add(e);
				
				EdgeList splitSrc =  splitGraph.getEdgeOrder(last);
				// e goes after the last edge at its source dummy, and op in place of the first
				// edge at its target dummy.
				splitGraph.insertAfter(last, splitSrc.last(), e);
				
				EdgeList splitTgt =  splitGraph.getEdgeOrder(c);
				
				splitGraph.insertAfter(c, splitTgt.first(), op);
				
				last = c;
				nc.next();
			}
			
			// The border list is stored before the node is removed; GroupBoundsCalculator
			// reinserts the node and sizes it from this list.
			splitGraph.setNodeEdges(ynode, edgeList);
			
			// An edge that ends at the group node itself is drawn by a piece that ends at a border
			// node; the edge leaves with the node, and GroupBoundsCalculator gives it the piece's
			// points.
			for (EdgeCursor gc = ynode.edges(); gc.ok(); gc.next()) {
				Edge g = gc.edge();
				splitGraph.setPath(g, new EdgeList(graph.createEdge(g.source() == ynode ? snode
					: g.source(), g.target() == ynode ? snode : g.target())));
			}
			graph.removeNode(ynode);
		}
	}
}
