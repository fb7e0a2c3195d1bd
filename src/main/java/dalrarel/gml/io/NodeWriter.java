/*
 * Writes a node's nesting after the optional delegate's output. A folder node gets a graph list
 * written by a fresh graph writer from the factory. A group node gets isGroup, and a node whose
 * parent is a group gets that parent's index as gid. These are the graph, isGroup and gid
 * attributes that GraphElementParser reads back. Without a HierarchyCopy, only the delegate
 * writes.
 */
package dalrarel.gml.io;

import java.io.IOException;

import dalrarel.core.base.Node;
import graph.animation.RealizedGraph;
import dalrarel.clipboard.HierarchyCopy;

/**
 * Writes the nesting information of nodes: inner graphs, group flags and
 * the ids of their parent nodes.
 */
public class NodeWriter implements GmlWriter2
{
  private EndpointNamer graphData;
  private GmlWriter2 delegate;
  private WriterFactory childWriter;
  
  public NodeWriter(EndpointNamer graphData, WriterFactory childWriter)
  {
    this(null, graphData, childWriter);
  }
  
  public NodeWriter(GmlWriter2 delegate, EndpointNamer graphData, WriterFactory childWriter)
  {
    this.graphData = graphData;
    this.childWriter = childWriter;
    this.delegate = delegate;
  }
  
  public void write(Object o, GmlWriter out) throws IOException
  {
    if (delegate != null)
    {
      delegate.write(o, out);
    }
    Node node = (Node) o;
    
    HierarchyCopy copy = HierarchyCopy.forGraph((RealizedGraph) node.getGraph());
    
    if (copy != null)
    {
      if (copy.isFolderNode(node))
      {
        RealizedGraph inner = (RealizedGraph) copy.getInnerGraph(node);
        out.openList("graph");
        GmlWriter2 ww = childWriter.createGraphWriter(null);
        ww.write(inner, out);
        out.closeList();
      }
      else if (copy.isGroupNode(node))
      {
        out.writeBoolean("isGroup", true);
      }
      
      Node group = copy.getParentNode(node);
      // Parents that are folder nodes are skipped, so gid records group membership only.
      if (group != null && !copy.isFolderNode(group))
      {
        out.writeInt("gid", group.index());
      }      
    }
  }
}
