package dalrarel.hull;

import dalrarel.core.base.Cursor2;

/**
 * A cursor over the points of a {@link Polyline}.
 */
public class PointCursorList implements Cursor2
{
	private final Corner[] points;
	private int index;

	PointCursorList (Corner[] points)
	{
		this.points = points;
		this.index = 0;
	}

	public boolean ok ()
	{
		return index >= 0 && index < points.length;
	}

	public void next ()
	{
		// next and prev move only while on a point, so the cursor stops one step past either end
		// and only toFirst or toLast bring it back.
		if (ok ())
			index++;
	}

	public void prev ()
	{
		if (ok ())
			index--;
	}

	/**
	 * The point the cursor is on, or null if it is not on one.
	 */
	public Corner current ()
	{
		return ok () ? points[index] : null;
	}

	public void toFirst ()
	{
		index = 0;
	}

	public void toLast ()
	{
		// On an empty array this gives -1, so ok() is false.
		index = points.length - 1;
	}

	public int size ()
	{
		return points.length;
	}
}
