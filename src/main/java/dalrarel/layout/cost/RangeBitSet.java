/*
 * Reimplements BitSet's next-set-bit search, bit count and half-open range set and clear as loops
 * over single bits, with searches and counts scanning only up to size(), the allocated capacity.
 */
package dalrarel.layout.cost;

import java.util.BitSet;

public class RangeBitSet extends BitSet
{
	public RangeBitSet()
	{
		super();
	}
	   
	public RangeBitSet(int nbits)
	{
		super(nbits);
	}
	
	public int nextSetBit(int from)
	{
		for (int i = from, n=size(); i < n; i++) {
			if (get(i)) {
				return i;
			}
		}
		return -1;
	}
	
	public int cardinality()
	{
		int c = 0;
    	for (int i = 0, n=size(); i < n; i++) {
    		if (get(i)) {
    			c++;
    		}
    	}
    	return c;
	}
	
    public void clear(int fromIndex, int toIndex) 
    {
    	// An empty or reversed range changes nothing.
    	for (int i = fromIndex; i < toIndex; i++) {
    		clear(i);
    	}
    }

    public void set(int fromIndex, int toIndex) 
    {
    	for (int i = fromIndex; i < toIndex; i++) {
    		set(i);
    	}
    }

}
