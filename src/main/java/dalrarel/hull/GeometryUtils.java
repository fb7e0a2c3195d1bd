package dalrarel.hull;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Chain;

/**
 * Static geometry helpers: angles, turn tests, the convex hull and point interpolation.
 * Turn tests use the sign of the cross product (b - a) x (c - a): positive is a left turn in a
 * coordinate system whose y axis points up.
 */
public class GeometryUtils
{
	private GeometryUtils ()
	{
	}

	public static double toRadians (double degrees)
	{
		return degrees * Math.PI / 180.0;
	}

	public static double toDegrees (double radians)
	{
		return radians * 180.0 / Math.PI;
	}

	private static double cross (Corner a, Corner b, Corner c)
	{
		// Twice the signed area of the triangle. Example: a (0, 0), b (1, 0), c (1, 1) gives 1 * 1
		// - 0 * 1 = 1, a left turn.
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/**
	 * Whether the three points lie on one line.
	 */
	public static boolean isCollinear (Corner a, Corner b, Corner c)
	{
		// Exact test with no tolerance; rounding can make nearly collinear points count as a turn.
		return cross (a, b, c) == 0;
	}

	/**
	 * Whether the path a, b, c turns left at b.
	 */
	public static boolean isLeftTurn (Corner a, Corner b, Corner c)
	{
		return cross (a, b, c) > 0;
	}

	/**
	 * Whether the path a, b, c turns right at b.
	 */
	public static boolean isRightTurn (Corner a, Corner b, Corner c)
	{
		return cross (a, b, c) < 0;
	}

	/**
	 * The convex hull of a chain of {@link Corner}s, as a new chain of its corner points. It starts
	 * at the point with the smallest x (and of those the smallest y) and runs counterclockwise
	 * when the y axis points up. Points inside the hull or on its sides are left out; the given
	 * chain is not changed.
	 */
	public static Chain convexHull (Chain points)
	{
		return HullBuilder.buildHull (points);
	}

	/**
	 * The point of the segment from (ax, ay) to (bx, by) that lies nearest to (px, py).
	 */
	public static Corner interpolate (double px, double py, double ax, double ay, double bx, double by)
	{
		double dx = bx - ax;
		double dy = by - ay;
		double len2 = dx * dx + dy * dy;
		// A zero-length segment has only one point, and dividing by len2 would give NaN.
		if (len2 == 0)
			return new Corner (ax, ay);
		double t = ((px - ax) * dx + (py - ay) * dy) / len2;
		// Clamping keeps the point on the segment. Example: a (0, 0), b (2, 0), p (3, 1): t = 6 /
		// 4 = 1.5, clamped to 1, giving (2, 0).
		t = Math.max (0, Math.min (1, t));
		return new Corner (ax + t * dx, ay + t * dy);
	}

	/**
	 * Stores in dest the smallest rectangle that holds both a and b; dest may be a or b.
	 */
	public static void union (Rectangle a, Rectangle b, Rectangle dest)
	{
		// Rectangle is a Rectangle2D, so the double-based union fills dest, which may be one of
		// the inputs.
		Rectangle2D.union (a, b, dest);
	}
}
