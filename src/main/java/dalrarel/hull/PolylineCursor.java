package dalrarel.hull;

/**
 * A cursor over the segments of a {@link Polyline}, from the first to the last.
 */
public class PolylineCursor
{
	private final LineSegment[] segments;
	private int index;

	/**
	 * The array is the polyline's own cached one. The cursor only reads it.
	 */
	PolylineCursor (LineSegment[] segments)
	{
		this.segments = segments;
		this.index = 0;
	}

	/**
	 * Whether the cursor is on a segment.
	 */
	public boolean ok ()
	{
		return index < segments.length;
	}

	/**
	 * Moves to the next segment.
	 */
	public void next ()
	{
		// Past the end the index stays at the length, so ok() stays false and segment() null.
		if (ok ())
			index++;
	}

	/**
	 * The segment the cursor is on, or null if it is not on one.
	 */
	public LineSegment segment ()
	{
		return ok () ? segments[index] : null;
	}

	/**
	 * The number of segments.
	 */
	public int size ()
	{
		return segments.length;
	}
}
