package dalrarel.samelayer.layout;

import dalrarel.core.base.Chain;

/**
 * A run of neighbouring nodes of one layer, from left to right.
 */
public class Group
{
  private final byte kind;
  private final Chain chain;

  /**
   * @param kind the kind of the group; groups of kind 1 get no same-layer edge handling
   */
  public Group(byte kind, Chain chain)
  {
    this.kind = kind;
    this.chain = chain;
  }

  public byte getKind()
  {
    return kind;
  }

  /** The nodes of the group, from left to right. */
  public Chain getChain()
  {
    return chain;
  }
}
