/*
 * Gives the nodes of each row horizontal positions, then moves them to shorten weighted edge
 * lengths without letting row neighbours overlap. placeNodes first packs every row from left to
 * right and records each node's left and right row neighbour. clampOffset, canMerge, neighborGap
 * and boundOffset all read those neighbour links afterwards. Next it sweeps the rows by incoming,
 * outgoing and then all edges, moving touching nodes together as merged groups, and then relaxes
 * single nodes through a work queue. Last, it finds simple paths of nodes and lines up runs of
 * them at one shared x, so the edges between them become straight.
 */
package dalrarel.core.layout.row;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout2.AbstractRowLayouter;
import dalrarel.graphalgo.ThreadUtils;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.core.util.Stopwatch;

/**
 * The layoutGraph and excludedNodes fields, the bound, margin and spacing getters, and
 * layoutSequences are inherited; the neighbour maps in this class hold valid links only after
 * initialSequencePositions has run.
 */
public class RowCompactionLayouter extends AbstractRowLayouter {
  
  static final boolean DEBUG = false;
  
  /**
   *  By default nodes are placed at slightly irregular horizontal coordinates in
   *  order to let the compaction algorithm create a more compact layout. This
   *  variable enables node placements at regular grid intervals.
   */
  private boolean snapToGrid = false;
  
  /**
   *  Determines the grid intervals if snapToGrid is true
   */
  private double gridSpacing, gridNodeSpacing;
  
  /**
   * Weight of an edge whose two endpoints are both excluded nodes; see edgeWeight.
   */
  private double bothExcludedWeight = 10.0;
  /**
   * Weight of an edge with exactly one excluded endpoint, so such edges pull harder than ordinary
   * edges, which have weight 1.
   */
  private double singleExcludedWeight = 2.0;
  
  /**
   * Tolerance that canMerge uses so that nodes placed exactly at the minimum gap still count as
   * touching, despite floating-point error.
   */
  static final double EPSILON = 1e-05;
  /**
   * Map each node to its adjacent node in the same row, or to null at the row's ends;
   * initialSequencePositions fills them.
   */
  protected NodeMap rightNeighbor, leftNeighbor;
  /**
   * With a value of 1, the loop in placeNodes makes a single pass of sweeps and relaxation.
   */
  private int maxIterations = 1;
  
  //performance monitoring
  Stopwatch
    initTimer = new Stopwatch(false),
    layoutTimer = new Stopwatch(false),
    straightenTimer = new Stopwatch(false),
    chainTimer = new Stopwatch(false),
    alignTimer = new Stopwatch(false),
    relaxTimer = new Stopwatch(false),
    chainMoveTimer = new Stopwatch(false),
    groupTimer = new Stopwatch(false),
    averageTimer = new Stopwatch(false),
    clampTimer = new Stopwatch(false),
    lengthTimer = new Stopwatch(false),
    rowOffsetTimer = new Stopwatch(false);
  
  protected void initialize( ) {
    initTimer.toggle();
    
    // The coarse grid step is the larger of the two spacings, but at least 1.0; excluded nodes
    // snap to it.
    gridSpacing = Math.max(getExtraSpacing(), getBorderDistance());
    if ( gridSpacing < 1.0 ) {
      gridSpacing = 1.0; 
    }
    // The node grid is the largest multiple of gridSpacing that fits in the node distance, e.g. a
    // node distance of 25 with gridSpacing 10 gives 20.
    gridNodeSpacing = ((int)(getNodeDistance() / gridSpacing)) * gridSpacing;
    
    // Both maps are sized to the node count and must be rebuilt on every run, because node indices
    // refer to the current graph.
    rightNeighbor = EdgeValuesFactory.createMap(new Object[layoutGraph.nodeCount()]);
    leftNeighbor = EdgeValuesFactory.createMap(new Object[layoutGraph.nodeCount()]);
    
    initTimer.toggle();
  }
  /**
   * Arranges the given Sequences of LayoutNodes along a common axis using
   * an iterative compaction algorithm.
   */
  protected void placeNodes( NodeQueue[] seqs, DataMap conn ) {
    layoutTimer.toggle();
    
    initialize();
    initialSequencePositions(seqs);
    
	  // oldCost starts at infinity, so the first pass always runs; later passes run only while the
	  // total weighted length keeps shrinking.
	  double cost = totalWeightedLength();
	  double oldCost = Double.POSITIVE_INFINITY;
	  
	  for ( int iterations = 0; 
	        iterations < maxIterations && cost < oldCost;
	        cost = totalWeightedLength() ) {
      
      ThreadUtils.checkInterrupt();
	    
      oldCost = cost;
	    iterations++;
	    
      // Top-down sweep: each row after the first is pulled toward its predecessors through
      // incoming edges.
      for ( int i = 1; i < seqs.length; i++ ) {
	      shiftChains( groupSequence(seqs[i], -1), -1 );
	    }
      // Bottom-up sweep: each row except the last is pulled toward its successors through outgoing
      // edges.
      for ( int i = seqs.length - 2; i >= 0; i-- ) {
	      shiftChains( groupSequence(seqs[i], +1), +1 ); 
	    }
      // The inner rows are balanced against all of their edges; the first and last rows are left
      // as they are.
      for ( int i = 1; i < seqs.length - 1; i++ ) {
	      shiftChains( groupSequence(seqs[i], 0), 0 ); 
	    }
	    relaxNodes();
	  }
    
    ThreadUtils.checkInterrupt();
    
    // Straightening runs once, after the compaction loop, so that the chains can be lined up at
    // shared x values within the final neighbour bounds.
    straightenChains( buildChains() );
    
    layoutTimer.toggle();
  }
  
  protected void disposeNeighborMaps() {
    layoutGraph.disposeNodeMap(leftNeighbor);
    layoutGraph.disposeNodeMap(rightNeighbor);
  }
  protected boolean straightenChains( Chain chains ) {
    straightenTimer.toggle();
    
    boolean hasChanges = false;
    boolean modified;
    
    double[] chainBounds = new double[2];
    double[] nodeBounds = new double[2];
    double[] overlap = new double[2];
    
    // Moving one chain changes the bounds of nodes in other chains, so every chain is walked again
    // until a full pass reports no move larger than 5.
    do {
      modified = false;
      for ( Cursor2 chainCursor = chains.cursor();
            chainCursor.ok();
            chainCursor.next()) {
        NodeQueue chain = (NodeQueue)chainCursor.current();
        Node curNode =  chain.first();
        
        // chainBounds holds the range of center x values that every node in the current run can
        // take without overlapping a row neighbour.
        chainBounds[0] = boundOffset( curNode, true );
        chainBounds[1] = boundOffset( curNode, false );
        
        ChainNode rangeStart = (ChainNode)chain.firstCell();
        // Each chain from buildChains has at least two cells, so the first cell always has a next
        // cell.
        ChainNode rangeEnd = (ChainNode)chain.firstCell().next();
        
        while ( rangeEnd != null  ) {
          curNode = (Node)rangeEnd.getInfo();
          
          nodeBounds[0] = boundOffset( curNode, true );
          nodeBounds[1] = boundOffset( curNode, false );
          overlap[0] = Math.max( chainBounds[0], nodeBounds[0] );
          overlap[1] = Math.min( chainBounds[1], nodeBounds[1] );
          
          // When this node's allowed range does not meet the run's range, the run ends before this
          // node, and a new run starts with this node's own range.
          if ( overlap[1] < overlap[0] ) {
            ChainNode endNode = rangeEnd.prev();
            // A run that is only one node long is left in place.
            if ( endNode != null && endNode != rangeStart ) {
              modified |= alignRange( rangeStart, endNode, chainBounds );
              hasChanges |= modified;
            }
            rangeStart = rangeEnd;
            chainBounds[0] = nodeBounds[0];
            chainBounds[1] = nodeBounds[1];
          } else {
            chainBounds[0] = overlap[0];
            chainBounds[1] = overlap[1];
          }
          
          rangeEnd = rangeEnd.next();
        }
        
        // The final run goes to the chain's last cell; if it is a single node, alignRange returns
        // false.
        modified |= alignRange( rangeStart, chain.lastCell(), chainBounds );
        hasChanges |= modified;
      }
      
      //if there were changes in the alignment, it might be necessary
      //to align the chains again. Repeat this process until there's
      //no more change in the alignment.
    } while ( modified );
    
    straightenTimer.toggle();
    
    return hasChanges;
  }
  protected Chain buildChains() {
    chainTimer.toggle();
    
    NodeMap elementChains =
      EdgeValuesFactory.createMap(
          new Object[layoutGraph.nodeCount()] );
    Chain chains = new Chain();

    NodeCursor nc = layoutGraph.nodes();
    
    while( nc.ok() ) {
      Node curNode = nc.node();
      // Each node joins at most one chain, because nodes that are already recorded are skipped.
      if ( elementChains.get(curNode) == null ) {
        if ( isChainable(curNode) ) {
          // Walks back to the start of the path, so the chain is built from its first node
          // forward.
          while( curNode.inDegree() == 1
              && isChainable(curNode.predecessors().node()) ) {
            curNode = curNode.predecessors().node();
          }
          
          NodeQueue chain = new NodeQueue();
          chain.add( curNode );
          
          elementChains.set( curNode, chain );
          
          // Extends the chain forward while there is exactly one successor and that successor is
          // chainable.
          while( curNode.outDegree() == 1 ) {
            curNode = curNode.successors().node();
            if ( !isChainable(curNode) ) {
              break;
            }
            chain.add( curNode );
            elementChains.set( curNode, chain );
          }
          // Single-node chains are dropped, because there is nothing to line up.
          if ( chain.size() > 1 ) {
            chains.add( chain );
          }
        }
      }
      nc.next();
    } 
    
    chainTimer.toggle();
    
    return chains;
  }
  protected boolean alignRange( ChainNode start, ChainNode end, double[] bounds ) {
    alignTimer.toggle();
    boolean hasChanges = false;
    
    // The early return still toggles alignTimer, so that the stopwatch's start and stop calls stay
    // paired.
    if ( start == end ) {
      alignTimer.toggle();
      return false;
    }
    
    Node startNode = (Node)start.getInfo();
    Node endNode = (Node)end.getInfo();
    Node curNode;
    
    // When both bounds are finite, the run moves to the middle of its shared range.
    double newOffset = (bounds[0] + bounds[1]) / 2.0;
    
    // If there is no left neighbour, the run moves as far left as its own ends and their outside
    // neighbours allow. For example, start at 40, end at 60 and a predecessor at 30 give 30,
    // limited so that it does not pass bounds[1].
    if ( bounds[0] <= -Double.MAX_VALUE ) {
      bounds[0] = Math.min( 
          layoutGraph.getCenterX(startNode),
          layoutGraph.getCenterX(endNode) );
      double newStart = bounds[0];
      
      if ( startNode.inDegree() == 1 ) {
        newStart = Math.min( newStart,
            layoutGraph.getCenterX(startNode.predecessors().node() ) );
      }
      if ( endNode.outDegree() == 1 ) {
        newStart = Math.min( newStart,
            layoutGraph.getCenterX(endNode.successors().node()) );
      }
      
      bounds[0] = newStart;
      if ( bounds[0] > bounds[1] ) {
        bounds[0] = bounds[1];
      }
      newOffset = bounds[0];
    }
    // If both bounds are open, this block runs after the left one and overrides newOffset with the
    // rightmost candidate.
    if ( bounds[1] >= Double.MAX_VALUE ) {
      bounds[1] = Math.max( 
          layoutGraph.getCenterX(startNode),
          layoutGraph.getCenterX(endNode) );
      double newEnd = bounds[1];
      if ( startNode.inDegree() == 1 ) {
        newEnd = Math.max( newEnd,
          layoutGraph.getCenterX(startNode.predecessors().node() ) );
      }
      if ( endNode.outDegree() == 1 ) {
        newEnd = Math.max( newEnd,
            layoutGraph.getCenterX(endNode.successors().node()) );
      }
      bounds[1] = newEnd;
      if ( bounds[1] < bounds[0] ) {
        bounds[1] = bounds[0];
      }
      newOffset = bounds[1];
    }
    
    ChainNode curChainNode = start;
    do {
      curNode = (Node)curChainNode.getInfo();
      
      if ( !hasChanges ) {
        double origOffset = layoutGraph.getCenterX(curNode);
        // Only moves larger than 5 count as changes, which keeps straightenChains from looping
        // over tiny adjustments.
        if ( Math.abs(origOffset - newOffset) > 5.0 ) {
          hasChanges = true;
        }
      }
      layoutGraph.setCenter( curNode, newOffset, layoutGraph.getCenterY(curNode) );
      curChainNode = curChainNode.next();
    } while ( curChainNode != end.next() );
    alignTimer.toggle();
    
    return hasChanges;
  }
  protected boolean isChainable( Node n ) {
    // A node is chainable if it has one edge on one side and at most one on the other; isolated
    // nodes and branching nodes are not.
    if ( n.inDegree() == 1 ) {
      return n.outDegree() < 2;
    }
    if ( n.outDegree() == 1 ) {
      return n.inDegree() < 2; 
    }
    return false;
  }
  /**
   * Iteratively shifts the nodes of the graph in small amounts
   * to the location where their connections are the shortest. The process
   * is stopped when no more clear improvement in overall connection lengths
   * can be achieved.
   */
  protected void relaxNodes() {
    relaxTimer.toggle();
    
    NodeQueue nodeQueue = new NodeQueue( layoutGraph.nodes() );
    boolean[] visitedNodeSet = new boolean[ layoutGraph.nodeCount()];
    
    Node curNode;
    double offset;
    
    // The queue can grow again as neighbours are added back, so the loop is capped at the node
    // count squared.
    int maxRelaxationSteps = layoutGraph.nodeCount() * layoutGraph.nodeCount();
    int relaxationSteps = 0;
    while ( !nodeQueue.isEmpty() && relaxationSteps < maxRelaxationSteps ) {
      relaxationSteps++;
      
      curNode = nodeQueue.pop();
      // A true flag means the node has been popped and is not in the queue at present; only such
      // nodes are added again, which prevents duplicate entries.
      visitedNodeSet[ curNode.index() ] = true;
      offset = weightedOffset( curNode, curNode.edges() );
      offset = clampOffset(curNode, offset);
      
      // When a node moves, its neighbours' weighted offsets change, so neighbours that were
      // already handled are queued again.
      if ( Math.abs(offset) > 1e-5 ) {
        shiftNode( curNode, offset );
        
        for ( NodeCursor neighbors = curNode.neighbors(); neighbors.ok(); neighbors.next() ) {
          if ( visitedNodeSet[neighbors.node().index()] ) {
            visitedNodeSet[neighbors.node().index()] = false;
            nodeQueue.add(neighbors.node());
          }
        }
      }
      
    }
    relaxTimer.toggle();
  }
  /**
   *  Shifts all nodes of each given chain by the same amount.
   * 
   * @param chains    Chains of nodes (Sequences) to be shifted
   * @param direction -1 to use the incoming edges, +1 to use the outgoing
   *                  edges, 0 to use all edges of the chain nodes.
   */
  protected void shiftChains( Chain chains, int direction ) {
    chainMoveTimer.toggle();
    
    for ( Cursor2 seqCur = chains.cursor();
    seqCur.ok();
    seqCur.next() ) {
      NodeQueue chain = (NodeQueue)seqCur.current();
      double offset = averageOffset(chain.cursor(), direction );
      
      // A leftward shift is limited by the first node's left neighbour and a rightward shift by
      // the last node's right neighbour; both nodes are the group's outer ends in the row.
      if ( offset < 0 ) {
        double chainOffset = clampOffset(chain.first(), offset );
        shiftNodes( chain.cursor(), chainOffset );
      } else {
        double chainOffset = clampOffset((Node)chain.last(), offset );
        shiftNodes( chain.cursor(), chainOffset );
      }
    }
    
    chainMoveTimer.toggle();
  }
  
  protected Chain groupSequence( NodeQueue seq, int direction ) {
    groupTimer.toggle();
    
    Chain groups = new Chain();
    for ( NodeCursor seqCur = seq.nodes();
    seqCur.ok();
    seqCur.next() ) {
      // Every node starts as its own group, in row order, so every group is a contiguous run of
      // the row.
      NodeQueue group = new NodeQueue();
      group.add( seqCur.node() );
      groups.add( group );
    }
    
    NodeQueue curGroup;
    NodeQueue nextGroup;
    boolean moreGroups;
    ChainNode groupCur;
    
    do {
      moreGroups = false;
      groupCur = groups.firstCell();
      
      while ( groupCur != null ) {
        curGroup = (NodeQueue)groupCur.getInfo();
        groupCur = groupCur.next();
        if ( groupCur != null ) {
          nextGroup = (NodeQueue)groupCur.getInfo();
          
          // Only adjacent groups with no slack between them are merged.
          if ( canMerge( (Node)curGroup.last(), nextGroup.first() ) ) {
            // If the left group wants to move right at least as far as the right group, they would
            // collide, so they are merged and moved by their combined average. For example, +3
            // against −2 merges them.
            if ( averageOffset(curGroup.cursor(), direction) >=
              averageOffset(nextGroup.cursor(), direction) ) {
              moreGroups = true;
              
              curGroup.appendAll(nextGroup.cursor());
              
              // The loop continues with the group after the merged-in one; the merged group is
              // compared with its new right neighbour on the next pass of the do loop.
              groups.removeCell(groupCur);
              groupCur = groupCur.next();
            }
          }
        }
      }    
    } while ( moreGroups );
    
    groupTimer.toggle();
    
    return groups;
  }
  
  protected void setLayoutGraph( LayoutGraph g ) {
    layoutGraph = g;
  }
  /**
   * Returns the average offset that this node strives to together with
   * his neighbors
   */
  protected double weightedOffset( Node n, EdgeCursor connectedEdges ) {
    double average = 0.0;
    double weightSum = 0.0;

    connectedEdges.toFirst();
    while ( connectedEdges.ok() ) {
      Edge curEdge = connectedEdges.edge();
      double weight = edgeWeight( curEdge );
      weightSum += weight;
      average += weight * (layoutGraph.getCenterX( curEdge.opposite(n) ) - layoutGraph.getCenterX(n) );
      connectedEdges.next();
    }
    // A node with no edges has a zero sum, so returning here also avoids dividing zero by a zero
    // weightSum. For example, a neighbour at +10 with weight 1 and one at +4 with weight 2 give
    // (10+8)/3 = 6.
    if ( average == 0.0 ) {
      return 0.0;
    } else {
      return ( average / weightSum );
    }
  }
  protected boolean canMerge( Node first, Node second ) {
    // The nodes touch when the free space between them, minus EPSILON, is smaller than the
    // required gap.
    if ( rightNeighbor.get(first) == second) {
      return getTopBound(second) - getBottomBound(first) - EPSILON
       < neighborGap(first, false);
    }
    if ( leftNeighbor.get(first) == second ) {
      return getTopBound(first) - getBottomBound(second) - EPSILON 
      < neighborGap(first, true);
    }
    return false;
  }
  protected double clampOffset( Node n, double offset ) {
    clampTimer.toggle();
    
    // A zero offset is returned as it is, without looking up any neighbour.
    if ( offset != 0.0 ) {
      if ( offset < 0.0 ) {
        Node leftNeighbor = (Node)this.leftNeighbor.get(n);
        if ( leftNeighbor != null ) {
         // For example, a left neighbour with bottom bound 50, this node's top bound 65 and a gap
         // of 10 allow at most −5, so −8 becomes −5.
         offset = Math.max( offset,
             getBottomBound(leftNeighbor) - getTopBound(n)
             + neighborGap(n, true));
        }
      } else {
       Node rightNeighbor = (Node)this.rightNeighbor.get(n);
       if ( rightNeighbor != null ) {
         offset = Math.min( offset,
             getTopBound(rightNeighbor) - getBottomBound(n) 
             - neighborGap( n, false ));
       }
      }  
    }
    clampTimer.toggle();
    return offset;
  }
  protected double averageOffset( Cursor2 sequence, int direction ) {
    averageTimer.toggle();
    
    int len = 0;
    double offset = 0.0;
    Node curNode;
    sequence.toFirst();
    while( sequence.ok() ) {
      len++;
      curNode = (Node)sequence.current();
      // Direction −1 uses incoming edges and 0 uses all edges; every other value uses outgoing
      // edges.
      if ( direction == -1 ) {
        offset += weightedOffset( curNode, curNode.inEdges() );
      } else if ( direction == 0 ){
        offset += weightedOffset( curNode, curNode.edges() );
      } else {
        offset += weightedOffset( curNode, curNode.outEdges() );
      }
      sequence.next();
    }
    
    averageTimer.toggle();
    // The result is the plain mean of the nodes' weighted offsets, so every node counts equally,
    // whatever its number of edges.
    return ( offset / len );
  }
  protected void shiftNode( Node node, double offset ) {
    double newLoc = layoutGraph.getCenterX(node) + offset;
    
    if ( snapToGrid ) {
      // Rounds to the nearest multiple of the grid, e.g. 47 on a grid of 20 gives (int)(57/20) ×
      // 20 = 40; excluded nodes use the coarser gridSpacing.
      if (excludedNodes.get(node) == null ) {
        newLoc = ((int)((newLoc + gridNodeSpacing/2.0) / gridNodeSpacing)) 
        * gridNodeSpacing;
      } else {
        newLoc = ((int)((newLoc + gridSpacing/2.0) / gridSpacing)) 
        * gridSpacing;
      }
    }
    
    layoutGraph.setCenter( node, newLoc, layoutGraph.getCenterY(node) );
  }
  protected void shiftNodes( Cursor2 sequence, double offset ) {
    sequence.toFirst();
    while( sequence.ok() ) {
      shiftNode( (Node)sequence.current(), offset );
      sequence.next();
    }
  }
  
  protected double totalWeightedLength() {
    lengthTimer.toggle();
    
    double totalLength = 0.0;
    double diffLength;
    NodeCursor nc = layoutGraph.nodes();
    EdgeCursor ec;
    Edge curEdge;
    
    while( nc.ok() ) {
      // Because the edges are read from every node, each edge is reached from both of its
      // endpoints; the total is only compared with other totals of the same kind.
      ec = nc.node().edges();
      while ( ec.ok() ) {
        curEdge = (Edge)ec.edge();
        diffLength = Math.abs( layoutGraph.getCenterX( curEdge.source() ) -
           layoutGraph.getCenterX( curEdge.target() ) );
        totalLength += diffLength * edgeWeight( curEdge );
        ec.next();
      }
      nc.next();
    }
    
    lengthTimer.toggle();
    
    return totalLength;  
  }
  protected double edgeWeight( Edge e ) {
    // The weight depends only on how many endpoints are excluded: 1 for none, singleExcludedWeight
    // for one, bothExcludedWeight for two.
    if ( excludedNodes.get(e.source()) == null ) {
      if ( excludedNodes.get(e.target()) == null ) {
        return 1.0;
      } else {
        return 1.0 * singleExcludedWeight;
      }
    } else {
      if ( excludedNodes.get(e.target()) == null ) {
        return 1.0 * singleExcludedWeight;
      } else {
        return 1.0 * bothExcludedWeight;
      }
    }
  }
  protected double boundOffset( Node n, boolean left ) {
    if ( left ) {
      Node leftNeighbor = (Node)this.leftNeighbor.get(n);
      if ( leftNeighbor == null ) {
        // The open ends are the extreme double values, which alignRange checks for to detect that
        // a run has no neighbour on that side.
        return -Double.MAX_VALUE;
      } else {
        return getBottomBound(leftNeighbor)
        + neighborGap(n, true) + getLeftCenter(n);
      }
    } else {
      Node rightNeighbor = (Node)this.rightNeighbor.get(n);
      if ( rightNeighbor == null ) {
        return Double.MAX_VALUE;
      } else {
        return getTopBound(rightNeighbor)
        - neighborGap(n, false) - getRightCenter(n);
      }
    }
  }
  /**
   * The gap is 0 on a side with no neighbour; otherwise it is the node distance, unless both nodes
   * are excluded.
   */
  protected double neighborGap( Node n1, boolean left ) {
    Node n2;
    if ( left ) {
      if ( leftNeighbor.get(n1) == null ) return 0.0;
      n2 = (Node)leftNeighbor.get(n1);
    } else {
      if ( rightNeighbor.get(n1) == null ) return 0.0; 
      n2 = (Node)rightNeighbor.get(n1);
    }
    // excludedNodes maps an excluded node to an edge, and the gap between two excluded nodes
    // depends on whether their edges share an endpoint.
    Edge e1 = (Edge)excludedNodes.get(n1);
    Edge e2 = (Edge)excludedNodes.get(n2);
    if ( e1 != null && e2 != null ) {
      // excluded nodes whose edges share no target get the border distance
      if ( e1.target() != e2.source()
        && e1.target() != e2.target() ) {
        return getBorderDistance();
      }
      return getExtraSpacing();
    } else {
      return getNodeDistance();
    }
  }
  
  protected void initialSequencePositions( NodeQueue[] seqs ) {
    rowOffsetTimer.toggle();
    
    // layoutSequences runs first, and the positions below then overwrite the x coordinate of every
    // node in the sequences.
    layoutSequences(layoutGraph, seqs);
    
    Node curNode;
    Node lastNode;
    double offset;
    
    for ( int i = 0; i < seqs.length; i++ ) {
      offset = 0;
      lastNode = null;
      
      for ( NodeCursor nodes = seqs[i].nodes(); nodes.ok(); nodes.next() ) {
        curNode = nodes.node();
        
        // The neighbour links are set before neighborGap is called, so the gap to the left
        // neighbour is known; the first node in a row gets a gap of 0.
        if ( lastNode != null ) {
          rightNeighbor.set( lastNode, curNode );
          leftNeighbor.set( curNode, lastNode );
        }
        
        lastNode = curNode;
        // For example, with no margins and a node distance of 10, widths of 30 and 20 put the
        // centers at 15 and 30 + 10 + 10 = 50.
        offset += (layoutGraph.getSize(curNode).getWidth() / 2.0) 
          + getLeftMargin(curNode) + neighborGap(curNode, true );
        
        if ( snapToGrid ) {
          if (excludedNodes.get(curNode) == null ) {
            offset = ((int)((offset + gridNodeSpacing/2.0) / gridNodeSpacing)) 
            * gridNodeSpacing;
          } else {
            offset = ((int)((offset + gridSpacing/2.0) / gridSpacing)) 
            * gridSpacing;
          }
        }
        
        // Only x changes here, and y is kept; the right half of the node and its right margin are
        // then added, so the next node starts past this one.
        layoutGraph.setCenter( curNode, offset, layoutGraph.getCenterY(curNode) );
        
        offset += (layoutGraph.getSize(curNode).getWidth() / 2.0) 
          + getRightMargin(curNode);
      }
    }
    
    rowOffsetTimer.toggle();
    
  }
}
