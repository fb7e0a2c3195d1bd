/*
 * Keeps objects sorted with no equal duplicates: insert and remove both find the position by
 * binary search in findInsertionIndex, ordering by the given comparator, or by the elements' own
 * compareTo when none is given.
 */
package dalrarel.hull;

import java.util.ArrayList;
import java.util.Comparator;

/**
  *  An ArrayList kept in sorted order, using binary search to find elements.
  */
class SortedList extends ArrayList
{

		 private static final int INITIAL_CAPACITY = 1;

		 private Comparator comparator = null;

		 public SortedList()
		 {
			 super(1);
		 }

		 public SortedList(Comparator c)
		 {
			 super(1);
			 comparator = c;
		 }

		 public boolean insert(Object insertObject)
		 {
			 int index = findInsertionIndex(insertObject);
			 if(index < 0){
				 // A negative index encodes the insertion point; for example, inserting 2 into [1,
				 // 3] returns -2, so 2 goes at index 1.
				 add(-(index+1), insertObject);
				 return true;
				 }else{
				 return false;
			 }
		 }
		 public boolean remove(Object deleteObject) {

		 int index = findInsertionIndex(deleteObject);
		 if (index > -1) {
		   // An int argument selects ArrayList's positional remove rather than this method, so the
		   // call does not recurse.
		   remove(index);
		   return true;
		}
		return false;
	}

		 /** Returns the index of the object, or -(insertion point + 1) if absent
		   */
		 @SuppressWarnings("unchecked")
		 public int findInsertionIndex(Object insertObject) {

		 int begin = 0;
		 int end = size() -1;
		 while(begin <= end)
		 {
			 int mid = (begin + end) / 2;
			 int compare;
			 Object midObject = get(mid);
			 if (comparator != null) {
				 compare = comparator.compare(midObject, insertObject);
			 }else{
				 compare = ((Comparable) midObject).compareTo(insertObject);
			 }
			 if (compare < 0){
				 begin = mid + 1;
				 }else if (compare > 0) {
				 end = mid - 1;
				 }else{
				 return mid;
			 }
		 }

		 return -(begin + 1);
	 }

}
