package dalrarel.hull;

/**
 * A rectangle that may be rotated: its anchor is the lower left corner, and the up vector points
 * from the lower left to the upper left corner.
 */
public class OrientedBox
{
	private final double anchorX;
	private final double anchorY;
	private final double width;
	private final double height;
	private final double upX;
	private final double upY;

	public OrientedBox (double anchorX, double anchorY, double width, double height, double upX, double upY)
	{
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.width = width;
		this.height = height;
		this.upX = upX;
		this.upY = upY;
	}

	public double getWidth ()
	{
		return width;
	}

	public double getHeight ()
	{
		return height;
	}
}
