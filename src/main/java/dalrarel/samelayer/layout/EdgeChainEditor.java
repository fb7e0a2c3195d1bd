/*
 * Converts between long edges and chains of dummy nodes in a layered graph, using
 * NodeData.getLayer from the LayoutDataProvider for layer numbers. splitLongEdges finds edges that
 * span more than one layer and passes each to subdivideEdge. subdivideEdge places one dummy per
 * intermediate layer through the EdgeInserter and drops the original edge. collapseChains later
 * walks each chain of type-1 nodes, gathers its port and bend points in order, re-adds the dummy's
 * getNode element with those points as bends, and deletes every type-1 node. contractNode merges
 * the in-edge and out-edge around one node into a single edge.
 */
package dalrarel.samelayer.layout;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutGraph;

final class EdgeChainEditor
{
  // inserts dummy nodes for edges that span more than 1 layer
  public void splitLongEdges(final LayoutGraph G, final LayerList layers,
                                    LayoutDataProvider ldp,
                                    EdgeInserter ei)
  {
      final Edge [] edges = G.getEdgeArray();
      for(int e=0; e<edges.length; e++)
      {
        final Edge E = edges[e];

        final NodeData src = ldp.getNodeData(E.source());
        final NodeData tgt = ldp.getNodeData(E.target());

        final int delta = tgt.getLayer() - src.getLayer();
        // A delta of 1 joins adjacent layers; a delta of 0 or below is left untouched.
        if( delta > 1 )
        {
          this.subdivideEdge(G, E, layers, ldp, ei, false);
        }
      }
  }
  
  // turns chains between dummy nodes into edge bends
  public void collapseChains(final LayoutGraph G, LayoutDataProvider ldp)
  {
    NodeCursor nc = G.nodes();
    while( nc.ok() )
    {
      Node n = nc.node();
      NodeData nli = ldp.getNodeData(n);
      // Type 1 marks a dummy. When all dummies of a chain share the same getNode element, the
      // containment test handles each chain once: the first dummy reached re-adds it, and later
      // dummies find it present.
      if( nli.getType() == 1 && !G.contains(nli.getNode()) )
      {
        // walk back to the first dummy node of the chain
        for(Node pred=n.firstInEdge().source(); ldp.getNodeData(pred).getType() == 1;)
        {
          n = pred;
          pred=n.firstInEdge().source();
        }

        G.addEdge(nli.getNode());
        // This edge leaves the real source, so points are collected from the start of the chain.
        final Edge oldEdge = n.firstInEdge();

        Chain bends = new Chain();
        Edge edge = oldEdge;
        // Each chain edge adds its source point and bends, and adds its target point only if that
        // differs from the source point, so coinciding ports are not duplicated.
        while(ldp.getNodeData(edge.target()).getType() == 1)
        {
          Node dummy = edge.target();
          Corner s = G.getSourcePointAbs(edge);
          bends.add(s);
          bends.appendAll(G.getPointList(edge));
          Corner t = G.getTargetPointAbs(edge);
          if( !t.equals(s) )
            bends.add(t);

          edge = dummy.firstOutEdge(); // proceed to next edge
        }


        // The loop exits on the edge into the real target, which still has to add its points.
        Corner s = G.getSourcePointAbs(edge);
        bends.add(s);
        bends.appendAll(G.getPointList(edge));
        Corner t = G.getTargetPointAbs(edge);
        if( !t.equals(s) )
          bends.add(t);
        G.setBendsFromList(nli.getNode(), bends);
      }
      nc.next();
    }

    // remove dummies
    NodeCursor nc2 = G.nodes();
    while( nc2.ok() )
    {
      if( ldp.getNodeData(nc2.node()).getType() == 1 )
      {
        G.removeNode(nc2.node());
      }
      nc2.next();
    }

  }

  // removes the given node as part of the vertex contraction
  // technique
  public void contractNode(final LayoutGraph G, final LayerList layers,
                           final Node n, LayoutDataProvider ldp, EdgeInserter ei)
  {
    Edge oldIn = n.firstInEdge();
    Edge oldOut = n.firstOutEdge();

    EdgeLayout newEL = G.getEdgeLayoutOf(oldIn);
    EdgeLayout outgoingEL = G.getEdgeLayoutOf(oldOut);

    // The two port points at n become bends of the merged edge; the second is skipped when it
    // coincides with the first.
    Corner c = G.getTargetPointAbs(oldIn);
    newEL.addPoint(c.x,c.y);
    Corner sc = G.getSourcePointAbs(oldOut);
    if( sc.x != c.x || sc.y != c.y )
      newEL.addPoint(sc.x,sc.y);

    // add outgoing bends
    for(int i=0; i< outgoingEL.pointCount(); ++i)
    {
      c = outgoingEL.getPoint(i);
      newEL.addPoint(c.x,c.y);
    }

    // keep the target end of the outgoing edge
    newEL.setTargetPoint(outgoingEL.getTargetPoint());

    // transform
    G.changeEdge(oldIn, oldIn.source(), oldOut.target());
    G.removeEdge(oldOut);
    G.removeNode(n);
  }
  
  // splits an edge into an edge chain by inserting dummy nodes
  public EdgeList subdivideEdge(final LayoutGraph G, final Edge e, final LayerList layers,
                                LayoutDataProvider ldp, EdgeInserter ei, boolean collectEdges)
  {
    final NodeData src = ldp.getNodeData(e.source());
    final NodeData tgt = ldp.getNodeData(e.target());

    // Example: source layer 2 and target layer 5 give dummies in layers 3 and 4 and three edges:
    // src-d3, d3-d4 and d4-tgt. A span of 0 or 1 returns null with nothing changed.
    if( src.getLayer()+1 >= tgt.getLayer() )
      return null;

    EdgeList el = null;

    if( collectEdges )
    {
      el = new EdgeList();
    }

    Node previousNode = e.source(); 
    for(int layerIndex = src.getLayer()+1; layerIndex < tgt.getLayer(); ++layerIndex)
    {
      final Node newNode = ei.createDummyNode(layers.getLayer(layerIndex), e);
      // The fourth argument is true only for the first edge of the chain, the one leaving the real
      // source.
      final Edge ne = ei.insertEdge(previousNode, newNode, e, (previousNode==e.source()), false);
      
      if( null != el )
        el.add(ne);

      previousNode = newNode;
    }

    {
      // The closing edge into the real target is flagged by the fifth argument.
      Edge ne = ei.insertEdge(previousNode, e.target(), e, false, true);

      if( null != el )
        el.add(ne);
    }
    
    if( G.contains(e) )
    {
      G.removeEdge(e);
    }

    // The list is null unless collectEdges was set.
    return el;
  }

}
