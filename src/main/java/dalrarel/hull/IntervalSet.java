package dalrarel.hull;

/**
 * A value for every position on a line, kept as a sorted chain of intervals. Each
 * {@link IntervalNode} starts an interval at its position, which runs to the next node's
 * position (the last one to the end of the line), and holds one value for all of it.
 * A set may leave parts of the line undefined; their value is NaN.
 */
public class IntervalSet
{
	/**
	 * One interval of an {@link IntervalSet}: its start position and its value.
	 */
	public static class IntervalNode
	{
		double position;
		double value;
		IntervalNode next;
		IntervalNode prev;

		IntervalNode (double position, double value)
		{
			this.position = position;
			this.value = value;
		}
	}

	/**
	 * Every set has a node at START, so split always finds a node at or before any position that
	 * apply allows.
	 */
	private static final double START = - Double.MAX_VALUE;

	private static final int PUT = 0;
	private static final int MIN = 1;
	private static final int MAX = 2;

	private IntervalNode first;
	private IntervalNode last;

	/**
	 * A set that holds the value on the whole line.
	 */
	public IntervalSet (double value)
	{
		first = new IntervalNode (START, value);
		last = first;
	}

	/**
	 * A set that holds the value on [from, to) and is undefined elsewhere.
	 */
	public IntervalSet (double from, double to, double value)
	{
		// Starts undefined on the whole line, then defines [from, to).
		this (Double.NaN);
		put (from, to, value);
	}

	/**
	 * Sets the value on [from, to).
	 */
	public void put (double from, double to, double value)
	{
		apply (from, to, value, PUT);
	}

	/**
	 * On [from, to), lowers every value above the given one to it; undefined parts take it.
	 */
	public void putMin (double from, double to, double value)
	{
		apply (from, to, value, MIN);
	}

	/**
	 * On [from, to), raises every value below the given one to it; undefined parts take it.
	 */
	public void putMax (double from, double to, double value)
	{
		apply (from, to, value, MAX);
	}

	/**
	 * Adds delta to every value.
	 */
	public void shift (double delta)
	{
		for (IntervalNode n = first; n != null; n = n.next)
			n.value += delta;
	}

	/**
	 * Raises this set to the other one: where both are defined the larger value stays, where
	 * only the other is defined its value is taken.
	 */
	public void merge (IntervalSet other)
	{
		for (IntervalNode n = other.first; n != null; n = n.next)
		{
			// The last interval runs to +infinity; undefined intervals are skipped so they never
			// erase values here.
			if (! Double.isNaN (n.value))
				putMax (n.position, n.next == null ? Double.POSITIVE_INFINITY : n.next.position, n.value);
		}
	}

	/**
	 * The smallest difference other - this over the positions where both sets are defined, or
	 * Double.MAX_VALUE if there is no such position.
	 */
	public double distance (IntervalSet other)
	{
		double min = Double.MAX_VALUE;
		IntervalNode a = first;
		IntervalNode b = other.first;
		while (a != null && b != null)
		{
			// Walks both chains like a merge, moving on whichever interval ends first. Example:
			// this {START: 1, 5: 2}, other {START: 3, 2: 0} gives the differences 2, -1 and -2, so
			// -2.
			double aEnd = a.next == null ? Double.POSITIVE_INFINITY : a.next.position;
			double bEnd = b.next == null ? Double.POSITIVE_INFINITY : b.next.position;
			double from = Math.max (a.position, b.position);
			double to = Math.min (aEnd, bEnd);
			if (from < to && ! Double.isNaN (a.value) && ! Double.isNaN (b.value))
				min = Math.min (min, b.value - a.value);
			if (aEnd <= bEnd)
				a = a.next;
			else
				b = b.next;
		}
		return min;
	}

	/** The first interval. */
	public IntervalNode firstNode ()
	{
		return first;
	}

	/** The last interval. */
	public IntervalNode lastNode ()
	{
		return last;
	}

	/** The interval after the given one, or null. */
	public IntervalNode nextNode (IntervalNode node)
	{
		return node.next;
	}

	/** The start of the interval. */
	public double getPosition (IntervalNode node)
	{
		return node.position;
	}

	/** The value of the interval. */
	public double getValue (IntervalNode node)
	{
		return node.value;
	}

	private void apply (double from, double to, double value, int mode)
	{
		// A start below START would have no node before it for split to find.
		from = Math.max (from, START);
		// An empty, reversed or NaN range changes nothing.
		if (! (from < to))
			return;
		IntervalNode start = split (from);
		// A range to +infinity runs to the end of the line, so no node is needed to end it.
		IntervalNode end = to == Double.POSITIVE_INFINITY ? null : split (to);
		for (IntervalNode n = start; n != end; n = n.next)
		{
			// An undefined interval takes the value in every mode.
			if (mode == PUT || Double.isNaN (n.value)
					|| (mode == MIN && value < n.value) || (mode == MAX && value > n.value))
				n.value = value;
		}
		// Joins neighbours that now hold the same value, around the changed part only.
		IntervalNode stop = end == null ? null : end.next;
		// Starts one node before the changed run so it can join its left neighbour; unlinking the
		// later node keeps the earlier start position.
		IntervalNode n = start.prev == null ? start : start.prev;
		while (n != null && n.next != null && n != stop)
		{
			if (same (n.value, n.next.value))
				unlink (n.next);
			else
				n = n.next;
		}
	}

	/**
	 * The node that starts at the position; an interval that runs across it is split there.
	 */
	private IntervalNode split (double position)
	{
		IntervalNode n = last;
		// Walks back from the end; position is never below START, so the walk stops at first at
		// the latest.
		while (n.position > position)
			n = n.prev;
		// An existing start is reused, so no zero-length interval is created.
		if (n.position == position)
			return n;
		// The new node takes the value of the interval it cuts, so the values on the line stay the
		// same.
		IntervalNode created = new IntervalNode (position, n.value);
		created.prev = n;
		created.next = n.next;
		if (n.next == null)
			last = created;
		else
			n.next.prev = created;
		n.next = created;
		return created;
	}

	private void unlink (IntervalNode n)
	{
		// Only ever called on a node with a predecessor, because merging unlinks the second node
		// of a pair.
		n.prev.next = n.next;
		if (n.next == null)
			last = n.prev;
		else
			n.next.prev = n.prev;
	}

	private static boolean same (double a, double b)
	{
		// NaN is never == NaN, so undefined neighbours need their own test to merge.
		return a == b || (Double.isNaN (a) && Double.isNaN (b));
	}

	public String toString ()
	{
		StringBuffer s = new StringBuffer ();
		for (IntervalNode n = first; n != null; n = n.next)
			s.append ("[").append (n.position).append (": ").append (n.value).append ("] ");
		return s.toString ().trim ();
	}
}
