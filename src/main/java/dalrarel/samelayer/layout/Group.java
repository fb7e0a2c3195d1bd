package dalrarel.samelayer.layout;

import dalrarel.core.base.Chain;

/**
 * A run of neighbouring nodes of one layer, from left to right.
 */
public interface Group
{
  /** The kind of the group; groups of kind 1 get no same-layer edge handling. */
  public byte getKind();

  /** The nodes of the group, from left to right. */
  public Chain getChain();
}
