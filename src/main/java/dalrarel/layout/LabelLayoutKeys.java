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
