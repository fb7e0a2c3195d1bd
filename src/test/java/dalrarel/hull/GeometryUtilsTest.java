/*
 * Checks GeometryUtils.convexHull on inputs in many shuffled orders, including duplicates,
 * collinear points and points below the start, and checks that interpolate projects a point onto a
 * segment and stops at the segment's end.
 */
package dalrarel.hull;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

import dalrarel.core.base.Chain;

public class GeometryUtilsTest
{
	/**
	 * A seeded Random makes each shuffle the same on every run, so a failing seed can be
	 * reproduced.
	 */
	private static Chain shuffled (Corner[] points, long seed)
	{
		Vector v = new Vector ();
		for (int i = 0; i < points.length; i++)
			v.add (points[i]);
		Collections.shuffle (v, new Random (seed));
		Chain c = new Chain ();
		for (int i = 0; i < v.size (); i++)
			c.add (v.get (i));
		return c;
	}

	@Test
	public void hullOfSquareKeepsOnlyItsCornersInOrder ()
	{
		Corner[] points = {new Corner (0, 0), new Corner (10, 0), new Corner (10, 10), new Corner (0, 10),
				new Corner (5, 5), new Corner (2, 7), new Corner (5, 0), new Corner (10, 4), new Corner (0, 0)};
		for (long seed = 0; seed < 20; seed++)
		{
			Chain hull = GeometryUtils.convexHull (shuffled (points, seed));
			// starts at the lexicographically smallest point, counterclockwise with y up
			assertEquals ("[(0.0, 0.0), (10.0, 0.0), (10.0, 10.0), (0.0, 10.0)]", hull.toString ());
		}
	}

	@Test
	public void hullOfCollinearPointsIsItsTwoEnds ()
	{
		Corner[] points = {new Corner (2, 2), new Corner (0, 0), new Corner (3, 3), new Corner (1, 1)};
		assertEquals ("[(0.0, 0.0), (3.0, 3.0)]", GeometryUtils.convexHull (shuffled (points, 1)).toString ());
	}

	@Test
	public void hullOfTriangleBelowItsBase ()
	{
		Corner[] points = {new Corner (0, 0), new Corner (4, 0), new Corner (2, - 3), new Corner (2, - 1)};
		// With the third point below the base, counterclockwise order from (0, 0) visits (2, -3)
		// before (4, 0), and the interior point (2, -1) is dropped.
		assertEquals ("[(0.0, 0.0), (2.0, -3.0), (4.0, 0.0)]", GeometryUtils.convexHull (shuffled (points, 3)).toString ());
	}

	@Test
	public void interpolateProjectsOntoTheSegment ()
	{
		assertEquals (new Corner (3, 0), GeometryUtils.interpolate (3, 5, 0, 0, 10, 0));
		// (15, 5) projects to x 15, which lies past the end (10, 0), so the result is clamped to
		// that end.
		assertEquals (new Corner (10, 0), GeometryUtils.interpolate (15, 5, 0, 0, 10, 0));
	}
}
