package dalrarel.samelayer.layout;

import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;

/**
 * Tells how much space two neighbouring nodes of a layer need between them.
 */
public interface SpacingRule
{
  public void prepareGroups(LayoutGraph graph, GroupList groups, LayoutDataProvider data);

  /**
   * The space needed between the right side of <code>left</code> and the left side of
   * <code>right</code>; either may be null at the ends of a layer.
   */
  public double spacingBetween(LayoutGraph graph, Group group, LayoutDataProvider data,
                               Node left, Node right);

  public void finishGroups(LayoutGraph graph, GroupList groups, LayoutDataProvider data);
}
