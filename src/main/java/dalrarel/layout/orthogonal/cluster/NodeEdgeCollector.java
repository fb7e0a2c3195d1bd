/*
 * Runs the crossing minimizer with edge weights that favour group borders. Every edge of the
 * view's graph starts at weight 1, and each border edge of a group node, as recorded in the split
 * graph by NodeSplitter, is raised to 50000 through its mapped view edge. Both the hierarchy and
 * the split graph must be set before layoutEdges runs, since the border traversal reads them.
 */
package dalrarel.layout.orthogonal.cluster;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyTraversal;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyVisitor;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterGraph;
import dalrarel.core.layout.orthogonal.stage.CrossingMinimizer;

public class NodeEdgeCollector extends CrossingMinimizer {
	private ClusterGraph splitGraph;
	private HierarchyInfo hiddenNodes;
	
	/** Creates a new instance of NodeEdgeCollector */
	public NodeEdgeCollector() {
	}
	
	public void setSplitGraph(ClusterGraph splitGraph) {
		this.splitGraph = splitGraph;
	}
	
	public void setHiddenNodes(HierarchyInfo hiddenNodes) {
		this.hiddenNodes = hiddenNodes;
	}
	
	public void layoutEdges() {
		// The weight map lives on the view's graph and is disposed only after the inherited step
		// has run, because that step reads the weights.
		EdgeMap weights = graphView.getGraph().createEdgeMap();
		EdgeCursor ec = graphView.getGraph().edges();
		while(ec.ok()) {
			weights.setInt(ec.edge(), 1);
			ec.next();
		}
		
		// border edges of group nodes get a high weight
		ec = collectEdges().edges();
		while(ec.ok()) {
			Edge e = ec.edge();
			// Border edges belong to the split graph, so each is looked up as its mapped view
			// edge; an edge found on more than one border just gets the same weight again.
			weights.setInt(graphView.getMappedEdge(e), 50000);
			ec.next();
		}
		
		setEdgeWeights(weights);
		super.layoutEdges();
		graphView.getGraph().disposeEdgeMap(weights);
	}
	
	/** 
	 * Collects the border edges of all group nodes.*/
	private EdgeList collectEdges() {
		EdgeCollector visitor = new EdgeCollector();
		HierarchyTraversal.traverse(visitor, this.hiddenNodes);
		return visitor.edges;
	}
	
	/** 
	 * Visitor for group nodes to gather edges and skip leaves.
	 */
	private class EdgeCollector implements HierarchyVisitor {
		EdgeList edges = new EdgeList();
		
		/**
		 * The root and the leaves are skipped, so only group nodes add their border edges.
		 */
		public void visit(HierarchyNode node) {
			if(node.isRoot()) { //skip root group
				return;
			}
			if(node.isLeaf()) { // skip leaves
				return;
			}
			Node ynode = ((ClusterNode) node).getNode();
            EdgeCursor ec = splitGraph.getNodeEdges(ynode).edges();
			while(ec.ok()) {
				Edge e = ec.edge();
				this.edges.add(e);
                ec.next();
			}   
		}
	}
}
