package dalrarel.graph.view.hierarchy;

/**
 * A group node realizer that can take the labels of its content into account when it fits itself
 * around its content.
 */
public interface ConsiderLabelsRealizer
{
  /**
   * True to include the labels of the content in the size that is fitted.
   */
  void setConsiderLabels(boolean considerLabels);
}
