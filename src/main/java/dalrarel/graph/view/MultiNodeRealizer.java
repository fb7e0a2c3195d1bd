package dalrarel.graph.view;

import graph.animation.NodeInfo;

/**
 * A node realizer made of several realizers, of which one, the wrapped realizer, is the one shown.
 */
public interface MultiNodeRealizer
{
  /**
   * The realizer shown.
   */
  NodeInfo getWrapped();

  /**
   * Makes the given realizer the one shown.
   */
  void setWrapped(NodeInfo realizer);

  int realizerCount();

  NodeInfo getRealizer(int index);

  void setRealizer(int index, NodeInfo realizer);
}
