package dalrarel.layout;

/**
 * Keys of the data maps that layouters read from a {@link LayoutGraph}.
 */
public interface LayoutKeys
{
  /**
   * Key of the edge map that gives the group id of each edge at its source. Edges with the same id
   * leave their source together.
   */
  public static final Object SOURCE_GROUP_KEY = "LayoutKeys.SOURCE_GROUP_KEY";

  /**
   * Key of the edge map that gives the group id of each edge at its target. Edges with the same id
   * enter their target together.
   */
  public static final Object TARGET_GROUP_KEY = "LayoutKeys.TARGET_GROUP_KEY";

  /**
   * Key of the edge map that gives the {@link PortConstraint} of each edge at its source.
   */
  public static final Object SOURCE_PORT_CONSTRAINTS = "LayoutKeys.SOURCE_PORT_CONSTRAINTS";

  /**
   * Key of the edge map that gives the {@link PortConstraint} of each edge at its target.
   */
  public static final Object TARGET_PORT_CONSTRAINTS = "LayoutKeys.TARGET_PORT_CONSTRAINTS";

  /**
   * Key of the node map that gives the partition (an int) of each node.
   */
  public static final Object PARTITION_KEY = "LayoutKeys.PARTITION_KEY";

  /**
   * Key of the graph map that gives the layer options (a samelayer.layout.LayerOptions) for the
   * graph itself as the key.
   */
  public static final Object OPTIONS_KEY = "LayoutKeys.OPTIONS_KEY";

  /**
   * Key of the graph map that gives the positioner (a samelayer.layout.Positioner), or null, for
   * the graph itself as the key.
   */
  public static final Object POSITIONER_KEY = "LayoutKeys.POSITIONER_KEY";
}
