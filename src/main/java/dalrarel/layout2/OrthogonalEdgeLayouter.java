package dalrarel.layout2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dalrarel.core.base.Chain;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.LabelLayoutKeys;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortOffset;

/**
 * Inserts bend nodes into the edges between layers and places the port
 * offsets of the original edges on these bend nodes.
 */
class OrthogonalEdgeLayouter {

  private LayoutGraph graph;

  private NodeMap bendMap;

  private boolean enabled;

  private static Comparator forwardOrder = new EdgeComparator(false);

  private static Comparator reverseOrder = new EdgeComparator(true);

  private NodeMap indexMap;

  private NodeMap realEdgeMap;

  private DataMap portOrientation;

  private boolean ordered = false;

  /**
   * The original edges that routeEdges split by bend nodes; their port offsets are aligned by
   * alignSegments.
   */
  private Set splitEdges = new HashSet();

  /**
   * Creates a new OrthogonalEdgeLayouter instance
   * @param graph the graph instance to use with this layouter
   * @param indexMap map for the index of the layer a node belongs to
   * @param realEdgeMap map serving the real edge instance of a bend node
   * @param portOrientation tells for an edge whether its port offsets are
   *        placed in reverse order
   */
  public OrthogonalEdgeLayouter(LayoutGraph graph, NodeMap indexMap, NodeMap realEdgeMap,
      DataMap portOrientation) {
    this.graph = graph;
    this.indexMap = indexMap;
    this.realEdgeMap = realEdgeMap;
    this.portOrientation = portOrientation;
    // Ordering is on by default, overriding the field's initial value.
    this.ordered = true;
  }

  /**
   * Enables or disables this stage.
   * @param flag if <code>true</code> this stage is enabled
   */
  public void setEnabled(boolean flag) {
    enabled = flag;
  }

  /**
   * Returns true if the stage is active at the moment.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Inserts bend nodes between the layers and distributes the port offsets
   * on them.
   * @param nodes the node partitioning to look for special edges
   * @return the new partitioning
   */
  public NodeQueue[] routeEdges(NodeQueue[] nodes) {
    if ( !canRoute() ) {
      return nodes;
    }

    NodeMap nodeFilter = Markers.createNodeMap(graph);

    // position of each node within its layer
    int[] indices = new int[graph.nodeCount()];
    for (int i = 0; i < nodes.length; i++) {
      int j = 0;
      NodeCursor nc = nodes[i].nodes();
      while (nc.ok()) {
        indices[nc.node().index()] = j;
        nc.next();
        j++;
      }
    }

    // order the edges by the layer positions of their nodes
    LayerIndexOrder order0 = new LayerIndexOrder(indices, (byte) 0);
    LayerIndexOrder order1 = new LayerIndexOrder(indices, (byte) 1);
    graph.setComparators(order1, order0);

    Chain chain = new Chain(); // this list will hold the new partitioning
    Object[] layerType = new Object[nodes.length];
    // At most one bend layer follows each layer, so the list holds at most 2n - 1 entries.
    List markerList = new ArrayList(nodes.length * 2);

    for (int i = 0; i < nodes.length; i++) {
      layerType[i] = Markers.getMarker(nodes[i], nodeFilter);
      markerList.add(layerType[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      NodeQueue currNodeList = nodes[i];

      // currIdx is the chain position this layer gets at the next add. nextIdx is the position of
      // the bend layer that may be added right after it. Example: with three partitions already in
      // the chain, the layer gets 3 and its bend nodes 4.
      Integer currIdx = new Integer(chain.size());
      Integer nextIdx = new Integer(chain.size() + 1);

      chain.add(currNodeList);
      DataMap portOffsets = graph.getDataMap(LabelLayoutKeys.PORT_OFFSETS);

      ChainNode cell = currNodeList.firstCell();
      boolean nlFixed = false; // will hold true if this layer imposes an
                               // order on the adjacent bend nodes
      nlFixed |= !ordered;

      // now we check the current layer if it is a barrier,
      // i.e. contains nodes that impose a certain order on the adjacent
      // bend-nodes/node-segments.

      // for each node of the current nodelist
      while (cell != null && !nlFixed) {
        Node m = (Node) cell.getInfo();
        // note the position of each node to easily find the bend nodes
        // in its neighbourhood
        indexMap.set(m, currIdx);
        if (realEdgeMap.get(m) == null) { // we handle a real node, not a
                                          // dummy

          Edge edge = m.firstOutEdge();
          while (edge != null && !nlFixed) {
            Edge origEdge = (Edge) realEdgeMap.get(edge.target());
            PortOffset[] ports = null;
            if (origEdge == null) {
              ports = (PortOffset[]) portOffsets.get(edge);
            } else {
              ports = (PortOffset[]) portOffsets.get(origEdge);
            }
            if (ports != null && ports.length > 0) {
              // an edge with ports has to have a port or bend layer
              // along its chain of dummies
              if (!hasFixedNeighbor(edge, markerList)) {
                nlFixed = true;
                break;
              }
            }
            edge = edge.nextOutEdge();
          }

        }
        cell = cell.next();
      }

      // the remaining nodes of the layer get their index as well
      while (cell != null) {
        indexMap.set(cell.getInfo(), currIdx);
        cell = cell.next();
      }
      // now create a new bend node partition
      if (ordered && !nlFixed) {
        continue;
      }
      if (i >= nodes.length - 1) {
        continue; // we don't add bends on last layer
      }
      NodeQueue bendNodes = new NodeQueue();
      chain.add(bendNodes);
      // Inserting at chain.size() - 1 keeps markerList aligned with chain: entry n always holds
      // the marker of chain partition n, because the markers of the later original layers shift by
      // one. indexMap stores these chain positions, and markerList is looked up with them.
      markerList.add(chain.size() - 1, Markers.DUMMY);

      // split every outgoing edge of the layer's nodes by a bend node
      NodeCursor nc = currNodeList.nodes();
      while (nc.ok()) {
        Node node = nc.node();
        // The out-degree is read once, so the edges created and removed in the loop do not change
        // how many edges are split.
        int fan = node.outDegree();

        // iterate through all edges of this original node to create the bend
        // nodes.
        EdgeCursor ec = node.outEdges();
        while (fan > 0) {
          Edge edge = ec.edge();
          Node other = edge.target();

          Node mm = graph.createNode();
          nodeFilter.set(mm, Markers.DUMMY);
          // This 1 by 1 size is a placeholder; placeSegments resizes the bend nodes that receive
          // offsets.
          graph.setSize(mm, 1d, 1d);

          // split the bundling edge
          Edge e1 = graph.createEdge(node, mm);
          Edge e2 = graph.createEdge(mm, other);

          // maintain the path for layout
          graph.getEdgeLayoutOf(e1).setSourcePoint(
              graph.getEdgeLayoutOf(edge).getSourcePoint());
          graph.getEdgeLayoutOf(e2).setTargetPoint(
              graph.getEdgeLayoutOf(edge).getTargetPoint());

          // Every bend node of one chain maps to the same original edge. The mapping of a dummy
          // endpoint is passed on, and only an edge between two real nodes maps to itself.
          Object r = realEdgeMap.get(node);
          if (r == null) {
            r = realEdgeMap.get(other);
          }
          if (r == null) {
            r = edge;
          }

          realEdgeMap.set(mm, r);
          splitEdges.add(r);

          bendNodes.add(mm);
          indexMap.set(mm, nextIdx);
          graph.removeEdge(edge);
          ec.next();
          fan--;
        }
        nc.next();
      }
    }

    Node[] seqNodes = new Node[chain.size()]; // <- will hold
                                              // the ports

    bendMap = graph.createNodeMap();

    // this loop segments all edges whose original edge (i.e. with ports)
    // is still part of the set of bundling edges.
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();

      // Only the first piece of each split chain qualifies, so every chain is handled once.
      if (realEdgeMap.get(edge.source()) == null && // we only handle
                                                    // edges starting at a
                                                    // real node
          realEdgeMap.get(edge.target()) != null // and ending at a bend
                                                 // node
      ) {
        Edge origEdge = (Edge) realEdgeMap.get(edge.target()); // get edge hosting
                                                               // port segment
                                                               // info
        PortOffset[] ports = getSegments(origEdge); // get all port segments

        if (ports != null && ports.length > 0) {

          Edge currentEdge = edge;
          Node currentNode = null;
          int k = 0;
          // Bend nodes created here have exactly one outgoing edge each, so firstOutEdge follows
          // the chain until it reaches a real node.
          while (realEdgeMap.get(currentEdge.target()) != null) {
            currentNode = currentEdge.target();

            Object markerType = markerList.get(indexMap.getInt(currentNode));

            if (markerType == Markers.DUMMY ||
                markerType == Markers.BEND ||
                markerType == Markers.PORT
                ) {
              // seqNodes is reused for every chain, but only its first k entries are read below,
              // so entries left from an earlier chain do no harm. A chain has at most one node per
              // partition, so chain.size() entries are enough.
              seqNodes[k++] = currentNode;
            }
            currentEdge = currentNode.firstOutEdge(); // one edge at a time
          }
          // now we have all node segments
          // ok, divide the port on to the node segments
          Node dividingNode = null;
          for (int i = 0; i < ports.length; i++) {
            // The low three bits pick the bend node. 0 and 4 take the middle one (k = 3 gives
            // index 1). 1 and 2 take the two ends, swapped when portOrientation is set for the
            // edge. Any other value takes the first.
            switch (ports[i].getPlacement() & 0x07) {
              case 0:
              case 4:
                dividingNode = seqNodes[k / 2];
                break;
              case 1:
                dividingNode = seqNodes[portOrientation.getBool(
                    origEdge) ? k - 1 : 0];
                break;
              case 2:
                dividingNode = seqNodes[portOrientation.getBool(
                    origEdge) ? 0 : k - 1];
                break;
              default:
                dividingNode = seqNodes[0];
                break;
            }
            addSegment(dividingNode, ports[i]);
          }
        }
      }
      ec.next();
    }

    // now place the segments attached to bend-nodes
    placeSegments();

    return (NodeQueue[]) chain.toArray(new NodeQueue[chain.size()]);
  }

  private void addSegment(Node node, PortOffset segment) {
    Chain ports = (Chain) bendMap.get(node);
    if (ports == null) {
      ports = new Chain();
      bendMap.set(node, ports);
    }
    ports.add(segment);
  }

  double maxSegmentWidth(List l) {
    // Starting at 0 means an empty list gives 0 and negative widths are ignored.
    double result = 0d;

    for (int i = 0; i < l.size(); i++) {
      PortOffset eo = (PortOffset) l.get(i);
      result = Math.max(eo.getWidth(), result);
    }
    return result;
  }

  private void placeSegments() {

    List top = new ArrayList(5);
    List reversedTop = new ArrayList(5);
    List bottom = new ArrayList(5);


    // place the port offsets on their bend nodes
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();

      Chain ports = (Chain) bendMap.get(node);
      if (ports != null) {
        PortOffset[] segments = (PortOffset[]) ports.toArray(
            new PortOffset[ports.size()]);
        Edge origEdge = (Edge) realEdgeMap.get(node);

        if (origEdge == null) {
          throw new IllegalStateException(
              "realEdge == null: Can't be!!!");
        }
        double leftWidth = 0d;
        double rightWidth = 0d;
        double middleWidth = 0d;
        for (int i = 0; i < segments.length; i++) {
          PortOffset segment = segments[i];
          // Bits 0x38 select the side: 16 and 32 are measured on their own, and every other value
          // counts as middle.
          int t = segment.getPlacement() & 0x38;
          if (t == 16) {
            leftWidth = Math.max(leftWidth, segment.getWidth());
          } else if (t == 32) {
            rightWidth = Math.max(rightWidth, segment.getWidth());
          } else {
            middleWidth = Math.max(middleWidth, segment.getWidth());
          }
        }
        // some slight corrections
        if (middleWidth > leftWidth * 2d) {
          leftWidth = middleWidth / 2d;
        }
        if (middleWidth > rightWidth * 2d) {
          rightWidth = middleWidth / 2d;
        }
        double centerOffset = 0d;


        // check for specific direction
        byte[] dir = new byte[] {1, 4, 0, 2};

        for (int i = 0; i < dir.length; i++) {
          top.clear();
          reversedTop.clear();
          bottom.clear();
          for (int j = 0; j < segments.length; j++) {
            PortOffset segment = segments[j];
            if ((segment.getPlacement() & 0x07) == dir[i]) {
              switch (segment.getPlacement() & 0x38) {
                case 16:
                  top.add(segment);
                  break;
                case 32:
                  reversedTop.add(segment);
                  break;
                default:
                  bottom.add(segment);
              }
            }

          }
          double topOffset = centerOffset;
          double reversedTopOffset = centerOffset;
          for (int j = 0; j < top.size(); j++) {
            PortOffset segment = (PortOffset) top.get(j);
            // Group 16 starts at the edge line x = rightWidth, group 32 ends there, and the middle
            // group is centered on it. Groups 16 and 32 share rows, and the middle group starts
            // below the taller of the two. Example: two group 16 offsets of height 5 beside one
            // group 32 offset of height 8 start the middle group at 10, and a middle offset of
            // height 6 ends at 16.
            segment.setLocation(rightWidth, topOffset);
            topOffset += segment.getHeight();
          }
          for (int j = 0; j < reversedTop.size(); j++) {
            PortOffset segment = (PortOffset) reversedTop.get(j);
            segment.setLocation(rightWidth - segment.getWidth(),
                reversedTopOffset);
            reversedTopOffset += segment.getHeight();
          }
          // compute new centeroffset (maximum of top/reversed top)
          centerOffset = Math.max(topOffset, reversedTopOffset);

          double bottomOffset = centerOffset;
          for (int j = 0; j < bottom.size(); j++) {
            PortOffset segment = (PortOffset) bottom.get(j);
            segment.setLocation(rightWidth - segment.getWidth() / 2d,
                bottomOffset);
            bottomOffset += segment.getHeight();
          }
          centerOffset = bottomOffset;

        }
        // The node becomes as tall as the whole stack.
        graph.setSize(node, leftWidth + rightWidth, centerOffset);
        // shift bend node
        Corner location = new Corner(-(leftWidth + rightWidth) / 2d +
                                   rightWidth,
                                   -centerOffset / 2);
        graph.setTargetPoint(node.firstInEdge(), location);
        location = new Corner(
            -(leftWidth + rightWidth) / 2d + rightWidth,
            centerOffset / 2);
        graph.setSourcePoint(node.firstOutEdge(), location);

        // Mirrors the stack vertically. With a stack height of 16, an offset of height 6 at y 10
        // moves to 0.
        if (portOrientation.getBool(origEdge)) {
          for (int i = 0; i < segments.length; i++) {
            PortOffset segment = segments[i];
            segment.setLocation(segment.getX(), centerOffset -
                          segment.getHeight() - segment.getY());
          }
        }
      }
      nc.next();
    }
  }

  /**
   * Retrieves the port-segments for the given edge.
   * @param edge the edge to get portSegment info for.
   * @return the array of PortOffset information.
   */
  public PortOffset[] getSegments(Edge edge) {
    DataMap portOffsets = graph.getDataMap(LabelLayoutKeys.PORT_OFFSETS);
    // Returns null when no offsets are registered at all, or none for this edge.
    if (portOffsets == null) {
      return null;
    }
    PortOffset[] segments = (PortOffset[]) portOffsets.get(edge);
    return segments;
  }

  private PortOffset[] segmentsOf(Node node) {
    // look for PortOffsets to apply.
    Chain ports = (Chain) bendMap.get(node);
    if (ports != null) {
      PortOffset[] segments = (PortOffset[]) ports.toArray(
          new PortOffset[ports.size()]);
      return segments;
    }
    return null;
  }

  /**
   * Tells if we can currently route something.
   * @return true if the stage is enabled and port offsets are registered.
   */
  private boolean canRoute() {
    if ( !isEnabled()) {
      return false;
    }

    DataMap portOffsets = graph.getDataMap(LabelLayoutKeys.PORT_OFFSETS);
    if (portOffsets == null) {
      return false;
    }

    return true;
  }

  /**
   * Moves the port offsets by the location of their bend nodes and aligns
   * them along the edges.
   * @param orthoEdgesSorted the edges whose port offsets are aligned first
   */
  public void applyPositions(EdgeList orthoEdgesSorted) {
    if ( !canRoute()) {
      return;
    }


    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      PortOffset[] segments = segmentsOf(node);
      if (segments != null) {
        if ((Edge) realEdgeMap.get(node) == null) {
          throw new IllegalStateException(
              "realEdge == null: Can't be!!!");
        }

        NodeBox b = graph.getNodeLayout(node);

        double rx = b.getX();
        double ry = b.getY();
        double width = b.getWidth();
        double height = b.getHeight();


        for (int i = 0; i < segments.length; i++) {
          double x, y;
          x = segments[i].getX();
          y = segments[i].getY();
          // Offsets were placed relative to their bend node's box; adding its corner makes them
          // absolute. The alignment below runs afterwards and may replace these locations for the
          // edges it reaches.
          segments[i].setLocation(x + rx, y + ry);
        }
      }
      nc.next();
    }
    // reposition PortOffset values
    alignGraphSegments(orthoEdgesSorted);
    alignSegments();

    // bendMap is disposed here, so this must run once, after routeEdges.
    graph.disposeNodeMap(bendMap);
  }

  /**
   * Aligns the port offsets of the edges of the graph that were split by bend nodes.
   */
  public void alignSegments() {

    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      if (splitEdges.contains(ec.edge())) {
        Edge edge = ec.edge();
        PortOffset[] offsets = getSegments(edge);

        if (offsets != null) {

          // Arrays.sort is stable, so offsets that compare equal keep their given order. After
          // sorting, direction 1 comes first and direction 2 last, which the two spreads below
          // rely on.
          Arrays.sort(offsets, forwardOrder);

          Chain chain = graph.getPointList(edge);
          Corner[] clonedPts = (Corner[]) chain.toArray(new Corner[chain.size()]);
          // The point list must not be empty. The first horizontal piece from the start takes the
          // leading offsets, and the first horizontal piece from the end takes the trailing ones.
          // Heights are compared exactly.
          Corner prevPoint = clonedPts[0];
          int i = 1;
          for (i = 1; i < clonedPts.length; i++) {

            Corner nextPoint = clonedPts[i];
            if (prevPoint.getY() == nextPoint.getY()) {
              spreadSegments(prevPoint, nextPoint, offsets, true);
              break;
            }
            prevPoint = nextPoint;
          }
          if (i >= clonedPts.length) {
          }

          prevPoint = clonedPts[clonedPts.length - 1];
          for (i = clonedPts.length - 2; i >= 0; i--) {
            Corner nextPoint = clonedPts[i];
            if (prevPoint.getY() == nextPoint.getY()) {
              spreadSegments(prevPoint, nextPoint, offsets, false);
              break;
            }
            prevPoint = nextPoint;
          }

        }
      }
      ec.next();
    }
  }
  /**
   * Aligns the port offsets of the given edges.
   */
  public void alignGraphSegments(EdgeList orthoEdgesSorted) {
    EdgeCursor ec = orthoEdgesSorted.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      PortOffset[] offsets = getSegments(edge);
      if (offsets != null) {
        Arrays.sort(offsets, forwardOrder);

        Chain chain = graph.getPointList(edge);

        Corner[] clonedPts = (Corner[]) chain.toArray(new Corner[chain.
            size()]);
        Corner prevPoint = clonedPts[0];
        int i = 1;
        for (i = 1; i < clonedPts.length; i++) {
          Corner nextPoint = clonedPts[i];

          // look for the first horizontal segment
          if (prevPoint.getY() == nextPoint.getY()) {
            spreadSegments(prevPoint, nextPoint, offsets, true);
            break;
          }
          prevPoint = nextPoint;
        }
        if (i >= clonedPts.length) {
        }

        prevPoint = clonedPts[clonedPts.length - 1];
        for (i = clonedPts.length - 2; i >= 0; i--) {
          Corner nextPoint = clonedPts[i];
          if (prevPoint.getY() == nextPoint.getY()) {
            spreadSegments(prevPoint, nextPoint, offsets, false);
            break;
          }
          prevPoint = nextPoint;
        }

      }
      ec.next();
    }
  }

  private static class EdgeComparator implements Comparator {
    boolean ascending;

    EdgeComparator(boolean reverse) {
      ascending = reverse;
    }

    /**
     * With reverse set, the operands are swapped, which inverts the order. Direction 1 sorts
     * first, direction 2 last, and all other directions tie. Within one direction, group 16
     * precedes 32, which precedes the rest.
     */
    public int compare(Object o1, Object o2) {
      int k1, k2;

      if (ascending) {
        k2 = ((PortOffset) o1).getPlacement();
        k1 = ((PortOffset) o2).getPlacement();
      } else {
        k1 = ((PortOffset) o1).getPlacement();
        k2 = ((PortOffset) o2).getPlacement();
      }
      int sgroup1 = k1 & 0x38;
      int sgroup2 = k2 & 0x38;
      int direction1 = k1 & 0x07;
      int direction2 = k2 & 0x07;
      if (direction1 == direction2) {
        if (sgroup1 == sgroup2) {
          return 0;
        } else {
          if (sgroup1 == 16) {
            return -1;
          }
          if (sgroup2 == 16) {
            return 1;
          }
          if (sgroup1 == 32) {
            return -1;
          }
          if (sgroup2 == 32) {
            return 1;
          }
          return 0;
        }
      }
      if (direction1 == 1 && direction2 != 1) {
        return -1;
      }
      if (direction1 == 2 && direction2 != 2) {
        return 1;
      }
      if (direction2 == 1 && direction1 != 1) {
        return 1;
      }
      if (direction2 == 2 && direction1 != 2) {
        return -1;
      }
      return 0;
    }
  };

  void spreadSegments(Corner p1, Corner p2,
                              PortOffset[] offsets,
                              boolean forward) {
    boolean ascending = p1.getX() < p2.getX();
    if (ascending) {
      if (forward) {
        // Offsets start 10 units past p1 with 10 units between them and are centered on the line's
        // y. Example: p1.x 100 and widths 20 and 30 give x 110 and 140.
        double ox = p1.getX() + 10d;
        double oy = p1.getY();
        for (int i = 0; i < offsets.length; i++) {
          PortOffset eo = offsets[i];
          // This compares the whole placement, not only the direction bits, so only a value of
          // exactly 2 stops the forward run and feeds the backward one.
          if (eo.getPlacement() == 2) {
            break;
          }
          eo.setLocation(ox, oy - eo.getHeight() / 2d);
          ox += eo.getWidth() + 10d;
        }
      } else {
        double ox = p1.getX() + 10d;
        double oy = p1.getY();
        for (int i = offsets.length - 1; i >= 0; i--) {
          PortOffset eo = offsets[i];
          if (eo.getPlacement() != 2) {
            break;
          }
          eo.reverse();
          eo.setLocation(ox, oy - eo.getHeight() / 2d);
          ox += eo.getWidth() + 10d;
        }
      }
    } else {
      if (forward) {
        // Running leftwards, each offset ends at ox. Example: p1.x 100 and widths 20 and 30 give x
        // 70 and 30.
        double ox = p1.getX() - 10d;
        double oy = p1.getY();
        for (int i = 0; i < offsets.length; i++) {
          PortOffset eo = offsets[i];
          if (eo.getPlacement() == 2) {
            break;
          }
          eo.setLocation(ox - eo.getWidth(), oy - eo.getHeight() / 2d);
          ox -= eo.getWidth() + 10d;
        }
      } else {
        double ox = p1.getX() - 10d;
        double oy = p1.getY();
        for (int i = offsets.length - 1; i >= 0; i--) {
          PortOffset eo = offsets[i];
          if (eo.getPlacement() != 2) {
            break;
          }
          eo.setLocation(ox - eo.getWidth(), oy - eo.getHeight() / 2d);
          ox -= eo.getWidth() + 10d;
        }
      }
    }
  }

  private boolean hasFixedNeighbor(Edge original, List markerList) {

    // walk backwards along the chain of dummy nodes
    Edge neighbor = original;
    int offset = indexMap.getInt(neighbor.source());
    // Walks upstream while the source is a bend node, checking the marker of each source's
    // partition.
    while (realEdgeMap.get(neighbor.source()) != null) {
      if (markerList.get(offset) == Markers.PORT ||
          markerList.get(offset) == Markers.BEND
          ) {
        return true;
      }
      neighbor = neighbor.source().firstInEdge();
      offset--;
    }

    // walk forwards along the chain of dummy nodes
    neighbor = original;
    // Starts at the partition after the source and checks the marker of each dummy target's
    // partition in turn.
    offset = indexMap.getInt(neighbor.source()) + 1;
    while (realEdgeMap.get(neighbor.target()) != null) {
      neighbor = neighbor.target().firstOutEdge();
      if (markerList.get(offset) == Markers.PORT ||
          markerList.get(offset) == Markers.BEND
          ) {
        return true;
      }
      offset = offset + 1;
    }
    return false;
  }

  /**
   * After this, every method that touches the graph fails.
   */
  public void release() {
    this.portOrientation = null;
    this.realEdgeMap = null;
    this.bendMap = null;
    this.indexMap = null;
    this.graph = null;
  }

  /**
   *
   * @return true if bend nodes are only inserted after layers that impose
   *         an order
   */
  public boolean isOrdered() {
    return ordered;
  }

  /**
   * Sets whether bend nodes are only inserted after layers that impose an
   * order. With <code>false</code> they are inserted after every layer but
   * the last.
   * @param ordered
   */
  public void setOrdered(boolean ordered) {
    this.ordered = ordered;
  }
}
