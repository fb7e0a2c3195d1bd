package dalrarel.layout;

import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * The layout of an edge label: its box, and the label model with the model parameter that places
 * the box relative to the edge path.
 */
public interface EdgeLabelLayout extends PayloadCarrier
{
  /**
   * The label model that places this label.
   */
  public EdgeCalculator getModel();

  /**
   * The model parameter that describes the place of this label.
   */
  public Object getParameter();

  /**
   * Sets the model parameter that describes the place of this label.
   */
  public void setParameter(Object parameter);

  /**
   * The box of the label.
   */
  public OrientedBox getBox();

  /**
   * The size of the label.
   */
  public Dimension2 getSize();

  /**
   * The bounds of the label.
   */
  public EdgeInfo getLayout();

  /**
   * The preferred placement of the label, as {@link EdgeFlags} bits: the position along the edge
   * in the low three bits (1 near the source, 2 near the target, 4 in the middle) and the side of
   * the edge in the next three (8 on the edge, 16 or 32 beside it).
   */
  public int getPlacement();
}
