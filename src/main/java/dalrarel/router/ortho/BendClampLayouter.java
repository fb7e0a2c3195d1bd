package dalrarel.router.ortho;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * A layout stage that moves bends onto a node box.
 */
public class BendClampLayouter extends AbstractEdgeRouter {
	
	/**
	 * Returns true if this layouter will be able to do a layout on
	 * the specified graph.
	 * @param graph the graph
	 * @return true if this layouter will be able to do a layout on
	 * the specified graph.
	 */
	public boolean canLayout(LayoutGraph graph) {
		EdgeLayouter next = getNext();
		return (next == null) ? true : next.canLayout(graph) ;
	}

	/**
	 * Moves the first bend of each edge into the box of its source node and
	 * the last bend into the box of its target node.
	 * @param graph the graph
	 */
	public void doLayout(LayoutGraph graph){
		// Each edge is reached from both end nodes, but each visit only handles the end lying at
		// the current node. So the first bend is clamped from the source and the last bend from
		// the target.
		NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
			Node n = nodes.node();
			EdgeCursor edges = n.edges();
			while (edges.ok()){
				Edge e = edges.edge();
				Chain chain = graph.getPathList(e);
				if (e.source() == n){
					ChainNode bend = chain.firstCell();
					Corner corner = (Corner) bend.getInfo();
					NodeBox box = graph.getNodeLayout(n);
					// The bounds are inclusive, so a bend lying exactly on the border of the box
					// counts as inside and is not moved.
					if (corner.getY() >= box.getY() &&
					    corner.getY() <= box.getY() + box.getHeight() &&
					    corner.getX() >= box.getX() &&
					    corner.getX() <= box.getX() + box.getWidth()){
						// this bend is inside the node box, leave it as is.
					} else {
						// we have to clamp the bend
						clampBend(box, bend);
					}
				}
				if (e.target() == n){
					// The last element of the path chain is the bend nearest the target.
					ChainNode bend = chain.lastCell();
					Corner corner = (Corner) bend.getInfo();
					NodeBox box = graph.getNodeLayout(n);
					if (corner.getY() >= box.getY() &&
					    corner.getY() <= box.getY() + box.getHeight() &&
					    corner.getX() >= box.getX() &&
					    corner.getX() <= box.getX() + box.getWidth()){
						// this bend is inside the node box, leave it as is.
					} else {
						// we have to clamp the bend
						clampBend(box, bend);
					}
				}
				// The chain is written back even when neither bend was moved.
				graph.setBendsFromList(e, chain);
				edges.next();
			}
			nodes.next();
		}
	}
	
	private void clampBend(NodeBox box, ChainNode bend){
		Corner corner = (Corner) bend.getInfo();
		// Each test reads the corner left by the previous one, so a bend outside on both axes ends
		// on the nearest box corner. Box (0,0,10,10) with bend (-5,15) first gives (0,15), then
		// (0,10).
		if (corner.getY() < box.getY()){
			corner = new Corner(corner.x, box.getY());
			bend.setElement(corner);
		}
		if (corner.getX() < box.getX()){
			corner = new Corner(box.getX(), corner.y);
			bend.setElement(corner);
		}
		if (corner.getY() > box.getY() + box.getHeight()){
			corner = new Corner(corner.x, box.getY() + box.getHeight());
			bend.setElement(corner);
		}
		if (corner.getX() > box.getX() + box.getWidth()){
			bend.setElement(new Corner(box.getX() + box.getWidth(), corner.y));
			
		}
	}

}
