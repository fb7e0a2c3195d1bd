package dalrarel.samelayer.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of the layers of a graph.
 */
public class GroupList
{
  private final List groups = new ArrayList();

  public void add(Group group)
  {
    groups.add(group);
  }

  public Group get(int index)
  {
    return (Group) groups.get(index);
  }

  public int size()
  {
    return groups.size();
  }
}
