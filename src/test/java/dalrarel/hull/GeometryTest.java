/*
 * Pins down the small geometry types: Vector2D arithmetic, crossings of LineSegment and Line,
 * overlap and containment for EdgeInfo rectangles, and walking a Polyline with its segment and
 * point cursors.
 */
package dalrarel.hull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class GeometryTest
{
	@Test
	public void vectorRunsFromSecondToFirstPoint ()
	{
		// The vector runs from the second corner to the first, (4 - 1, 6 - 2) = (3, 4), so its
		// length is 5.
		Vector2D v = new Vector2D (new Corner (4, 6), new Corner (1, 2));
		assertEquals (5.0, v.length (), 1e-12);
		// (-0.8, 0.6) is (-4, 3) / 5, so perpendicular turns (3, 4) a quarter turn and scales it
		// to unit length.
		Vector2D n = Vector2D.perpendicular (v);
		assertEquals (- 0.8, n.getX (), 1e-12);
		assertEquals (0.6, n.getY (), 1e-12);
		assertEquals (0.0, Vector2D.dot (v, n), 1e-12);
		// Normalizing gives (0.6, 0.8), scaling gives (6, 8), adding gives (7, 9), and translating
		// the origin by that vector gives corner (7, 9).
		v.normalize ();
		v.scale (10);
		v.add (new Vector2D (1, 1));
		assertEquals (new Corner (7, 9), Vector2D.translate (Corner.ZERO, v));
	}

	@Test
	public void segmentsCrossOrNot ()
	{
		LineSegment s = new LineSegment (new Corner (0, 0), new Corner (10, 10));
		assertEquals (new Corner (5, 5), LineSegment.intersection (s, new LineSegment (new Corner (0, 10), new Corner (10, 0))));
		// This segment is the first one shifted right by 1, so it runs parallel and never meets
		// it.
		assertNull (LineSegment.intersection (s, new LineSegment (new Corner (1, 0), new Corner (11, 10))));
		// the lines cross at (5, 5), but outside the second segment
		assertNull (LineSegment.intersection (s, new LineSegment (new Corner (0, 10), new Corner (4, 6))));
		assertTrue (s.contains (new Corner (3, 3)));
		assertFalse (s.contains (new Corner (3, 4)));
		// The box spans x 4 to 6 and y 0 to 20, so the diagonal passes through it; the next box, x
		// 6 to 10 and y 0 to 3, lies wholly below the diagonal.
		assertTrue (s.intersects (new EdgeInfo (4, 0, 2, 20)));
		assertFalse (s.intersects (new EdgeInfo (6, 0, 4, 3)));
		assertEquals (new EdgeInfo (0, 0, 10, 10), s.getBounds ());
	}

	@Test
	public void linesCrossUnlessParallel ()
	{
		Line l = new Line (new Corner (0, 1), new Vector2D (1, 0));
		assertEquals (new Corner (3, 1), Line.crossingPoint (l, new Line (new Corner (3, 7), new Vector2D (0, 2))));
		// Both lines are horizontal, so crossingPoint returns null; in the line above, the
		// vertical line x = 3 meets y = 1 at (3, 1).
		assertNull (Line.crossingPoint (l, new Line (new Corner (0, 5), new Vector2D (- 2, 0))));
	}

	@Test
	public void rectangleIntersectionAndContainment ()
	{
		EdgeInfo r = new EdgeInfo (new Corner (0, 0), new Dimension2 (10, 5));
		assertTrue (EdgeInfo.intersects (r, new EdgeInfo (9, 4, 3, 3)));
		// touching only
		assertFalse (EdgeInfo.intersects (r, new EdgeInfo (10, 0, 3, 3)));
		assertTrue (r.contains (new EdgeInfo (1, 1, 9, 4)));
		// A width of 10 starting at x 1 reaches x 11, past the right side at x 10, whereas the
		// corner (10, 5) on the border still counts as contained.
		assertFalse (r.contains (new EdgeInfo (1, 1, 10, 4)));
		assertTrue (r.contains (new Corner (10, 5)));
		assertFalse (r.contains (new Corner (10, 5.5)));
	}

	@Test
	public void polylineWalksPointsAndSegments ()
	{
		Vector v = new Vector ();
		v.add (new Corner (0, 0));
		v.add (new Corner (3, 4));
		v.add (new Corner (3, 10));
		Polyline p = new Polyline (v);
		// Emptying the source vector leaves p with three points, so Polyline does not share the
		// caller's vector.
		v.clear ();
		assertEquals (3, p.pointCount ());
		double length = 0;
		int segments = 0;
		for (PolylineCursor c = p.segments (); c.ok (); c.next ())
		{
			length += c.segment ().length ();
			segments++;
		}
		assertEquals (2, segments);
		// The segments measure 5 from (0, 0) to (3, 4) and 6 from (3, 4) to (3, 10).
		assertEquals (11.0, length, 1e-12);
		assertEquals (new Corner (3, 10), p.segmentAt (1).getEnd ());
		// With two segments, index 2 gives null rather than throwing.
		assertNull (p.segmentAt (2));
		PointCursorList pc = p.points ();
		pc.next ();
		assertEquals (new Corner (3, 4), pc.current ());
		assertEquals (new Corner (3, 10), p.lastPoint ());
	}
}
