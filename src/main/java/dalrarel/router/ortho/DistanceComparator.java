package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.hull.Corner;

/**
 * Compares two segments based on the distance to some point.
 **/
class DistanceComparator implements Comparator {

  private Corner reference;

  /**
   *
   * @param reference the reference point
   **/
  public DistanceComparator(Corner reference){
    this.reference = reference;
  }

  /**
   *
   * @param reference the reference point
   **/
  public void setReference(Corner reference){
    // Set the reference only between sorts; changing it mid-sort breaks the ordering.
    this.reference = reference;
  }

  /**
   * Compare two segments by distance
   **/
  public int compare(Object o1, Object o2) {
    OrthogonalSegment s1 = (OrthogonalSegment)o1;
    OrthogonalSegment s2 = (OrthogonalSegment)o2;

    // Null segments sort before non-null ones.
    if(s1 == null){
      return -1;
    }
    if(s2 == null){
      return 1;
    }

    double d1;
    // Distance is taken only across the segment's axis. A vertical segment centred at x 10 with
    // the reference at x 4 gives 6, whatever the y values.
    if (s1.isVertical()) {
      d1 = Math.abs(s1.getCenterX() - reference.x);
    } else {
      d1 = Math.abs(s1.getCenterY() - reference.y);
    }
    double d2;
    if (s2.isVertical()) {
      d2 = Math.abs(s2.getCenterX() - reference.x);
    } else {
      d2 = Math.abs(s2.getCenterY() - reference.y);
    }
    if (d1 < d2) {
      return -1;
    } else if (d1 > d2) {
      return 1;
    }
    return 0;
  }

}
