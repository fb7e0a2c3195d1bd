package dalrarel.samelayer.layout;

import dalrarel.core.base.Chain;

/**
 * One layer of a layered graph: its nodes from left to right.
 */
public class Layer
{
  private Chain nodes = new Chain();

  /** The nodes of the layer, from left to right. */
  public Chain getNodes()
  {
    return nodes;
  }

  /** Replaces the nodes of the layer. */
  public void setNodes(Chain nodes)
  {
    // Only the reference is swapped; a chain got earlier from getNodes() is no longer the layer's.
    this.nodes = nodes;
  }
}
