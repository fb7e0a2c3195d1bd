/*
 * Places the port points of the edges around each node of a layered graph. routeEdges first
 * records each node's layer and position and splits every edge in a node's NodeData edge list at
 * its source with a temporary dummy node. It then visits nodes layer by layer and sorts their
 * incoming and outgoing edges with ComparatorFactory comparators. cleanNode13 and
 * placeLeadingEdges reorder the sorted edges, each edge joins a PortCosts channel according to its
 * port constraint, and computeBendOffset, computeSpacing and applyShifts spread each side's
 * channels. Finally each original edge is briefly re-added to take port points and constraints
 * from its two dummy halves, and the dummies are removed.
 */
package dalrarel.samelayer.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

/**
 * Assigns the port points of the edges at each node of a layered graph.
 */
public class OrthogonalRouter implements OrthogonalEdgeRouter
{
  /**
   * routeEdges calls getSameLayerEdges on this first, so it must be set before routing.
   */
  private SameLayerEdgeSupport ordering;
  /**
   * Queried for every visited node in routeEdges, so it must be set before routing.
   */
  private CostModel costModel;
  /**
   * Fallback ratio for lookupRatio when a node has no LayoutSettings. At 0.5 the outer margin on a
   * side equals half the spacing between edges.
   */
  private double balance = 0.5;

  void setOrdering(SameLayerEdgeSupport order)
  {
    this.ordering = order;
  }

  void setCostModel(CostModel costModel)
  {
    this.costModel = costModel;
  }
  
  public void routeEdges(final LayoutGraph G, final LayerList layers, 
                         final LayoutDataProvider ldp, final EdgeInserter ei)
  {
    final int tside = 0;

    ordering.getSameLayerEdges();

    // Dummies in creation order, read by the final phase.
    final List sortedDummies = new ArrayList(64);
    int maxDegree = 0;
    NodeCursor nc = G.nodes();
    while( nc.ok() )
    {
      // Sums the edge-list sizes of all nodes. Half the sum bounds the dummy count when each
      // listed edge appears in the lists of both its end nodes.
      maxDegree += ldp.getNodeData(nc.node()).getEdgeCount();
      nc.next();
    }

    // reserve space for node and dummy node indices
    final int[] layerNumber = new int[G.nodeCount()+ maxDegree/2];
    final int[] orderNumber = new int[G.nodeCount()+ maxDegree/2];

    // index of the first dummy node
    int lowestDummy = G.nodeCount();

    // Size of the per-node edge buffer: it starts at 2 and grows to the largest in- or out-degree
    // seen.
    int maxLocalEdgeDegree = 2;

    // Maps dummy.index()-lowestDummy to the original edge, so dummy indices are expected to run
    // upward from the original node count.
    final Edge[] dummyEdges = new Edge[maxDegree/2];

    // phase 0: create the dummy nodes and find the maximum local degree
    for(int i=0; i<layers.layerCount(); ++i)
    {
      final Layer currentLayer = layers.getLayer(i);
      int nodeIndex = 0;

      ChainNode an = currentLayer.getNodes().firstCell();
      while( an!=null )
      {
        Node n = (Node)an.getInfo();
        // The position within the layer feeds the node-order comparators.
        layerNumber[n.index()] = i;
        orderNumber[n.index()] = nodeIndex++;  // needed for sorting edges

        NodeData nli = ldp.getNodeData(n);

        // insert a dummy node for each listed edge that starts at this node
        if( nli.getEdgeCount() > 0 )
        {
          ChainNode ec = nli.getEdgeHead();
          while( ec != null )
          {
            Edge e = (Edge)ec.getInfo();
            // Only the source end creates a dummy, so an edge listed at both ends is split once.
            if( e.source() == n )
            {
              // does the edge need flipping?
              Node dummy = G.createNode();

              PortInfo pi = ldp.getEdgeData(e);
              sortedDummies.add(dummy);

              // A reversed edge gets a dummy that is the source of both halves (to n and to the
              // target); otherwise the dummy is the target of both. The final phase tells the
              // cases apart by the dummy's out-degree.
              if( pi.isReversed() )
              {
                ei.insertReversedEdge(dummy, n, e, false, true);
                ei.insertEdge(dummy, e.target(), e, false, true);
                int ecount = e.target().inDegree();
                maxLocalEdgeDegree = Math.max(maxLocalEdgeDegree, ecount);
              }
              else
              {
                ei.insertEdge(n, dummy, e, true, false);
                ei.insertReversedEdge(e.target(), dummy, e, true, false);
                int ecount = e.target().outDegree();
                maxLocalEdgeDegree = Math.max(maxLocalEdgeDegree, ecount);
              }

              maxLocalEdgeDegree = Math.max(2, maxLocalEdgeDegree); // e.target() may have 0
              orderNumber[dummy.index()] = -1;
              // The negative layer number keeps dummies apart from real nodes (layer 0 gives -1)
              // while still encoding the layer.
              layerNumber[dummy.index()] = -(i+1);
              dummyEdges[dummy.index()-lowestDummy] = e;
            }

            ec = ec.next();
          }
        }

        // Degrees are read after the dummy halves are inserted, so the buffer also fits those
        // edges.
        int indeg = n.inDegree();
        int outdeg = n.outDegree();
        maxLocalEdgeDegree = Math.max(maxLocalEdgeDegree, Math.max(indeg, outdeg));

        an = an.next();
      }

    }
    // end phase 0

    final byte[] hits0 = new byte[G.edgeCount()];
    final byte[] hits1 = new byte[G.edgeCount()];

    final int[] es0 = new int[G.edgeCount()];
    final int[] es1 = new int[G.edgeCount()];

    ComparatorFactory factory0 =
      ComparatorFactory.create(
        G, layers, ldp,
        layerNumber,orderNumber,
        hits0, es0,
        hits1, es1,
        (byte) 1, (byte) 0);

    Comparator cpNTOL = factory0.nodeOrderComparator(true);
    Comparator cpNTOR = factory0.nodeOrderComparator(false);
    Comparator cpLTOL = factory0.layerComparator(true);
    Comparator cpLTOR = factory0.layerComparator(false);

    // Comparators from this plain factory drive the reordering in cleanNode13 and
    // placeLeadingEdges.
    ComparatorFactory flipFactory =
      ComparatorFactory.createPlain(
        layerNumber,orderNumber,
        hits0, es0,
        hits1, es1,
        (byte) 3, (byte) 3);

    Comparator cpFlipLTOL = flipFactory.layerComparator(true);// flip for cleanNode13
    Comparator cpFlipLTOR = flipFactory.layerComparator(false); // flip for cleanNode13


    final Edge [] local = new Edge[maxLocalEdgeDegree]; // holds the edges at one node

    // cell lists reused for sorting
    final Chain gte0 = new Chain();
    // gte0 holds the current node's edges in order. gte1 is a pool of spare cells moved back and
    // forth so that gte0 can be refilled without allocating.
    final Chain gte1 = new Chain();

    for(int i=0; i< layers.layerCount(); ++i)
    {
      final Layer currentLayer = layers.getLayer(i);

      ChainNode an = currentLayer.getNodes().firstCell();
      while( an!=null )
      {
        Node n = (Node)an.getInfo();

        final PortCosts extra;

        // Optional extra channels share the side's spacing and are laid out ahead of the node's
        // own channels.
        if( costModel.hasExtraCosts(n) )
          extra = costModel.getExtraCosts(G, n);
        else
          extra = null;

        byte ports = ldp.getNodeData(n).getType();

        // Only node types 0, 12 and 13 get port points here; other types are skipped.
        if( ports == 0 ||
              ports == 12 ||
            ports == 13)
        {
          PortCosts tb = new PortCosts(G.getNodeLayout(n));

          // Channels for incoming edges: the right channel of side tside (0), the left of side 1
          // and the middle of side 3.
          ChannelCost tbc = tb.getRightChannel(tside);
          ChannelCost tbb = tb.getLeftChannel(1);
          ChannelCost tbs = tb.getMiddleChannel(3);

          int cnt = 0;
          {
            // incoming edges
            for(Edge e = n.firstInEdge(); e!=null; e = e.nextIn())
            {
              local[cnt++] = e;
            }

            // sort the edges and copy them into gte0
            if( cnt > 0 )
            {
              // Arrays.sort on objects is stable, so sorting by layer after node order keeps node
              // order among edges with equal layer keys.
              Arrays.sort(local, 0, cnt, cpNTOR);
              Arrays.sort(local, 0, cnt, cpLTOR);

              ChainNode ecn = gte0.firstCell(); // BEWARE, we reuse the ChainNodes
              for(int k=0; k<cnt; ++k)
              {
                // Cells come from gte0 first, then from the gte1 pool, and only then are new ones
                // allocated.
                if( ecn == null )
                {
                  if( gte1.isEmpty() )
                  {
                    ecn = gte0.add(null);
                  }
                  else
                  {
                    ecn = gte1.firstCell();
                    gte1.removeCell(ecn);
                    gte0.appendCell(ecn);
                  }
                }
                ecn.setElement(local[k]);
                ecn = ecn.next();
              }

              // drop unused ChainNodes
              while (ecn!=null)
              {
                ChainNode ecn1 = ecn.next();
                gte0.removeCell(ecn);
                gte1.appendCell(ecn);
                ecn = ecn1;
              }

              // reorder the edges within each hint group
              cleanNode13(gte0, cpFlipLTOL, hits1, es1);
              // Incoming edges use the target-end arrays hits1 and es1 and the target-end
              // constraint (ntol false).
              placeLeadingEdges(ei, gte0, cpFlipLTOL, hits1, es1, false);

              // final assignment
              int pos = 0;
              for(ChainNode ec = gte0.firstCell(); ec!=null; ec = ec.next())
              {
                Edge e = (Edge)ec.getInfo();
                PortConstraint pcnt = ldp.getEdgeData(e).getTargetPortConstraint();
                // Unset or north constraints take hint 0 and the default channel, east takes hint
                // 1 and side 1, and west takes hint -1 and side 3. A strong constraint keeps its
                // hint and number but joins no channel, and any other direction leaves the hint
                // unchanged.
                if( pcnt == null || pcnt.isUnset() || pcnt.isAtNorth() )
                {
                  if(pcnt == null || !pcnt.isStrong())
                    tbc.append(e);
                  hits1[e.index()] = 0;
                }
                else
                {
                  if( pcnt.isAtEast() )
                  {
                    if(!pcnt.isStrong())
                      tbb.append(e);
                    hits1[e.index()] = 1;
                  }
                  else if( pcnt.isAtWest() )
                  {
                    // Prepending reverses the sorted order within this channel.
                    if(!pcnt.isStrong())
                      tbs.prepend(e);
                    hits1[e.index()] = -1;
                  }

                }
                // Target ends are numbered 1, 2, 3 and so on in their final list order.
                es1[e.index()] = ++pos;
              }
            }
          }


          // Channels for outgoing edges: the right channel of side 2, the middle of side 1 and the
          // left of side 3.
          ChannelCost lrc = tb.getRightChannel(2);
          ChannelCost lrb = tb.getMiddleChannel(1);
          ChannelCost lrs = tb.getLeftChannel(3);

          cnt = 0;
          {
            // outgoing edges
            for(Edge e = n.firstOutEdge(); e!=null; e = e.nextOutEdge())
            {
              local[cnt++] = e;
            }

            // sort the edges and copy them into gte0
            if( cnt > 0 )
            {
              Arrays.sort(local, 0, cnt, cpNTOL);
              Arrays.sort(local, 0, cnt, cpLTOL);

              ChainNode ecn = gte0.firstCell(); // BEWARE, we reuse the ChainNodes
              for(int k=0; k<cnt; ++k)
              {
                if( ecn == null )
                {
                  if( gte1.isEmpty() )
                  {
                    ecn = gte0.add(null);
                  }
                  else
                  {
                    ecn = gte1.firstCell();
                    gte1.removeCell(ecn);
                    gte0.appendCell(ecn);
                  }
                }
                ecn.setElement(local[k]);
                ecn = ecn.next();
              }

              // drop unused ChainNodes
              while (ecn!=null)
              {
                ChainNode ecn1 = ecn.next();
                gte0.removeCell(ecn);
                gte1.appendCell(ecn);
                ecn = ecn1;
              }

              // reorder the edges within each hint group
              cleanNode13(gte0, cpFlipLTOR, hits0, es0);
              placeLeadingEdges(ei, gte0, cpFlipLTOR, hits0, es0, true);

              // final assignment
              int pos = 0;
              for(ChainNode ec = gte0.firstCell(); ec!=null; ec = ec.next())
              {
                Edge e = (Edge)ec.getInfo();
                final PortConstraint pcnt = ldp.getEdgeData(e).getSourcePortConstraint();
                // Mirrors the incoming case with south as the default side; here the default
                // channel is also filled by prepending, which reverses the sorted order.
                if( pcnt == null || pcnt.isUnset() || pcnt.isAtSouth() )
                {
                  if(pcnt == null || !pcnt.isStrong())
                    lrc.prepend(e);
                  hits0[e.index()] = 0;
                }
                else
                {
                  if( pcnt.isAtEast() )
                  {
                    if(!pcnt.isStrong())
                      lrb.append(e);
                    hits0[e.index()] = 1;
                  }
                  else if( pcnt.isAtWest() )
                  {
                    if(!pcnt.isStrong())
                      lrs.prepend(e);
                    hits0[e.index()] = -1;
                  }
                }
                // Source ends are numbered 2, 4, 6, stepping by two.
                es0[e.index()] = ++pos;
                ++pos;
              }
            }
          }

          // distribute the edges on each of the four sides
          for(int JJ=0; JJ<4; JJ+=1)
          {
            ChannelCost lc = tb.getLeftChannel(JJ);
            ChannelCost rc = tb.getRightChannel(JJ);
            ChannelCost mc = tb.getMiddleChannel(JJ);
            double w  = tb.getSideLength(JJ);

            // Total of the edges on this side across all channels, used as the edge count for the
            // offset and spacing formulas.
            int averageDegree = lc.size() + rc.size() + mc.size();

            ChannelCost lec = null;
            ChannelCost rec = null;
            ChannelCost mec = null;

            if(extra != null)
            {
              lec = extra.getLeftChannel(JJ);
              rec = extra.getRightChannel(JJ);
              mec = extra.getMiddleChannel(JJ);
              averageDegree += lec.size()+rec.size()+mec.size();
            }

            if( averageDegree > 0)
            {
              // Example: side length 100, 5 edges and ratio 0.5 give offset 0.5*100/5 = 10 and
              // spacing (100-20)/4 = 20 between consecutive edges.
              double t = computeBendOffset(G, ldp, n, JJ, w, averageDegree);
              double d = computeSpacing(G, ldp, n, JJ, w, averageDegree, t);

              // left, right, and middle get same spacing
              lc.setSpacing(d);
              rc.setSpacing(d);
              mc.setSpacing(d);

              // With extra costs, the extra left and right channels start at t ahead of lc, and
              // the extra middle channel starts at t ahead of mc.
              if(extra!=null)
              {
                lec.setSpacing(d);
                lec.setStart(t);

                rec.setSpacing(d);
                rec.setStart(lec.getEnd());
                lc.setStart(rec.getEnd());

                mec.setSpacing(d);
                mec.setStart(t);
                mc.setStart(mec.getEnd());
              }
              else
              {
                // middle and left line up at same starting point
                lc.setStart(t);
                mc.setStart(t);
              }


              applyShifts(G, lc, n);

              // right channel starts where the left channel ends
              rc.setStart(lc.getEnd());
              applyShifts(G, rc, n);

              applyShifts(G, mc, n);

            } //end edge routing
          }
        } // end switch node type

        an = an.next();
      } // end for all nodes
    } // end for all layers


    //////////////////////////////
    // Final Phase for Dummy Nodes
    //
    for(int i=0; i< sortedDummies.size(); ++i)
    {
      Node n = (Node) sortedDummies.get(i);

      // The original edge is re-added so its port points and constraints can be written from the
      // two halves; it is removed again at the end of this iteration.
      Edge de = dummyEdges[n.index()-lowestDummy];
      G.addEdge(de);
      PortInfo deinfo = ldp.getEdgeData(de);

      // A positive out-degree means the reversed case, where the dummy is the source of both
      // halves; otherwise it is the target of both.
      if( n.outDegree() > 0 )
      {
        // the dummy is the source of both edges
        Edge oe1 = n.firstOutEdge();
        Edge oe2 = n.lastOutEdge();

        PortInfo oi1 = ldp.getEdgeData(oe1);
        PortInfo oi2 = ldp.getEdgeData(oe2);

        //check origin of new Edge
        if( oe1.target() == de.source() )
        {
          // Constraints are compared by reference, so any differing object is written.
          if(oi1.getTargetPortConstraint() != deinfo.getSourcePortConstraint()) // fix original source
          {
            // deinfo is refreshed so that the target-end comparison below reads the updated data.
            deinfo = ei.setPortConstraint(de, true, oi1.getTargetPortConstraint());
          }

          if(oi2.getTargetPortConstraint() != deinfo.getTargetPortConstraint()) // and target
          {
            ei.setPortConstraint(de, false, oi2.getTargetPortConstraint());
          }

          G.setSourcePoint(de, G.getTargetPoint(oe1));
          G.setTargetPoint(de, G.getTargetPoint(oe2));
        }
        else
        {
          if(oi2.getTargetPortConstraint() != deinfo.getSourcePortConstraint()) // original source
          {
            deinfo = ei.setPortConstraint(de, true, oi2.getTargetPortConstraint());
          }

          if(oi1.getTargetPortConstraint() != deinfo.getTargetPortConstraint())
          {
            ei.setPortConstraint(de, false, oi1.getTargetPortConstraint());
          }

          G.setSourcePoint(de, G.getTargetPoint(oe2));
          G.setTargetPoint(de, G.getTargetPoint(oe1));
        }

      }
      else
      {
        // the dummy is the target of both edges
        Edge oe1 = n.firstInEdge();
        Edge oe2 = n.lastInEdge();

        PortInfo oi1 = ldp.getEdgeData(oe1);
        PortInfo oi2 = ldp.getEdgeData(oe2);

        // Here the halves start at the ports, so their source points and source constraints are
        // copied instead.
        if( oe1.source() == de.source() ) //not flipped
        {
          if(oi1.getSourcePortConstraint() != deinfo.getSourcePortConstraint()) // fix original source
          {
            deinfo = ei.setPortConstraint(de, true, oi1.getSourcePortConstraint());
          }

          if(oi2.getSourcePortConstraint() != deinfo.getTargetPortConstraint()) // and target
          {
            ei.setPortConstraint(de, false, oi2.getSourcePortConstraint());
          }

          G.setSourcePoint(de, G.getSourcePoint(oe1));
          G.setTargetPoint(de, G.getSourcePoint(oe2));
        }
        else  // flipped
        {
          if(oi2.getSourcePortConstraint() != deinfo.getSourcePortConstraint()) // original source
          {
            deinfo = ei.setPortConstraint(de, true, oi2.getSourcePortConstraint());
          }

          if(oi1.getSourcePortConstraint() != deinfo.getTargetPortConstraint())
          {
            ei.setPortConstraint(de, false, oi1.getSourcePortConstraint());
          }

          G.setSourcePoint(de, G.getSourcePoint(oe2));
          G.setTargetPoint(de, G.getSourcePoint(oe1));
        }
      }

      G.removeEdge(de);
    }

    for (int i = 0; i < sortedDummies.size(); i++)
    {
      Node n = (Node)sortedDummies.get(i);
      G.removeNode(n);
    }
  }


  /**
   * Returns the distance from the side's start to the first port. The side is split into (edges-1)
   * gaps plus two margins of ratio gaps each, so offset = ratio*length/((edges-1)+2*ratio). One
   * edge, or an infinite ratio, centres the port at length/2.
   */
  protected double computeBendOffset(LayoutGraph G,
                                     LayoutDataProvider ldp,
                                     Node node, int side, double length,
                                     int edges)
  {
    if( edges <= 1 )
      return length *0.5;

    double  ratio = lookupRatio(G, ldp, node, side, length, edges);

    if( ratio == Double.POSITIVE_INFINITY )
      return 0.5 * length;

    double denom = (edges-1) + 2.0 * ratio;
    double frac = length / denom;
    double offset = ratio * frac;

    return offset;
  }

  /**
   * Spreads the edges evenly over the side minus both margins. With an infinite ratio the offset
   * is length/2, so the spacing is 0 and all ports stack at the centre.
   */
  protected double computeSpacing(LayoutGraph G,
                                  LayoutDataProvider ldp,
                                  Node node, int side, double length,
                                  int edges, double offset)
  {
    if( edges <= 1)
      return 0; // no spacing needed for a single edge

    return (length - (offset*2.0)) / (edges-1);
  }

  /**
   * Ratio of margin to spacing, taken from the node's LayoutSettings and otherwise from balance;
   * subclasses can override this and the two methods above.
   */
  protected double lookupRatio(LayoutGraph G,
                               LayoutDataProvider ldp,
                               Node node, int side, double length,
                               int edges)
  {
    NodeData ni = ldp.getNodeData(node);
    LayoutSettings ls = ni.getSettings();
    
    return ls != null ? ls.getRatio() : balance;
  }
  
  // sets the port point at the given node for each edge of the channel
  private static final void applyShifts(final LayoutGraph g, final ChannelCost cc, Node node)
  {
    // Each edge, in channel order, takes the next offset from cc. The end that is set depends on
    // whether node is the edge's source, so a self-loop gets its source end; the second toPoint
    // argument stays 0.
    if( cc.size() > 0)
    {
      double start = 0;
      for(ChainNode ec = cc.getEdges().firstCell(); ec!=null; ec = ec.next())
      {
        Edge e = (Edge)ec.getInfo();

        double shift = cc.nextOffset();
        if( e.source() == node )
        {
          g.setSourcePoint(e, cc.toPoint(shift, start));
        }
        else
        {
          g.setTargetPoint(e, cc.toPoint(shift, start));
        }
      }
    }
  }

  /**
   * Maps the direction flags 1, 4, 2 and 8 to sides 0 to 3; any other flag, including a
   * combination, returns the fallback sof.
   */
  final static int sideToIndex(final byte flag, int sof)
  {
    switch(flag)
    {
    case 1:
      return 0;

    case 4:
      return 1;

    case 2:
      return 2;

    case 8:
      return 3;

    default:
      return sof;
    }
  }

  final static int sideIndexOf(final PortConstraint pc, int sof)
  {
    if(pc == null) return sof;
    return sideToIndex(pc.getDirection(), sof);
  }

  /**
   * Within each hint group of gte0, a run of unnumbered edges (es 0) directly followed by numbered
   * edges of the same hint is moved, one edge at a time, into the numbered run at the point with
   * the fewest comparator inversions. The method returns as soon as a scan runs off the list.
   */
  private void cleanNode13(final Chain gte0,
                           final Comparator cp, final byte[] hit, final int[] es)
  {
    if(gte0.size() > 1)
    {
      ChainNode scn = gte0.firstCell();
      byte ls;

      // li moves past the hint just handled, so each of the groups -1, 0 and 1 is visited at most
      // once; hints below -1 are skipped by the first search.
      for(byte li=-1; li<=1; li=(byte)(ls+1))
      {
        // find first element with hint li
        ChainNode first = scn;
        while(first!=null && hit[((Edge)first.getInfo()).index()] < li)
          first = first.next();
        
        if( null == first )
          return;
        
        ls = hit[((Edge)first.getInfo()).index()];

        // A group that starts with a numbered edge is left as it is.
        if( es[((Edge)first.getInfo()).index()] > 0)
          scn = first;
        else
        {
          // count the following edges with the same hint and no sequence number
          ChainNode ecn = first;
          int total = 1;
          ChainNode start = ecn.next();
          while(start!=null && hit[((Edge)start.getInfo()).index()]==ls &&
                es[((Edge)start.getInfo()).index()]==0)
          {
            start = start.next();
            ++total;
          }
          
          if( null == start )
            return;
          
          // If the run is not followed by numbered edges of the same hint, there is nothing to
          // compare against.
          if(hit[((Edge)start.getInfo()).index()]!=ls)
          {
            scn = start;
          }
          else
          {
            // find the end of the numbered edges with the same hint
            scn = start.next();
            while(scn!=null && hit[((Edge)scn.getInfo()).index()]==ls &&
                  es[((Edge)scn.getInfo()).index()]>0)
            {
              scn = scn.next();
            }

            // move each unnumbered edge to its best position before scn
            while(total>0)
            {
              int sum = 0;
              ChainNode needle = start;
              int min = 0;
              Edge e0 = (Edge)ecn.getInfo();
              for(ChainNode cn = start; cn!=scn; cn = cn.next())
              {
                int edgeSign=cp.compare((Edge)cn.getInfo(),e0);
                if( edgeSign < 0)
                {
                  if( --sum < min)
                  {
                    min = sum;
                    needle = cn.next();
                  }
                }
                else if( edgeSign > 0)
                {
                  ++sum;
                }
              }

              // we've found the optimal insertion point
              ChainNode ecn1 = ecn;
              // ecn is advanced before ecn1 is unlinked, so the walk continues with the next
              // unnumbered edge.
              ecn = ecn.next();
              if( needle != ecn )
              {
                gte0.removeCell(ecn1);

                if( null == needle )
                  gte0.appendCell(ecn1);
                else
                  gte0.insertCellBefore(ecn1,needle);
              }
              // Later edges search only from after the previous one, which keeps the unnumbered
              // edges in their relative order.
              start = needle;
              --total;
            }
          }
        }
      }
    }
  }

  /**
   * Moves each leading edge with hint -2 from the head of gte0 into the rest of the list at the
   * point of fewest inversions under cp. It then gives the edge a hint and a port constraint from
   * its new neighbours, at the source end if ntol is true and the target end otherwise.
   */
  private void placeLeadingEdges(final EdgeInserter ei,
                          final Chain gte0, final Comparator cp, final byte[] hit,
                          final int[] es, boolean ntol)
  {
    if(gte0.size() > 1)
    {
      ChainNode scn = gte0.firstCell();
      
      // count the leading elements with hint -2
      int total=0;
      while(scn!=null && hit[((Edge)scn.getInfo()).index()]==-2)
      {
        scn = scn.next();
        ++total;
      }
      
      // There is nothing to reinsert when no edge, or every edge, is leading.
      if( 0 == total || total == gte0.size() )
        return;
      
      ChainNode ecn = gte0.firstCell();
      while( total>0 )
      {
        int sum = 0;
        int min = 0;
        ChainNode needle = scn;
        Edge e0 = (Edge)ecn.getInfo();
        {

          byte ls=-1;
          ChainNode cn = scn;
          // scan list for insertion point
          while(cn!=null)
          {
            byte ts = hit[((Edge)cn.getInfo()).index()];
            int edgeSign=cp.compare(cn.getInfo(),e0);
            if( edgeSign < 0)
            {
              if( --sum < min)
              {
                min = sum;
                needle = cn.next();
              }
            }
            else if( edgeSign > 0)
            {
              ++sum;
            }
            else // edgeSign == 0
            {
              // on a tie, insert where the hints change from negative to non-negative
              if(min==sum && ls <=0 && ts>=0)
                needle = cn;
            }
            ls = ts;
            cn = cn.next();

          } // end loop

          

          // we've found the optimal insertion point (sum==0)
          ChainNode ecn1 = ecn;
          ecn = ecn.next();
          --total;

          byte newHint=0, n2 = 0;
          if( needle != ecn )
          {
            gte0.removeCell(ecn1);

            // When appended at the end, the edge takes the last edge's hint if that is positive,
            // and 0 otherwise.
            if( null == needle )
            {
              byte ts = hit[((Edge)gte0.lastCell().getInfo()).index()];
              newHint = (ts>0)?ts:0;
              gte0.appendCell(ecn1);
            }
            else
            {
              byte tn; // hint of the edge before the needle
              if( needle.prev() != null )
              {
                tn = hit[((Edge)needle.prev().getInfo()).index()];
              }
              else
                tn = -1;
              
              Edge en = ((Edge)needle.getInfo());
              n2 = hit[en.index()];
              
              gte0.insertCellBefore(ecn1, needle);

              // A positive hint on the previous edge beats 0, but a negative hint on the needle
              // overrides both. Example: previous 1 and needle -1 give -1; previous -1 and needle
              // 0 give 0.
              newHint= (tn>0)?tn:0;
              newHint= (n2<0)?n2:newHint;
            }
          }
          else // needle == ecn
          {
            // When left in place, the edge takes the following edge's hint only if that hint is
            // negative.
            byte ts = hit[((Edge)needle.getInfo()).index()];
            if( ts < 0 )
              newHint = ts;
          }

          // Hint 0 maps to flag 2 at source ends and flag 1 at target ends, which sideToIndex
          // turns into sides 2 and 0; negative hints use 8 (side 3) and positive hints use 4 (side
          // 1).
          byte cst = ntol?(byte)2:(byte)1;

          ei.setPortConstraint(e0, ntol,
                  (newHint==0)?PortConstraint.of(cst):
                  (newHint<0)?PortConstraint.of((byte)8):PortConstraint.of((byte)4));
          hit[e0.index()]=newHint;
          
          // The next leading edge is placed only from this insertion point onward.
          scn = needle;
        }
      }
    }
  }

  public double getBalance()
  {
    return balance;
  }

  /**
   * There is no range check. An infinite balance centres every port of nodes without settings,
   * through computeBendOffset.
   */
  public void setBalance(double balance)
  {
    this.balance = balance;
  }

}
