package dalrarel.layout;

import dalrarel.hull.EdgeInfo;

/**
 * Interface implemented by objects that carry an {@link dalrarel.hull.EdgeInfo}
 * and additional information.
 */
public interface PayloadCarrier
{
  /**
   * There is no setter for the layout here; implementations provide it.
   */
  public EdgeInfo getLayout();
  public Object getParameter();
  public void setParameter(Object payload);
}
