package dalrarel.orthoshape;

import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.core.layout.orthogonal.engine.ShapeMode;
import app.planar.embedding.EdgeTypeMap;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * Builds the chain of bend sequences around each node.
 */
public class ShapeBuilder 
{
  protected static final int UNDEFINED = -1;
  protected static final int ZERO = 0;  
  protected static final int ONE = 1;
  protected static final int TWO = 2;
  protected static final int THREE = 3;
  
  protected Graph graph;
  protected ShapeGraph context;
  protected EdgeTypeMap routing;

  /**
   * Initializes the handler with the given ShapeGraph.
   * @param context the current ShapeGraph instance.
   */
  public void init(ShapeGraph context) 
  {
    this.context = context;
    this.graph = context.getGraph();
  }
  
  public void setRouting(EdgeTypeMap routing)
  {
    this.routing = routing;
  }
  
  /**
   * Stores for each node the chain of its bend sequences in the given map.
   */
  public void assignBends(NodeMap output) 
  {
    // clear the shapes of all edges that are not fixed.
    Edge[] input = graph.getEdgeArray();
    // Runs before the node loop, so buildPath compares shapes only as they stand after clearing;
    // fixed edges are never cleared.
    for (int i = 0; i < input.length; i++) 
    {
      Edge edge = input[i];
      if (!context.isFixed(edge) && context.getShape(edge) != null) 
      {
          context.clearShape(edge);
      }
    }
    
    NodeCursor nc = graph.nodes();
    while (nc.ok()) 
    {
      Node node = nc.node();
      Edge start = null;
      
      Edge u = routing.getNextEdge(node);
      Edge d = routing.getPreviousEdge(node);
      
      // Start edge priority: the routing's first edge, then its last edge, then for a bent node
      // the first edge in node order with a shape string. If none is found, the node gets an empty
      // chain.
      if (u != null) 
      {
        start = u;
      } 
      else if (d != null) 
      {
        start = d;
      } 
      else if (context.isBentNode(node)) 
      {
        // start at the first edge that has a shape.
        boolean hasUnshapedEdge = false;
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) 
        {
          Edge e = ec.edge();
          if (context.getShape(e) != null) 
          {
            if (start == null)
                start = ec.edge();
          }
          else 
          {
            hasUnshapedEdge = true;
          }
        }
        
      } 
      Chain chain = new Chain();
      
      if (start != null)
      {
        EdgeCursor ec = node.outEdges();
        advanceTo(ec, start);
        // The path begins and ends with start, so a path of k edges yields k-1 bend sequences.
        EdgeList path = buildPath(ec);
        
        EdgeCursor pc = path.cursor();
        Edge last = pc.edge();
        pc.next();
        // Puts the cursor back on start so each sequence begins on the edge where the previous one
        // ended.
        advanceTo(ec, start);
        Chain bends;
        while (pc.ok())
        {
          Edge prev = last;
          last = pc.edge();
          
          // Each sequence holds the edges from prev through last in cyclic order, with both ends
          // included, followed by the step count and a cost.
          bends = new Chain();
          bends.add(ec.edge());
          do
          {
            ec.cyclicNext();
            bends.add(ec.edge());
          } 
          while (ec.edge() != last);
          
          
          // last equals start only in the final segment, and that is the only place countSteps can
          // return THREE.
          int ea = countSteps(prev, last, start);
          bends.add(ea);
          
          if (context.isBentNode(node))
          {
            // ea is ZERO when the mode of last has the mode of prev as its direct parent.
            if (ea == 0) //C_a
              bends.add(new Integer(500));
            else         //C_b
              bends.add(new Integer(0));
          } 
          else 
          {
            bends.add(new Integer(5000));
          }
          chain.add(bends);
          pc.next();
        }
      }
      
      output.set(node, chain);
      nc.next();
    }
  }
  

  /**
   * Lists the edges around the node at which the shape string changes,
   * starting and ending with the current edge of the cursor.
   */
  private EdgeList buildPath(EdgeCursor ec)
  {
    // Example: with shapes A, A, B, B on e0..e3, starting at e0, the path is e0, e1, e2, e3, e0.
    // It holds both ends of each run of equal shapes and closes with the first edge. Edges without
    // a shape string are skipped.
    EdgeList path = new EdgeList ();
    Edge first = ec.edge();
    path.add(first);
    
    ec.cyclicNext();
    
    // m0 opens the current run of equal shapes, and m1 is the latest shaped edge seen in that run.
    Edge m1 = first;
    Edge m0 = first;
    while (ec.edge() != first)
    {
      Edge m2 = ec.edge();
      String shapeString = context.getShape(m2); 
      if (shapeString != null)
      {
        if (!shapeString.equals(context.getShape(m0)))
        {
          // m1 is skipped when the run has one edge, so no edge is listed twice in a row.
          if (m1 != m0) path.add(m1);
          path.add(m2);
          m0 = m2;
        }
        m1 = m2;
      }
      ec.cyclicNext();
    }
    
    if (m1 != m0) path.add(m1);
    path.add(first);
    
    return path;
  }
  
  /**
   * Moves the given EdgeCursor to an EdgeCursor over Edge e.
   * 
   * @param e an edge incident to ec.node().
   */
  private void advanceTo(EdgeCursor ec, Edge e) 
  {
    // Walks at most one full cycle. It leaves the cursor on e, or throws if e is never met.
    Edge m = ec.edge();
    do 
    {
      if (ec.edge() == e)
        return;
      ec.cyclicNext();
    } 
    while (ec.edge() != m);
    throw new IllegalArgumentException("edge is not in EdgeCursor");
  }
  
  /**
   * Counts the parent steps from the mode of <CODE>m1</CODE> to the mode of
   * <CODE>m0</CODE>.
   * 
   * @return the number of steps minus one, or THREE if both modes are equal
   *         and <CODE>m1</CODE> is <CODE>s</CODE>.
   */
  private int countSteps(Edge m0, Edge m1, Edge s) 
  {
    ShapeMode mode0 = context.modeOf(m0);
    ShapeMode mode1 = context.modeOf(m1);
    // Starting at UNDEFINED makes equal modes yield -1, one parent step yield 0, and two steps
    // yield 1.
    int x = UNDEFINED;
    while (mode0 != mode1) 
    {
      mode1 = mode1.getParent();
      ++x;
    }
    if (x == UNDEFINED && m1 == s)
      x = THREE;
    return x;
  }
}
