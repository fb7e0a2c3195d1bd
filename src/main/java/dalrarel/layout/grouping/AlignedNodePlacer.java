package dalrarel.layout.grouping;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.hull.Dimension2;
import dalrarel.layout.LayoutGraph;

/**
 * A node placer implementation that calculates the bounds of a group node
 * from its contained nodes and enlarges them to a minimum size, placing the
 * contained nodes according to the alignment (default is 0.5, 0.5).
 */
public class AlignedNodePlacer extends BaseNodePlacer {
  private double         xAlignment      = 0.5;
  private double         yAlignment      = 0.5;
  private Object         dataKey;  
  private double         minWidth;
  private double         minHeight;

  public AlignedNodePlacer() {
    this(GroupingKeys.MIN_SIZE_KEY);
  }
  
  /**
   * Creates a new instance and uses the <code>DataMap</code> registered
   * under the provided key to look up the minimum size of a group.
   * @param dataKey the key of the data map holding the minimum sizes
   */
  public AlignedNodePlacer(Object dataKey) {
    this.dataKey = dataKey;
  }
  
  /**
   * Calculates the bounds like the superclass {@link BaseNodePlacer} does
   * and adds a configuration of the node size to the calculated bounds.
   * For that the associated dimensions for the given node are queried 
   * from the data map associated with {@link #getDataKey()}.
   * If not <code>null</code>, these dimensions are treated 
   * as minimum size of the group node bounds.
   */
  public Rectangle2D calcBounds(LayoutGraph graph, Node group, NodeQueue children) {
    // The fixed minimum size applies unless the data map holds a Dimension2 for this group. That
    // entry replaces it, even when it is smaller.
    double width = this.minWidth;
    double height = this.minHeight;
    
    if(dataKey != null) {
      DataMap dm = graph.getDataMap(dataKey);
      if(dm != null) {
        Dimension2 size = (Dimension2)dm.get(group);
        if(size != null) {
          width = size.width;
          height = size.height;
        }
      }
    }
    
    Rectangle2D bounds = super.calcBounds(graph, group, children);

    double x = bounds.getX();
    double y = bounds.getY();
    double w = bounds.getWidth();
    double h = bounds.getHeight();
    
    // Bounds only grow, and the alignment splits the extra space. For example, w=40, a minimum of
    // 100 and an alignment of 0.5 move x left by 30 and set the width to 100. Alignment 0 keeps
    // the left edge, and 1 keeps the right edge.
    if(w < width) {
      x -= xAlignment * (width - w);
      w = width;
    }
    if(h < height) {
      y -= yAlignment * (height - h);
      h = height;
    }
    bounds.setFrame(x, y, w, h);

    return bounds;
  }
  
  /**
   * Query the horizontal alignment.
   */
  public double getXAlignment() {
    return this.xAlignment;
  }
  
  /**
   * Sets the horizontal alignment
   * @param xAlignment A value between 0 and 1, inclusively
   */
  public void setXAlignment(double xAlignment) {
    // The negated range check also rejects NaN.
    if(!(xAlignment >= 0 && xAlignment <= 1))
      throw new IllegalArgumentException(
        "xAlignment must be between 0 and 1. Given alignment is: " 
        + xAlignment);
      
    this.xAlignment = xAlignment;
  }
  
  /**
   * Queries the vertical alignment.
   */
  public double getYAlignment() {
    return this.yAlignment;
  }
  
  /**
   * Sets the vertical alignment
   * @param yAlignment A value between 0 and 1, inclusively
   */
  public void setYAlignment(double yAlignment) {
    if(!(yAlignment >= 0 && yAlignment <= 1))
      throw new IllegalArgumentException(
        "yAlignment must be between 0 and 1. Given alignment is: " 
        + yAlignment);
      
    this.yAlignment = yAlignment;    
  }
  
  /**
   * Queries the used data key.
   */
  public Object getDataKey() {
    return dataKey;
  }
  
  /**
   * Sets the data key used when querying node size.
   */
  public void setDataKey(Object dataKey) {
    this.dataKey = dataKey;
  }

  /**
   * Sets the minimum size of all group nodes assigned to this 
   * <code>NodePlacer</code> instance.
   */
  public void setMinSize(Dimension2 minSize) {
    // The size is copied into two doubles, so later changes to minSize do not affect this placer.
    this.minWidth = minSize.width;
    this.minHeight = minSize.height;
  }
  
  /**
   * Queries the minimum size of the groups treated by this 
   * NodePlacer instance.
   */
  public Dimension2 getMinSize() {
    // A new object is returned, so changing it does not change the placer.
    return new Dimension2(this.minWidth, this.minHeight);
  }  
}
