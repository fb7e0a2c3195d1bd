package dalrarel.graph.view;

import java.awt.Color;
import java.awt.Graphics2D;

import graph.animation.NodeInfo;
import graph.animation.ShapeNodePainter2;

/**
 * A node realizer that paints its box as one of the basic shapes of {@link ShapeNodePainter2}
 * (rectangle 0, round rectangle 1, ellipse 2, parallelogram 3, hexagon 4, triangle 5,
 * 3D rectangle 6, octagon 7, diamond 8, trapezoid 9, inverted trapezoid 10), with an optional
 * drop shadow below it.
 */
public class ShapeNodeRealizer extends NodeInfo
{
  /**
   * Each realizer has its own painter, so the shape type belongs to one node only. A copy sets the
   * type on its own painter and never shares it.
   */
  private final ShapeNodePainter2 painter = new ShapeNodePainter2();
  private Color dropShadowColor;
  /**
   * The shadow offset is in pixels and limited to the byte range -128 to 127.
   */
  private byte dropShadowOffsetX = 2;
  private byte dropShadowOffsetY = 2;

  public ShapeNodeRealizer()
  {
  }

  public ShapeNodeRealizer(NodeInfo other)
  {
    super(other);
    if (other instanceof ShapeNodeRealizer)
    {
      ShapeNodeRealizer s = (ShapeNodeRealizer) other;
      setShapeType(s.getShapeType());
      dropShadowColor = s.dropShadowColor;
      dropShadowOffsetX = s.dropShadowOffsetX;
      dropShadowOffsetY = s.dropShadowOffsetY;
    }
  }

  public NodeInfo createCopy()
  {
    return new ShapeNodeRealizer(this);
  }

  public byte getShapeType()
  {
    return painter.getShapeType();
  }

  public void setShapeType(byte shapeType)
  {
    painter.setShapeType(shapeType);
  }

  /**
   * The color of the shadow, or null for none.
   */
  public Color getDropShadowColor()
  {
    return dropShadowColor;
  }

  public void setDropShadowColor(Color color)
  {
    this.dropShadowColor = color;
  }

  public byte getDropShadowOffsetX()
  {
    return dropShadowOffsetX;
  }

  public void setDropShadowOffsetX(byte offset)
  {
    this.dropShadowOffsetX = offset;
  }

  public byte getDropShadowOffsetY()
  {
    return dropShadowOffsetY;
  }

  public void setDropShadowOffsetY(byte offset)
  {
    this.dropShadowOffsetY = offset;
  }

  protected void paint(Graphics2D g)
  {
    if (dropShadowColor != null)
    {
      Color old = g.getColor();
      g.setColor(dropShadowColor);
      // The translation is undone before the shape is painted, so only the shadow is shifted.
      g.translate(dropShadowOffsetX, dropShadowOffsetY);
      // The shadow is always the bounding rectangle, whatever the shape.
      g.fill(getBoundingBox());
      g.translate(-dropShadowOffsetX, -dropShadowOffsetY);
      g.setColor(old);
    }
    painter.paint(this, g);
  }

  public boolean contains(double x, double y)
  {
    // The hit test follows the shape; the shadow is not part of the node.
    return painter.contains(this, x, y);
  }
}
