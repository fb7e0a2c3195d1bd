/*
 * Keeps one edge label's box, model, model parameter and placement in fields set by the setters.
 * Size and bounds are not stored but read from the box on each call, so setBox must come before
 * getSize or getLayout.
 */
package dalrarel.layout;

import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * A plain edge label: it keeps the box of the label, its model and model parameter, and its
 * preferred placement.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout
{
  private OrientedBox box;
  private Object parameter;
  private EdgeCalculator model;
  private int placement;

  public OrientedBox getBox()
  {
    return box;
  }

  public void setBox(OrientedBox box)
  {
    this.box = box;
  }

  public Object getParameter()
  {
    return parameter;
  }

  public void setParameter(Object parameter)
  {
    this.parameter = parameter;
  }

  public EdgeCalculator getModel()
  {
    return model;
  }

  public void setModel(EdgeCalculator model)
  {
    this.model = model;
  }

  public int getPlacement()
  {
    return placement;
  }

  public void setPlacement(int placement)
  {
    this.placement = placement;
  }

  /**
   * Builds a new Dimension2 on each call from the box's width and height, so it follows any box
   * set later by setBox.
   */
  public Dimension2 getSize()
  {
    return new Dimension2(box.getWidth(), box.getHeight());
  }

  public EdgeInfo getLayout()
  {
    return box.getBounds();
  }
}
