package dalrarel.clipboard;

import graph.animation.NodeInfo;
import graph.animation.NodeLabel;
import graph.animation.NodeStyles;

/**
 * A feature of a group node configuration that shows a sizer beside the main label, for example
 * the control that collapses the group.
 */
public interface ContentSizer extends NodeStyles.Feature {
  /**
   * The label that shows the sizer of the realizer, or null.
   */
  NodeLabel getSizerBend(NodeInfo realizer);
}
