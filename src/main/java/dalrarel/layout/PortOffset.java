package dalrarel.layout;

import dalrarel.hull.EdgeInfo;

/**
 * The size of a label and its offset from a reference point, such as the center of the node that
 * the label belongs to.
 */
public class PortOffset
{
  /**
   * Offsets of the upper left corner from the reference point; 0 until setLocation.
   */
  private double x;
  private double y;
  private final double width;
  private final double height;
  private final int placement;
  /**
   * Toggled by reverse, so two calls cancel out.
   */
  private boolean reversed;

  public PortOffset(double width, double height)
  {
    // Placement 0 unless one is given.
    this(width, height, 0);
  }

  /**
   * @param placement the placement of the label, see {@link EdgeLabelLayout#getPlacement()}
   */
  public PortOffset(double width, double height, int placement)
  {
    this.width = width;
    this.height = height;
    this.placement = placement;
  }

  /**
   * Sets the offset of the upper left corner of the label from the reference point.
   */
  public void setLocation(double dx, double dy)
  {
    this.x = dx;
    this.y = dy;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public double getWidth()
  {
    return width;
  }

  public double getHeight()
  {
    return height;
  }

  public int getPlacement()
  {
    return placement;
  }

  /**
   * Turns the label around, so that it reads against the direction of its edge.
   */
  public void reverse()
  {
    reversed = !reversed;
  }

  /**
   * The label box relative to the reference point.
   */
  public EdgeInfo getBox()
  {
    // A new box on every call, so changing it does not move the label.
    return new EdgeInfo(x, y, width, height);
  }
}
