package dalrarel.core.layout.grouping;

/**
 * Keys of the node maps that describe a grouped graph, in which a group node contains other
 * nodes. The nodes have ids; a node's parent is given by the id of its group node.
 */
public interface GroupingKeys {
  /** Key of the node map that gives the id of each node. */
  public static final Object NODE_ID_KEY = "GroupingKeys.NODE_ID_KEY";

  /**
   * Key of the node map that gives the id of the group node that contains each node, or null for
   * a node at the top level.
   */
  public static final Object PARENT_ID_KEY = "GroupingKeys.PARENT_ID_KEY";

  /** Key of the node map that marks the group nodes (a boolean per node). */
  public static final Object GROUP_FLAG_KEY = "GroupingKeys.GROUP_FLAG_KEY";

  /** Key of the node map that gives the insets ({@link java.awt.Insets}) of each group node. */
  public static final Object INSETS_KEY = "GroupingKeys.INSETS_KEY";

  /**
   * Key of the node map that gives the minimum size ({@link dalrarel.hull.Dimension2}) of each group
   * node.
   */
  public static final Object MIN_SIZE_KEY = "GroupingKeys.MIN_SIZE_KEY";
}
