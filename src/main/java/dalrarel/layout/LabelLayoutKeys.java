package dalrarel.layout;

/**
 * Contains those data provider keys used for labels.
 */
public interface LabelLayoutKeys
{

  /** Use this value as the key for the data provider that is responsible
   * for edge labels.
   */
  public static final Object EDGE_LABEL_LAYOUT_KEY = edgeLabelLayoutKey();

  /** Use this value as the key for the data provider that is responsible
   * for node labels.
   */
  public static final Object NODE_LABEL_LAYOUT_KEY = nodeLabelLayoutKey();

  /**
   * Key of the edge map that gives the {@link PortOffset}s of the labels of each edge, relative to
   * the center of its source node.
   */
  public static final Object PORT_OFFSETS = "LabelLayoutKeys.PORT_OFFSETS";

  /**
   * Key of the node map that gives the {@link PortOffset}s of the labels of each node, relative to
   * its center.
   */
  public static final Object NODE_PORT_OFFSETS = "LabelLayoutKeys.NODE_PORT_OFFSETS";

  /**
   * Key of a data map whose presence tells a layouter to take the labels into account.
   */
  public static final Object LABEL_KEY = "LabelLayoutKeys.LABEL_KEY";

  /**
   * The key constants are initialized from these methods. Their values are plain strings, so any
   * equal string matches.
   */
  public static Object edgeLabelLayoutKey() {
    return "LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
  }

  public static Object nodeLabelLayoutKey() {
    return "LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
  }

}
