/*
 * Rebuilds an edge that crosses nested graphs when its element ends. The source and target paths
 * are resolved through the tree of nested graph parsers, and the edge already read under the
 * representative id is given those real endpoints through the graph's HierarchyCopy. findNode
 * walks down one nested parser for each colon-separated id and looks the last id up in that
 * parser's node map. Nothing is rewired when the graph has no HierarchyCopy, and getObject yields
 * the rewired edge.
 */
package dalrarel.gml.io;

import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.graph.util.Logger;
import graph.animation.RealizedGraph;
import dalrarel.clipboard.HierarchyCopy;

public class EdgeParser extends GraphmlElement
{
  private RealizedGraph graph;

  private Map nodeMap;
  
  private Edge edge;
  
  private NestedGraphParser parser;
  
  public EdgeParser(RealizedGraph graph, Map nodeMap, NestedGraphParser parser)
  {
    this.graph = graph;
    this.nodeMap = nodeMap;
    this.parser = parser;
  }

  public void onEnd()
  {
    try 
    {
      String sourcePath = (String) attributes.get("sourcePath");
      String targetPath = (String) attributes.get("targetPath");
      // -1 matches EdgeRefWriter, which omits the attribute when there is no representative.
      int representative = getInt("representative", -1);
      
      if (sourcePath != null && targetPath != null)
      {
        HierarchyCopy copy = HierarchyCopy.forGraph(graph);
        if (copy != null)
        {
          Node sourceNode = findNode(sourcePath, parser);
          Node targetNode = findNode(targetPath, parser);
  
          // The representative edge has to be in the edge map of this parser's level before this
          // element ends, or only the log message is produced.
          Edge representativeEdge = (Edge) parser.edgeMap.get(new Integer(representative));
          if (representativeEdge == null)
          {
            Logger.log(this, 2, "Did not find representative edge " + representative);
            System.out.println("Did not find representative edge " + representative);
          }
          else
          {
            copy.setRealEndpoints(representativeEdge, sourceNode, targetNode);
            edge = representativeEdge;
          }
        }
      }
      else
      {
        System.out.println("Could not find source or target for "+sourcePath+" and "+targetPath);
      }
    } catch (NumberFormatException ex)
    {
      // A non-numeric id in either path makes new Integer throw inside findNode, so the element is
      // logged and skipped.
      Logger.warn(ex);
    }
  }
  
  /**
   * Trace for "3:12": idx is 1, so the parser registered under id 3 in nodeById is taken, and "12"
   * is then looked up in that parser's nodeMap. The result is null when an intermediate parser or
   * the final node is missing.
   */
  protected Node findNode(String path, NestedGraphParser parser)
  {
    // a path is a colon separated list of ids, each but the last naming a nested graph
    int idx = path.indexOf(':');
    if (idx < 0)
    {
      Integer key = new Integer(path);
      Node targetNode = (Node) parser.nodeMap.get(key);
      return targetNode;
    }
    else
    {
      String sub = path.substring(0, idx);
      String rest = path.substring(idx + 1);
      Integer key = new Integer(sub);
      
      NestedGraphParser child = (NestedGraphParser) parser.nodeById.get(key);
      if (child == null)
      {
        Logger.log(this, 2, "Did not find parser for node " + key + " in " + parser);
        return null;
      }
      
      return findNode(rest, child);
    }
  }
  /* (non-Javadoc)
   * @see dalrarel.gml.io.GraphmlElement#getObject()
   */
  public Object getObject()
  {
    return edge;
  }
}
