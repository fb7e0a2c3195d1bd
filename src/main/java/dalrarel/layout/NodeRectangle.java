/*
 * Mutable box stored as upper-left corner plus size, with getters and setters for both. The
 * constructors copy values once, so later changes to a source NodeBox, Corner or Dimension2 are
 * not reflected.
 */
package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;

/**
 * Simple default implementation of the <code>NodeBox</code> interface.
 * This class is unrelated to <code>java.awt.Rectangle</code>
 */
public class NodeRectangle implements NodeBox {

  protected double positionX;
  protected double positionY;
  protected double width;
  protected double height;

  public NodeRectangle(){}

  public NodeRectangle(NodeBox other) {
    this(other.getX(), other.getY(), other.getWidth(), other.getHeight());
  }

  public NodeRectangle(double positionX, double positionY, double width, double height) {
    this.positionX = positionX;
    this.positionY = positionY;
    this.width = width;
    this.height = height;
  }

  public NodeRectangle(Corner corner, Dimension2 size) {
    this(corner.x, corner.y, size.width, size.height);
  }

  public void setLocation(double positionX, double positionY) {
    this.positionX = positionX;
    this.positionY = positionY;
  }

  /**
   * Uses the current width and height, so call setSize first. Example: width 10, height 4, center
   * (5, 2) gives corner (0, 0).
   */
  public void setCenter(double centerX, double centerY) {
    this.positionX = centerX - width/2.;
    this.positionY = centerY - height/2.;
   }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getHeight() {
    return height;
  }

  public double getWidth() {
    return width;
  }

  public double getX() {
    return positionX;
  }

  public double getY() {
    return positionY;
  }
}
