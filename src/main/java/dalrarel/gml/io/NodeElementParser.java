/*
 * Parses one node element at a time. Its graphics child yields the realizer, and each
 * LabelGraphics child adds an attribute map for one label. At the end the node is added to the
 * graph with that realizer, or with a copy of the graph's default realizer. Its labels are then
 * applied and it is registered in the shared element map. reset clears all per-node state, so one
 * instance serves every node element in turn.
 */
package dalrarel.gml.io;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import graph.animation.NodeInfo;
import graph.animation.NodeLabel;
import graph.animation.RealizedGraph;

public class NodeElementParser extends GraphmlElement
{
  private static Hashtable shapeTypes = new Hashtable(11);

  protected RealizedGraph graph;

  protected NodeInfo node;
  
  protected NodeGraphicsParser nodeGraphics;
  
  protected Map elementMap;
  
  protected LabelGraphicsParser labelGraphics;
  

  private dalrarel.core.base.Node element;

  private List labels = new ArrayList();
  
  static
  {
    shapeTypes.put("c", new Byte((byte) 100));
    shapeTypes.put("n", new Byte((byte) 108));
    shapeTypes.put("nw", new Byte((byte) 104));
    shapeTypes.put("ne", new Byte((byte) 105));
    shapeTypes.put("w", new Byte((byte) 111));
    shapeTypes.put("sw", new Byte((byte) 107));
    shapeTypes.put("s", new Byte((byte) 109));
    shapeTypes.put("se", new Byte((byte) 106));
  }
  
  public NodeElementParser(RealizedGraph graph, Map elementMap)
  {
    this.elementMap = elementMap;
    this.graph = graph;
    nodeGraphics = new NodeGraphicsParser(graph.getUrl());
    labelGraphics = new LabelGraphicsParser();
    
    addChild("LabelGraphics", labelGraphics);
    addChild("graphics", nodeGraphics);
  }
 
  
  public void reset()
  {
    super.reset();
    
    node = null;
    element = null;

    labels.clear();
  }

  public void onChildEnd(GraphmlElement lastChild)
  {
    if (lastChild == nodeGraphics)
    {
      node = nodeGraphics.getRealizer();
    }
    else if (lastChild == labelGraphics)
    {
      labels.add(labelGraphics.getObject());
      // Reset so that the next LabelGraphics child does not start from this label's values.
      labelGraphics.resetLabel();
    }
  }
  
  protected void updateLabels()
  {
    if (node == null)
    {
      return;
    }
    String label = getString("label");
    // An empty or absent label attribute leaves the first label's text as it is.
    if (label.length() > 0)
    {
      node.setLabelText(label);
    }
    

    if (labelGraphics != null)
    {
      for (int i = 0; i < labels.size(); i++)
      {
        Map attr = (Map) labels.get(i);
        // Missing labels are added on demand. With three maps and one existing label, labels 1 and
        // 2 are created.
        if (node.labelCount() < i + 1)
        {
          node.addLabel(node.createNodeLabel());
        }
        NodeLabel nodeLabel = node.getLabel(i);
        labelGraphics.applyAttributes(attr);
        labelGraphics.applyLabel(nodeLabel);
        

        if ("index_label".equals(attr.get("type")))
        {
          // The id attribute must be a Number here, because getInt casts it.
          nodeLabel.setText(Integer.toString(getInt("id")));
        }
      }
    }
  }
  
  public void onEnd()
  {
    if (node == null)
    {
      // try to use a default node
      node = graph.getNodeRealizer().createCopy();
    }
    element = graph.addNode(node);
    
    updateLabels();

    Object id = attributes.get("id");
    // The node is registered by id, or by name when there is no id. With neither, the node is
    // added to the graph but cannot be looked up.
    if (id != null)
    {
      elementMap.put(id, element);
    }
    else
      {
      Object name = attributes.get("name");
      if (name != null)
      {
        elementMap.put(name, element);
      }
    }
  }

  public Object getObject()
  {
    return element;
  }
}
