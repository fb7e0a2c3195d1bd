package dalrarel.hull;

/**
 * A line segment from a start point to an end point.
 */
public class LineSegment implements PathInfo
{
	/** Tolerance for the point-on-segment test. */
	private static final double EPSILON = 1.0E-9;

	private final Corner start;
	private final Corner end;

	public LineSegment (Corner start, Corner end)
	{
		this.start = start;
		this.end = end;
	}

	public Corner getStart ()
	{
		return start;
	}

	public Corner getEnd ()
	{
		return end;
	}

	public double length ()
	{
		return Corner.distanceBetween (start, end);
	}

	/**
	 * The smallest axis-aligned rectangle that holds the segment; a horizontal or vertical
	 * segment gives a rectangle of height or width 0.
	 */
	public EdgeInfo getBounds ()
	{
		double minX = Math.min (start.x, end.x);
		double minY = Math.min (start.y, end.y);
		return new EdgeInfo (minX, minY, Math.max (start.x, end.x) - minX, Math.max (start.y, end.y) - minY);
	}

	/**
	 * Whether the point lies on the segment, end points included.
	 */
	public boolean contains (Corner p)
	{
		double dx = end.x - start.x;
		double dy = end.y - start.y;
		double cross = dx * (p.y - start.y) - dy * (p.x - start.x);
		// The cross product grows with the segment's length times the point's distance, so the
		// tolerance is scaled; it is at least 1 so that short segments use plain EPSILON.
		double scale = Math.max (1.0, Math.abs (dx) + Math.abs (dy));
		if (Math.abs (cross) > EPSILON * scale * scale)
			return false;
		// The box test is loosened by EPSILON so that rounded end points still count.
		return p.x >= Math.min (start.x, end.x) - EPSILON && p.x <= Math.max (start.x, end.x) + EPSILON
				&& p.y >= Math.min (start.y, end.y) - EPSILON && p.y <= Math.max (start.y, end.y) + EPSILON;
	}

	/**
	 * Whether the segment meets the rectangle, border included: an end point lies in it, or the
	 * segment crosses one of its sides.
	 */
	public boolean intersects (EdgeInfo r)
	{
		// Also covers a segment wholly inside the rectangle, which crosses no side.
		if (r.contains (start) || r.contains (end))
			return true;
		Corner tl = new Corner (r.x, r.y);
		Corner tr = new Corner (r.x + r.width, r.y);
		Corner bl = new Corner (r.x, r.y + r.height);
		Corner br = new Corner (r.x + r.width, r.y + r.height);
		return intersection (this, new LineSegment (tl, tr)) != null || intersection (this, new LineSegment (tr, br)) != null
				|| intersection (this, new LineSegment (br, bl)) != null || intersection (this, new LineSegment (bl, tl)) != null;
	}

	/**
	 * The point where two segments cross, end points included, or null if they do not meet or
	 * are parallel.
	 */
	public static Corner intersection (LineSegment a, LineSegment b)
	{
		double rx = a.end.x - a.start.x;
		double ry = a.end.y - a.start.y;
		double sx = b.end.x - b.start.x;
		double sy = b.end.y - b.start.y;
		double denom = rx * sy - ry * sx;
		// A zero-length segment also gives denom 0, so a single point never intersects.
		if (denom == 0)
			return null; // parallel or degenerate
		double qx = b.start.x - a.start.x;
		double qy = b.start.y - a.start.y;
		// t runs along a and u along b; both must lie in [0, 1] give or take EPSILON. Example: (0,
		// 0)-(2, 2) and (0, 2)-(2, 0) give denom = -8, t = u = 0.5, and the point (1, 1).
		double t = (qx * sy - qy * sx) / denom;
		double u = (qx * ry - qy * rx) / denom;
		if (t < - EPSILON || t > 1 + EPSILON || u < - EPSILON || u > 1 + EPSILON)
			return null;
		return new Corner (a.start.x + t * rx, a.start.y + t * ry);
	}

	public String toString ()
	{
		return start + " -> " + end;
	}
}
