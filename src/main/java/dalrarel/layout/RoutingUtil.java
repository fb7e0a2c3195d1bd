package dalrarel.layout;

/**
 * Keys of the data maps that describe a grouped graph, in which a group node contains other
 * nodes. The nodes have ids; a node's parent is given by the id of its group node.
 */
public interface RoutingUtil
{
  /**
   * Key of the node map that gives the id of each node.
   */
  public static final Object NODE_ID_KEY = "RoutingUtil.NODE_ID_KEY";

  /**
   * Key of the node map that gives the id of the group node that contains each node, or null for
   * a node at the top level.
   */
  public static final Object PARENT_KEY = "RoutingUtil.PARENT_KEY";

  /**
   * Key of the node map that marks the group nodes (a boolean per node).
   */
  public static final Object GROUP_KEY = "RoutingUtil.GROUP_KEY";

  /**
   * Key of the node map that gives the minimum size ({@link dalrarel.hull.Dimension2}) of each
   * group node.
   */
  public static final Object DEFAULT_DATA_KEY = "RoutingUtil.DEFAULT_DATA_KEY";
}
