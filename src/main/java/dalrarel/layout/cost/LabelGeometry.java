package dalrarel.layout.cost;

import java.awt.geom.Line2D;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.layout.NodeLabelLayout;

/**
 * Geometry helpers for label costs on axis-aligned rectangles.
 */
public class LabelGeometry
{
	// Default weighs ...
	private static final int DISTANCE_WEIGHT = 3;
	private static final int ANGLE_WEIGHT = 1;

	/**
	 * Returns 1.0 for containment or equal boxes and 0.0 for disjoint ones. Otherwise it returns
	 * the shared area relative to the smaller box. For example, a 10x10 and a 20x10 box sharing a
	 * 5x10 strip give max(50/100, 50/200) = 0.5.
	 */
	public static double overlapRatio(EdgeInfo l1, EdgeInfo l2)
	{
		if (l1.contains(l2) || l2.contains(l1) || l2.equals(l1)) {
			return 1.0;	
		} else if (EdgeInfo.intersects(l1, l2)) {
			// Compute intersection
			EdgeInfo l = intersection(l1, l2);
			// Compute the ratio regarding both labels
			double area = l.width*l.height;
			return Math.max(
				area / (l1.width*l1.height),
				area / (l2.width*l2.height)
			);
		} else {
			return 0.0;
		}
	}
	
	/**
	 * The area two boxes share, 0 for boxes that are disjoint or only touch. It is the cost of a
	 * conflict between two label candidates.
	 */
	public static double overlapArea(EdgeInfo l1, EdgeInfo l2)
	{
		if (!EdgeInfo.intersects(l1, l2)) {
			return 0.0;
		}
		EdgeInfo l = intersection(l1, l2);
		return l.width*l.height;
	}

	/**
	 * The smallest gap between the box and the boxes of the given labels, 0 when the box meets one
	 * of them, and Double.MAX_VALUE when there are no labels.
	 */
	public static double labelDistance(EdgeInfo box, NodeLabelLayout[] labels)
	{
		double res = Double.MAX_VALUE;
		for (int i = 0; i < labels.length; i++) {
			res = Math.min(res, distanceBetween(box, labels[i].getLayout()));
		}
		return res;
	}

	/**
	 * Only meaningful for intersecting boxes; disjoint ones yield a negative width or height.
	 */
	static EdgeInfo intersection(EdgeInfo l1, EdgeInfo l2)
	{
		double x = Math.max(l1.x, l2.x);
		double y = Math.max(l1.y, l2.y);
		double w = Math.min(l1.x + l1.width, l2.x+l2.width) - x;
		double h = Math.min(l1.y + l1.height, l2.y+l2.height) - y;
		return new EdgeInfo(x, y, w, h);
	}

	/**
	 * Zero when the segment misses the box. Otherwise it blends, 3:1, how far the crossed piece
	 * passes from the centre and how short that piece is against the diagonal. A segment running
	 * along the diagonal costs 0.
	 */
	public static double labelEdgeCost(EdgeInfo labelBounds, LineSegment edgeSegment) 
	{
		// Not crossing, no cost
		if (!edgeSegment.intersects(labelBounds)) {
			return 0.0;
		}
		// Compute center point
		Corner middle = new Corner(labelBounds.x + labelBounds.width*0.5, labelBounds.y + labelBounds.height*0.5);
		
		double middleDistance = new LineSegment(middle,  labelBounds.topLeft()).length();
		double boundsCost = Math.sqrt(
				labelBounds.width*labelBounds.width + labelBounds.height*labelBounds.height); 	
		LineSegment intersection ; 
		
		// No side crossing means the segment lies inside the box.
		Corner[] corners = sideCrossings(labelBounds, edgeSegment);
		if (corners == null) {
			// edge is inside bounds; weight with whole segment
			intersection = edgeSegment;
		} else if (corners.length == 1) {
			// Exactly one corner should be contained inside label bounds
			Corner start = labelBounds.contains(edgeSegment.getStart()) ? edgeSegment.getStart() : edgeSegment.getEnd();
			intersection = new LineSegment(start, corners[0]);
		} else {
			// Create intersection to be evaluated
			intersection = new LineSegment(corners[0], corners[1]);
		}
		// Angle evaluation between edge and bounds
		double angleCost = 1 - intersection.length()/boundsCost;
		// Middle point distance evaluation
		double distanceCost = LabelGeometry.pointLineDistance(intersection, middle) / middleDistance;
		// Compute result
		return (DISTANCE_WEIGHT*distanceCost + ANGLE_WEIGHT * angleCost)/(DISTANCE_WEIGHT + ANGLE_WEIGHT);
	}

	/**
	  Computes the crossing points of the
	  bounding box with the specified segment, followed by the
	  box corners that lie on the segment.
	 */
	private static Corner[] sideCrossings(EdgeInfo labelBounds, LineSegment edge)
	{
		Corner topLeft = labelBounds.topLeft();
		Corner bottomLeft = new Corner(topLeft.x, topLeft.y + labelBounds.getHeight());
		Corner bottomRight = new Corner(bottomLeft.x + labelBounds.getWidth(), bottomLeft.y);
		Corner topRight = new Corner(bottomRight.x, topLeft.y);
		
		Chain res = new Chain();
		Corner inter, temp;
		// Left side
		inter = LineSegment.intersection(new LineSegment(topLeft, bottomLeft), edge);
		if (inter != null) {
			res.add(inter);
		}
		// Right side
		temp = LineSegment.intersection(new LineSegment(topRight, bottomRight), edge);
		if (temp != null) {
			res.add(temp);
		}
		// Top side
		temp = LineSegment.intersection(new LineSegment(topLeft, topRight), edge);
		if (temp != null) {
			res.add(temp);
		}
		// Bottom side
		temp = LineSegment.intersection(new LineSegment(bottomLeft, bottomRight), edge);
		if (temp != null) {
			res.add(temp);
		}
		// Box corners on the segment are appended after the side crossings; callers read only the
		// first one or two entries.
		if (edge.contains(topLeft)) {
			res.add(topLeft);				
		}
		if (edge.contains(topRight)) {
			res.add(topRight);				
		}
		if (edge.contains(bottomLeft)) {
			res.add(bottomLeft);				
		}
		if (edge.contains(bottomRight)) {
			res.add(bottomRight);				
		}
		if (res.isEmpty()) {
			// no side crossing
			return null;
		}
		Corner[] points = new Corner[res.size()];
		int i = 0;
		for (Cursor2 cin = res.cursor(); cin.ok(); cin.next()) {
			points[i++] = (Corner) cin.current();
		}
		return points;
	}
	
	/**
	 * Gap between disjoint boxes, measured along the line joining their centres from the first
	 * boundary point found on each box.
	 */
	public static double distanceBetween(EdgeInfo l1, EdgeInfo l2) 
	{
		// Return 0 if both labels are overlapping
		if (EdgeInfo.intersects(l1, l2)) {
			return 0.0;
		}
		// Compute midpoints
		Corner m1 = new Corner(l1.getX() + l1.getWidth()*0.5, l1.getY() + l1.getHeight()*0.5);
		Corner m2 = new Corner(l2.getX() + l2.getWidth()*0.5, l2.getY() + l2.getHeight()*0.5);
		// Compute intersection with both bounds
		LineSegment centerLine = new LineSegment(m1, m2);
		Corner[] corners1 = sideCrossings(l1, centerLine);
		Corner[] corners2 = sideCrossings(l2, centerLine);
		return Corner.distanceBetween(corners1[0], corners2[0]);		
	}
	
	public static double distanceToRectangle(EdgeInfo l1, Corner m1) 
	{
		// Return 0 if the point lies inside the rectangle
		if (l1.contains(m1)) {
			return 0.0;
		}
		// Bounding box corners
		Corner topLeft = l1.topLeft();
		Corner bottomLeft = new Corner(topLeft.x, topLeft.y + l1.getHeight());
		Corner bottomRight = new Corner(bottomLeft.x + l1.getWidth(), bottomLeft.y);
		Corner topRight = new Corner(bottomRight.x, topLeft.y);
		// Compute result as minimum box side point distance
		double res = Double.MAX_VALUE;
		res = Math.min(res, pointSegmentDistance(new LineSegment(topLeft, bottomLeft), m1));
		res = Math.min(res, pointSegmentDistance(new LineSegment(topRight, bottomRight), m1));		
		res = Math.min(res, pointSegmentDistance(new LineSegment(topLeft, topRight), m1));
		res = Math.min(res, pointSegmentDistance(new LineSegment(bottomLeft, bottomRight), m1));
		return res;
	}

	private static double pointSegmentDistance(LineSegment segment, Corner point)
	{
		Corner s = segment.getStart();
		Corner e = segment.getEnd();
		return Line2D.ptSegDist(s.x, s.y, e.x, e.y, point.getX(), point.getY());
	}
	
	
	/**
	 * Distance from the point to the infinite line through the segment, computed as |v|^2 -
	 * (v.d)^2/|d|^2. Rounding can push this slightly below zero, hence the clamp. For example,
	 * segment (0,0)-(4,0) and point (1,3) give 10 - 1 = 9, so the distance is 3.
	 */
	public static double pointLineDistance(LineSegment segment, Corner point)
	{
		double x1 = segment.getStart().x;
		double x2 = segment.getEnd().x;
		double y1 = segment.getStart().y;
		double y2 = segment.getEnd().y;

		double x0 = point.getX();
		double y0 = point.getY();

		double A = x2-x1;
		double B = y2-y1;
		double C = x0-x1;
		double D = y0-y1;
		double dot = A*C+B*D;
		double len_sq = A*A+B*B;

		double dd = C*C+D*D - dot*dot/len_sq;
		if (dd < 0) {
			return 0;
		}
		return Math.sqrt(dd);
	}
}
