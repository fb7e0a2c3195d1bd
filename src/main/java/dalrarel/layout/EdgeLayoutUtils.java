package dalrarel.layout;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.Polyline;
import dalrarel.hull.Line;
import dalrarel.hull.Vector2D;

/**
 * This class provides a number of static methods for manipulating edges and
 * positions in a LayoutGraph.
 */
public class EdgeLayoutUtils
{
  /** Aligns the rectangles of each row at the start of the row */
  public static final int ALIGN_START = 1;

  /** Aligns the rectangles of each row at the end of the row */
  public static final int ALIGN_END = 2;

  /** Spreads the rectangles of each row over the whole width, justifying the row */
  public static final int ALIGN_JUSTIFY = 3;

  /** Centers the rectangles of each row */
  public static final int ALIGN_CENTER = 4;

  /** Half a step, used for rounding and for centering parallel edges */
  private static final double HALF_STEP = 0.5;

  /** An empty path prototype */
  private static final Polyline EMPTY_PATH = new Polyline();

  /** The origin prototype object */
  private static final Corner ORIGIN = Corner.ZERO;

  /**
   * Returns the distance between two nodes
   * 
   * @param graph The graph to use
   * @param source The source node
   * @param target The target node
   * @return The distance between the coordinates of the source node and the
   *         coordinates of the target node.
   */
  public static double distanceBetweenNodes(LayoutGraph graph, Node source, Node target)
  {
    return Corner.distance(graph.getX(source), graph.getY(source), graph.getX(target),
        graph.getY(target));
  }

  /**
   * Calculates the length of an edge path through all of its bend points, from
   * one end point to the other.
   * 
   * @param graph the LayoutGraph
   * @param edge the edge to calculate the path length of
   * @return the path length of edge
   */
  public static double pathLength(LayoutGraph graph, Edge edge)
  {

    // The walk runs from the source point through the bends in stored order to the target point.
    Corner temp = graph.getSourcePointAbs(edge);
    double x = temp.x;
    double y = temp.y;

    double pathLength = 0;
    EdgeLayout edgeLayout = graph.getEdgeLayout(edge);

    for (int i = 0; i < edgeLayout.pointCount(); i++)
    {
      temp = edgeLayout.getPoint(i);

      double tmpX = temp.x;
      double tmpY = temp.y;

      pathLength += Corner.distance(x, y, tmpX, tmpY);

      x = tmpX;
      y = tmpY;
    }
    temp = graph.getTargetPointAbs(edge);

    pathLength += Corner.distance(x, y, temp.x, temp.y);
    return pathLength;
  }

  /**
   * Reverses the path, including source point and target point.
   * 
   * @param edgeLayout Path to reverse.
   */
  public static void reversePath(EdgeLayout edgeLayout)
  {
    // Bends are collected in reverse before clearing, because clear would otherwise discard
    // the points still to be read.
    if (edgeLayout.pointCount() > 0)
    {
      List list = new ArrayList(edgeLayout.pointCount());
      for (int i = edgeLayout.pointCount() - 1; i >= 0; --i)
      {
        list.add(edgeLayout.getPoint(i));
      }
      edgeLayout.clear();
      for (int i = 0; i < list.size(); ++i)
      {
        Corner m = (Corner) list.get(i);
        edgeLayout.addPoint(m.getX(), m.getY());
      }
    }
    // The end points are swapped even when there are no bends.
    Corner tmp = edgeLayout.getSourcePoint();
    edgeLayout.setSourcePoint(edgeLayout.getTargetPoint());
    edgeLayout.setTargetPoint(tmp);
  }

  /**
   * Resets the source and target anchors and the paths of all edges.
   * 
   * @param graph
   */
  public static void resetAllEdges(LayoutGraph graph)
  {
    resetEdgeStyles(graph, true);
  }

  /**
   * Removes all bends from all edges in this graph.
   * 
   * @param reset if true, the source and target anchors are reset as well.
   * @see #resetEdgeStyle(LayoutGraph, Edge)
   */
  public static void resetEdgeStyles(LayoutGraph graph, boolean reset)
  {
    if (reset)
    {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        graph.setSourcePoint(e, ORIGIN);
        graph.setTargetPoint(e, ORIGIN);
        graph.setPath(e, EMPTY_PATH);
      }
    } else
    {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        graph.setPath(ec.edge(), EMPTY_PATH);
      }
    }
  }

  /**
   * Resets the path of a single edge in the graph. The bends are removed and the
   * anchors are reset, as in resetAllEdges().
   * 
   * @param graph The graph to use
   * @param edge The edge to reset
   * @see #resetAllEdges(LayoutGraph)
   */
  public static void resetEdgeStyle(LayoutGraph graph, Edge edge)
  {
    graph.setSourcePoint(edge, ORIGIN);
    graph.setTargetPoint(edge, ORIGIN);
    graph.setPath(edge, EMPTY_PATH);
  }

  /**
   * Removes redundant bend points from all edges (e.g. same point twice).
   * 
   * @param graph The graph to use
   */
  public static void removeAllRedundantBends(LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      removeRedundantBends(graph, ec.edge());
    }
  }

  /**
   * Removes redundant bend points from the Chain of an edge
   * 
   * @param graph The graph to use.
   * @param edge The edge who's bends to remove.
   */
  public static void removeRedundantBends(LayoutGraph graph, Edge edge)
  {
    EdgeLayout layout = graph.getEdgeLayout(edge);

    boolean redundant = false;

    Corner currentPoint;
    // The bends are first scanned for a duplicate of their predecessor, starting from the source
    // point. The chain is rewritten only when such a duplicate exists or the last bend equals the
    // target point.
    Corner previousPoint = graph.getSourcePointAbs(edge);

    if (layout.pointCount() > 0)
    {
      for (int i = 0; i < layout.pointCount(); i++)
      {
        currentPoint = layout.getPoint(i);

        if (previousPoint.equals(currentPoint))
        {
          redundant = true;
          break;
        }
        previousPoint = currentPoint;
      }
      if (redundant || previousPoint.equals(graph.getTargetPointAbs(edge)))
      {
        Chain path = graph.getPointList(edge);
        Corner last = (Corner) path.firstCell().getInfo();
        ChainNode cn = path.firstCell().next();
        while (cn != null)
        {
          Corner m = (Corner) cn.getInfo();
          // last is moved forward even after a removal, so a run of equal points shrinks to one.
          // Removing a node while iterating relies on cn.next() staying valid afterwards.
          if (m.equals(last))
          {
            path.removeCell(cn);
          }
          last = m;
          cn = cn.next();
        }
        graph.setPath(edge, path);
      }
    }
  }

  /**
   * Moves the bendpoints of a single edge by a given offset
   * 
   * @param graph The graph to use.
   * @param e The edge to move.
   * @param offsetX The offset in x direction.
   * @param offsetY The offset in y direction.
   */
  public static void moveEdgeBends(LayoutGraph graph, Edge e, double offsetX, double offsetY)
  {
    EdgeLayout layout = graph.getEdgeLayout(e);

    // Moving points in place keeps their number and order, so going backwards does not change the
    // result.
    for (int i = layout.pointCount() - 1; i >= 0; i--)
    {
      Corner m = layout.getPoint(i);
      layout.setPoint(i, m.x + offsetX, m.y + offsetY);
    }
  }

  /**
   * Additively move the bends of the edges of an edge cursor by a given x/y
   * offset.
   * 
   * @param graph The graph containing the edges.
   * @param edges An edgeCursor on the edges.
   * @param x The offset in X direction.
   * @param y The offset in Y direction.
   */
  public static void moveBendsOfEdges(LayoutGraph graph, EdgeCursor edges, double x, double y)
  {
    while (edges.ok())
    {
      Edge edge = edges.edge();

      EdgeLayout layout = graph.getEdgeLayout(edge);

      for (int i = layout.pointCount() - 1; i >= 0; i--)
      {
        Corner m = layout.getPoint(i);
        layout.setPoint(i, m.x + x, m.y + y);
      }
      edges.next();
    }
  }

  /**
   * Additively move a node by a given offset
   * 
   * @param graph The graph containing the nodes.
   * @param v The node to move.
   * @param x The offset in X direction.
   * @param y The offset in Y direction.
   */
  public static void moveNode(LayoutGraph graph, Node v, double x, double y)
  {
    NodeBox box = graph.getNodeLayout(v);
    box.setLocation(box.getX() + x, box.getY() + y);
  }

  /**
   * Additively move the nodes of a node cursor by a given x/y offset.
   * 
   * @param graph The graph containing the nodes.
   * @param nodes A node cursor on the nodes.
   * @param x The offset in X direction.
   * @param y The offset in Y direction.
   */
  public static void moveNodes(LayoutGraph graph, NodeCursor nodes, double x, double y)
  {
    while (nodes.ok())
    {
      NodeBox box = graph.getNodeLayout(nodes.node());
      box.setLocation(box.getX() + x, box.getY() + y);
      nodes.next();
    }
  }

  /**
   * Additively move edges and their source and target node of an edge cursor by a
   * given x/y offset. Each end node is moved only once.
   * 
   * @param graph The graph containing the edges.
   * @param edges An edgeCursor on the edges.
   * @param x The offset in X direction.
   * @param y The offset in Y direction.
   */
  public static void moveEdgesAndEndpoints(LayoutGraph graph, EdgeCursor edges, double x, double y)
  {
    // A node shared by several edges is moved only once, because the set removes duplicates.
    Set nodes = new HashSet();

    while (edges.ok())
    {
      Edge e = edges.edge();
      nodes.add(e.source());
      nodes.add(e.target());
      moveEdgeBends(graph, e, x, y);
      edges.next();
    }
    for (Iterator it = nodes.iterator(); it.hasNext();)
    {
      moveNode(graph, (Node) it.next(), x, y);
    }
  }

  /**
   * Additively move nodes of a node cursor and the edges between them by a given
   * x/y offset.
   * 
   * @param graph The graph containing the nodes.
   * @param nodes An nodeCursor on the nodes.
   * @param x The offset in X direction.
   * @param y The offset in Y direction.
   * @see #moveNodes(LayoutGraph, NodeCursor, double, double)
   */
  public static void moveNodesAndInternalEdges(LayoutGraph graph, NodeCursor nodes, double x,
      double y)
  {
    Set npr = new HashSet();
    while (nodes.ok())
    {
      moveNode(graph, nodes.node(), x, y);
      npr.add(nodes.node());
      nodes.next();
    }
    // Only edges with both ends among the moved nodes get their bends shifted. Edges into the rest
    // of the graph keep their bends.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      if (npr.contains(e.source()) && npr.contains(e.target()))
      {
        moveEdgeBends(graph, e, x, y);
      }
    }
  }

  /**
   * Calculates the bounding box of the given cursors for edges and nodes.
   * 
   * @param graph The graph containing the cursors elements.
   * @param nodes An nodeCursor on the nodes to add.
   * @param edges An edgeCursor on the edges to add.
   * @return A rectangle2D.Double containing coordinates, width and height in world
   *         coordinates.
   * @see #boundsOfNodes(LayoutGraph, NodeCursor)
   * @see #boundsOfEdges(LayoutGraph, EdgeCursor)
   */
  public static Rectangle2D boundsOfNodesAndEdges(LayoutGraph graph, NodeCursor nodes,
      EdgeCursor edges)
  {
    Rectangle2D vR2dN = boundsOfNodes(graph, nodes);
    Rectangle2D vR2dE = boundsOfEdges(graph, edges);

    // A negative width marks an empty cursor from boundsOf*, so only the other box counts.
    if (vR2dN.getWidth() < 0)
    {
      return vR2dE;
    }
    if (vR2dE.getWidth() < 0)
    {
      return vR2dN;
    }

    vR2dN.add(vR2dE);
    return vR2dN;
  }

  /**
   * Calculates the bounding box of the given node cursor.
   * 
   * @param graph The graph containing the nodes.
   * @param nodes An node cursor on the nodes to add.
   * @return A rectangle2D.Double containing coordinates, width and height in world
   *         coordinates.
   */
  public static Rectangle2D boundsOfNodes(LayoutGraph graph, NodeCursor nodes)
  {
    if (!nodes.ok())
    {
      // Width -1 is the empty-box marker that boundsOfNodesAndEdges checks for. A real box never
      // has negative width.
      return new Rectangle2D.Double(0, 0, -1, -1);
    }

    // node count greater zero.
    double x = Double.MAX_VALUE;
    double y = Double.MAX_VALUE;
    double xmax = -Double.MAX_VALUE;
    double ymax = -Double.MAX_VALUE;

    while (nodes.ok())
    {

      NodeBox box = graph.getNodeLayout(nodes.node());

      x = Math.min(x, box.getX());
      y = Math.min(y, box.getY());
      xmax = Math.max(xmax, box.getX() + box.getWidth());
      ymax = Math.max(ymax, box.getY() + box.getHeight());

      nodes.next();
    }
    return new Rectangle2D.Double(x, y, (xmax - x), (ymax - y));
  }

  /**
   * Calculates the bounding box of the given edge cursor.
   * 
   * @param graph The graph containing the edges.
   * @param edges An edgeCursor on the edges to add.
   * @return A rectangle2D.Double containing coordinates, width and height in world
   *         coordinates.
   */
  public static Rectangle2D boundsOfEdges(LayoutGraph graph, EdgeCursor edges)
  {
    if (!edges.ok())
    {
      return new Rectangle2D.Double(0, 0, -1, -1);
    }

    // Starts from an actual point instead of infinite extremes, so a bbox with only the first edge
    // is already valid.
    Corner m = graph.getTargetPointAbs(edges.edge());
    double x = m.x;
    double y = m.y;
    double xmax = m.x;
    double ymax = m.y;

    while (edges.ok())
    {
      Edge edge = edges.edge();
      EdgeLayout layout = graph.getEdgeLayout(edge);

      for (int i = layout.pointCount() - 1; i >= 0; i--)
      {
        m = layout.getPoint(i);

        x = Math.min(x, m.x);
        xmax = Math.max(xmax, m.x);

        y = Math.min(y, m.y);
        ymax = Math.max(ymax, m.y);
      }
      m = graph.getTargetPointAbs(edge);

      x = Math.min(x, m.x);
      xmax = Math.max(xmax, m.x);

      y = Math.min(y, m.y);
      ymax = Math.max(ymax, m.y);

      m = graph.getSourcePointAbs(edge);

      x = Math.min(x, m.x);
      xmax = Math.max(xmax, m.x);

      y = Math.min(y, m.y);
      ymax = Math.max(ymax, m.y);

      edges.next();
    }
    return new Rectangle2D.Double(x, y, (xmax - x), (ymax - y));
  }

  /**
   * Calculates the bounding box of the given cursors, optionally including labels
   * in the bounding box.
   * 
   * @param graph the graphs which contains the cursor elements.
   * @param nodes the node cursor
   * @param edges the edge cursor
   * @param includeLabels if set, the bounding box also includes all labels
   *           attached to the given nodes/edges
   * @return A <code>rectangle2D</code> containing x, y, width and height
   */
  public static Rectangle2D boundsWithLabels(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges,
      boolean includeLabels)
  {
    // first, calculate the size taking into account nodes/edges
    Rectangle2D size = boundsOfNodesAndEdges(graph, nodes, edges);

    if (includeLabels)
    {
      // now, include all node labels
      for (nodes.toFirst(); nodes.ok(); nodes.next())
      {
        NodeLabelLayout[] labels = graph.getNodeLabels(nodes.node());
        NodeBox nlayout = graph.getNodeLayout(nodes.node());

        if (labels != null)
        {
          if (labels.length > 0)
          {
            for (int i = 0; i < labels.length; ++i)
            {
              EdgeRouter model = labels[i].getModel();

              Dimension2 fontMetrics = labels[i].getSize();
              Corner ll = model.computeEndpoint(fontMetrics, nlayout, labels[i].getParameter());
              size.add(ll.x, ll.y);

              // Add the lower-right corner of the label
              size.add(ll.x + fontMetrics.width, ll.y + fontMetrics.height);
            }
          }
        }
      }

      // now, do the same with edges!
      for (edges.toFirst(); edges.ok(); edges.next())
      {
        EdgeLabelLayout[] labels = graph.getEdgeLabels(edges.edge());
        EdgeLayout elayout = graph.getEdgeLayout(edges.edge());
        NodeBox slayout = graph.getNodeLayout(edges.edge().source());
        NodeBox tlayout = graph.getNodeLayout(edges.edge().target());

        if (labels != null)
        {
          if (labels.length > 0)
          {
            for (int i = 0; i < labels.length; ++i)
            {
              EdgeCalculator model = labels[i].getModel();

              Dimension2 fontMetrics = labels[i].getSize();
              Corner ll = model.computeEndpoint(fontMetrics, elayout, slayout, tlayout, labels[i].getParameter());
              size.add(ll.x, ll.y);

              // Add the lower-right corner of the label
              size.add(ll.x + fontMetrics.width, ll.y + fontMetrics.height);
            }
          }
        }
      }
    }

    return size;
  }

  /**
   * Resets the source and target anchors of all edges to the origin. Does not
   * change the edge bendpoints.
   * 
   * @param graph the graph to reset
   */
  public static void resetEdgeLabels(LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      graph.setSourcePoint(e, ORIGIN);
      graph.setTargetPoint(e, ORIGIN);
    }
  }

  /**
   * Build a polyline from source node center to target node center containing also
   * bend points from the given EdgeLayout. The path is clipped against both the
   * source and the target node, i.e. only the line from border to border will
   * remain.
   * 
   * @param layout The EdgeLayout to use
   * @param srcBox The Layout information for the source node
   * @param tgtBox The Layout information for the target node
   * @return The polyline built from the given arguments.
   * @see #buildPath(EdgeLayout, NodeBox, NodeBox, double)
   */
  public static Polyline buildPath(EdgeLayout layout, NodeBox srcBox, NodeBox tgtBox)
  {
    return buildPath(layout, srcBox, tgtBox, 0);
  }

  /**
   * Build a polyline for an edge, clipped against both the source and the target
   * node, i.e. only the line from border to border will remain.
   * 
   * @param graph The graph to use
   * @param edge The edge to retreive the path for
   * @return The polyline so built.
   * @see #buildPath(EdgeLayout, NodeBox, NodeBox, double)
   */
  public static Polyline edgePath(LayoutGraph graph, Edge edge)
  {
    return buildPath(graph.getEdgeLayout(edge), graph.getNodeLayout(edge.source()),
        graph.getNodeLayout(edge.target()));
  }

  /**
   * Build a new Polyline from source node center to target node center containing
   * also bend points from the given EdgeLayout. The path is clipped against both
   * the source and the target node, i.e. only the line from border to border will
   * remain. The argument size is added to the normal size of the node, i.e. as a
   * margin.
   * 
   * @param layout The EdgeLayout providing the points
   * @param sourceBox The layout information of the source node
   * @param targetBox The layout information of the target node
   * @param size The value added to the nodes bounding box (to enlarge)
   * @return A Polyline so built
   */
  public static Polyline buildPath(EdgeLayout layout, NodeBox sourceBox, NodeBox targetBox,
      double size)
  {
    // Calculate source and target bounding boxes (margin-corrected)
    Corner s = new Corner(sourceBox.getX() - size, sourceBox.getY() - size);
    Dimension2 d = new Dimension2(sourceBox.getWidth() + 2 * size, sourceBox.getHeight() + 2 * size);

    Corner t = new Corner(targetBox.getX() - size, targetBox.getY() - size);
    Dimension2 e = new Dimension2(targetBox.getWidth() + 2 * size, targetBox.getHeight() + 2 * size);
    Corner m;

    Vector points = new Vector(layout.pointCount() + 2);

    // first point is source point, relative to node center
    m = layout.getSourcePoint();
    // The stored source point is an offset from the node center, so it is moved into world
    // coordinates. With size 0 the margin cancels out, and the same center is reached.
    m = new Corner(m.getX() + s.getX() + d.getWidth() / 2, m.getY() + s.getY() + d.getHeight() / 2);
    points.addElement(m);

    // insert the bend points
    for (int i = 0; i < layout.pointCount(); i++)
    {
      points.addElement(layout.getPoint(i));
    }

    // now insert last point
    m = layout.getTargetPoint();
    m = new Corner(m.getX() + t.getX() + e.getWidth() / 2, m.getY() + t.getY() + e.getHeight() / 2);
    points.addElement(m);

    // remember the first and the last (center) points.
    Corner p1 = (Corner) points.firstElement();
    Corner p2 = (Corner) points.lastElement();

    // and the last line from node border to border
    Vector result = new Vector();

    int i = 0;

    // check: clipping necessary at all - inside source node?
    while (isPointInBox(s, d, (Corner) points.elementAt(i)))
    {
      if (++i == points.size())
      {
        // all points lie inside the source node: no line at all
        return new Polyline();
      }
    }

    // calculate (clip) first line starting from the center of the source node
    if (i > 0)
      result.addElement(clipSegmentToBox(s, d, (Corner) points.elementAt(i - 1),
          (Corner) points.elementAt(i)));
    // following : copy line as-is until we reached the target node
    while (!isPointInBox(t, e, (Corner) points.elementAt(i)))
    {
      result.addElement(points.elementAt(i));
      // check: we might enter now into the target node !!!
      if (++i == points.size())
        return new Polyline(result);
    }
    // last : clip the line entering the target node
    if (i > 0)
      result.addElement(clipSegmentToBox(t, e, (Corner) points.elementAt(i), (Corner) result
          .lastElement()));
    else
      result = points;

    return new Polyline(result);
  }

  /**
   * Checks whether an edge (between it's source and target node) separates both
   * source and target node.
   * 
   * @param graph the graph
   * @param edge the edge to check
   * @return <code>true</code>, if edge separates source and target node,
   *         otherwise <code>false</code>.
   */
  public static boolean edgeSeparatesEndpoints(LayoutGraph graph, Edge edge)
  {
    return pathSeparatesEndpoints(graph.getEdgeLayout(edge), graph.getNodeLayout(edge.source()),
        graph.getNodeLayout(edge.target()), 0);
  }

  /**
   * Checks for an arbitrary polyline path whether a separation of source/target
   * node is performed. The path is built starting at the center of the source
   * node, by concatenating the points of the edge layout (including the source and
   * target edge points). The given size argument adds a margin that is applied to
   * node extents (i.e. the node is actually <I>bigger</i> than its bounding box).
   * <P>
   * We assume nodes to be boxes here...
   * 
   * @param layout The path to check
   * @param sourceBox The source node box
   * @param targetBox The target node box
   * @param size a size that is added to each edge of the nodes bounding box
   *           (zoom!)
   * @return true if the path leaves both the source and the target box; false
   *         otherwise
   */
  public static boolean pathSeparatesEndpoints(EdgeLayout layout, NodeBox sourceBox,
      NodeBox targetBox, double size)
  {
    // Calculate source and target bounding boxes (margin-corrected)
    Corner s = new Corner(sourceBox.getX() - size, sourceBox.getY() - size);
    Dimension2 d = new Dimension2(sourceBox.getWidth() + 2 * size, sourceBox.getHeight() + 2 * size);

    Corner t = new Corner(targetBox.getX() - size, targetBox.getY() - size);
    Dimension2 e = new Dimension2(targetBox.getWidth() + 2 * size, targetBox.getHeight() + 2 * size);
    Corner m;

    Vector points = new Vector(layout.pointCount() + 2);

    // first point is source point, relative to node center
    m = layout.getSourcePoint();
    m = new Corner(m.getX() + s.getX() + d.getWidth() / 2, m.getY() + s.getY() + d.getHeight() / 2);
    points.addElement(m);

    // insert the bend points
    for (int i = 0; i < layout.pointCount(); i++)
    {
      points.addElement(layout.getPoint(i));
    }

    // now insert last point
    m = layout.getTargetPoint();
    m = new Corner(m.getX() + t.getX() + e.getWidth() / 2, m.getY() + t.getY() + e.getHeight() / 2);
    points.addElement(m);

    // get the first point of the polyline
    Corner p1 = (Corner) points.firstElement();
    // get the last point of the polyline
    Corner p2 = (Corner) points.lastElement();

    // Check 1: if the first point lies outside of the source node, the center of
    // the source node is inserted as first point

    if (isPointInBox(s, d, p1) == false)
    {
      points.insertElementAt(new Corner(s.getX() + d.getWidth() / 2, s.getY() + d.getHeight() / 2),
          0);
    }

    // Check 2: if the last point lies outside of the target node, the center of
    // the target node is appended as last point

    if (isPointInBox(t, e, p2) == false)
    {
      points.addElement(new Corner(t.getX() + e.getWidth() / 2, t.getY() + e.getHeight() / 2));
    }

    // check whether the polyline leaves both the source and the target box
    boolean touchesSource = false;
    boolean touchesTarget = false;
    // The route counts as separating when some point lies outside the source box and some point,
    // possibly a different one, lies outside the target box.
    for (int i = 0; i < points.size(); i++)
    {
      Corner po = (Corner) points.elementAt(i);
      if (isPointInBox(s, d, po) == false)
      {
        touchesSource = true;
      }
      if (isPointInBox(t, e, po) == false)
      {
        touchesTarget = true;
      }
    }
    return touchesTarget && touchesSource;
  }

  /**
   * Trims the paths of all edges so that they start and end at the borders of
   * their end nodes.
   * 
   * @param graph The graph to use.
   * @see #trimEdgeBends(LayoutGraph, Edge)
   */
  public static void trimAllEdgeBends(LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      trimEdgeBends(graph, ec.edge());
    }
  }

  /**
   * Trims an edge's path: the clipped path is computed, its first and last point
   * become the source and target point, the remaining points become the bends.
   * 
   * @see #trimAllEdgeBends(LayoutGraph)
   * @param graph the graph
   * @param edge the edge to trim
   */
  public static void trimEdgeBends(LayoutGraph graph, Edge edge)
  {
    Vector v = edgePath(graph, edge).getPoints();
    if (!v.isEmpty())
    {
      graph.setSourcePointAbs(edge, (Corner) v.elementAt(0));
      graph.setTargetPointAbs(edge, (Corner) v.elementAt(v.size() - 1));
      v.removeElementAt(v.size() - 1);
      v.removeElementAt(0);
      graph.setPath(edge, new Polyline(v));
    }
  }

  /**
   * Converts the points of an edge path to a string of coordinates, one point per
   * line.
   * 
   * @param edge
   * @return a String of the bend points of an edge
   */
  public static String edgeBendsToString(LayoutGraph graph, Edge edge)
  {
    StringBuffer str = new StringBuffer();
    Polyline path;
    Corner point;

    path = graph.getPath(edge);

    Cursor2 cursor = path.points();

    for (; cursor.ok(); cursor.next())
    {
      point = (Corner) cursor.current();
      str.append("X: " + point.getX() + " Y: " + point.getY() + "\n");
    }
    return str.toString();
  }

  /**
   * Rounds the location and the width and height of a node so that no decimal
   * places occur, e.g. 32.54376353456345 is 33.
   * 
   * @param graph the graph
   * @param node the node
   */
  public static void roundNodeCoordinates(LayoutGraph graph, Node node)
  {
    // first the size
    graph.setSize(node, roundDimension(graph.getSize(node)));
    // then the location
    graph.setLocation(node, roundPoint(graph.getLocation(node)));
  }

  /**
   * Rounds all coordinates of the path of the corresponding edge and the anchors
   * of the source point and the target point.
   * 
   * @param graph the graph
   * @param edge the edge
   */
  public static void roundEdgeCoordinates(LayoutGraph graph, Edge edge)
  {
    // start with the points in the path
    Vector points = graph.getPath(edge).getPoints();
    Vector newPoints = new Vector(points.size());

    for (int i = 0; i < points.size(); i++)
    {
      newPoints.addElement(roundPoint((Corner) points.elementAt(i)));
    }
    // set new points to path graph
    graph.setPath(edge, new Polyline(newPoints));
    // round source and target point anchors too
    graph.setSourcePoint(edge, roundPoint(graph.getSourcePoint(edge)));
    // Anchors are rounded on their own, so the absolute endpoint can still be off by node
    // fractions until the node is rounded too.
    graph.setTargetPoint(edge, roundPoint(graph.getTargetPoint(edge)));
  }

  /**
   * Iterates over all nodes and edges and rounds all coordinate values so that no
   * decimal places remain.
   * 
   * @param graph the graph
   * @see #roundNodeCoordinates(LayoutGraph,Node)
   * @see #roundEdgeCoordinates(LayoutGraph,Edge)
   */
  public static void roundAllCoordinates(LayoutGraph graph)
  {
    // Edges are rounded before nodes. Anchors are relative, so the order does not change any
    // value.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      roundEdgeCoordinates(graph, ec.edge());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      roundNodeCoordinates(graph, nc.node());
  }

  /**
   * Builds an edge parallel to an existing. This is effectively done by computing
   * the bend lines of an offset curve to the curve defined by the edge to copy.
   * <P>
   * This method will set the bendpoints destructively!
   * 
   * @param graph The graph to use.
   * @param edge the edge to be parallel to from
   * @param newEdge the edge to set parallel to from edge
   * 
   * @param hSpace default space in horizontal or vertical direction. Notice that
   *           this distance is generally <I>not</I> the distance between the
   *           parallel edges in regions which have very low curvature!
   * 
   * @see #buildParallelEdges(LayoutGraph, Edge, EdgeList, double)
   * @see #buildParallelCurvedEdges(LayoutGraph, Edge, EdgeList, double, boolean,
   *      boolean, double, double)
   * @see #buildCurvedOffsetEdge(LayoutGraph, Edge, Edge, double, boolean, double,
   *      double)
   */
  public static void buildOffsetEdge(LayoutGraph graph, Edge edge, Edge newEdge, double hSpace)
  {
    buildCurvedOffsetEdge(graph, edge, newEdge, hSpace, false, 0, 0);
  }

  /**
   * Build an optionally curved edge parallel to an existing edge. This is
   * effectively done by computing the bend lines of an offset curve to the curve
   * defined by the edge to copy.
   * <P>
   * This method will set the bendpoints destructively!
   * 
   * @param graph The graph to use.
   * @param edge the edge to be parallel to from where newEdge is created from
   * @param newEdge the edge to set parallel to from edge
   * 
   * @param hSpace default space in horizontal or vertical direction. Notice that
   *           this distance is generally <I>not</I> the distance between the
   *           parallel edges in regions which have very low curvature!
   * 
   * @param curved if true, the new edge will be curved around from the anchor of
   *           the from edge
   * 
   * @param curveRootDistance the source/target distance of the edge where the new
   *           edge will be anchored.
   * 
   * @param curveLineDistance the distance from the midpoint that the new edge's
   *           anchor point will lie on when <code>curveRootDistance == 0</code>.
   * 
   * @see #buildParallelEdges( LayoutGraph, Edge, EdgeList, double)
   * @see #buildParallelCurvedEdges(LayoutGraph, Edge, EdgeList, double, boolean,
   *      boolean, double, double)
   * @see #buildOffsetEdge(LayoutGraph, Edge, Edge, double)
   */
  public static void buildCurvedOffsetEdge(LayoutGraph graph, Edge edge, Edge newEdge,
      double hSpace, boolean curved, double curveRootDistance, double curveLineDistance)
  {
    // The array is sized for all bends. Duplicates of the previous point are skipped, so only the
    // first pos entries are filled.
    Corner[] points = new Corner[graph.getPathList(edge).size()];
    int pos = 0;
    Corner m;

    // first, copy all bend points of old edge into an array, skipping bends
    // which have the same value as their predecessor
    for (Cursor2 c = graph.getPathList(edge).cursor(); c.ok(); c.next())
    {
      m = (Corner) c.current();
      if (pos > 0)
      {
        if (m.equals(points[pos - 1]))
          continue; // ignore this point
      }
      points[pos] = new Corner(m.getX(), m.getY());
      pos++;
    }

    int pointCnt = pos;
    // With fewer than two distinct points no direction exists, and newEdge is left as it was.
    if (pointCnt < 2)
      return;

    // calculate the offset segments for the line segments.
    Chain c = new Chain();
    // The offset side is fixed by the first segment's direction, from points[1] toward points[0].
    // A negative hSpace flips it.
    Vector2D v = new Vector2D(points[1], points[0]);

    // first offset point (caused by the second point)
    Vector2D v1 = Vector2D.perpendicular(v);
    // hSpace scales the normal directly, so the offset distance equals hSpace only if
    // perpendicular returns a unit vector.
    v1.scale(hSpace);

    // The result of this translate is not used here. Whether it changes points[0] depends on
    // Vector2D.
    Vector2D.translate(points[0], v1);

    // Calculate segment start and end
    Corner start, end;

    if (curved)
    {
      // add a control point for the curve
      Vector2D curve = new Vector2D(v);
      double len = curve.length();

      // Control point lies along the first segment at curveLineDistance of its length plus
      // curveRootDistance, shifted sideways by the offset. A zero-length first segment is
      // excluded, because duplicates were skipped.
      curve.scale((len * curveLineDistance + curveRootDistance) / len);

      curve.add(v1);
      c.add(Vector2D.translate(points[0], curve));

      // start is the original source point
      start = points[0];
    } else
    {
      start = Vector2D.translate(points[0], v1);
    }
    // The end of the first offset segment is used only for the intersection with the next segment.
    end = Vector2D.translate(points[1], v1);

    // store the first segment as line
    Line s1 = new Line(end, v);
    Line s2;

    // Scan pairwise through all point pairs
    for (int i = 1; i < pointCnt - 1; i++)
    {
      s2 = s1;

      // a new segment for the reverse line
      v = new Vector2D(points[i + 1], points[i]);
      v1 = Vector2D.perpendicular(v);
      v1.scale(hSpace);
      end = Vector2D.translate(points[i + 1], v1);
      s1 = new Line(end, v);
      // now the intersection of s1 and s2
      Corner cut = Line.crossingPoint(s2, s1);
      // Parallel neighbouring segments have no intersection, and no bend is added for that joint.
      if (cut != null)
      {
        c.add(cut);
      }
    }

    // the last segment
    v = new Vector2D(points[pointCnt - 1], points[pointCnt - 2]);

    if (curved)
    {
      // add a control point for the curve
      v = new Vector2D(points[pointCnt - 1], points[pointCnt - 2]);
      v1 = Vector2D.perpendicular(v);
      v1.scale(hSpace);
      // Dividing by minus the length points the control vector back from the target along the last
      // segment.
      v.scale((v.length() * curveLineDistance + curveRootDistance) / -v.length());

      v1.add(v);

      // end is the original target point
      end = points[pointCnt - 1];
      c.add(Vector2D.translate(end, v1));
    } else
    {
      v = Vector2D.perpendicular(v);
      v.scale(hSpace);
      // A straight end is offset by the last segment's normal.
      end = Vector2D.translate(points[pointCnt - 1], v);
    }

    // When newEdge runs the other way, its bends are reversed and its end points swapped, so the
    // offset route still fits its own direction.
    if (edge.source().equals(newEdge.source()))
    {
      graph.setPath(newEdge, c);
      graph.setEndpoints(newEdge, start, end);
    } else
    {
      // copy is reversed...
      c.reverse();
      graph.setPath(newEdge, c);
      graph.setEndpoints(newEdge, end, start);
    }
  }

  /**
   * Build a new selfloop edge (i.e. edge with the same source and target node).
   * The resulting path consists of three bend points around the upper left corner
   * of the source node, and source and target point are set to the same anchor.
   * 
   * @param graph The graph to act on.
   * @param edge The edge to set as selfloop edge.
   */
  public static void createSelfLoop(LayoutGraph graph, Edge edge)
  {
    Vector v = new Vector();
    Corner m = graph.getLocation(edge.source());

    Dimension2 d = graph.getSize(edge.source());

    // Both end points share one anchor a quarter into the node, so the loop leaves and returns at
    // the same place. The three bends go 20 units outside the upper left corner.
    Corner anchor = new Corner(m.getX() + d.getWidth() / 4, m.getY() + d.getHeight() / 4);
    v.addElement(new Corner(m.getX() + d.getWidth() / 4, m.getY() - 20));
    v.addElement(new Corner(m.getX() - 20, m.getY() - 20));
    v.addElement(new Corner(m.getX() - 20, m.getY() + d.getHeight() / 4));

    graph.setPath(edge, new Polyline(v));

    graph.setSourcePointAbs(edge, anchor);
    graph.setTargetPointAbs(edge, anchor);
  }

  /**
   * Copies the source and target points of one edge to another edge.
   * 
   * @param graph the graph to use.
   * @param newEdge the newEdge to set the points on
   * @param sourceEdge the edge to copy
   */
  public static void copyEdgePath(LayoutGraph graph, Edge newEdge, Edge sourceEdge)
  {
    graph.setSourcePoint(newEdge, graph.getSourcePoint(sourceEdge));
    graph.setTargetPoint(newEdge, graph.getTargetPoint(sourceEdge));
  }

  /**
   * Building parallel edges, that is, the coordinates of all bend points are set up
   * along the curve defined by the master edge's own bend points.
   * <p>
   * Existing bendpoints of the edges in <code>newParallelEdges</code> are
   * replaced.
   * 
   * @param graph The graph to use.
   * @param curEdge the edge to build all parallel edges from (the master edge)
   * 
   * @param newParallelEdges the list of all edges that will later receive the
   *           "curEdge"'s path as parallel edge. Existing bendpoints of any edge
   *           in this list will be set to new values.
   * 
   * @param defaultSpace preset space between the parallel edges
   * 
   * @see #buildParallelCurvedEdges(LayoutGraph, Edge, EdgeList, double, boolean,
   *      boolean, double, double)
   * @see #buildOffsetEdge(LayoutGraph, Edge, Edge, double)
   */
  public static void buildParallelEdges(LayoutGraph graph, Edge curEdge,
      EdgeList newParallelEdges, double defaultSpace)
  {
    buildParallelCurvedEdges(graph, curEdge, newParallelEdges, defaultSpace, false, false, 0, 0);
  }

  /**
   * Build parallel, optionally curved, edges of a given source edge. The edges of
   * the list are placed alternately on both sides of the source edge, with
   * growing offsets.
   * 
   * @param graph The graph to use.
   * @param source The edge to copy path from.
   * @param target the edge list which will receive the parallel edges
   * 
   * @param defaultSpace the space between neighbouring parallel edges.
   * @param fillGap If this is <code>true</code> and the list has an odd number
   *          of edges, the edges are shifted by half the defaultSpace and the
   *          source edge itself is moved by half the defaultSpace as well.
   * @param createSelfLoop If <code>true</code>, the new edges are built curved.
   * @param curveRootDistance the source/target distance of the edge where the new
   *           edge will be anchored.
   * @param curveLineDistance the distance from the midpoint that the new edge's
   *           anchor point will lie on when <code>curveRootDistance == 0</code>.
   * 
   * @see #buildParallelEdges(LayoutGraph, Edge, EdgeList, double)
   * @see #buildCurvedOffsetEdge(LayoutGraph, Edge, Edge, double, boolean, double,
   *      double)
   */
  public static void buildParallelCurvedEdges(LayoutGraph graph, Edge source, EdgeList target,
      double defaultSpace, boolean fillGap, boolean createSelfLoop, double curveRootDistance,
      double curveLineDistance)
  {
    // copy from a master edge the coordinates to the other edges
    double curOffset = defaultSpace;

    // with an odd number of new edges and fillGap set, all new edges are
    // shifted by half the defaultSpace
    double offset = 0;
    // With fillGap and an odd count, every offset is shifted back by half a space. Example: space
    // 10 and 3 edges give offsets 5, -5, 15, and the master moves by -5.
    if (fillGap && (target.size() % 2 == 1))
    {
      offset -= defaultSpace * HALF_STEP;
    }

    // first, make one edge after the other parallel
    for (EdgeCursor ec = target.edges(); ec.ok(); ec.next())
    {
      // The first edge gets the full defaultSpace, not half, so the master keeps a gap of one
      // space on each side.
      buildCurvedOffsetEdge(graph, source, ec.edge(), curOffset + offset, createSelfLoop,
          curveRootDistance, curveLineDistance);

      // Offsets alternate sides and grow after each negative one: d, -d, 2d, -2d, and so on.
      if (curOffset < 0)
      {
        curOffset -= defaultSpace;
      }
      curOffset = -curOffset;
    }
    // with an odd number of new edges, the master edge itself is shifted too
    if (fillGap && (target.size() % 2 == 1))
    {
      // Here the master edge is both input and output of buildCurvedOffsetEdge.
      buildCurvedOffsetEdge(graph, source, source, -defaultSpace * HALF_STEP, createSelfLoop,
          curveRootDistance, curveLineDistance);
    }
  }

  /**
   * Removes all layout information from a layout graph.
   * <p>
   * The positions of all nodes is set to (0,0), and all edges are cleared of
   * bendpoints and anchors (see also
   * {@link #resetAllEdges(LayoutGraph)}).
   * 
   * @param graph the graph to reset the layout of
   */
  public static void resetLayout(LayoutGraph graph)
  {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node v = nc.node();
      graph.setLocation(v, new Corner(0, 0));
    }
    // Edges are reset after all nodes have moved to the origin.
    EdgeLayoutUtils.resetAllEdges(graph);
  }

  /**
   * Creates a 'nice' representation of the node locations in a layout graph. Use
   * with small graphs <em>only</em>(!)
   * 
   * @param graph the graph to represent the layout of
   * @return the String representation of the node positions in graph
   */
  public static String nodePositionsToString(LayoutGraph graph)
  {
    StringBuffer positions = new StringBuffer("Node Positions:\n");
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node v = nc.node();
      // The output is one line per node, which grows linearly with the graph.
      positions.append("" + v + " " + graph.getLocation(v) + "\n");
    }
    return positions.toString();
  }

  /**
   * Copies the layout information from a source layout to a target LayoutGraph.
   * 
   * @param target the graph to copy the layout data to
   * @param source the layout data to copy from
   */
  public static void copyLayoutFrom(LayoutGraph target, LayoutDataProvider source)
  {
    // copy the node layout information:
    NodeCursor nc = target.nodes();
    while (nc.ok())
    {
      Node v = nc.node();
      NodeBox sb = source.getNodeLayoutOf(v);
      // Nodes without source layout keep their current size and position.
      if (sb != null)
      {
        target.setSize(v, sb.getWidth(), sb.getHeight());
        target.setLocation(v, sb.getX(), sb.getY());
      }

      NodeLabelLayout[] sp = source.getNodeLabelsOf(v);
      NodeLabelLayout[] tp = target.getNodeLabels(v);
      // Ports are matched by index, and only up to the shorter of the two arrays.
      if (sp != null && tp != null)
      {
        // we have node ports
        for (int i = 0; i < sp.length && i < tp.length; ++i)
        {
          tp[i].setParameter(sp[i].getParameter());
        }
      }
      nc.next();
    }

    // copy the edge layout information:
    EdgeCursor ec = target.edges();
    while (ec.ok())
    {
      Edge e = ec.edge();
      EdgeLayout sl = source.getEdgeLayoutOf(e);
      if (sl != null)
      {
        // we have a source layout
        EdgeLayout tl = target.getEdgeLayout(e);
        tl.setSourcePoint(sl.getSourcePoint());
        tl.setTargetPoint(sl.getTargetPoint());
        // With the same number of bends the points are overwritten in place. Otherwise they are
        // rebuilt, so tl ends up with exactly sl's bend count.
        if (tl.pointCount() != sl.pointCount())
        {
          // unequal number of points
          tl.clear();
          for (int i = 0; i < sl.pointCount(); ++i)
          {
            Corner m = sl.getPoint(i);
            tl.addPoint(m.getX(), m.getY());
          }
        } else
        {
          // equal number of points, copy values
          for (int i = 0; i < sl.pointCount(); ++i)
          {
            Corner m = sl.getPoint(i);
            tl.setPoint(i, m.getX(), m.getY());
          }
        }
      }
      EdgeLabelLayout[] sp = source.getEdgeLabelsOf(e);
      EdgeLabelLayout[] tp = target.getEdgeLabels(e);
      if (sp != null && tp != null)
      {
        // we have edge ports
        for (int i = 0; i < sp.length && i < tp.length; ++i)
        {
          tp[i].setParameter(sp[i].getParameter());
        }
      }
      ec.next();
    }
  }

  /**
   * Determines whether an edge-path intersects with the specified rectangle in the
   * graph
   * 
   * @param graph The graph containing the edge
   * @param edge The edge to test
   * @param rectangle The rectangle to test intersection for
   * @return true, if any segment of the edge path intersects the rectangle;
   *         otherwise false
   */

  public static boolean edgeIntersectsRect(LayoutGraph graph, Edge edge, Rectangle2D rectangle)
  {
    // intersects the bendline of a given edge
    Chain bendLine = graph.getPathList(edge);
    // The chain is consumed by pop, so this relies on getChain returning a separate copy. An empty
    // chain is not handled here.
    Corner p1 = (Corner) bendLine.pop();
    Corner p2;

    while (!bendLine.isEmpty())
    {
      p2 = (Corner) bendLine.pop();
      if (rectangle.intersectsLine(p1.x, p1.y, p2.x, p2.y))
      {
        return true;
      }
      p1 = p2;
    }
    return false;
  }

  /**
   * Packs the given rectangles into rows, with each row aligned at its start.
   * 
   * @see #packRectanglesAligned(Rectangle2D[],Rectangle2D,double,int)
   * @param rectangles the rectangles to pack
   * @param bounds a rectangle that will be filled with the bounding box, can be
   *           <code>null</code>.
   * @param desiredRatio the desired ratio between width and height of the
   *           rectangle
   * @return the number of rows used
   */
  public static final int packRectangles(Rectangle2D[] rectangles, Rectangle2D bounds,
      double desiredRatio)
  {
    return packRectanglesAligned(rectangles, bounds, desiredRatio, ALIGN_START);
  }

  /**
   * Arranges the rectangles in a grid of equally sized cells.
   * 
   * @see #packRectangles(Rectangle2D[],Rectangle2D,double)
   * @param rectangles the rectangles to arrange
   * @param bounds A rectangle that will be filled with the bounding box, can be
   *           <code>null</code>.
   * @param desiredRatio the desired ratio between width and height of the
   *           rectangle
   * @param rowscols receives the number of rows used at index 0 and the number of
   *           columns used at index 1
   */
  static final void packRectanglesInto(Rectangle2D[] rectangles, Rectangle2D bounds,
      double desiredRatio, int[] rowscols)
  {
    // Empty or null input yields a zero bounds box and 0 rows and 0 columns. rowscols must hold at
    // least two entries.
    if (rectangles == null || rectangles.length < 1)
    {
      if (bounds != null)
      {
        // The bounds box is reset even though nothing is placed.
        bounds.setFrame(0, 0, 0, 0);
      }
      rowscols[1] = 0;
      rowscols[0] = 0;
      return;
    }
    double maxWidth = 0;
    double maxHeight = 0;

    for (int i = 0; i < rectangles.length; ++i)
    {
      Rectangle2D r = rectangles[i];
      maxWidth = Math.max(maxWidth, r.getWidth());
      maxHeight = Math.max(maxHeight, r.getHeight());
    }
    // Calculate area and width of a grid with the desired ratio
    double area = maxWidth * maxHeight * rectangles.length;
    double xsize;
    double fsize;
    // Width of a grid holding the total cell area at the desired ratio: area / sqrt(area / ratio)
    // equals sqrt(area * ratio). Example: 10 cells of 20x10 give area 2000; with ratio 2 the width
    // is sqrt(4000), about 63.2, so 3 or 4 columns fit.
    fsize = area / Math.sqrt(area / desiredRatio);
    xsize = fsize;
    int cols = Math.max(1, (int) Math.floor(xsize / maxWidth));
    int cols2 = (int) Math.ceil(xsize / maxWidth);
    int rows = (int) Math.ceil((double) rectangles.length / (double) cols);
    int rows2 = (int) Math.ceil((double) rectangles.length / (double) cols2);

    // Of the floor and ceiling column counts, keeps the one whose grid has fewer cells. On a tie
    // the ceiling wins. Example: 10 cells give 3x4=12 against 4x3=12, so 4 columns and 3 rows are
    // used.
    if (cols * rows < cols2 * rows2)
    {
      cols = cols;
      rows = rows;
    } else
    {
      cols = cols2;
      rows = rows2;
    }

    // Now arrange the rectangles in a grid
    int r = 0;
    // Cells are maxWidth by maxHeight, so every rectangle fits and smaller ones leave gaps.
    int c = 0;
    double mx = 0;
    double my = 0;

    // Wide cells are filled row by row and tall cells column by column. Both loops place each
    // rectangle at the origin of its cell, keeping its own size.
    if (maxWidth > maxHeight)
    {
      for (int i = 0; i < rectangles.length; ++i)
      {
        rectangles[i].setFrame(c * maxWidth, r * maxHeight, rectangles[i].getWidth(), rectangles[i]
            .getHeight());
        mx = Math.max(mx, rectangles[i].getMaxX());
        my = Math.max(my, rectangles[i].getMaxY());
        if (++c >= cols)
        {
          ++r;
          c = 0;
        }
      }
    } else
    {
      for (int i = 0; i < rectangles.length; ++i)
      {
        rectangles[i].setFrame(c * maxWidth, r * maxHeight, rectangles[i].getWidth(), rectangles[i]
            .getHeight());
        mx = Math.max(mx, rectangles[i].getMaxX());
        my = Math.max(my, rectangles[i].getMaxY());
        if (++r >= rows)
        {
          ++c;
          r = 0;
        }
      }
    }
    // The bounds reach the furthest placed rectangle, not a full grid of cells.
    if (bounds != null)
    {
      bounds.setFrame(0, 0, mx, my);
    }
    rowscols[0] = rows;
    rowscols[1] = cols;
  }

  /**
   * Arranges the rectangles in a grid of equally sized cells.
   * 
   * @see #packRectangles(Rectangle2D[],Rectangle2D,double)
   * @param rectangles the rectangles to arrange
   * @param bounds A rectangle that will be filled with the bounding box, can be
   *           <code>null</code>.
   * @param desiredRatio the desired ratio between width and height of the
   *           rectangle
   * @return a dimension holding the number of rows and the number of columns used
   */
  public static final Dimension packRectanglesSize(Rectangle2D[] rectangles, Rectangle2D bounds,
      double desiredRatio)
  {
    int[] rowscols = new int[2];
    packRectanglesInto(rectangles, bounds, desiredRatio, rowscols);
    return new Dimension(rowscols[0], rowscols[1]);
  }

  /**
   * Packs a set of rectangles into a given 2-dim area.
   * <p>
   * 
   * @param rectangles the set of rectangles to pack
   * @param bounds A rectangle that will be filled with the bounding box, can be
   *           <code>null</code>.
   * @param desiredRatio the desired ratio between width and height of the bounding
   *           rectangle
   * @param alignment the alignment of each row. Valid values are
   *           {@link #ALIGN_START}, {@link #ALIGN_END}, {@link #ALIGN_JUSTIFY} and
   *           {@link #ALIGN_CENTER}
   * @return the number of rows used
   */
  public static final int packRectanglesAligned(Rectangle2D[] rectangles, Rectangle2D bounds,
      double desiredRatio, int alignment)
  {
    if (rectangles == null || rectangles.length < 1)
    {
      if (bounds != null)
      {
        bounds.setFrame(0, 0, 0, 0);
      }
      return 0;
    }

    double maxWidth = rectangles[0].getWidth();
    double minWidth = maxWidth;
    double maxHeight = rectangles[0].getHeight();
    double minHeight = maxHeight;

    for (int i = 1; i < rectangles.length; ++i)
    {
      double w = rectangles[i].getWidth();
      minWidth = Math.min(minWidth, w);
      maxWidth = Math.max(maxWidth, w);
      w = rectangles[i].getHeight();
      minHeight = Math.min(minHeight, w);
      maxHeight = Math.max(maxHeight, w);
    }
    // When all widths and all heights lie within 5% of each other, the uniform grid is used
    // instead of row packing. A zero maxHeight or maxWidth gives NaN here, so this test fails and
    // row packing runs.
    if ((minHeight / maxHeight > .95) && (minWidth / maxWidth > .95))
    {
      int[] rowscols = new int[2];
      packRectanglesInto(rectangles, bounds, desiredRatio, rowscols);
      return rowscols[0];
    }

    int cnt = 0;

    // Calculate the total area of all rectangles
    Chain copy = new Chain();
    double area = 0;
    double xsize;

    for (int i = 0; i < rectangles.length; ++i)
    {
      Rectangle2D r = rectangles[i];
      copy.add(rectangles[i]);
      area += r.getWidth() * r.getHeight();
    }
    // sort by decreasing height, then by decreasing width
    copy.sort(new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Rectangle2D r1 = (Rectangle2D) o1;
        Rectangle2D r2 = (Rectangle2D) o2;
        int result = 0;
        // Sizes are truncated to int before comparing, so heights differing only in the fraction
        // count as equal and are then ordered by width. Subtracting ints cannot overflow for
        // realistic sizes.
        result = ((int) r2.getHeight() - (int) (r1.getHeight()));
        if (result == 0)
        {
          // both rectangles have the same height
          int ww = (int) r2.getWidth() - (int) (r1.getWidth());
          return ww;
        } else
          return result;
      }
    });

    double currentHeight = 0;
    double totalWidth = 0;
    double totalHeight = 0;
    // Starting row width is 90% of sqrt(area * ratio), the width of a single block with the
    // desired ratio. It is never below the narrowest rectangle. Example: area 400 and ratio 1
    // start at 18.
    xsize = Math.max(minWidth, .9 * (desiredRatio * Math.sqrt(area / desiredRatio)));

    // xsize here means the bounds in x direction as estimate
    double p = 0;
    double p2 = 0;
    double minDiff3 = 0;
    double estiY = 0;
    double minratio = Double.MAX_VALUE;
    double ratio = 0;
    Chain minarr = null;
    Chain rowIn = new Chain();
    Chain currentRow;
    Rectangle2D current;
    double lx;

    int right = 0;
    int minCnt = 0;
    int testCount = 0;
    boolean found;
    do
    {
      // minD records the smallest width that would have let some row hold one more rectangle. It
      // is the least widening that changes the next pass.
      double minD = Double.MAX_VALUE;
      ++testCount;
      currentHeight = 0;
      lx = 0;
      totalWidth = 0;

      currentRow = new Chain();
      rowIn.add(currentRow);
      // Arrange the rectangles in distinct lines
      for (ChainNode cn = copy.firstCell(); cn != null; cn = cn.next())
      {
        current = (Rectangle2D) cn.getInfo();

        // A rectangle wider than xsize still opens a row of its own, because an empty row always
        // takes its first rectangle.
        if ((lx + current.getWidth() > xsize) && (currentRow.size() > 0))
        {
          // Its enough for this row: start another row
          minD = Math.min(lx + current.getWidth(), minD);
          totalWidth = Math.max(totalWidth, lx);
          currentRow = new Chain();
          // add the new row to the toplevel chain
          currentRow.add(current);
          rowIn.add(currentRow);
          lx = current.getWidth();
        } else
        {
          currentRow.add(current);
          lx += current.getWidth();
        }
        // Rows are filled from tallest to shortest, so the first rectangle of a row sets the row
        // height.
        if (currentRow.size() == 1)
        {
          // add the row height if the row is just started
          currentHeight += ((Rectangle2D) currentRow.first()).getHeight();
        }
        totalWidth = Math.max(totalWidth, lx);
      }
      int rows = rowIn.size();
      ratio = totalWidth / currentHeight;

      if (ratio > 0)
      {
        // The mismatch is folded to a factor of at least 1, so a result too wide and one too tall
        // are compared alike. Example: ratio 3 against desired 1.5 gives 2, and so does 0.75.
        ratio = Math.max(ratio, desiredRatio) / Math.min(ratio, desiredRatio);
        if (ratio < minratio)
        {
          minratio = ratio;
          minarr = rowIn;
          // The best arrangement so far is kept, and a fresh list is started so the next pass
          // cannot overwrite it.
          rowIn = new Chain();
        }
      }
      found = true;
      // While the layout is still taller than desired and spans more than one row, the row width
      // is widened by at least 10%, or to minD if that is larger, and the pass is repeated.
      if (desiredRatio * currentHeight > totalWidth && rows > 1)
      {
        found = false;
        // restart the algorithm after increasing the
        // optimal width
        rowIn.clear();
        if (minD < Double.MAX_VALUE)
          xsize = Math.max(1.1 * xsize, minD);
        else
        {
          xsize *= 1.1;
        }
      }
      // At most about 51 passes are made, so the search always ends even if the ratio is never
      // reached.
      if (testCount > 50)
        found = true; // force break
    } while (!found);
    // minarr stays null only when no pass produced a positive ratio, for example when all heights
    // are zero. The last pass is then used.
    if (minarr != null)
      rowIn = minarr;
    lx = 0;
    totalHeight = 0;
    totalWidth = 0;
    double currY = 0;
    double currX = 0;
    for (Cursor2 sort = rowIn.cursor(); sort.ok(); sort.next())
    {
      currX = 0;
      currentRow = (Chain) sort.current();
      for (Cursor2 cRow = currentRow.cursor(); cRow.ok(); cRow.next())
      {
        current = (Rectangle2D) cRow.current();

        // place the rectangle in its row
        current.setFrame(currX, currY, current.getWidth(), current.getHeight());
        currX += current.getWidth();
      }
      // calculate the total width
      totalWidth = Math.max(totalWidth, currX);
      // The row height is taken from the tallest member, not from the first one. A rectangle that
      // later bands equal only after int truncation can still be the tallest.
      currY += rowHeight(currentRow);

      totalHeight = Math.max(totalHeight, currY);
    }

    // align the rows now when we know all the widths:
    switch (alignment)
    {
      case ALIGN_START:
        // that's default so no more work needs to be done here
        break;
      case ALIGN_END:
        // move the rows to the end of the total width
        for (Cursor2 lx22 = rowIn.cursor(); lx22.ok(); lx22.next())
        {
          double currentStartX = 0;
          Chain row2 = (Chain) lx22.current();
          // Each row is shifted so that its right end meets the widest row.
          currentStartX = (totalWidth - rowWidth(row2));
          for (ChainNode cnx = row2.firstCell(); cnx != null; cnx = cnx.next())
          {
            current = (Rectangle2D) cnx.getInfo();
            current.setFrame(current.getX() + currentStartX, current.getY(), current.getWidth(),
                current.getHeight());
          }
        }
        break;
      case ALIGN_JUSTIFY:
        // now everything will be justified
        for (Cursor2 lx22 = rowIn.cursor(); lx22.ok(); lx22.next())
        {
          double currentStartX = 0;
          Chain row1 = (Chain) lx22.current();
          // Single-rectangle rows are left at the start, since a lone rectangle leaves no gap to
          // spread the space into.
          if (row1.size() > 1)
          {
            // Spare width is shared evenly among the gaps between neighbours. Example: total width
            // 100, rectangles 20+30+10 across 3 gaps... with 2 gaps this gives a delta of 20.
            double delta = (totalWidth - rowWidth(row1)) / (row1.size() - 1);

            for (ChainNode cnx = row1.firstCell(); cnx != null; cnx = cnx.next())
            {
              current = (Rectangle2D) cnx.getInfo();
              current.setFrame(currentStartX, current.getY(), current.getWidth(), current
                  .getHeight());
              currentStartX += (current.getWidth() + delta);
            }
          }
        }

        break;
      case ALIGN_CENTER:
        for (Cursor2 lx22 = rowIn.cursor(); lx22.ok(); lx22.next())
        {
          double currentStartX = 0;
          Chain row22 = (Chain) lx22.current();
          // The leftover width is split equally on both sides of the row.
          currentStartX = (totalWidth - rowWidth(row22)) / 2;
          for (ChainNode cnx = row22.firstCell(); cnx != null; cnx = cnx.next())
          {
            current = (Rectangle2D) cnx.getInfo();
            current.setFrame(current.getX() + currentStartX, current.getY(), current.getWidth(),
                current.getHeight());
          }
        }
        break;

    }
    if (bounds != null)
    {
      bounds.setFrame(0, 0, totalWidth, totalHeight);
    }
    return rowIn.size();
  }

  // internal method for calculating the height of a row
  private static double rowHeight(Chain row)
  {
    // An empty row has height 0.
    double h = 0;
    for (ChainNode cn = row.firstCell(); cn != null; cn = cn.next())
    {
      h = Math.max(((Rectangle2D) cn.getInfo()).getHeight(), h);
    }
    return h;
  }

  // internal method for calculating the total width of a row
  private static double rowWidth(Chain row)
  {
    double y = 0;

    for (ChainNode cixa = row.firstCell(); cixa != null; cixa = cixa.next())
    {
      y += ((Rectangle2D) cixa.getInfo()).getWidth();
    }
    return y;
  }

  /**
   * Decides whether a point is inside a rectangle defined by a corner and size.
   * 
   * @param corner the upper left corner of the bounding box
   * @param size the size of the bounding box
   * @param point the point to check for being inside the bounding box
   * @return true if the point is inside the bounding box
   */
  private static boolean isPointInBox(Corner corner, Dimension2 size, Corner point)
  {
    // Borders count as inside, so a point on the node outline is treated as lying within the node.
    return (point.x >= corner.x && point.y >= corner.y && point.x <= corner.x + size.getWidth() && point.y <= corner.y
        + size.getHeight());
  }

  /**
   * Clips the line from a point inside a rectangular bounding box towards a second
   * point to calculate the point where the line intersects the border.
   * 
   * @param corner the upper left corner of the bounding box
   * @param size the size of the bounding box
   * @param insidePoint the point WITHIN the box
   * @param outsidePoint the point giving the direction of the line
   * @return the border point, or insidePoint if it is not inside the box
   */
  private static Corner clipSegmentToBox(Corner corner, Dimension2 size, Corner insidePoint,
      Corner outsidePoint)
  {
    // Just let the helper do the work of line clipping.
    Point2D.Double clipped = clipSegmentToRect(corner.x, corner.y, size.getWidth(),
        size.getHeight(), insidePoint.x, insidePoint.y, outsidePoint.x, outsidePoint.y, null);

    Corner ret = new Corner(clipped.x, clipped.y);
    return ret;
  }

  /**
   * Clips the line from (sx, sy) towards (tx2, ty2) at the border of the rectangle
   * (tx, ty, tw, th). If the first point lies outside of the rectangle, the first
   * point is returned. The result is stored in ptTake, which is created if it is
   * <code>null</code>.
   */
  private static Point2D.Double clipSegmentToRect(double tx, double ty, double tw, double th,
      double sx, double sy, double tx2, double ty2, Point2D.Double ptTake)
  {
    double tx2tx, ty2ty, det;
    if (ptTake == null)
      ptTake = new Point2D.Double();

    // test if source point is inside the box
    if (sx >= tx && sy >= ty && sx <= tx + tw && sy <= ty + th)
    {
      tx2tx = tx2 - sx;
      ty2ty = ty2 - sy;

      // Axis-parallel directions are handled first, since the slope would divide by zero. A zero
      // direction on both axes is treated as pointing down.
      if (tx2tx == 0)
      { // line is parallel to y axis
        if (ty2ty < 0)
        {
          // second point is above the first point
          ptTake.x = sx;
          ptTake.y = ty;
        } else
        {
          ptTake.x = sx;
          ptTake.y = ty + th;
        }
      } else if (ty2ty == 0)
      { // line is parallel to x axis
        if (tx2tx < 0)
        {
          // second point is left of first point
          ptTake.x = tx;
          ptTake.y = sy;
        } else
        {
          ptTake.x = tx + tw;
          ptTake.y = sy;
        }
      } else
      {
        // Calculate the slope of the given line
        double slope = ty2ty / tx2tx;

        if (tx2tx > 0)
        {
          // line goes towards the right
          double ascX = tx + tw;
          // y value of the line at the right border
          double ascY = sy + slope * (ascX - sx);
          // ascY is where the line crosses the right border. Above the box, the top edge is hit
          // first, and below it, the bottom edge.
          if (ascY < ty)
          {
            // take the intersection point on the upper edge
            ptTake.x = sx + (ty - sy) / slope;
            ptTake.y = ty;

          } else
          {
            if ((ascY <= ty + th) && (ascY >= ty))
            {
              // take the intersection point on the right edge
              ptTake.y = ascY;
              ptTake.x = ascX;
            } else
            { // OK, clipping at the lower border of the box
              ptTake.y = ty + th;
              ptTake.x = sx + (ty + th - sy) / slope;
            }
          }
        } else
        {
          // line goes towards the left
          double desY = sy + slope * (tx - sx);
          if (desY < ty)
          {
            // take the intersection point on the upper edge
            ptTake.x = sx + (ty - sy) / slope;
            ptTake.y = ty;
          } else
          {
            if ((desY <= ty + th) && (desY >= ty))
            {
              ptTake.y = desY;
              ptTake.x = tx;
            } else
            { // OK, clipping at the lower border ...
              ptTake.y = ty + th;
              ptTake.x = sx + (ty + th - sy) / slope;
            }
          }
        }
      }
      return ptTake;
    } else
    {
      // return the first point if it is outside of the box
      ptTake.x = sx;
      ptTake.y = sy;
      return ptTake;
    }
  }

  /**
   * Round a point so that the coordinates are integer.
   * 
   * @param point the point to be rounded
   * @return return value having integer coordinates
   */
  private static Corner roundPoint(Corner point)
  {
    return new Corner(roundValue(point.getX()), roundValue(point.getY()));
  }

  /**
   * Round a dimension so that width and height are integer.
   * 
   * @param size the size to be rounded
   * @return return value having integer values for width and height
   */
  private static Dimension2 roundDimension(Dimension2 size)
  {
    return new Dimension2(roundValue(size.getWidth()), roundValue(size.getHeight()));
  }

  /**
   * Round a double value to become integer.
   * 
   * @param value a double value to round
   * @return return value as rounded integer value
   */
  private static double roundValue(double value)
  {
    // Halves round up, including for negatives: 2.5 gives 3 and -2.5 gives -2.
    return Math.floor(value + HALF_STEP);
  }
}
