package dalrarel.router.ortho;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.NodeBox;

/**
 * Hides nodes which do not intersect the area, that is spanned by
 * selected edges or nodes, by their boundingboxes, and surrounds that
 * area with wall nodes while the next layouter runs.<br>
 * This layouter requires an OrthogonalEdgeRouter among the following layouters.<br>
 */
public class ObstacleAvoidingRouter extends AbstractEdgeRouter {

	/**
	 * This is compared with the node count plus the edge count.
	 */
	private int minSize = 200;


public ObstacleAvoidingRouter(EdgeLayouter coreLayouter){
	setNext(coreLayouter);
}


public boolean canLayout(LayoutGraph graph) {
	return getNext().canLayout(graph);
}


public void doLayout(LayoutGraph graph) {
	OrthogonalEdgeRouter orthogonalLayouter = findOrthogonalRouter();
	if (orthogonalLayouter == null) {
		// The router is looked up before shouldRoute, so a missing router throws an exception even
		// for graphs that would only be passed on.
		throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
	}
	if (!shouldRoute(graph, orthogonalLayouter)) {
		getNext().doLayout(graph);
		return;
	}
	
	NodeQueue selNodesContainer = new NodeQueue();
	// Mode 4 collects the selected nodes with their neighbors, and mode 2 the endpoints of the
	// selected edges. Nodes added twice do not change the bounds.
	if (orthogonalLayouter.getMode() == 4) {
		DataMap selNodesProvider = graph.getDataMap(EdgeLayouter.SELECTED_NODES);
		if (selNodesProvider != null) {
			NodeCursor nodeCursor = graph.nodes();
			while (nodeCursor.ok()) {
				if (selNodesProvider.getBool(nodeCursor.node())) {
					selNodesContainer.add(nodeCursor.node());
					// also add all neighbors of the selected node
					
					for (NodeCursor neighborCursor = nodeCursor.node().neighbors(); neighborCursor.ok(); neighborCursor.next()) {
						selNodesContainer.add(neighborCursor.node());
					}
				}
				nodeCursor.next();
			}
		}
	}
	else if (orthogonalLayouter.getMode() == 2) {
		DataMap selEdgesProvider = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
		if (selEdgesProvider != null) {
			EdgeCursor edgeCursor = graph.edges();
			while (edgeCursor.ok()) {
				if (selEdgesProvider.getBool(edgeCursor.edge())) {
					selNodesContainer.add(edgeCursor.edge().source());
					selNodesContainer.add(edgeCursor.edge().target());
				}
				edgeCursor.next();
			}
		}
	}
	
	Rectangle2D bounds = EdgeLayoutUtils.boundsOfNodes(graph, selNodesContainer.cursor());
			
	// The margin is five grid spacings but at least 50. A spacing of 4 gives 50, and a spacing of
	// 15 gives 75.
	double increment = 5 * orthogonalLayouter.getGridSpacing();
	increment = (increment < 50) ? 50 : increment;

	// The margin is added on each side, so the width and height grow by twice the margin.
	bounds.setFrame(
	  bounds.getX() - increment,
	  bounds.getY() - increment,
	  bounds.getWidth() + 2*increment,
	  bounds.getHeight() + 2*increment);
	
	GraphTransaction transaction = new GraphTransaction(graph);
	
	Set connectedNodes = new HashSet();
	
	EdgeCursor edgeCursor = graph.edges();
	while (edgeCursor.ok()) {
		Edge e = edgeCursor.edge();
		// An edge crossing the area keeps both of its endpoints visible, even when they lie
		// outside.
		if (EdgeLayoutUtils.edgeIntersectsRect(graph, e, bounds)) {
			connectedNodes.add(e.source());
			connectedNodes.add(e.target());
		}
		else {
			// Hidden edges and nodes come back through transaction.restore after the layout.
			transaction.hide(e);
		}
		edgeCursor.next();
	}
	
	NodeCursor nodeCursor = graph.nodes();
	while (nodeCursor.ok()) {
		Node n = nodeCursor.node();
		NodeBox nodeBox = graph.getNodeLayout(n);
		if (!bounds.intersects( nodeBox.getX(), nodeBox.getY(), nodeBox.getWidth(), nodeBox.getHeight())
		  && !connectedNodes.contains(n))
		{
			transaction.hide(n);		  		
		}
		nodeCursor.next();
	}
	
	// Four walls of thickness 10 lie just outside the area, and each is 20 longer than its side so
	// the corners are closed. Bounds (0,0,100,50) give a left wall at (-10,-10) of size 10x70 and
	// a top wall at (-10,-10) of size 120x10.
	Node leftWall = graph.createNode();
	graph.setSize(leftWall, 10, 20 + bounds.getHeight());
	graph.setLocation(leftWall, bounds.getX() - 10, bounds.getY() - 10);

	Node rightWall = graph.createNode();
	graph.setSize(rightWall, 10, 20 + bounds.getHeight());
	graph.setLocation(rightWall, bounds.getX() + bounds.getWidth(), bounds.getY() - 10);
	
	Node topWall = graph.createNode();
	graph.setSize(topWall, 20 + bounds.getWidth() , 10);
	graph.setLocation(topWall, bounds.getX() - 10, bounds.getY() - 10);
	
	Node bottomWall = graph.createNode();
	graph.setSize(bottomWall, 20 + bounds.getWidth() , 10);
	graph.setLocation(bottomWall, bounds.getX() - 10, bounds.getY() + bounds.getHeight());
	
	getNext().doLayout(graph);
	
	// The walls are removed before the hidden elements are restored.
	graph.removeNode(leftWall);
	graph.removeNode(rightWall);
	graph.removeNode(topWall);
	graph.removeNode(bottomWall);
	
	transaction.restore();
}

/**
 * Sets the minimum size a graph must have to be routed.
 * If the graph is smaller, it is just passed to the next pipeline element.
 * @param minSize minimum size a graph must have to be routed
 */
public void setMinSize(int minSize) {
	this.minSize = minSize;
}

/**
 * Gets the minimum size a graph must have to be routed.
 * If the graph is smaller, it is just passed to the next pipeline element.
 * @return the minimum size a graph must have to be routed
 */
public int getMinSize() {
	return minSize;
}


OrthogonalEdgeRouter findOrthogonalRouter() {
	EdgeLayouter layouter = getNext();
	while (layouter instanceof LayoutModule) {
		if (layouter instanceof OrthogonalEdgeRouter) {
			return (OrthogonalEdgeRouter) layouter;
		}
		layouter = ((LayoutModule) layouter).getNext();
	}
	return null;
}

/**
 * Returns true, if this layouter should route the specified graph.
 * @param graph the graph
 * @param router the OrthogonalEdgeRouter within this layout stage
 * @return true, if this layouter should route the specified graph
 */
boolean shouldRoute(LayoutGraph graph, OrthogonalEdgeRouter router) {
	// Mode 0 is never routed by this stage.
	if (router.getMode() == 0) {
		return false;
	}

	// A graph whose node and edge count equals minSize is still routed.
	if ((graph.nodeCount() + graph.edgeCount()) < getMinSize()) {
		return false;
	}

	return true;
}


}
