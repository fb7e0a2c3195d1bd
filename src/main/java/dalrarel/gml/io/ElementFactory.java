/*
 * Assembles the tree of parse contexts for reading a graph. The root's graph child is a nested
 * graph parser, which routes node elements to a GraphElementParser, edge elements to a
 * GraphContext sharing its node and edge maps, and interedge elements to an EdgeParser. Each node
 * parser receives this factory, so a nested graph element builds another level through
 * createGraphParser. As a result every nesting level keeps its own id maps.
 */
package dalrarel.gml.io;

import graph.animation.RealizedGraph;

public class ElementFactory implements ParserFactory
{

  public GmlParser.ParseContext createGraphContext(RealizedGraph graph, GmlParser.ParseContext parentContext)
  {
    // The parent context must be a GraphParser, otherwise this cast throws.
    GraphParser gr = (GraphParser) parentContext;
    GmlParser.ParseContext graphElementParser = new GraphContext(graph, gr.nodeMap, gr.edgeMap);
    return graphElementParser;
  }
  
  public GmlParser.ParseContext createGraph(RealizedGraph graph)
  {
    GraphmlElement r = new GraphmlElement();
    GmlParser.ParseContext graphElementParser = createGraphParser(graph, r);
    r.addChild("graph", (GraphmlElement)graphElementParser);
    
    return r;
  }
  
  public GmlParser.ParseContext createGraphParser(RealizedGraph graph, GmlParser.ParseContext parentContext)
  {
    NestedGraphParser root = new NestedGraphParser(graph);
    
    GmlParser.ParseContext nodeParser = createNodeParser(graph, root);
    root.addChild("node", (GraphmlElement) nodeParser);

    GmlParser.ParseContext graphElementParser = createGraphContext(graph, root);
    root.addChild("edge", (GraphmlElement) graphElementParser);

    GraphmlElement interParser = (GraphmlElement) createEdgeParser(graph, root);
    // interedge elements get an EdgeParser, which resolves endpoints across levels by path rather
    // than through this level's maps alone.
    root.addChild("interedge", interParser);

    return root;
  }

  public GmlParser.ParseContext createEdgeParser(RealizedGraph graph,
      NestedGraphParser nodeParser)
  {
    GmlParser.ParseContext graphElementParser = new EdgeParser(graph, nodeParser.edgeMap, nodeParser); 
    return graphElementParser;
  }

  public GmlParser.ParseContext createNodeParser(RealizedGraph graph,  GmlParser.ParseContext parentContext)
  {
    NestedGraphParser parent = (NestedGraphParser) parentContext;
    
    GmlParser.ParseContext nodeParser = new GraphElementParser(graph, parent.nodeMap, parent, this);
    return nodeParser;
  }

}
