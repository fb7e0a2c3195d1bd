package dalrarel.hull;

/**
 * An axis-parallel segment: the range from min to max along one axis, lying at the coordinate
 * <code>at</code> on the other axis. A span made from a single value is a point of the range
 * (min = max) whose cross coordinate is not set; its position is then that value.
 */
public class Span
{
	private double min;
	private double max;
	private double at;

	/**
	 * A span of no length at the given value, without a cross coordinate.
	 */
	public Span (double value)
	{
		// NaN marks "no cross coordinate". hasAt tests it with isNaN because NaN equals nothing,
		// itself included.
		this (value, value, Double.NaN);
	}

	/**
	 * The range from min to max at the cross coordinate at; min and max may come in any order.
	 */
	public Span (double min, double max, double at)
	{
		// The ends are sorted, so min <= max always holds, e.g. Span(5, 2, 0) covers 2 to 5.
		this.min = Math.min (min, max);
		this.max = Math.max (min, max);
		this.at = at;
	}

	public double getMin ()
	{
		return min;
	}

	/**
	 * The far end of the range.
	 */
	public double getEnd ()
	{
		return max;
	}

	/**
	 * The cross coordinate, or NaN if it is not set.
	 */
	public double getAt ()
	{
		return at;
	}

	/**
	 * Whether the cross coordinate is set.
	 */
	public boolean hasAt ()
	{
		return ! Double.isNaN (at);
	}

	/**
	 * Where the span lies across its range: the cross coordinate if set, otherwise the end of the
	 * range.
	 */
	public double getPosition ()
	{
		// For a span made from one value min = max, so this is that value.
		return hasAt () ? at : max;
	}

	/**
	 * Moves the span to lie at the given position: a span with a cross coordinate takes it as that
	 * coordinate, a span without one becomes a point of the range at that value.
	 */
	public void setPosition (double position)
	{
		// Without a cross coordinate the range collapses to the point, even if set() gave it a
		// length, e.g. 2..5 at NaN becomes 7..7 on setPosition(7).
		if (hasAt ())
			at = position;
		else
		{
			min = position;
			max = position;
		}
	}

	/**
	 * Sets the range and the cross coordinate.
	 */
	public void set (double min, double max, double at)
	{
		this.min = Math.min (min, max);
		this.max = Math.max (min, max);
		this.at = at;
	}

	/**
	 * The length of the part of the range that both spans cover, 0 if they do not overlap.
	 */
	public double overlapWidth (Span other)
	{
		// E.g. 0..4 and 3..10 give 4 - 3 = 1. For 0..1 and 2..3 the raw difference is -1, which
		// becomes 0. Touching spans also give 0.
		return Math.max (0, Math.min (max, other.max) - Math.max (min, other.min));
	}

	/**
	 * Grows the range to cover min to max as well and moves the span to the cross coordinate at.
	 */
	public void expandTo (double min, double max, double at)
	{
		this.min = Math.min (this.min, Math.min (min, max));
		this.max = Math.max (this.max, Math.max (min, max));
		// The cross coordinate is replaced, not merged; passing NaN drops it.
		this.at = at;
	}

	/**
	 * Moves the span across its range by delta.
	 */
	public void shift (double delta)
	{
		// Without a cross coordinate the span moves as a point: 3..3 shifted by 2 becomes 5..5.
		setPosition (getPosition () + delta);
	}

	public String toString ()
	{
		return "Span[" + min + ", " + max + " at " + at + "]";
	}
}
