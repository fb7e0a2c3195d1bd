package app.planar.embedding;

import java.util.Vector;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.EdgeMapAdapter;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;
import dalrarel.core.layout.planar.FaceMap;

/**
 * Builds a flow network on the faces of a planar embedding, with a chain of dummy nodes
 * for each face and one arc per layer crossed by an edge of the original graph.
 */

public class NetworkSimplexRanker extends Graph2DView
{  
  /** 
   * The cost of the arcs created for strong edges.
   * @see #setStrongEdges
   */
  public static final double heavyCost = 100;

  /** 
   * The layers of the nodes of the original graph.
   */
  private NodeMap nodeRank;

  /** 
   * The outer graph this ranker serves for.
   */
  private Graph2DView outerGraph;

  /** 
   * The original graph.
   */
  private Graph graph;

  /** 
   * The edge costs for the flow network.
   */
  private EdgeMap edgeCosts;

  /** 
   * A <code>FaceMap</code> for <code>Vector</code>s containing the dummy nodes on each face.
   */
  private FaceMap levelLists; 

  /** 
   * <code>layerMinimum.getInt(p)</code> returns the lowest layer on <code>Face</code> p.
   */
  private FaceMap layerMinimum;    

  /**
   * <code>nodeMirror.get(p)</code> returns the node mirroring <code>Face</code> p.
   */
  private FaceMap nodeMirror;

  /** 
   * Maps each newly created edge to the edge of <code>graph</code> it was created for.
   */
  private EdgeMap edgeOrigin;

  /** 
   * This vector contains the dummy nodes on the left outer face.
   */
  private Vector leftFace;

  /** 
   * This vector contains the dummy nodes on the right outer face.
   */
  private Vector rightFace;

  /**
   * The labels of the nodes of the flow network.
   */
  private final NodeMap nodeLabels;
  
  private EdgeTypeMap edgeSide;

  /** 
   * Marks the edges whose arcs get the cost <code>heavyCost</code>.
   * @see #setStrongEdges
   */
  private EdgeMap strongEdges = null;

  /** 
   * Marks the edges whose arcs get the lowest cost.
   * @see #setPreferredEdges
   */
  private EdgeMap preferredEdges = null;

  /**
   * The highest layer computed for the original graph.
   */
  protected int layerCount = 0;

      
  /**
   * Creates a new instance of <code>NetworkSimplexRanker</code> on a new graph
   * for the faces of <code>outerGraph</code>.
   * @see #pivot
   */
  public NetworkSimplexRanker(Graph2DView outerGraph, EdgeTypeMap edgeSide)
  {
    // The flow network is built in a fresh graph owned by this view, apart from the original
    // graph.
    super(new Graph());
    
    this.outerGraph = outerGraph;
    this.graph = this.outerGraph.getGraph();
    this.edgeSide = edgeSide;

    // Ranks are stored on the nodes of the original graph, while labels, costs and origins live on
    // the network graph.
    nodeRank = graph.createNodeMap();
    
    leftFace = new Vector();
    rightFace = new Vector();

    nodeLabels = super.getGraph().createNodeMap();

    edgeCosts = super.getGraph().createEdgeMap();
    levelLists = this.outerGraph.createFaceMap();
    nodeMirror = this.outerGraph.createFaceMap();
    edgeOrigin = super.getGraph().createEdgeMap();
  }


  /**
   * Registers EdgeMap of strong edges needed for pivot.
   * @see #pivot
   */
  public void setStrongEdges(EdgeMap strongEdges)
  {
    this.strongEdges = strongEdges;
  }


  /**
   * Registers EdgeMap of preferred edges needed for pivot.
   * @see #pivot
   */
  public void setPreferredEdges(EdgeMap preferredEdges)
  {
    this.preferredEdges = preferredEdges;
  }
  
  
  /**
   * Builds the flow network for the faces of <code>outerGraph</code>.
   * The edge <code>pivot</code> is added to <code>objectEdges</code> for the duration of the call;
   * the edges in <code>objectEdges</code> are hidden while the node layers are computed.
   * 
   * @param pivot the edge added to <code>objectEdges</code> during the call.
   * @param objectEdges the edges hidden while computing the layers.
   */
  public void pivot(Edge pivot, EdgeList objectEdges)
  {
    Graph myGraph = super.getGraph();

    // The pivot joins the object edges only for this call, so it is hidden with them while the
    // layers are computed and removed again at the end.
    objectEdges.add(pivot);

    // hide the object edges while computing the layers
    EdgeCursor ee = objectEdges.edges();

    while (ee.ok())
    {
      graph.removeEdge(ee.edge());
      ee.next();
    }

    // Layers are computed while the object edges are hidden, so those edges put no constraint on
    // the ranks. They are unhidden before the face walk, so every face still includes them.
    layerCount = computeLayers(nodeRank);

    // reinsert the hidden edges
    ee = objectEdges.edges();

    while (ee.ok())
    {
      graph.addEdge(ee.edge());
      ee.next();
    }
    
    // gather the required information by traversing all faces of the graph
    layerMinimum = outerGraph.createFaceMap();
    leftFace.removeAllElements();
    rightFace.removeAllElements();
    FaceCursor fc = outerGraph.faces();

    while (fc.ok())
    {
      Face h = fc.face();
      // A face without edges keeps MAX_VALUE and 0, so rmax-rmin is negative and no dummy nodes
      // are made for it.
      int rmin = Integer.MAX_VALUE;
      int rmax = 0;

      // go over all edges along this face
      EdgeCursor ec = h.edges();

      while (ec.ok())
      {
        Edge e = ec.edge();
        Node s = e.source();
        Node t = e.target();
        // The lowest rank is read from the sources and the highest from the targets, since only
        // those give the span of the face.
        rmin = Math.min(rmin, getRank(s));
        rmax = Math.max(rmax, getRank(t));
        ec.next();
      }

      // store minimum rank
      layerMinimum.setInt(h, rmin);

      // for the outer face create a chain of dummy nodes for the left and for the right side
      if (h == outerGraph.getOuterFace())
      {
        // One dummy node is made per layer gap on each outer side, and position i stands for layer
        // rmin+i. For example, ranks 2 to 5 give three nodes per side, labelled for layers 2, 3
        // and 4.
        for (int i=0; i < rmax-rmin; i++)
        {
          Node v = myGraph.createNode();
          leftFace.addElement(v);
          // Outer chain nodes get a string label with the side prefix and the layer, while inner
          // face nodes get the bare layer as an int.
          nodeLabels.set(v,"LO"+(rmin+i));
                  
          v = myGraph.createNode();
          rightFace.addElement(v);
          nodeLabels.set(v, "RO"+(rmin+i));
        }
      }        
      else // otherwise store the chain of dummy nodes of this face
      {
        Vector levelList = new Vector(rmax - rmin);

        for (int i=0; i < rmax-rmin; i++)
        {
          Node v = myGraph.createNode();
          nodeLabels.setInt(v, rmin+i);
          levelList.addElement(v);
        }

        // Only inner faces get a stored chain. The outer face is reached through leftFace and
        // rightFace instead.
        setLevelList(h, levelList);
      }
      fc.next();
    }

    // connect the dummy nodes of each face with zero cost arcs
    fc = outerGraph.faces();
    
    while (fc.ok())
    {
      Face h = fc.face();
      
      // The outer face is skipped here because its two chains are linked separately just below.
      if (!h.equals(outerGraph.getOuterFace()))
      {
        Vector levelList = getLevelList(h);

        // These zero cost arcs run from each layer to the next, so moving flow along a face costs
        // nothing.
        for (int i=1; i < levelList.size(); i++)
        {
          Edge ne = myGraph.createEdge((Node) levelList.elementAt(i-1), (Node) levelList.elementAt(i));
          setCost(ne, 0);
        }
      }
      fc.next();
    }
    
    for (int i=1; i < leftFace.size(); i++)
    { 
      Edge ne = myGraph.createEdge((Node) leftFace.elementAt(i-1), (Node) leftFace.elementAt(i));
      setCost(ne, 0);
    }

    for (int i=1; i < rightFace.size(); i++)
    {
      Edge ne = myGraph.createEdge((Node) rightFace.elementAt(i-1), (Node) rightFace.elementAt(i));
      setCost(ne, 0);
    }
    
    // for each edge of the original graph connect the dummy nodes on both of its sides
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge oe = ec.edge();
      Edge oev = outerGraph.getReverse(ec.edge());
      Face faceS = outerGraph.getFace(oe);
      Face faceT = outerGraph.getFace(oev);
      Vector pathOnLeft = getSideList(oe);
      Vector pathOnRight = getSideList(oev);

      if (pathOnLeft == null)
        pathOnLeft = leftFace;
      if (pathOnRight == null) 
        pathOnRight = rightFace;

      int ps = layerMinimum.getInt(faceS);
      int pt = layerMinimum.getInt(faceT);
      int rmin = Math.min(nodeRank.getInt(oe.source()), nodeRank.getInt(oe.target()));
      int rmax = Math.max(nodeRank.getInt(oe.source()), nodeRank.getInt(oe.target()));

      // add outgoing arcs to each segment node
      for (int i=rmin; i < rmax; i++)
      {
        // Layer i sits at position i-ps of the face chain, so that chain must start at or below
        // rmin. For example, ps=2 with an edge spanning ranks 3 to 5 uses positions 1 and 2.
        Edge ne = myGraph.createEdge((Node) pathOnLeft.elementAt(i-ps), (Node) pathOnRight.elementAt(i-pt));

        // A preferred edge costs 1 even if it is also strong. Strength is checked on both
        // directions of the edge, and any other edge costs 10.
        if ((preferredEdges != null) && preferredEdges.getBool(oe))
          setCost(ne, 1);
        else
          if ((strongEdges != null) && (strongEdges.getBool(oe) || strongEdges.getBool(oev)))
            setCost(ne, heavyCost);
          else
            setCost(ne, 10);

        // This lets each network arc be traced back to the original edge it crosses the layers
        // for.
        mapEdge(ne, oe);
      }
    }

    outerGraph.update();
    // Removing the pivot leaves objectEdges as the caller passed it in.
    objectEdges.remove(pivot);
  } 


  /**
   * Stores <code>v</code> as mirror node to face <code>p</code>.
   * @see #getMirror
   */
  protected void setMirror(Face p, Node v)
  {
    nodeMirror.set(p, v);
  }


  /**
   * Gets mirror node to face <code>p</code>.
   * @see #setMirror
   */
  protected Node getMirror(Face p)
  {
    return (Node) nodeMirror.get(p);
  }


  /**
   * Gets the edge of <code>this.graph</code> that edge <code>e</code> was created for.
   */ 
  protected Edge getOriginalEdge(Edge e)
  {
    return (Edge) edgeOrigin.get(e);
  }


  /**
   * Stores edge <code>f</code> of <code>this.graph</code> as original edge for edge <code>e</code>.
   */ 
  protected void mapEdge(Edge e, Edge f)
  {
    edgeOrigin.set(e, f);
  }


  /**
   * Sets all edge costs to a value <code>c</code>.
   */ 
  public void setAllCosts(double c) 
  {
    for (EdgeCursor ec = getGraph().edges(); ec.ok(); ec.next())
      edgeCosts.setDouble(ec.edge(), c);
  } 
  
  
  /**
   * Gets the costs assigned for each edge.
   */ 
  protected EdgeMap getEdgeCosts() 
  {
    return edgeCosts;
  } 


  /**
   * Gets the costs assigned to an edge <code>e</code>.
   */ 
  protected double getCost(Edge e) 
  {
    return edgeCosts.getDouble(e);
  } 


  /**
   * Sets the costs assigned to an edge <code>e</code>.
   */ 
  protected void setCost(Edge e, double cost) 
  {
    edgeCosts.setDouble(e, cost);
  } 

  
  /**
   * Sets the label of a node <code>v</code>.
   */ 
  protected void setLabel(Node v, Object label)
  {
    nodeLabels.set(v, label);
  }


  /**
   * Returns the label of a node <code>v</code>.
   */ 
  protected Object getLabel(Node v)
  {
    return nodeLabels.get(v);
  }


  /**
   * Gets minimum level of a face <code>p</code>.
   */
  protected int getLayerMinimum(Face p)
  {
    return layerMinimum.getInt(p);
  }


  /**
   * Gets level of a node <code>n</code>.
   */
  protected int getRank(Node n)
  {
    return nodeRank.getInt(n);
  }


  /**
   * Gets vector of segment dummies for <code>Face</code> p
   */
  private Vector getLevelList(Face p) 
  {
    return (Vector) levelLists.get(p);
  }


  /**
   * Sets vector of segment dummies for <code>Face</code> p
   */
  private void setLevelList(Face p, Vector list) 
  {
    levelLists.set(p, list);
  } 


  /**
   * Gets vector of segment dummies of the face of edge <code>e</code>, or of the outer face
   * on the side of <code>e</code> if its face has none.
   */
  protected Vector getSideList(Edge e)
  {
    Vector pathOnSide = getLevelList(outerGraph.getFace(e));

    if (pathOnSide == null)
    {
      // With no chain stored for the face, edgeSide 1 selects the left outer chain and any other
      // value selects the right one.
      if (edgeSide.getDirection(e) == 1)
        pathOnSide = leftFace;
      else
        pathOnSide = rightFace;
    }
    
    return pathOnSide;
  }


  /**
   * Gets vector of the left outer face.
   * @see #leftFace
   */
  protected Vector getLeftFace()
  {
    return leftFace;
  }


  /**
   * Gets vector of the right outer face.
   * @see #rightFace
   */
  protected Vector getRightFace()
  {
    return rightFace;
  }


  /**
   * Checks if <code>Vector</code> from a face is an outerface.
   */  
  protected boolean isOuterFace(Vector v)
  {
    return v.equals(leftFace) || v.equals(rightFace);
  }


  /**
   * Gets the opposite of an outerface <code>Vector</code>.
   * @see #leftFace
   * @see #rightFace
   */  
  protected Vector getOppositeFace(Vector v)
  {
    // check whether Vector v represents one of the outer faces
    if (v.equals(leftFace))
      return rightFace;
    else if (v.equals(rightFace))
      return leftFace;
    else
      throw new RuntimeException("given vector equals neither the left nor the right outer face vector!");
  }

  
  /** 
   * Assigns each node of the graph, in the order of the traversal, the layer one above
   * its highest successor and returns the highest layer assigned.
   */
  int computeLayers(NodeMap layerMap)
  {
    int maxrank = 0;
    
    EdgeMapAdapter myPredicate = new EdgeMapAdapter() {
  	  public boolean getBool (Object o)
      {
        // Only edges whose edgeSide is 1 are passed to the traversal.
        return (edgeSide.getDirection((Edge) o) == 1);
      }
    };

    NodeQueue nq = Traversal.postOrder(graph, myPredicate);

    // initialize all nodes in nq with -1 for easier following computation
    for (NodeCursor nc = nq.nodes(); nc.ok(); nc.next())
      layerMap.setInt(nc.node(), -1);

    // for all Nodes in the NodeList
    for (NodeCursor nc = nq.nodes(); nc.ok(); nc.next())
    {
      // node n
      Node n = nc.node();  
      // Starting at -1 puts nodes without successors on layer 0. A successor still at -1 adds
      // nothing, so the traversal order must visit successors first. For example, successors on
      // layers 0 and 2 give layer 3.
      int maxl = -1;

      // get layer of successor with highest layer
      for (NodeCursor succ = n.successors(); succ.ok(); succ.next())
        maxl = Math.max(maxl,layerMap.getInt(succ.node())); 

      layerMap.setInt(n,maxl+1);
      // With no nodes in the queue the result stays 0.
      maxrank = Math.max(maxrank, maxl+1);
    }

    return maxrank;
  }
  
  
  /** 
   * Disposes the maps of this ranker and passes the call on to the superclass.
   */
  public void release()
  {
    // The maps are disposed through the graphs that created them before the superclass releases
    // the view.
    Graph myGraph = super.getGraph();
    graph.disposeNodeMap(nodeRank);
    myGraph.disposeEdgeMap(edgeCosts);
    outerGraph.disposeFaceMap(levelLists);
    outerGraph.disposeFaceMap(layerMinimum);
    myGraph.disposeEdgeMap(edgeOrigin);
     
    super.release();
  }
}
