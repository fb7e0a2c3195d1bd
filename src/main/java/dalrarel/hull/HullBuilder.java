package dalrarel.hull;

import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;

@SuppressWarnings("unchecked")
class HullBuilder
{
	public static Chain buildHull (Chain points)
	{
		Chain original = new Chain (points.cursor ());
		Chain hull = new Chain ();
		// Sorting first lets equal points sit next to each other, so duplicates can be skipped by
		// comparing against the previous point only.
		original.sort ();
		if (original.isEmpty ())
			return hull; // Don't go any further if there aren't any points.
		Corner previous, current;

		// STEP 1. Add the first point and the next distinct point to the hull,
		// skipping duplicates of the first.
		previous = (Corner) original.pop ();
		hull.add (previous);
		while (! original.isEmpty () && previous.equals (original.first ()))
			original.pop ();
		if (original.isEmpty ())
			return hull; // Hull contains one point, that's it.
		previous = (Corner) original.pop ();
		ChainNode insert = hull.add (previous);

		// STEP 2. Add remaining points to the hull one at a time, skipping
		// repeats of the previous point. For each point remove the hull
		// points it makes redundant; the current point may be inserted into
		// the hull in the middle of previously added points.
		Cursor2 cursor = original.cursor ();
		while (cursor.ok ())
		{
			current = (Corner) (cursor.current ());
			if (! current.equals (previous))
			{
				previous = current;
				/*
				 * While the hull holds only two points, a collinear point
				 * replaces the value at the insertion node.
				 */
				if (hull.size () == 2 && GeometryUtils.isCollinear ((Corner) hull.first (), (Corner) hull.last (), current))
				{
					insert.setElement (current);
				}
				else
				{
					ChainNode r;
					// Walks backward from the insertion node until the previous point, this node
					// and the new point make a left turn; r ends at the last point the new one
					// keeps.
					for (r = insert; ! GeometryUtils.isLeftTurn ((Corner) hull.prev (r).getInfo (), (Corner) r.getInfo (), current); r = hull
							.prev (r));
					ChainNode l;
					// Walks forward until the turn is a right one; l ends at the first point kept
					// on the other side.
					for (l = insert; ! GeometryUtils.isRightTurn ((Corner) hull.next (l).getInfo (), (Corner) l.getInfo (), current); l = hull
							.next (l));
					// Every node strictly between r and l is now inside the hull and is removed
					// before the new point is linked after r.
					while (l != hull.next (r))
					{
						hull.removeCell (hull.next (r));
					}
					insert = hull.insertAfter (current, r);
				}
			}
			cursor.next ();
		}

		return hull;
	}

	/**
	 * Compares lexicographically by x, then y.
	 */
	static class LexicographicComparator implements Comparator
	{
		public int compare (Object a, Object b)
		{
			Corner v = (Corner) a;
			Corner w = (Corner) b;
			if (v.getX () < w.getX ()) return - 1;
			if (v.getX () > w.getX ()) return 1;
			if (v.getY () < w.getY ()) return - 1;
			if (v.getY () > w.getY ()) return 1;
			return 0;
		}
	}
}
