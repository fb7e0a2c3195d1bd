package dalrarel.layout;

import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * The layout of a node label: its box, and the label model with the model parameter that places
 * the box relative to the node.
 */
public interface NodeLabelLayout extends PayloadCarrier
{
  /**
   * The label model that places this label.
   */
  public EdgeRouter getModel();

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
   * The bounds of the label.
   */
  public EdgeInfo getLayout();

  /**
   * The size of the label.
   */
  public Dimension2 getSize();
}
