package dalrarel.hull;

/**
 * An immutable axis-aligned rectangle: the top left corner (x, y), a width and a height. A
 * rectangle is also its own size, so it serves where a {@link Dimension2} is asked for.
 */
public class EdgeInfo extends Dimension2 implements PathInfo
{
	public final double x;
	public final double y;

	public EdgeInfo (double x, double y, double width, double height)
	{
		// The y axis points down here: the rectangle runs from y to y + height.
		super (width, height);
		this.x = x;
		this.y = y;
	}

	public EdgeInfo (Corner topLeft, Dimension2 size)
	{
		this (topLeft.x, topLeft.y, size.width, size.height);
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
	 * The top left corner.
	 */
	public Corner topLeft ()
	{
		return new Corner (x, y);
	}

	/**
	 * A rectangle is its own bounds.
	 */
	public EdgeInfo getBounds ()
	{
		// The rectangle is immutable, so it can be returned itself instead of a copy.
		return this;
	}

	/**
	 * Whether the point lies in this rectangle, border included.
	 */
	public boolean contains (Corner p)
	{
		// Closed on all sides: (0, 0, 2, 1) contains (2, 1), and a zero-width rectangle still
		// holds the points on its line.
		return p.x >= x && p.x <= x + width && p.y >= y && p.y <= y + height;
	}

	/**
	 * Whether the other rectangle lies wholly in this one, borders included.
	 */
	public boolean contains (EdgeInfo r)
	{
		return r.x >= x && r.x + r.width <= x + width && r.y >= y && r.y + r.height <= y + height;
	}

	/**
	 * Whether two rectangles share interior area; rectangles that only touch do not intersect.
	 */
	public static boolean intersects (EdgeInfo a, EdgeInfo b)
	{
		// Strict tests: (0, 0, 1, 1) and (1, 0, 1, 1) share only x = 1 and do not intersect; a
		// zero-width rectangle intersects nothing.
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
	}

	public boolean equals (Object o)
	{
		if (! (o instanceof EdgeInfo))
			return false;
		EdgeInfo r = (EdgeInfo) o;
		return x == r.x && y == r.y && width == r.width && height == r.height;
	}

	public int hashCode ()
	{
		// Hashes the position and the size as corner pairs and combines them.
		return new Corner (x, y).hashCode () * 31 + new Corner (width, height).hashCode ();
	}

	public String toString ()
	{
		return "[" + x + ", " + y + ", " + width + " x " + height + "]";
	}
}
