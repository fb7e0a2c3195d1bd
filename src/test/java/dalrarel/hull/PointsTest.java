/*
 * Checks that Points.resolve reports each pair of items whose bounding boxes overlap or touch
 * exactly once, first on a hand-made case and then against a brute-force comparison of all pairs
 * among 200 random boxes.
 */
package dalrarel.hull;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

import dalrarel.core.base.Chain;

public class PointsTest
{
	/** Collects the pairs as "a-b" with a < b, by the rectangles' x. */
	private static TreeSet pairs (Chain items)
	{
		final TreeSet found = new TreeSet ();
		Points.resolve (items, new Points.Handler ()
		{
			public void handle (Object o1, Object o2)
			{
				int a = (int) ((PathInfo) o1).getBounds ().x;
				int b = (int) ((PathInfo) o2).getBounds ().x;
				String key = Math.min (a, b) + "-" + Math.max (a, b);
				// TreeSet.add returns false for a key that is already present, so a pair reported
				// twice fails the test immediately.
				if (! found.add (key))
					throw new AssertionError ("reported twice: " + key);
			}
		});
		return found;
	}

	@Test
	public void touchingBoxesAndSegmentsCount ()
	{
		Chain items = new Chain ();
		items.add (new EdgeInfo (0, 0, 10, 10));
		items.add (new EdgeInfo (10, 3, 5, 5));
		// a horizontal segment has bounds of height 0
		items.add (new LineSegment (new Corner (20, 4), new Corner (12, 4)));
		// The first box ends at x 10, where the second begins, and the segment's flat bounds from
		// x 12 to 20 at y 4 touch the second box, which spans x 10 to 15 and y 3 to 8; the first
		// box never reaches x 12.
		assertEquals ("[0-10, 10-12]", pairs (items).toString ());
	}

	@Test
	public void agreesWithComparingAllPairs ()
	{
		Random random = new Random (7);
		Chain items = new Chain ();
		EdgeInfo[] boxes = new EdgeInfo[200];
		for (int i = 0; i < boxes.length; i++)
		{
			// distinct x so that the pair keys are unique
			boxes[i] = new EdgeInfo (i * 3, random.nextInt (300), random.nextInt (40), random.nextInt (40));
			items.add (boxes[i]);
		}
		TreeSet expected = new TreeSet ();
		for (int i = 0; i < boxes.length; i++)
			for (int j = i + 1; j < boxes.length; j++)
			{
				EdgeInfo a = boxes[i];
				EdgeInfo b = boxes[j];
				// The comparisons are inclusive, so boxes that only touch count as a pair, as in
				// the first test.
				if (a.x <= b.x + b.width && b.x <= a.x + a.width && a.y <= b.y + b.height && b.y <= a.y + a.height)
					expected.add ((int) a.x + "-" + (int) b.x);
			}
		assertEquals (expected, pairs (items));
	}
}
