package dalrarel.hull;

/**
 * An immutable point in the plane. Corners compare lexicographically, by x first and then by y,
 * which is the order the convex hull sweep needs.
 */
public class Corner implements Comparable
{
	/** The point (0, 0). */
	public static final Corner ZERO = new Corner (0, 0);

	public final double x;
	public final double y;

	public Corner (double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX ()
	{
		return x;
	}

	public double getY ()
	{
		return y;
	}

	/**
	 * Euclidean distance between two points.
	 */
	public static double distanceBetween (Corner a, Corner b)
	{
		return distance (a.x, a.y, b.x, b.y);
	}

	/**
	 * Euclidean distance between (x1, y1) and (x2, y2).
	 */
	public static double distance (double x1, double y1, double x2, double y2)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt (dx * dx + dy * dy);
	}

	/**
	 * The point halfway between a and b.
	 */
	public static Corner midpoint (Corner a, Corner b)
	{
		// Example: (0, 0) and (4, 2) give (2, 1).
		return new Corner ((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	/**
	 * The point p moved by the coordinates of offset, i.e. p + offset.
	 */
	public static Corner offsetBy (Corner p, Corner offset)
	{
		return new Corner (p.x + offset.x, p.y + offset.y);
	}

	/**
	 * Lexicographic order: by x, then by y.
	 */
	public int compareTo (Object o)
	{
		// A non-Corner argument throws ClassCastException.
		Corner other = (Corner) o;
		// Comparisons with NaN are all false, so a NaN coordinate falls through to the next test,
		// or to 0.
		if (x < other.x) return - 1;
		if (x > other.x) return 1;
		if (y < other.y) return - 1;
		if (y > other.y) return 1;
		return 0;
	}

	public boolean equals (Object o)
	{
		if (! (o instanceof Corner))
			return false;
		Corner other = (Corner) o;
		return x == other.x && y == other.y;
	}

	public int hashCode ()
	{
		// Mixes the bit patterns of both coordinates and folds the 64 bits into 32, as
		// Double.hashCode does for one value.
		long bits = Double.doubleToLongBits (x) * 31 + Double.doubleToLongBits (y);
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString ()
	{
		return "(" + x + ", " + y + ")";
	}
}
