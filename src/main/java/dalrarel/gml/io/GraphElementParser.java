/*
 * Extends node parsing with nesting. A node element may carry an inline graph, a graphUrl to load
 * its inner graph from, or a group flag, and each case turns the node into a folder or group node
 * through the graph's HierarchyCopy. An inline graph gets its own nested parser, registered in the
 * parent parser's nodeById under the node's id so that interedge paths can reach it. At the end
 * the inner node is registered by id and takes the parsed graphics and labels. A gid attribute
 * adds the result to the parent's group queue.
 */
package dalrarel.gml.io;

import java.awt.Insets;
import java.io.IOException;
import java.util.Map;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.graphio.GmlFormat;
import dalrarel.graph.view.MultiNodeRealizer;
import graph.animation.NodeInfo;
import graph.animation.RealizedGraph;
import dalrarel.graph.view.hierarchy.ConsiderLabelsRealizer;
import dalrarel.clipboard.HierarchyCopy;
import dalrarel.clipboard.ResizableNodeRealizer;

public class GraphElementParser extends NodeElementParser
{

  /**
   * Holds the folder or group node created for this element, or null for a plain node; getObject
   * returns it in preference to the plain node.
   */
  protected Node innerGraph;
  
  protected ParserFactory factory;
  
  protected NestedGraphParser parentNode;
  
  public GraphElementParser(RealizedGraph graph, Map elementMap, NestedGraphParser parentNode, ParserFactory factory)
  {
    super(graph, elementMap);
    this.factory = factory;
    this.parentNode = parentNode;
  }
  
  /* (non-Javadoc)
   * @see dalrarel.gml.io.NodeElementParser#reset()
   */
  public void reset()
  {
    super.reset();
    // Cleared so that a following node element does not reuse the previous element's folder or
    // group node.
    innerGraph = null;
  }
  
  public void startElement(String name)
  {
    // Depth 0 means a direct child of this node element. The id attribute has to arrive before the
    // graph child starts, otherwise the nested parser is registered under null.
    if (depth == 0 && "graph".equals(name))
    {
      HierarchyCopy copy = HierarchyCopy.forGraph(graph);
      if (copy != null)
      {
        innerGraph = graph.createNode();
        copy.convertToFolderNode(innerGraph, copy.getHierarchyGraphFactory().createGraph(graph));
        RealizedGraph g = (RealizedGraph) copy.getInnerGraph(innerGraph);
        GraphmlElement grBu = (GraphmlElement) factory.createGraphParser(g, parentNode);
        parentNode.nodeById.put(attributes.get("id"), grBu);
        // Added before super.startElement so that the base routing picks up this fresh parser for
        // the graph element. Each graph element replaces the previous graph child.
        addChild(name, grBu);
      }
    }
    super.startElement(name);
  }
  

  public void onEnd()
  {
    String graphUrl = (String) attributes.get("graphUrl");

    // An inline graph has already set innerGraph, so graphUrl is used only when no graph child was
    // present.
    if (graphUrl != null && innerGraph == null)
    {
      HierarchyCopy copy = HierarchyCopy.forGraph(graph);
      if (copy != null)
      {
        innerGraph = graph.createNode();
        copy.convertToFolderNode(innerGraph, copy.getHierarchyGraphFactory().createGraph(graph));
        RealizedGraph g = (RealizedGraph) copy.getInnerGraph(innerGraph);
        GmlFormat gml = new GmlFormat();
        try 
        {
          gml.readFile(g, graphUrl);
        } catch (IOException ex)
        {
          System.err.println("Could not load inner graph "+ex);
          innerGraph = null;
        }
      }
    }  
    
    if (innerGraph != null)
    { 
      HierarchyCopy.forGraph(graph);
      // When graphics were parsed, the labels go onto that realizer first and it is then copied
      // over the inner node's realizer. Otherwise the inner node's own realizer takes the labels.
      if (node != null)
      {
        updateLabels();
        replaceNodeRealizer(innerGraph, node);
        applyLabelStyle(graph.realizerOf(innerGraph));
      }
      else 
      {
        node = graph.realizerOf(innerGraph);
        updateLabels();
      }
      elementMap.put(attributes.get("id"), innerGraph);
    }
    else if (attributes.containsKey("isGroup") && ("1".equals(attributes.get("isGroup")) || getBoolean("isGroup")))
    {
      HierarchyCopy copy = HierarchyCopy.forGraph(graph);
      if (copy != null)
      {
        // the new node lies in the owner node of the graph, as the hierarchy sets it
        innerGraph = graph.createNode();
        copy.convertToGroupNode(innerGraph);
        if (node != null)
        {
          updateLabels();
          replaceNodeRealizer(innerGraph, node);
          applyLabelStyle(graph.realizerOf(innerGraph));
        }
        else 
        {
          node = graph.realizerOf(innerGraph);
          updateLabels();
        }
        elementMap.put(attributes.get("id"), innerGraph);       
      }
      else 
      {
        super.onEnd();
      }
    }
    else
    {
      super.onEnd();
    }
    
    // Runs after every branch, so folder, group and plain nodes all join the queue for their gid.
    // The first node with a new gid creates that queue.
    Object gid = attributes.get("gid");
    if (gid != null)
    {
      NodeQueue queue = (NodeQueue) parentNode.groupMap.get(gid);
      if (queue == null)
      {
        queue = new NodeQueue();
        parentNode.groupMap.put(gid, queue);
      }
      queue.add(getObject());
    }
  }

  void applyLabelStyle(NodeInfo realizer)
  {
    // A MultiNodeRealizer is unwrapped so that the insets and label setting reach the realizer it
    // wraps.
    if (realizer instanceof MultiNodeRealizer)
    {
      realizer = ((MultiNodeRealizer) realizer).getWrapped();
    }
    if (realizer instanceof ResizableNodeRealizer)
    {
      ResizableNodeRealizer group = (ResizableNodeRealizer) realizer;
      
      // border insets taken from the node graphics
      Insets insets = new Insets(0,0,0,0);
      insets.top = nodeGraphics.getInt("topBorderInset");
      insets.bottom = nodeGraphics.getInt("bottomBorderInset");
      insets.left = nodeGraphics.getInt("leftBorderInset");
      insets.right = nodeGraphics.getInt("rightBorderInset");
      group.setBorderInsets(insets);
    }
    if (realizer instanceof ConsiderLabelsRealizer)
    {
      ConsiderLabelsRealizer labeled = (ConsiderLabelsRealizer) realizer;
      
      boolean considerLabels = nodeGraphics.getBoolean("considerLabels");
      // Only a true value is applied, so an absent or false considerLabels leaves the realizer's
      // current setting unchanged.
      if (considerLabels)
      {
        labeled.setConsiderLabels(considerLabels);
      }
    }
  }

  void replaceNodeRealizer(Node n, NodeInfo nodeRealizer)
  {
    if (graph.realizerOf(n) instanceof MultiNodeRealizer)
    {
      MultiNodeRealizer mr = (MultiNodeRealizer) graph.realizerOf(n);
      // wrap is read before the loop, so the comparison still finds the old wrapped realizer after
      // its slot has been replaced, and the wrapped reference moves to that slot's copy.
      NodeInfo wrap = mr.getWrapped();
      for (int i = 0; i < mr.realizerCount(); i++)
      {
        NodeInfo realizer = mr.getRealizer(i);
        
        // replace each contained realizer by a configured copy and keep
        // the copy of the wrapped one as the wrapped realizer
        mr.setRealizer(i, realizer.createCopy(nodeRealizer));
        
        if (realizer == wrap)
        {
          mr.setWrapped(mr.getRealizer(i));
        }
      }
    }
    else
      {
      graph.setRealizerOfNode(n, graph.realizerOf(n).createCopy(nodeRealizer));
    }
  }
  
  public Object getObject()
  {
    if (innerGraph != null)
    {
      return innerGraph;
    }
    else
    {
      return super.getObject();
    }
  }
}
