/*
 * Rebuilds the final drawing after the orthogonal layout has run on the graph whose group nodes
 * were cut into border nodes. run first places and sizes each group node as the bounding box of
 * the points on its border edges, adding the node back to the graph. It then gives every edge of
 * the source list absolute end points and a bend path gathered from the pieces it was drawn as.
 * Both steps read the shared ClusterGraph and its LayoutGraph.
 */
package dalrarel.layout.orthogonal.cluster;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.PointCursorList;
import dalrarel.layout.LayoutGraph;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyTraversal;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyVisitor;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterGraph;

public class GroupBoundsCalculator {

	private ClusterGraph graph;
	private LayoutGraph layoutGraph;
	private HierarchyInfo hierarchy;
	private EdgeList edgeSource;
	
	/**
	 * Creates a new instance of GroupBoundsCalculator
	 */
	public GroupBoundsCalculator(ClusterGraph graph, EdgeList edgeSource) {
		this.graph = graph;
		layoutGraph = (LayoutGraph) this.graph.getGraph();
		hierarchy = this.graph.getHierarchy();
		this.edgeSource = edgeSource;
	}

	/**
	 * Main entry point for usage.
	 * @param g
	 * @param edges
	 */
	public static void calculate(ClusterGraph g, EdgeList edges) {
		(new GroupBoundsCalculator(g, edges)).run();
	}
	
	/**
	 * Group nodes are added back before the edges, so an edge ending at a group node already has
	 * its end node in the graph when assignBounds adds it.
	 */
	public void run() {
		
		
		updateNodeBounds();
		this.assignBounds();
		
	}
	
	private void assignBounds() {
		
		EdgeCursor ec = edgeSource.edges();
		while(ec.ok()) {
			EdgeList segments = new EdgeList();
			Edge parent = null;
			Edge segment = ec.edge();
			// Edges of the source list may have left the graph while the group nodes were cut
			// apart, so they are put back before their geometry is set.
			if(!this.layoutGraph.contains(segment)) {
				this.layoutGraph.addEdge(segment);
			}
			EdgeList split = this.graph.getSplitEdges(segment);
			Chain points;
			// An edge cut at a group border has two pieces whose chains are joined: [s, b1, t1]
			// plus [s2, t] gives [s, b1, t1, s2, t], so t1 and s2 end up as bends.
			if(split != null) {
				points = collectEdgePoints(split.first());
				points.appendAll(collectEdgePoints(split.last()));
			} else {
				points = collectEdgePoints(segment);
			}
			
			// Every collected chain has at least a source and a target point, so after these
			// removals the list holds only the bends.
			// The points are absolute: a piece may end at a border node in place of a group node.
			this.layoutGraph.setSourcePointAbs(segment, (Corner) points.first());
			this.layoutGraph.setTargetPointAbs(segment, (Corner) points.last());
			points.removeCell(points.firstCell()); // removes the source point
			points.removeCell(points.lastCell()); // removes the target point
			this.layoutGraph.setPath(segment, points);
			ec.next();
		}
	}		
	/**
	 * Collects the points of all segments of an edge.
	 * @param segment
	 * @return the points
	 */
	private Chain collectEdgePoints(Edge segment) {
		Chain points = new Chain();
		EdgeList segments= null;
		// For a piece of a split edge, the chain follows its original edge's segments minus those
		// marked as split edges; otherwise the piece's own segments are used, and an edge with
		// neither is its own one-segment list.
		Edge parent = this.graph.getOriginalEdge(segment);
		if(parent != null) {
			segments = this.graph.getEdgeSegments(parent);
			EdgeCursor segCur = segments.edges();
			while(segCur.ok()) {
				Edge e = segCur.edge();
				if(this.graph.isSplitEdge(e)) {
					segments.remove(e);
				}
				segCur.next();
			}
		} else {

			segments = this.graph.getEdgeSegments(segment);
		}
		
		if(segments==null) {
			segments = new EdgeList(segment);
		}
		
		EdgeCursor ec = segments.edges();
		ec.toFirst();
		
		// The chain is the first segment's absolute source point, then each segment's bend points
		// in order, then the last segment's absolute target point.
		points.add(this.layoutGraph.getSourcePointAbs(ec.edge()));
		while(ec.ok()) {
			Edge e = ec.edge();
			points.appendAll(this.layoutGraph.getPointList(e));
			ec.next();
		}
		
		ec.toLast();
		points.add(this.layoutGraph.getTargetPointAbs(ec.edge()));
		return points;
	}
	
	
	private void updateNodeBounds() {
		HierarchyTraversal.traverse(
			new BoundsUpdater(), this.hierarchy);
	}
	
	private class BoundsUpdater implements HierarchyVisitor {
		
		public void visit(HierarchyNode node) {
			if(node.isRoot()) {
				return;
			}
			if(node.isLeaf()) {
				return;
			}
			
			Node ynode = ((ClusterNode) node).getNode();
			layoutGraph.addNode(ynode);
			// Bounds start at the extreme values so the first point sets both minimum and maximum;
			// border points (10,20), (60,20) and (60,80) give location (10,20) and size 50 by 60.
			double minx = Double.MAX_VALUE; 
			double maxx = -Double.MAX_VALUE;
			double miny = Double.MAX_VALUE;
			double maxy = -Double.MAX_VALUE; 
			
			EdgeCursor ec = graph.getNodeEdges(ynode).edges();
			while(ec.ok()) {
				// for all edges
				Edge e = ec.edge();

				PointCursorList points = layoutGraph.getPathVector(e).points();
				while(points.ok()) {
					// for all points
					double currentx = points.current().getX();
					double currenty = points.current().getY();
					if(currentx < minx) {
						minx = currentx;
					}
					if(currentx > maxx) {
						maxx = currentx;
					}
					
					if(currenty < miny) {
						miny = currenty;
					}
					if(currenty > maxy) {
						maxy = currenty; 
					}
					points.next();
				}
				ec.next();
			}
			
			layoutGraph.setSize(ynode, maxx-minx, maxy-miny);
			layoutGraph.setLocation(ynode, minx, miny);
		}
	}	 

}
