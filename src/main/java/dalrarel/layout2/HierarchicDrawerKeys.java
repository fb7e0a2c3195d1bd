/*
 * Declares a contract for laying out a graph's nodes given as an array of node queues, with
 * setters for four border values and five string key constants.
 */
package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.LayoutGraph;

public interface HierarchicDrawerKeys
{
  /**
   * Interface fields are implicitly static and final, so each key is a fixed shared String
   * instance.
   */
  public static final Object borderLeftKey = "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
  public static final Object borderRightKey = "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
  public static final Object borderTopKey = "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";
  public static final Object borderBottomKey = "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";
  public static final Object distanceKey = "y.layout.hierarchic.Drawer.NODE_DISTANCE";

  public abstract void layoutNodes(LayoutGraph graph, NodeQueue[] layers, DataMap dataMap);

  public abstract void applyLayoutSettings(NodeMap edgeFilter);

  /**
   * The four border setters take plain doubles.
   */
  public abstract void setLeftBorder(double value);

  public abstract void setRightBorder(double value);

  public abstract void setTopBorder(double value);

  public abstract void setBottomBorder(double value);
}
