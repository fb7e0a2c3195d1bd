/*
 * Holds one axis-aligned segment between two corners, with two neighbor slots, a one-way fixed
 * flag and an orientation flag. The vertical flag decides which coordinate each accessor reads:
 * when vertical, getStart, getEnd and getLength use x while getTrackStart, getTrackEnd and
 * getCrossLength use y; otherwise the roles swap.
 */
package dalrarel.router.ortho;

import dalrarel.hull.Corner;

/**
 * Implements an orthogonal segment of a polygon.
 */
class OrthogonalSegment {
	
	public Corner start, end;
	private OrthogonalSegment[] neighbors;

	protected boolean vertical;
	private boolean fixed;

	boolean reversed;
	
	/**
	 * The range starts empty, with minCoord above maxCoord until values are set.
	 */
	float minCoord = Float.MAX_VALUE;
	float maxCoord = -Float.MAX_VALUE;
	
	public OrthogonalSegment(double sx, double sy, double ex, double ey, boolean vertical){
		start = new Corner(sx, sy);
		end = new Corner(ex, ey);
		neighbors = new OrthogonalSegment[2];
		this.vertical = vertical;
	}
	
	/**
	 * Sets the neighbors that belong to the segment's end points.
	 * @param n the first neighbor
	 * @param m the second neighbor
	 */
	public void setNeighbors(OrthogonalSegment n, OrthogonalSegment m){
		// Slot 0 is returned by getFirstNeighbor and slot 1 by getSecondNeighbor.
		neighbors[0] = n;
		neighbors[1] = m;
	}
	
	public void fix(){
		// No method clears this flag, so a fixed segment stays fixed.
		fixed = true;
	}
	
	public OrthogonalSegment getFirstNeighbor(){
		return neighbors[0];
	}
	
	public OrthogonalSegment getSecondNeighbor(){
		return neighbors[1];
	}
	
	public double getLength(){
		// Signed difference with no absolute value: a vertical segment from x 10 to x 4 gives -6.
		return (vertical) ? (end.x - start.x) : (end.y - start.y);
	}
	
	public double getCrossLength(){
		return (vertical) ? (end.y - start.y) : (end.x - start.x);
	}
	
	/**
	 * EdgeSegmentComparator measures a vertical segment's distance from its reference point with
	 * this x.
	 */
	public double getCenterX(){
		return (start.x + end.x) / 2.0;
	}
	
	public double getCenterY(){
		return (start.y + end.y) / 2.0;
	}
	
	public double getStart(){
		return (vertical) ? start.x : start.y;
	}
	
	public double getEnd(){
		return (vertical) ? end.x : end.y;
	}
	
	public double getTrackStart(){
		return (vertical) ? start.y : start.x;
	}
	
	public double getTrackEnd(){
		return (vertical) ? end.y : end.x;
	}
	
	public boolean isVertical(){
		return vertical;
	}

	public boolean isFixed(){
		return fixed;
	}
	
	public String toString(){
		String result = new String();
		result = "[" + ((vertical)?"vertical":"horizontal") + ";";
		result += "(" + start + ")(" + end + ")]";
		return result;
	}
}
