package dalrarel.hull;

class SweepNode
{
	/** Sweep coordinate, ordered point sets and doubly-linked list fields
	  */
	protected double coordinate = 0;
	protected SortedList xOrdered = null;
	protected SortedList yOrdered = null;
	protected SweepNode next = null;
	protected SweepNode prev = null;

	public SweepNode(){}

	/** Construct a node hosting an x-ordered and a y-ordered
	  * SortedList, unless it is bare.
	  *
	  *@param coordinate The SweepNode x or y axis value
	  *@param bare <code>true</code> if no datastructure is to be hosted on this set
	  */
	public SweepNode(double coordinate, boolean bare)
	{
		this();
		this.coordinate = coordinate;
		// A bare node leaves both lists null, so addPoint and removePoint must not be called on
		// it.
		if ( ! bare )
		{
			// The x list sorts ascending by x and the y list descending by y, each with the index
			// breaking ties.
			xOrdered = new SortedList(new OrderComparator(OrderComparator.ASCENDING));
			yOrdered = new SortedList(new OrderComparator(OrderComparator.DESCENDING));
		}
	}
	/** Get the SweepNode coordinate
	  */
	public double getCoordinate(){ return coordinate; }

	/** Set the SweepNode coordinate
	  */
	public void setCoordinate(double coordinate){ this.coordinate = coordinate; }

	/** Get the SweepNode next node in the linked list
	  */
	public SweepNode getNext(){ return next; }

	/** Set the next SweepNode next node in the linked list
	  */
	public void setNext(SweepNode nextNode){ next = nextNode; }

	/** Get the SweepNode previous node in the linked list
	  */
	public SweepNode getPrev(){ return prev; }

	/** Set the SweepNode previous node in the linked list
	  */
	public void setPrev(SweepNode prevNode){ prev = prevNode; }

	/** Get the x-ordered SortedList object
	  */
	public SortedList getXOrdered(){ return xOrdered; }

	/** Set the x-ordered SortedList object
	  */
	public void setXOrdered(SortedList xOrdered) { this.xOrdered = xOrdered; }

	/** Get the y-ordered SortedList object
	  */
	public SortedList getYOrdered() { return yOrdered; }

	/** Set the y-ordered SortedList object
	  */
	public void setYOrdered(SortedList yOrdered)
	{
		this.yOrdered = yOrdered;
	}

	/** Adds the point to both ordered sets. If any set to which
	  * this point is added returns <code>false</code> (i.e. already
	  * contains insertee) then this method will return <code>false</code>
	  */
	public boolean addPoint(Points.Point p1)
	{
		boolean added = true;
		boolean booIns = xOrdered.insert(p1);
		boolean booExt = yOrdered.insert(p1);

		if (!booIns || !booExt) {
			added = false;
		}

		return added;
	}

	/**
	 * Removes the point from each list where it is found; returns false if it was missing from
	 * either, even though it may have been removed from the other.
	 */
	public boolean removePoint(Points.Point p1)
	{
		boolean deleted = true;
		int intIndexInX = xOrdered.indexOf(p1);
		boolean booDel1=intIndexInX >= 0 ? true:false;
		if (booDel1) {
			xOrdered.remove(intIndexInX);
		}
		int intIndexInY = yOrdered.indexOf(p1);
		boolean booDel2=intIndexInY >= 0 ? true:false;
		if (booDel2) {

			yOrdered.remove(intIndexInY);
		}

		if (!booDel1||!booDel2) {
			deleted = false;
		}

		return deleted;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("SV:  ").append(this.getCoordinate()).append("\n");
		s.append("IL:  ");
		SortedList s1 = this.getXOrdered();
		if (s1!=null)
		{
			for (int n = 0;n<s1.size();n++)
			{
				Points.Point p1 = (Points.Point)s1.get(n);
				s.append("["+p1.x+","+p1.y+"], ");


			}
			// Trims the trailing ", " left by the loop; on an empty list the two removed
			// characters are the "  " after the label instead.
			s.setLength(s.length()-2);
			s.append("\n");
		}
		else
		{
			s.append("empty\n");
		}
		s.append("IR:  ");
		s1 = this.getYOrdered();
		if (s1!=null)
		{
			for (int n = 0;n<s1.size();n++)
			{
				Points.Point p1 = (Points.Point)s1.get(n);
				s.append("["+p1.x+","+p1.y+"], ");


			}
			s.setLength(s.length()-2);
		}
		else
		{
			s.append("empty");
		}
		return s.toString();
	}
}
