package dalrarel.layout;

import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * An edge label that is only a box, without a model: an edge label model builds candidates for
 * it to find the parameter that fits a given box.
 */
public class EdgeRecordBuilder implements EdgeLabelLayout
{
  /**
   * A new builder is a 0 by 0 box at the origin.
   */
  private EdgeInfo bounds = new EdgeInfo(0, 0, 0, 0);
  private Object parameter;

  /**
   * Takes the given bounds as the box of the label.
   */
  public void setInfo(EdgeInfo bounds)
  {
    // The EdgeInfo is kept as given, so later changes to it show in this label.
    this.bounds = bounds;
  }

  public EdgeCalculator getModel()
  {
    // A bare box has no model, so callers must not expect one.
    return null;
  }

  public Object getParameter()
  {
    return parameter;
  }

  public void setParameter(Object parameter)
  {
    this.parameter = parameter;
  }

  public OrientedBox getBox()
  {
    // The box is built from the bounds on every call, e.g. bounds (10, 20, 30, 5) give the point
    // (10, 25) with direction (0, -1).
    return new OrientedBox(bounds.x, bounds.y + bounds.height, bounds.width, bounds.height, 0, -1);
  }

  public EdgeInfo getLayout()
  {
    return bounds;
  }

  public Dimension2 getSize()
  {
    return new Dimension2(bounds.width, bounds.height);
  }

  /**
   * A bare box has no preferred placement.
   */
  public int getPlacement()
  {
    return 0;
  }
}
