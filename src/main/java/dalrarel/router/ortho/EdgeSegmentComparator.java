package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;

/**
 *  Compares edges of a node by comparing their segments distances to a
 *  reference point. 
 */
class EdgeSegmentComparator implements Comparator {

	private Corner referencePoint;
	/**
	 * The constructor leaves the node unset, so setNode must be called before compare, because the
	 * segment keys depend on it.
	 */
	private Node node;
	private DataMap segmentMap;

	public EdgeSegmentComparator(Corner referencePoint, DataMap segmentMap) {
		this.referencePoint = referencePoint;
		this.segmentMap = segmentMap;
	}

	/**
	 * Sets the point that is used as a reference when calculating the distance
	 * @param referencePoint the point that is used as a reference when calculating the distance
	 */
	public void setReferencePoint(Corner referencePoint) {
		this.referencePoint = referencePoint;
	}

	/**
	 * Sets the node that's edges are compared. 
	 * @param node the node that's edges are compared. 
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Sets the segment map that is passed to this comparator.  
	 * @param segmentMap the segment map that is passed to this comparator.  
	 */
	public void setSegmentMap(DataMap segmentMap) {
		this.segmentMap = segmentMap;
	}

	/**
	 * Compares the distances of the segments adjacent to the specified edges
	 * from the reference point. Edges without a segment come first.
	 * @param o1 the first edge to be compared
	 * @param o2 the second edge to be compared
	 * @return a negative integer, zero, or a positive integer as the
	 * 	       first edge is less than, equal to, or greater than the
	 *	       second.
	 */
	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;

		// An edge without a segment at the node sorts before any edge. s1 is tested first, so when
		// both edges lack one the result is -1.
		OrthogonalSegment s1 = (OrthogonalSegment) segmentMap.get(keyAt(e1, node));
		if (s1 == null) {
			return -1;
		}
		OrthogonalSegment s2 = (OrthogonalSegment) segmentMap.get(keyAt(e2, node));
		if (s2 == null) {
			return 1;
		}
		double distance1, distance2;
		// A vertical segment is measured by the x distance of its center, a horizontal one by the
		// y distance. A center x of 30 against a reference x of 20 gives 10.
		if (s1.isVertical()) {
			distance1 = Math.abs(s1.getCenterX() - referencePoint.x);
		} else {
			distance1 = Math.abs(s1.getCenterY() - referencePoint.y);
		}
		if (s2.isVertical()) {
			distance2 = Math.abs(s2.getCenterX() - referencePoint.x);
		} else {
			distance2 = Math.abs(s2.getCenterY() - referencePoint.y);
		}
		// Equal distances give 0, leaving the order of those edges to the sorting algorithm.
		if (distance1 < distance2) {
			return -1;
		}
		if (distance1 > distance2) {
			return 1;
		}
		return 0;

	}

	/**
	 * The key of the segment of an edge at one of its end nodes in the segment map: the pair
	 * (edge, node).
	 */
	static Object keyAt(Edge edge, Node node) {
		return java.util.Arrays.asList(new Object[] {edge, node});
	}
	
	
	
}
