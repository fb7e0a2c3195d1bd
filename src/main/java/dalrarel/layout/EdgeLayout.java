package dalrarel.layout;

import dalrarel.hull.Corner;

/**
* Describes the path of an edge by its points and its two ports.
*/
public interface EdgeLayout
{
  /**
   * Returns the number of points that form the edge path.
   */
  public int getPointCount();

  /**
   * Returns the point with the specified index.
   * @param index the index specifying which point to return.
   * @see #getPointCount
   */
  public Corner getPoint(int index);

  /**
   * Sets the location of the <code>i'th</code> point to the specified coordinates.
   */
  public void setPoint(int i, double x, double y);

  /**
   * Translates all points by a given offset.
   * @param x the offset in x direction.
   * @param y the offset in y direction.
   */
  public void translate(double x, double y);

  public void clear();

  /**
   * EdgeEndpointCalculator adds the ports to the node box centers, treating them as offsets from
   * the center.
   */
  public Corner getSourcePort();

  public Corner getTargetPort();

  /**
   * Appending and prepending add a point at the end or the start of the path.
   */
  public void appendPoint(Corner pos);

  public void prependPoint(Corner pos);
}
