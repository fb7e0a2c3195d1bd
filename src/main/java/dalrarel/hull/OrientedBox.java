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

	/**
	 * The smallest axis-aligned rectangle that holds the box. The box reaches height along the up
	 * vector and width along the up vector turned clockwise, (-upY, upX); for the upright box with
	 * up (0, -1) that is (1, 0).
	 */
	public EdgeInfo getBounds ()
	{
		// The up vector is normalized here, so its length does not scale the box.
		double len = Math.sqrt (upX * upX + upY * upY);
		double ux = len > 0 ? upX / len : 0;
		// A zero up vector counts as (0, -1), the upright box.
		double uy = len > 0 ? upY / len : - 1;
		double rx = - uy * width;
		double ry = ux * width;
		double hx = ux * height;
		double hy = uy * height;
		// The corners are anchor, anchor + r, anchor + h and anchor + r + h, so per axis the
		// extremes are the sums of the minima or maxima. Example: anchor (0, 10), width 4, height
		// 3, upright gives (0, 7, 4 x 3).
		double minX = anchorX + Math.min (0, rx) + Math.min (0, hx);
		double maxX = anchorX + Math.max (0, rx) + Math.max (0, hx);
		double minY = anchorY + Math.min (0, ry) + Math.min (0, hy);
		double maxY = anchorY + Math.max (0, ry) + Math.max (0, hy);
		return new EdgeInfo (minX, minY, maxX - minX, maxY - minY);
	}
}
