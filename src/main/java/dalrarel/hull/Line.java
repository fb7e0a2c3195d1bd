package dalrarel.hull;

/**
 * An infinite straight line through a point in a direction.
 */
public class Line
{
	private final Corner point;
	private final Vector2D direction;

	public Line (Corner point, Vector2D direction)
	{
		this.point = point;
		this.direction = direction;
	}

	/**
	 * The point where two lines cross, or null if they are parallel.
	 */
	public static Corner crossingPoint (Line a, Line b)
	{
		double rx = a.direction.getX ();
		double ry = a.direction.getY ();
		double sx = b.direction.getX ();
		double sy = b.direction.getY ();
		// Zero when the directions are parallel or one of them has zero length.
		double denom = rx * sy - ry * sx;
		if (denom == 0)
			return null;
		double qx = b.point.x - a.point.x;
		double qy = b.point.y - a.point.y;
		// Parameter along a. Example: a through (0, 0) in direction (1, 0), b through (2, 5) in
		// direction (0, 1): denom = 1, t = 2, giving (2, 0).
		double t = (qx * sy - qy * sx) / denom;
		return new Corner (a.point.x + t * rx, a.point.y + t * ry);
	}
}
