package dalrarel.layout;

import dalrarel.hull.Corner;

/**
* Describes the path of an edge by its points and its two ports.
*/
public interface EdgeLayout
{
  /**
   * Returns the number of bends of the edge path.
   */
  public int pointCount();

  /**
   * Returns the point with the specified index.
   * @param index the index specifying which point to return.
   * @see #pointCount
   */
  public Corner getPoint(int index);

  /**
   * Sets the location of the <code>i'th</code> point to the specified coordinates.
   */
  public void setPoint(int i, double x, double y);

  /**
   * Adds a bend at the end of the bend list.
   * @param x the x coordinate of the bend.
   * @param y the y coordinate of the bend.
   */
  public void addPoint(double x, double y);

  /**
   * Removes all bends; the two end points stay.
   */
  public void clear();

  /**
   * EdgeEndpointCalculator adds the ports to the node box centers, treating them as offsets from
   * the center.
   */
  public Corner getSourcePoint();

  public Corner getTargetPoint();

  /**
   * Sets the source point, an offset from the center of the source node.
   */
  public void setSourcePoint(Corner pos);

  /**
   * Sets the target point, an offset from the center of the target node.
   */
  public void setTargetPoint(Corner pos);
}
