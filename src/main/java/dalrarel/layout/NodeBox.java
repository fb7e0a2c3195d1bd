package dalrarel.layout;

/**
 * This interface specifies the position
 * and dimension of a (rectangle-shaped) node in a layout context.
 * Note that <code>NodeBox</code>'s location represents the upper left corner.
 */
public interface NodeBox {

  /**
   * Returns the x coordinate of <code>NodeBox</code>'s left upper corner.
   */
  public double getX();

  /**
   * Returns the y coordinate of <code>NodeBox</code>'s left upper corner.
   */
  public double getY();
  /**
   * Returns <code>NodeBox</code>'s width.
   */
  public double getWidth();

  /**
   * Returns <code>NodeBox</code>'s height.
   */
  public double getHeight();

  /**
   * Sets the location of the <code>NodeBox</code> instance to the
   * specified coordinates.
   */
  public void setLocation(double x, double y);

  /**
   * Sets the size of the <code>NodeBox</code> instance.
   */
  public void setSize(double w, double h);
}
