package dalrarel.layout;

import dalrarel.hull.EdgeInfo;

/**
 * Encapsulates a {@link dalrarel.hull.EdgeInfo} and
 * external data which is associated to it.
 */
public class LayoutPayload implements PayloadCarrier
{
  /**
   * Both fields stay null until set.
   */
  private EdgeInfo layout;
  private Object payload;
  /**
   * Creates and returns a new instance of this class.
   */
  public LayoutPayload() {}


  public EdgeInfo getLayout() {
    return layout;
  }

  /**
   * Sets the edge information carried by this instance.
   * @param layout the edge information.
   */
  public void setLayout(EdgeInfo layout) {
    this.layout = layout;
  }

  public Object getParameter() {
    return payload;
  }

  /**
   * Sets the additional data carried by this instance.
   * @param obj an object which may be part of the state of this
   * instance.
   */
  public void setParameter(Object obj) {
    payload = obj;
  }
}
