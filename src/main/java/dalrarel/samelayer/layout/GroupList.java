package dalrarel.samelayer.layout;

/**
 * The groups of the layers of a graph.
 */
public interface GroupList
{
  public Group get(int index);

  /**
   * The number of groups; indices passed to get stay below it.
   */
  public int size();
}
