package dalrarel.layout2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.PortConstraint;

/**
 * Routes the self-loop edges of a graph orthogonally through the
 * {@linkplain Channels channel} of their node.  Each edge is assigned to the
 * channel of its source node, the channels are laid out with
 * {@link Channels.Channel#layout()}, and the bends of each edge are derived
 * from the segments of its channel.
 */
class OrthogonalEdgeRouter {

  /**
   * The underlying graph.
   */
  private LayoutGraph graph;

  /**
   * The edges that should be routed.
   */
  private EdgeList edges;

  /**
   * The channel of each node.
   */
  private Map nodeInfo;

  /**
   * The channel router passed on construction.
   */
  private Channels channels;

  /**
   * The spacing between edge lines.
   */
  private double spacing = 20;

  /**
   * The comparator that orders the edges of a channel.
   */
  private Comparator comparator = new EdgeOrderComparator();


  /**
   * Constructs an edge router for all self-loops of the given graph.
   *
   * @param graph    The graph whose edges will be routed.
   * @param channels The channel router.
   */
  public OrthogonalEdgeRouter(LayoutGraph graph, Channels channels) {
    this.channels = channels;
    this.graph    = graph;
    this.edges    = new EdgeList();
    this.nodeInfo = new HashMap();
    // Only self-loops are collected, so every later method of this router acts only on them.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        edges.add(ec.edge());
      }
    }
  }

  /**
   * Sets the spacing between edge lines.
   *
   * @param spacing The new distance between lines.
   */
  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Determines whether there are any edges to be routed.
   */
  public boolean hasEdges() {
    return edges.size() > 0;
  }

  /**
   * Resets the path of every edge to be routed.
   */
  public void resetEdges() {
    for (ChainNode head = edges.firstCell(); head != null; head = head.next()) {
      graph.clearPath((Edge) head.getInfo());
    }
  }

  /**
   * Passes every edge to be routed to the graph and clears its path.
   */
  public void commitEdges() {
    for (ChainNode head = edges.firstCell(); head != null; head = head.next()) {
      commitPath((Edge) head.getInfo());
      graph.getEdgeLayoutOf(head.getInfo()).clear();
    }
  }

  /**
   * Passes the edge to the graph: an edge that was removed from the graph is put back.
   */
  private void commitPath(Edge e) {
    if (!graph.contains(e)) {
      graph.addEdge(e);
    }
  }

  /**
   * Releases all references held by this router.
   */
  public void dispose() {
    graph = null;
    edges = null;
    nodeInfo = null;
    channels = null;
  }

  /**
   * Returns the channel associated with a node, creating it on first use.
   */
  public Channels.Channel getNodeInfo(Node n) {
    Channels.Channel channel = (Channels.Channel) nodeInfo.get(n);
    if (channel == null) {
      channel = new Channels.Channel(graph.getNodeLayout(n));
      nodeInfo.put(n, channel);
    }
    return channel;
  }

  /**
   * Unlike getNodeInfo, this never creates a channel; routeAllEdges relies on it to skip nodes
   * that have none.
   */
  public boolean hasNodeInfo(Node n) {
    return nodeInfo.containsKey(n);
  }

  /**
   * Adds each edge to the channel of its source node and, for each end whose
   * port constraint is not free, to the segment used at that end.  Afterwards
   * the edges of the channel are sorted.
   */
  @SuppressWarnings("fallthrough")
  public void assignEdgesToChannels() {
    for (ChainNode head = edges.firstCell(); head != null; head = head.next()) {
      Edge e = (Edge) head.getInfo();

      // A self-loop's source is also its target, so the source's channel serves both ends.
      Channels.Channel channel = getNodeInfo(e.source());
      channel.edges.add(e);

      PortConstraint ps = getSourceDirection(e);
      PortConstraint pt = getTargetDirection(e);
      boolean sp = !ps.isUnset();
      boolean tp = !pt.isUnset();
      int s = Channels.rotate(ps.getDirection(), 2);
      int t = Channels.rotate(pt.getDirection(), 0);
      // mode is the number of quarter steps from s to t, modulo 4. Adding 4 keeps the difference
      // non-negative before masking, with s and t in 0..3 as the DIR_X lookups require. For
      // example, s=3 and t=1 give (4+1-3)&3 = 2. Mode 0 means s equals t, mode 2 that their DIR
      // steps are opposite, and modes 1 and 3 that they are perpendicular.
      int mode = (4 + t - s) & 0x3;
      // An end with a free port joins no segment; only the channel's edge list holds it.
      if (sp || tp) {
        if (sp) {
          // Mode 3 swaps the first and second segment roles of modes 1 and 2. computeNodeSegments
          // and routeAllEdges pick segments per mode the same way, and all three must stay in
          // step.
          switch (mode) {
            case 0:
              channel.segmentAt(s).edges.add(e);
              break;
            case 1:
            case 2:
              channel.firstSegment(s).edges.add(e);
              break;
            case 3:
              channel.secondSegment(s).edges.add(e);
          }
        }
        if (tp) {
          switch (mode) {
            case 0:
              channel.segmentAt(t).edges.add(e);
              break;
            case 1:
            case 2:
              channel.secondSegment(t).edges.add(e);
              break;
            case 3:
              channel.firstSegment(t).edges.add(e);
          }
        }
      }

      // Sorting runs after each append, so channel.edges is in comparator order when the loop
      // ends; routeAllEdges walks the edges in that order.
      channel.edges.sort(comparator);

    }
  }

  /**
   * Queries the segments used by each edge in the channel of the given node.
   */
  @SuppressWarnings("fallthrough")
  public void computeNodeSegments(Node n) {
    // getNodeInfo creates an empty channel for a node that has none, and routeAllEdges then also
    // visits that node.
    Channels.Channel channel = getNodeInfo(n);
    for (ChainNode head = channel.edges.firstCell(); head != null; head = head.next()) {
      Edge e = (Edge) head.getInfo();
      PortConstraint ps = getSourceDirection(e);
      PortConstraint pt = getTargetDirection(e);
      int s = Channels.rotate(ps.getDirection(), 2);
      int t = Channels.rotate(pt.getDirection(), 0);
      int mode = (4 + t - s) & 0x3;
      // For each mode this reads the same segments that routeAllEdges uses for the edge, and for
      // mode 2 also the same offset.
      switch (mode) {
        case 0:
          channel.segmentAt(s).length();
          break;
        case 3:
          channel.secondSegment(s).length();
          channel.firstSegment(t).length();
          break;
        case 2:
          channel.firstSegment(s).length();
          // (s + 1) & 3 is the side one quarter step after s, modulo 4; s=3 gives 0.
          channel.offset(((s + 1) & 0x3));
          channel.secondSegment(t).length();
          break;
        case 1:
          channel.firstSegment(s).length();
          channel.secondSegment(t).length();
      }
    }
  }

  /**
   * Lays out the channel of each node and adds the resulting bends to the path
   * of each of its edges.  Endpoints whose port constraint is not free are set
   * as relative points on their segment.
   */
  public void routeAllEdges() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Only nodes that already have a channel are routed, so assignEdgesToChannels must run
      // first.
      if (hasNodeInfo(n)) {
        Channels.Channel channel = getNodeInfo(n);
        // The bounds are set again before layout() so the segments are placed against the node's
        // bounds at routing time.
        channel.setNodeBounds(graph.getNodeLayout(n));
        channel.layout();
        Chain ch = new Chain();
        for (ChainNode head = channel.edges.firstCell(); head != null; head = head.next()) {

// handle ports


          Edge e = (Edge) head.getInfo();
          // ch is reused for every edge and must be emptied first.
          ch.clear();
          Corner dest = null, source = null;
          Corner ds=null, dt=null;
          PortConstraint ps = getSourceDirection(e);
          PortConstraint pt = getTargetDirection(e);
          int s = Channels.rotate(ps.getDirection(), 2);
          int t = Channels.rotate(pt.getDirection(), 0);
          int mode = (4 + t - s) & 0x3;
          // A fixed port is placed at its segment's coordinate and stored relative to the node.
          // The switch picks the segment exactly as assignEdgesToChannels did.
          if (!ps.isUnset()) {
            Channels.Segment a;
            switch (mode) {
              case 0:
                a = channel.segmentAt(s);
                source = a.pointAt(a.coordinate(), 0);
                break;
              case 1:
              case 2:
                a = channel.firstSegment(s);
                source = a.pointAt(a.coordinate(), 0);
                break;
              case 3:
                a = channel.secondSegment(s);
                source = a.pointAt(a.coordinate(), 0);
                break;
            }
            graph.setSourcePointAbs(e, source);
          } else {
            Corner sourceConnection = graph.getSourcePointAbs(e);
            // A free port keeps its own coordinate and takes the segment's position across it. An
            // odd s steps along x, so the segment's x is used.
            if ((s & 0x1) == 1) { // horizontal
              source = new Corner(channel.segmentAt(s).xPosition, sourceConnection.y);
            } else {
              source = new Corner(sourceConnection.x, channel.segmentAt(s).yPosition);
            }
          }
          if (!pt.isUnset()) {
            Channels.Segment a;
            switch (mode) {
              case 0:
                a = channel.segmentAt(t);
                dest = a.pointAt(a.coordinate(), 0);
                break;
              case 1:
              case 2:
                a = channel.secondSegment(t);
                dest = a.pointAt(a.coordinate(), 0);
                break;
              case 3:
                a = channel.firstSegment(t);
                dest = a.pointAt(a.coordinate(), 0);
                break;
            }
            graph.setTargetPointAbs(e, dest);
          } else {
            Corner targetConnection = graph.getTargetPointAbs(e);
            if ((t & 0x1) == 1) { // horizontal
              dest = new Corner(channel.segmentAt(t).xPosition, targetConnection.y);
            } else {
              dest = new Corner(targetConnection.x, channel.segmentAt(t).yPosition);
            }
          }


// handle data

          Channels.Segment a;
          double length;
          // ds and dt step out from the endpoints by each segment's length along the DIR step of
          // their side. With s=1, source (10,5) and length 20, ds is (30,5).
          switch (mode) {
            case 0:
              a = channel.segmentAt(s);
              length = a.length();
              a.setLength(length);
              ds = new Corner(source.x + DIR_X[s] * length, source.y + DIR_Y[s] * length);
              dt = new Corner(dest.x + DIR_X[t] * length, dest.y + DIR_Y[t] * length);
              break;
            case 1:
              length = channel.firstSegment(s).length();
              ds = new Corner(source.x + DIR_X[s] * length, source.y + DIR_Y[s] * length);
              length = channel.secondSegment(t).length();
              dt = new Corner(dest.x + DIR_X[t] * length, dest.y + DIR_Y[t] * length);
              // s and t are perpendicular here, so one corner joins ds and dt, keeping the
              // coordinate that ds's leg did not change.
              if ((s & 0x1) == 0) {
                ch.add(new Corner(dt.x, ds.y));
              } else {
                ch.add(new Corner(ds.x, dt.y));
              }
              break;
            case 2:
              int o = ((s + 1) & 0x3);
              length = channel.firstSegment(s).length();
              ds = new Corner(source.x + DIR_X[s] * length, source.y + DIR_Y[s] * length);
              length = channel.secondSegment(t).length();
              dt = new Corner(dest.x + DIR_X[t] * length, dest.y + DIR_Y[t] * length);
              // s and t are opposite here, so the path passes side o. Both corners lie on the line
              // at offset(o) of o's second segment.
              a = channel.secondSegment(o);
              length = channel.offset(o);
              if ((o & 0x1) == 0) { // horizontal
                double y = a.yAt(0, length);
                ch.add(new Corner(ds.x, y));
                ch.add(new Corner(dt.x, y));
              } else {
                double x = a.xAt(0, length);
                ch.add(new Corner(x, ds.y));
                ch.add(new Corner(x, dt.y));
              }
              break;
            case 3:
              length = channel.secondSegment(s).length();
              ds = new Corner(source.x + DIR_X[s] * length, source.y + DIR_Y[s] * length);
              length = channel.firstSegment(t).length();
              dt = new Corner(dest.x + DIR_X[t] * length, dest.y + DIR_Y[t] * length);
              if ((s & 0x1) == 0) {
                ch.add(new Corner(dt.x, ds.y));
              } else {
                ch.add(new Corner(ds.x, dt.y));
              }
              break;
          }
          // The finished order is ds, then the corners, then dt.
          ch.addFirst(ds);
          ch.add(dt);


          // set data

          EdgeLayout pl = graph.getEdgeLayout(e);
          // Each point is handed to the edge path in list order, from the source side to the
          // target side.
          for (ChainNode hd = ch.firstCell(); hd != null; hd = hd.next()) {
            Corner p = (Corner) hd.getInfo();
            pl.addPoint(p.x, p.y);
          }
        }
      }
    }
  }

  /**
   * Returns the source port constraint of an edge.  If none is set, it is
   * derived from the target port constraint.
   */
  PortConstraint getSourceDirection(Edge e) {
    PortConstraint ss = null;
    DataMap pc = graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
    if (pc != null) {
      ss = (PortConstraint) pc.get(e);
    }
    // When no source constraint is set, one is derived from the target's side. A fixed default is
    // used when the target map is absent or holds nothing set for e. This default differs from the
    // one in getTargetDirection, so an edge with no constraints still gets different ones at its
    // two ends.
    if (ss == null || ss.isUnset()) {
      pc = graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS);
      if (pc != null) {
        PortConstraint other = (PortConstraint) pc.get(e);
        if (other == null || other.isUnset()) {
          ss = PortConstraint.of((byte) 1);
        } else if (other.isAtWest()) {
          ss = PortConstraint.of((byte) 8);
        } else if (other.isAtNorth()) {
          ss = PortConstraint.of((byte) 1);
        } else if (other.isAtSouth()) {
          ss = PortConstraint.of((byte) 4);
        } else if (other.isAtEast()) {
          ss = PortConstraint.of((byte) 2);
        }
      } else {
        ss = PortConstraint.of((byte) 1);
      }
    }
    return ss;
  }

  /**
   * Returns the target port constraint of an edge.  If none is set, it is
   * derived from the source port constraint.
   */
  PortConstraint getTargetDirection(Edge e) {
    PortConstraint ts = null;
    DataMap pc = graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS);
    if (pc != null) {
      ts = (PortConstraint) pc.get(e);
    }
    // Mirrors getSourceDirection, with its own default.
    if (ts == null || ts.isUnset()) {
      pc = graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
      if (pc != null) {
        PortConstraint other = (PortConstraint) pc.get(e);
        if (other == null || other.isUnset()) {
          ts = PortConstraint.of((byte) 8);
        } else if (other.isAtWest()) {
          ts = PortConstraint.of((byte) 8);
        } else if (other.isAtNorth()) {
          ts = PortConstraint.of((byte) 1);
        } else if (other.isAtSouth()) {
          ts = PortConstraint.of((byte) 4);
        } else if (other.isAtEast()) {
          ts = PortConstraint.of((byte) 2);
        }
      } else {
        ts = PortConstraint.of((byte) 8);
      }
    }
    return ts;
  }


  public void setPenalty(double penalty) {
    this.penalty = penalty;
  }

  /**
   * The unit step for each side index is 0 (0,-1), 1 (1,0), 2 (0,1) and 3 (-1,0). Odd indices step
   * along x and even ones along y, which the (s & 1) tests rely on.
   */
  static final double DIR_X[] = {0, 1, 0, -1};
  static final double DIR_Y[] = {-1, 0, 1, 0};
  private double penalty;

  /**
   * Orders edges by the relation between their source and target directions.
   */
  final class EdgeOrderComparator implements Comparator {
    /**
     * Rank per mode: mode 2 sorts after modes 0, 1 and 3, which share rank 0.
     */
    int order[] = {0, 0, 1, 0};

    public int compare(Object o1, Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      PortConstraint ss1 = getSourceDirection(e1);
      PortConstraint ss2 = getSourceDirection(e2);
      PortConstraint tt1 = getTargetDirection(e1);
      PortConstraint tt2 = getTargetDirection(e2);
      int s1 = Channels.rotate(ss1.getDirection(), 2);
      int s2 = Channels.rotate(ss2.getDirection(), 2);
      int t1 = Channels.rotate(tt1.getDirection(), 0);
      int t2 = Channels.rotate(tt2.getDirection(), 0);

      int mode1 = (4 + t1 - s1) & 0x3;
      int mode2 = (4 + t2 - s2) & 0x3;

      // Two mode-2 edges sort by the smaller of s and t, in descending order, so a minimum of 1
      // comes before a minimum of 0.
      if (mode1 == 2 && mode2 == 2) {
        return -Math.min(s1, t1) + Math.min(s2, t2);
      }
      int a = order[mode1];
      int b = order[mode2];
      // Equal ranks fall back to s ascending; the subtractions stay small because every index is
      // in 0..3.
      if (a == b) {
        return s1 - s2;
      }
      return a - b;
    }
  }
}
