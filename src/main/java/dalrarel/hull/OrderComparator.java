package dalrarel.hull;

import java.util.Comparator;

/**
  *  Compares two dimensional points, using either the x-coordinate
  *  or the y-coordinate, with the point index breaking ties
  */
class OrderComparator implements Comparator
{
	public static final boolean ASCENDING = true;
	public static final boolean DESCENDING = false;
	private boolean byCoordinate;	

	/**
	  * @param byCoordinate Set to true to sort point in ascending order
	  * by the x-coordinate, or set to false to sort points in
	  * descending order by the y-coordinate
	  */
	public OrderComparator(boolean byCoordinate)
	{
		this.byCoordinate = byCoordinate;
	}

	/**
	 * Ties on the coordinate fall back to the point index, so two distinct points never compare
	 * equal unless their indices match; this lets a SortedList keep points sharing a coordinate.
	 */
	public int compare(Object o1, Object o2)
	{
			 double y1 = ((Points.Point)o1).y;
			 double y2 = ((Points.Point)o2).y;
			 double x1 = ((Points.Point)o1).x;
			 double x2 = ((Points.Point)o2).x;
			 int index1 = ((Points.Point)o1).index;
			 int index2 = ((Points.Point)o2).index;
		if (byCoordinate)
		{
			if (x1<x2) return -1;
			if (x1>x2) return 1;
			if (index1<index2) return -1;
			if (index1>index2) return 1;
			return 0;
		}
		else
		{
			// Descending by y: the larger y sorts first, and on a tie the larger index sorts
			// first, the exact reverse of the ascending rule.
			if (y1>y2) return -1;
			if (y1<y2) return 1;
			if (index1<index2) return 1;
			if (index1>index2) return -1;
			return 0;
		}
	}
}
