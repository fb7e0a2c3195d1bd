package dalrarel.hull;

import java.util.Vector;

/**
 * An immutable sequence of points, read as the chain of segments between consecutive points.
 */
public class Polyline
{
	private final Corner[] points;

	/** The segments, built when first asked for, so that every caller gets the same objects. */
	private LineSegment[] segments;

	/**
	 * An empty polyline.
	 */
	public Polyline ()
	{
		points = new Corner[0];
	}

	/**
	 * A polyline through the {@link Corner}s of the vector, in order. Later changes to the vector
	 * do not change the polyline.
	 */
	public Polyline (Vector points)
	{
		// toArray throws ArrayStoreException if an element of the vector is not a Corner. The
		// array is new, so later changes to the vector do not reach the polyline.
		this.points = (Corner[]) points.toArray (new Corner[points.size ()]);
	}

	public int pointCount ()
	{
		return points.length;
	}

	/**
	 * A cursor on the first point.
	 */
	public PointCursorList points ()
	{
		return new PointCursorList (points);
	}

	/**
	 * A cursor on the first segment.
	 */
	public PolylineCursor segments ()
	{
		return new PolylineCursor (segmentArray ());
	}

	/**
	 * The segment from point i to point i + 1, or null if there is no such segment.
	 */
	public LineSegment segmentAt (int i)
	{
		// A polyline with n points has n - 1 segments, e.g. 3 points give segments 0 and 1. With
		// fewer than two points every index gives null.
		if (i < 0 || i + 1 >= points.length)
			return null;
		return segmentArray ()[i];
	}

	private LineSegment[] segmentArray ()
	{
		if (segments == null)
		{
			// Math.max keeps the length at 0 for an empty polyline, where points.length - 1 would
			// be -1.
			LineSegment[] s = new LineSegment[Math.max (points.length - 1, 0)];
			for (int i = 0; i < s.length; i++)
				s[i] = new LineSegment (points[i], points[i + 1]);
			segments = s;
		}
		return segments;
	}

	/**
	 * The points in a new vector, which the caller may change.
	 */
	public Vector getPoints ()
	{
		Vector v = new Vector (points.length);
		for (int i = 0; i < points.length; i++)
			v.addElement (points[i]);
		return v;
	}

	/**
	 * The first point, or null if the polyline is empty.
	 */
	public Corner getSourcePoint ()
	{
		return points.length == 0 ? null : points[0];
	}

	/**
	 * The last point, or null if the polyline is empty.
	 */
	public Corner lastPoint ()
	{
		return points.length == 0 ? null : points[points.length - 1];
	}

	public String toString ()
	{
		StringBuffer s = new StringBuffer ("[");
		for (int i = 0; i < points.length; i++)
		{
			if (i > 0)
				s.append (", ");
			s.append (points[i]);
		}
		return s.append ("]").toString ();
	}
}
