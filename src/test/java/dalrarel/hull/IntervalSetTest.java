/*
 * Reads an IntervalSet as a list of nodes, each giving the position where a value starts; the
 * value then holds up to the next node, and the first node sits at -Double.MAX_VALUE and holds the
 * set's default value.
 */
package dalrarel.hull;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntervalSetTest
{
	private static String walk (IntervalSet s)
	{
		StringBuffer b = new StringBuffer ();
		for (IntervalSet.IntervalNode n = s.firstNode (); n != null; n = s.nextNode (n))
			b.append (s.getPosition (n) == - Double.MAX_VALUE ? "-inf" : "" + s.getPosition (n)).append (':').append (s.getValue (n)).append (' ');
		return b.toString ().trim ();
	}

	@Test
	public void putPutMinShiftAndWalk ()
	{
		IntervalSet s = new IntervalSet (100);
		s.put (0, 10, 5);
		// From 5 to 10 the existing 5 is smaller and stays; only 10 to 20 takes the 8.
		s.putMin (5, 20, 8);
		assertEquals ("-inf:100.0 0.0:5.0 10.0:8.0 20.0:100.0", walk (s));
		s.putMin (-5, 15, 5);
		assertEquals ("-inf:100.0 -5.0:5.0 15.0:8.0 20.0:100.0", walk (s));
		s.put (15, 20, 100);
		// Setting 15 to 20 to 100 made that stretch equal to the default after 20, so the two
		// joined into one node; shift then adds 1 to every value, the default included.
		s.shift (1);
		assertEquals ("-inf:101.0 -5.0:6.0 15.0:101.0", walk (s));
		assertEquals (101.0, s.getValue (s.lastNode ()), 0);
	}

	@Test
	public void distanceAndMergeUseOnlyDefinedParts ()
	{
		IntervalSet right = new IntervalSet (0, 10, 4);
		IntervalSet left = new IntervalSet (5, 20, 9);
		assertEquals (5.0, right.distance (left), 0);
		// The values 4 and 9 differ by 5 over the overlap from 5 to 10; the set from 10 to 12
		// shares no open stretch with right, so the result is Double.MAX_VALUE.
		assertEquals (Double.MAX_VALUE, right.distance (new IntervalSet (10, 12, 0)), 0);
		right.merge (new IntervalSet (8, 12, 6));
		right.putMax (0, 2, 1);
		assertEquals ("-inf:NaN 0.0:4.0 8.0:6.0 12.0:NaN", walk (right));
	}
}
