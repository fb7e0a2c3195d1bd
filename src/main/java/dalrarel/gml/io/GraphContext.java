package dalrarel.gml.io;

import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.graph.util.Logger;
import graph.animation.EdgeRealizer;
import graph.animation.RealizedGraph;

/**
 * Parses an <code>edge [...]</code> list: the ids of its <code>source</code> and
 * <code>target</code> nodes, its <code>label</code>, its <code>graphics</code>, and the
 * <code>id</code> under which other lists refer to it. The edge is created when the list ends.
 */
public class GraphContext extends GraphmlElement
{
  private RealizedGraph graph;
  private Map nodeMap;
  private Map edgeMap;
  private EdgeGraphicsParser edgeGraphics;
  private EdgeRealizer realizer;
  private Edge edge;

  public GraphContext(RealizedGraph graph, Map nodeMap, Map edgeMap)
  {
    this.graph = graph;
    this.nodeMap = nodeMap;
    this.edgeMap = edgeMap;
    edgeGraphics = new EdgeGraphicsParser();
    addChild("graphics", edgeGraphics);
  }

  public void reset()
  {
    super.reset();
    realizer = null;
    edge = null;
  }

  public void onChildEnd(GraphmlElement lastChild)
  {
    if (lastChild == edgeGraphics)
    {
      // The path from the graphics list becomes the edge's realizer; without one, onEnd uses the
      // graph's default.
      realizer = edgeGraphics.getEdgePath();
    }
  }

  /**
   * Creates the edge; an edge whose source or target id names no node read so far is left out.
   */
  public void onEnd()
  {
    // Ids are looked up as parsed, Integer or Double or String. Map keys must match in type, since
    // Integer 1 does not equal Double 1.0.
    Node source = (Node) nodeMap.get(attributes.get("source"));
    Node target = (Node) nodeMap.get(attributes.get("target"));
    // An edge list must follow the node lists it refers to. A skipped edge leaves edge null, so
    // getObject returns null.
    if (source == null || target == null)
    {
      Logger.warn("GML: edge from " + attributes.get("source") + " to " + attributes.get("target")
          + " names an unknown node");
      return;
    }
    if (realizer == null)
    {
      // Each edge without graphics gets its own createCopy() of the graph's default realizer.
      realizer = graph.getEdgeRealizer().createCopy();
    }
    edge = graph.createEdgeWithRealizer(source, target, realizer);
    String label = getString("label");
    if (label.length() > 0)
    {
      graph.setEdgeLabelText(edge, label);
    }
    Object id = attributes.get("id");
    if (id != null)
    {
      // Only edges with an id can be referred to later; a repeated id maps to the later edge.
      edgeMap.put(id, edge);
    }
  }

  public Object getObject()
  {
    return edge;
  }
}
