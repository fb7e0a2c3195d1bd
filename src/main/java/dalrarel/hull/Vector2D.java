package dalrarel.hull;

/**
 * A vector in the plane. Unlike {@link Corner} it is mutable: {@link #scale(double)},
 * {@link #normalize()} and {@link #add(Vector2D)} change it in place.
 */
public class Vector2D
{
	private double x;
	private double y;

	public Vector2D (double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * The vector from <code>to</code> to <code>from</code>, i.e. from - to.
	 */
	public Vector2D (Corner from, Corner to)
	{
		// E.g. from (3, 4) and to (1, 1) give <2, 3>.
		this (from.x - to.x, from.y - to.y);
	}

	/**
	 * A copy of the given vector.
	 */
	public Vector2D (Vector2D v)
	{
		this (v.x, v.y);
	}

	public double getX ()
	{
		return x;
	}

	public double getY ()
	{
		return y;
	}

	public double length ()
	{
		return Math.sqrt (x * x + y * y);
	}

	/**
	 * Multiplies this vector by the factor.
	 */
	public void scale (double factor)
	{
		x *= factor;
		y *= factor;
	}

	/**
	 * Makes this vector of length 1; a zero vector stays as it is.
	 */
	public void normalize ()
	{
		double len = length ();
		// A zero vector is left alone; dividing by a length of 0 would make both parts NaN.
		if (len > 0)
		{
			x /= len;
			y /= len;
		}
	}

	/**
	 * Adds the other vector to this one.
	 */
	public void add (Vector2D v)
	{
		x += v.x;
		y += v.y;
	}

	/**
	 * The point p moved by the vector v.
	 */
	public static Corner translate (Corner p, Vector2D v)
	{
		return new Corner (p.x + v.x, p.y + v.y);
	}

	/**
	 * The unit vector that is v turned by a right angle, (-v.y, v.x) scaled to length 1; a zero
	 * vector gives a zero vector.
	 */
	public static Vector2D perpendicular (Vector2D v)
	{
		// E.g. <3, 0> turns to <0, 3> and is scaled to <0, 1>.
		Vector2D n = new Vector2D (- v.y, v.x);
		n.normalize ();
		return n;
	}

	/**
	 * The scalar product of a and b.
	 */
	public static double dot (Vector2D a, Vector2D b)
	{
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * The vector a - b.
	 */
	public static Vector2D difference (Vector2D a, Vector2D b)
	{
		return new Vector2D (a.x - b.x, a.y - b.y);
	}

	public String toString ()
	{
		return "<" + x + ", " + y + ">";
	}
}
