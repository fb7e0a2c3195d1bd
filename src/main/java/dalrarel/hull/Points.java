package dalrarel.hull;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;

/**
 * Finds all pairs of overlapping items. Each item is a {@link PathInfo}; two items overlap when
 * their bounds share a point, borders included, so items that only touch are reported too.
 * <p>
 * The search sweeps a line along the x axis. The items that the line crosses are kept in an
 * interval tree over their y extents: every tree node ({@link SweepNode}) holds the extents that
 * contain its coordinate, once ordered by their lower end and once by their upper end.
 */
public class Points
{
	/**
	 * Receives the overlapping pairs.
	 */
	public interface Handler
	{
		/**
		 * Called once for each unordered pair of overlapping items.
		 */
		public void handle (Object item1, Object item2);
	}

	/**
	 * The y extent of an item as a point: x is its lower end, y its upper end, index its position
	 * in the item array.
	 */
	static class Point
	{
		double x;
		double y;
		int index;

		Point (double x, double y, int index)
		{
			this.x = x;
			this.y = y;
			this.index = index;
		}
	}

	private Points ()
	{
	}

	/**
	 * Calls the handler for every pair of items in the chain whose bounds overlap.
	 */
	public static void resolve (Chain items, Handler handler)
	{
		int n = items.size ();
		final Object[] item = new Object[n];
		final EdgeInfo[] bounds = new EdgeInfo[n];
		Point[] extent = new Point[n];
		double[] ends = new double[2 * n];
		int i = 0;
		for (Cursor2 c = items.cursor (); c.ok (); c.next (), i++)
		{
			item[i] = c.current ();
			bounds[i] = ((PathInfo) item[i]).getBounds ();
			// The extent runs from the top y to y + height.
			extent[i] = new Point (bounds[i].y, bounds[i].y + bounds[i].height, i);
			ends[2 * i] = extent[i].x;
			ends[2 * i + 1] = extent[i].y;
		}
		// The tree is built over every extent end, so findNode always finds a node for a stored
		// extent.
		SweepNode root = buildTree (ends);

		// Events: item i opens at 2i, closes at 2i + 1. At the same x, openings come first, so
		// items that touch at an x border are found.
		Integer[] events = new Integer[2 * n];
		for (int e = 0; e < events.length; e++)
			events[e] = Integer.valueOf (e);
		Arrays.sort (events, new Comparator ()
		{
			public int compare (Object o1, Object o2)
			{
				int e1 = ((Integer) o1).intValue ();
				int e2 = ((Integer) o2).intValue ();
				// Event e belongs to item e / 2; odd events close.
				double x1 = sweepX (bounds[e1 / 2], e1 % 2 == 1);
				double x2 = sweepX (bounds[e2 / 2], e2 % 2 == 1);
				if (x1 != x2)
					return x1 < x2 ? - 1 : 1;
				// At the same x, openings (even) sort before closings (odd); Arrays.sort on
				// objects is stable, so ties keep index order.
				return (e1 % 2) - (e2 % 2);
			}
		});

		for (int e = 0; e < events.length; e++)
		{
			int ev = events[e].intValue ();
			Point p = extent[ev / 2];
			if (ev % 2 == 0)
			{
				// Reported before the item is stored, so an item never pairs with itself, and each
				// pair is reported once, when its later item opens.
				report (root, p, item, handler);
				findNode (root, p).addPoint (p);
			}
			else
			{
				// The extent is unchanged, so findNode returns the node it was added to.
				findNode (root, p).removePoint (p);
			}
		}
	}

	private static double sweepX (EdgeInfo b, boolean closing)
	{
		return closing ? b.x + b.width : b.x;
	}

	/**
	 * Builds a balanced tree of sweep nodes over the distinct values; prev is the left child, next
	 * the right child.
	 */
	private static SweepNode buildTree (double[] values)
	{
		double[] sorted = (double[]) values.clone ();
		Arrays.sort (sorted);
		// Removes duplicates in place; with no items, distinct stays 0 and the root is null.
		int distinct = 0;
		for (int i = 0; i < sorted.length; i++)
		{
			if (distinct == 0 || sorted[i] != sorted[distinct - 1])
				sorted[distinct++] = sorted[i];
		}
		return buildTree (sorted, 0, distinct - 1);
	}

	private static SweepNode buildTree (double[] sorted, int from, int to)
	{
		if (from > to)
			return null;
		// Taking the middle keeps the tree balanced, about log2 of the distinct ends deep.
		int mid = (from + to) / 2;
		SweepNode node = new SweepNode (sorted[mid], false);
		node.setPrev (buildTree (sorted, from, mid - 1));
		node.setNext (buildTree (sorted, mid + 1, to));
		return node;
	}

	/**
	 * The highest tree node whose coordinate lies in the extent. The extent ends are tree
	 * coordinates, so there is one.
	 */
	private static SweepNode findNode (SweepNode node, Point p)
	{
		while (true)
		{
			// An extent wholly below the coordinate goes left, one wholly above goes right, and
			// any other contains the coordinate.
			if (p.y < node.getCoordinate ())
				node = node.getPrev ();
			else if (p.x > node.getCoordinate ())
				node = node.getNext ();
			else
				return node;
		}
	}

	/**
	 * Reports the pairs of the new extent p with all stored extents that overlap it.
	 */
	private static void report (SweepNode root, Point p, Object[] item, Handler handler)
	{
		// An explicit stack walks the tree instead of recursion.
		NodeStack stack = new NodeStack ();
		if (root != null)
			stack.push (root);
		while (! stack.isEmpty ())
		{
			SweepNode node = stack.pop ();
			double c = node.getCoordinate ();
			if (p.y < c)
			{
				// All stored extents reach above p; those starting no higher than p's top meet it.
				SortedList byLow = node.getXOrdered ();
				// The loop stops at the first extent that starts above p, so this list must run
				// from the lowest lower end up.
				for (int i = 0; i < byLow.size () && ((Point) byLow.get (i)).x <= p.y; i++)
					handler.handle (item[((Point) byLow.get (i)).index], item[p.index]);
				if (node.getPrev () != null)
					stack.push (node.getPrev ());
			}
			else if (p.x > c)
			{
				// All stored extents start below p; those ending no lower than p's bottom meet it.
				SortedList byHigh = node.getYOrdered ();
				// The loop stops at the first extent that ends below p, so this list must run from
				// the highest upper end down.
				for (int i = 0; i < byHigh.size () && ((Point) byHigh.get (i)).y >= p.x; i++)
					handler.handle (item[((Point) byHigh.get (i)).index], item[p.index]);
				if (node.getNext () != null)
					stack.push (node.getNext ());
			}
			else
			{
				// p holds the coordinate, like every extent stored here.
				SortedList all = node.getXOrdered ();
				for (int i = 0; i < all.size (); i++)
					handler.handle (item[((Point) all.get (i)).index], item[p.index]);
				if (node.getPrev () != null)
					stack.push (node.getPrev ());
				if (node.getNext () != null)
					stack.push (node.getNext ());
			}
		}
	}
}
