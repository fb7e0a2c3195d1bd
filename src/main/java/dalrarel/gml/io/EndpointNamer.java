package dalrarel.gml.io;

import java.util.ArrayList;
import java.util.Collection;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.clipboard.HierarchyCopy;

/**
 * Names the real end nodes of inter-edges by their paths, and collects the references to the
 * inter-edges met while a graph is written.
 */
public class EndpointNamer
{
  private Collection references = new ArrayList();

  /**
   * The path of the node seen from the given graph: the ids of the folder nodes of that graph and
   * of the inner graphs below it that lead to the node, then the id of the node, separated by
   * colons. The id of a node is its index.
   */
  public String getKey(Graph graph, Node node, HierarchyCopy hierarchy)
  {
    // The path starts with the node's own index; each owner node's index is then put in front of
    // it.
    StringBuffer path = new StringBuffer(Integer.toString(node.index()));
    // The walk goes up through the owner nodes until it reaches the given graph. Example: node 5
    // in a graph owned by node 2 of the given graph gives "2:5".
    for (Node n = node; n.getGraph() != graph;)
    {
      n = hierarchy.getOwnerNode(n.getGraph());
      // A null owner means the node's graph lies outside the given graph; the path built so far is
      // returned.
      if (n == null)
      {
        break;
      }
      path.insert(0, ':').insert(0, n.index());
    }
    return path.toString();
  }

  /**
   * The {@link EdgeReference}s collected so far; writers add to it.
   */
  public Collection getReferences()
  {
    return references;
  }
}
