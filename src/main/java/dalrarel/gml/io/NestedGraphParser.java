package dalrarel.gml.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.clipboard.HierarchyCopy;
import graph.animation.RealizedGraph;

/**
 * Parses a <code>graph [...]</code> list that may hold group nodes and folder nodes with graphs
 * of their own. Besides the maps of {@link GraphParser} it keeps the parsers of the inner graphs
 * by the id of their folder node, and the nodes that name a group node as their parent
 * (<code>gid</code>); when the graph is parsed, those nodes are put into their group nodes.
 */
public class NestedGraphParser extends GraphParser
{
  /**
   * The parser of the inner graph of each folder node, by the id of the folder node.
   */
  protected Map nodeById = new HashMap();

  /**
   * The nodes (a NodeQueue) that lie in each group node, by the id of the group node.
   */
  protected Map groupMap = new HashMap();

  public NestedGraphParser(RealizedGraph graph)
  {
    super(graph);
  }

  public void onEnd()
  {
    // The parent's end step runs before the nodes are put into their groups.
    super.onEnd();
    // Without a hierarchy copy for the graph, the collected group members are left where they are.
    HierarchyCopy copy = HierarchyCopy.forGraph(graph);
    if (copy != null)
    {
      for (Iterator it = groupMap.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        // A gid that names no parsed node is passed over, and its nodes get no parent.
        Node group = (Node) nodeMap.get(entry.getKey());
        if (group != null)
        {
          // All members of one group are moved in a single call.
          copy.setParentNode((NodeQueue) entry.getValue(), group);
        }
      }
    }
  }
}
