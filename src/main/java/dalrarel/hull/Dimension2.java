package dalrarel.hull;

/**
 * An immutable size: a width and a height.
 */
public class Dimension2
{
	public final double width;
	public final double height;

	public Dimension2 (double width, double height)
	{
		// Nothing is checked: width and height may be negative or NaN.
		this.width = width;
		this.height = height;
	}

	public double getWidth ()
	{
		return width;
	}

	public double getHeight ()
	{
		return height;
	}

	public String toString ()
	{
		return "[" + width + " x " + height + "]";
	}
}
