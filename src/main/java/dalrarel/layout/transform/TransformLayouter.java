/*
 * Applies one geometric transformation to a whole layout graph: a vertical or horizontal mirror
 * about its bounding box, a rotation by a fixed angle or by a searched compact angle, or a scale
 * about the bounding box center. doLayoutCore first runs the optional next edge layouter, then
 * moves node centers and edge bends according to the mode field, and finally restores group node
 * bounds when the layout checker rejects the result. Every transform follows the same pattern:
 * walk the node cursor and reset centers, then rebuild each edge path as a new Polyline from
 * transformed points. The static helpers fitToBounds, fitIntoRectangle and translateGraph work
 * without an instance and can fit or shift any graph.
 */
package dalrarel.layout.transform;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.grouping.GroupNodeHider;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.GeometryUtils;
import dalrarel.hull.PointCursorList;
import dalrarel.hull.Polyline;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.NodeBox;
import dalrarel.layout.grouping.LayoutChecker;

public class TransformLayouter
    extends AbstractLayouter implements LayoutModule
{

  /**
   * Mode constants read by the switch in doLayoutCore; a mode value other than these four leaves
   * the graph unchanged apart from the group check.
   */
  public static final int FLIP_VERTICAL = 0;
  public static final int FLIP_HORIZONTAL = 1;
  public static final int ROTATE = 2;
  public static final int SCALE = 3;

  /**
   * Scaling is the default mode, and with both factors at 1.0 it leaves positions unchanged.
   */
  private int mode = SCALE;
  /**
   * Rotation angle in degrees, converted to radians in rotateGraph; it is ignored when compact is
   * set, because the compact search picks its own angle.
   */
  private double angle = 0;
  private boolean resizeNodes = false;

  private double scaleX = 1.0d;
  private double scaleY = 1.0d;
  private boolean compact = false;
  /**
   * Target width-to-height balance for the compact search: findBestCompactAngle minimises |width *
   * compactStep - compactSensitivity * height|, so the defaults favour a width about 1.41 times
   * the height.
   */
  private double compactSensitivity = 1.41d;
  private double compactStep = 1.0d;
  private dalrarel.layout.EdgeLayouter layouter;

  public TransformLayouter()
  {
    // Switches off the component, self-loop, parallel-edge and group-node-hiding stages inherited
    // from AbstractLayouter.
    setComponentLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
    setParallelEdgeLayouterEnabled(false);
    setGroupNodeHidingEnabled(false);
  }

  /**
   * The layouter stored here runs on the graph before the transformation, so its routing is
   * transformed along with the nodes.
   */
  public void setNext(dalrarel.layout.EdgeLayouter edgeLayouter)
  {
    layouter = edgeLayouter;
  }

  public dalrarel.layout.EdgeLayouter getNext()
  {
    return layouter;
  }

  public void setMode(int value)
  {
    // Leaving ROTATE clears the compact flag, but setCompact may set it again afterwards; compact
    // has an effect only while the mode is ROTATE.
    mode = value;
    if (mode != ROTATE)
    {
      compact = false;
    }
  }

  public int getMode()
  {
    return mode;
  }

  public void setAngle(double value)
  {
    angle = value;
  }

  public double getAngle()
  {
    return angle;
  }

  public void setCompact(boolean value)
  {
    compact = value;
  }

  public boolean isCompact()
  {
    return compact;
  }

  /**
   * Both values feed the compactness measure in findBestCompactAngle; only their ratio and the
   * measured extents decide which angle wins.
   */
  public void setCompactSensitivity(double sensitivity, double step)
  {
    compactSensitivity = sensitivity;
    compactStep = step;
  }

  /**
   * Indicates whether or not the sizes of nodes shall be transformed.
   * @param value true if the sizes of nodes shall be transformed, false otherwise.
   */
  public void setResizeNodes(boolean value)
  {
    resizeNodes = value;
  }

  /**
   * Returns whether or not the sizes of nodes shall be transformed.
   * The default is <code>false</code>.
   */
  public boolean isResizeNodes()
  {
    return resizeNodes;
  }

  /**
   * Sets the uniform scaling factor for x and y axes.
   * @param value the scaling factor
   */
  public void setUniformScale(double value)
  {
    scaleX = scaleY = value;
  }

  /**
   * Sets the scaling factor for the x- and y-axes individually.
   */
  public void setScale(double scalex, double scaley)
  {
    scaleX = scalex;
    scaleY = scaley;
  }

  public double getScaleY()
  {
    return scaleY;
  }

  public double getScaleX()
  {
    return scaleX;
  }

  /**
   * Any graph is accepted; degenerate bounds are handled inside doLayoutCore instead.
   */
  public boolean canLayoutCore(LayoutGraph graph)
  {
    return true;
  }

  public void doLayoutCore(LayoutGraph graph)
  {
    // The next layouter runs first, so the bounding box read below already reflects its changes.
    if (getNext() != null)
    {
      getNext().doLayout(graph);
    }
    Rectangle area = graph.getBoundingBox();
    // A graph with zero width or height returns here without any transformation and without the
    // group validity check at the end.
    if (area.width <= 0 || area.height <= 0)
    {
      return;
    }
    switch (mode)
    {
      case FLIP_VERTICAL:
      {
        // Mirrors each node center about the horizontal center line of the area.
        NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
          Node n = nc.node();
          graph.setCenter(n, flipVertical(graph.getCenter(n), area));
          nc.next();
        }
        EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          Corner point = graph.getSourcePoint(e);
          // Source and target points only have their y sign flipped; unlike centers and bends,
          // they are not mirrored about the area.
          graph.setSourcePoint(e, new Corner(point.getX(), -point.getY()));
          point = graph.getTargetPoint(e);
          graph.setTargetPoint(e, new Corner(point.getX(), -point.getY()));
          // A fresh Vector is built for every edge because Polyline receives the list of flipped
          // bends.
          Vector bends = new Vector();
          PointCursorList pc = graph.getPath(e).points();
          while (pc.ok())
          {
            bends.addElement(flipVertical(pc.current(), area));
            pc.next();
          }
          graph.setPath(e, new Polyline(bends));
          ec.next();
        }
      }
      break;
      case FLIP_HORIZONTAL:
      {
        NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
          Node n = nc.node();
          graph.setCenter(n, flipHorizontal(graph.getCenter(n), area));
          nc.next();
        }
        // One Vector is reused across edges and emptied per edge with removeAllElements before the
        // new path is built.
        Vector bends = new Vector();
        EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          Corner point = graph.getSourcePoint(e);
          // The x sign of the end points is flipped here, mirroring the vertical flip above.
          graph.setSourcePoint(e, new Corner(-point.getX(), point.getY()));
          point = graph.getTargetPoint(e);
          graph.setTargetPoint(e, new Corner(-point.getX(), point.getY()));
          bends.removeAllElements();
          PointCursorList pc = graph.getPath(e).points();
          while (pc.ok())
          {
            bends.addElement(flipHorizontal(pc.current(), area));
            pc.next();
          }
          graph.setPath(e, new Polyline(bends));
          ec.next();
        }
      }
      break;
      case ROTATE:
      {
        // In compact mode the angle field is not used; compactGraph searches for an angle and
        // rotates about the current bounding box.
        if (compact)
        {
          compactGraph(graph, compactSensitivity, compactStep);
        }
        else
        {
          rotateGraph(graph, angle, area);
        }
      }
      break;
      case SCALE:
      {
        AffineTransform a = new AffineTransform();
        // Rectangle fields are ints, so width / 2 is integer division: x = 10 and width = 7 give
        // cx = 13.
        double cx = area.x + area.width / 2;
        double cy = area.y + area.height / 2;
        Point2D p = new Point2D.Double();
        // The three steps form p' = c + s * (p - c), a scale about the center; with cx = 50 and
        // scaleX = 2, x = 60 maps to 70.
        a.translate(cx, cy);
        a.scale(scaleX, scaleY);
        a.translate(-cx, -cy);
        NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
          Node n = nc.node();
          // The new center is computed before any resizing but stored only after the adjacent end
          // points are adjusted.
          p.setLocation(graph.getCenterX(n), graph.getCenterY(n));
          a.transform(p, p);
          if (resizeNodes)
          {
            // Only with resizeNodes are node sizes and the end points of adjacent edges scaled by
            // the same factors; otherwise nodes keep their size and only move.
            graph.setSize(n,
                         graph.getWidth2(n) * scaleX,
                         graph.getHeight2(n) * scaleY);  // re-position all adjacent edges
            EdgeCursor ec = n.edges();
            while (ec.ok())
            {
              Edge e = ec.edge();
              // Both tests run independently, so on a self-loop the source and target points are
              // each scaled once.
              if (e.source() == n)
              {
                Corner sp = graph.getSourcePoint(e);
                graph.setSourcePoint(e, new Corner(sp.x * scaleX, sp.y * scaleY));
              }
              if (e.target() == n)
              {
                Corner tp = graph.getTargetPoint(e);
                graph.setTargetPoint(e, new Corner(tp.x * scaleX, tp.y * scaleY));
              }
              ec.next();
            }
          }
          graph.setCenter(n, p.getX(), p.getY());
          nc.next();
        }
        // Bends are scaled with the same affine transform as the centers, so they keep their
        // relative place among the nodes.
        Vector v = new Vector();
        EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          v.removeAllElements();
          PointCursorList pc = graph.getPath(e).points();
          while (pc.ok())
          {
            Corner bp = pc.current();
            p.setLocation(bp.getX(), bp.getY());
            a.transform(p, p);
            v.addElement(new Corner(p.getX(), p.getY()));
            pc.next();
          }
          graph.setPath(e, new Polyline(v));
          ec.next();
        }
      }
      break;
    }
    // When a group node no longer encloses its contents after any mode, the group nodes get the
    // bounds of their contents again.
    if (!LayoutChecker.isValid(graph))
    {
      // GroupNodeHider is applied to restore group bounds only when LayoutChecker reports the
      // graph invalid; otherwise groups are left as transformed.
      new GroupNodeHider().doLayout(graph);
    }
  }

  /**
   * Rotates the graph about the center of the given area by the specified
   * angle by modifying node centers and edge bends accordingly.
   * @param graph the graph to transform
   * @param angle the angle in degrees
   * @param area the current bounds of <code>graph</code>
   */
  private static void rotateGraph(LayoutGraph graph, double angle, Rectangle area)
  {
    // Same center-based construction as in SCALE mode, but with a rotation between the two
    // translations, so the area center stays fixed.
    AffineTransform r = new AffineTransform();
    double cx = area.x + area.width / 2;
    double cy = area.y + area.height / 2;
    Point2D p = new Point2D.Double();
    r.translate(cx, cy);
    r.rotate(GeometryUtils.toRadians(angle));
    r.translate(-cx, -cy);
    NodeCursor nc = graph.nodes();
    while (nc.ok())
    {
      Node n = nc.node();
      // Only node centers and bends are rotated here; source and target points are left as they
      // are.
      p.setLocation(graph.getCenterX(n), graph.getCenterY(n));
      r.transform(p, p);
      graph.setCenter(n, p.getX(), p.getY());
      nc.next();
    }
    Vector v = new Vector();
    EdgeCursor ec = graph.edges();
    while (ec.ok())
    {
      Edge e = ec.edge();
      v.removeAllElements();
      PointCursorList pc = graph.getPath(e).points();
      while (pc.ok())
      {
        Corner bp = pc.current();
        p.setLocation(bp.getX(), bp.getY());
        r.transform(p, p);
        v.addElement(new Corner(p.getX(), p.getY()));
        pc.next();
      }
      graph.setPath(e, new Polyline(v));
      ec.next();
    }
  }

  /**
   * Uses the bounding box at the time of the call as the rotation center and returns the angle
   * chosen, in degrees.
   */
  public static double compactGraph(LayoutGraph graph,
                                    double compactSensitivity,
                                    double compactStep)
  {
    double angle = findBestCompactAngle(graph, compactSensitivity, compactStep);
    rotateGraph(graph, angle, graph.getBoundingBox());
    return angle;
  }

  /**
   * Tries angles in steps of 10 degrees and returns the one whose rotated
   * extent best matches the ratio given by the two parameters.
   */
  public static double findBestCompactAngle(LayoutGraph graph,
                                            double compactSensitivity,
                                            double compactStep)
  {
    // A graph with zero or one node returns 0 degrees, since there is no shape to compare.
    if (graph.nodeCount() > 1)
    {
      Chain hullPoints = buildHullPoints(graph);
      double minCompactness = Double.MAX_VALUE;
      double angle = 0.0d;

      Dimension2 r;
      // Tests the 36 angles 0, 10, ..., 350; because the comparison is strict, ties keep the
      // smallest angle.
      for (double alpha = 0.0d; alpha < 360.0d; alpha += 10.0d)
      {
        r = computeRotatedExtent(hullPoints, alpha);
        // Example with the defaults: an extent of 141 by 100 gives |141 * 1.0 - 1.41 * 100| = 0,
        // which would beat every other angle.
        double compactness = Math.abs((r.getWidth() * compactStep) -
                compactSensitivity * (r.getHeight()));
        if (compactness < minCompactness)
        {
          minCompactness = compactness;
          angle = alpha;
        }
      }
      return angle;
    }
    return 0.0d;
  }

  public static double[] fitToBounds(LayoutGraph graph, Rectangle bounds)
  {
    // An empty graph returns the array unchanged, so both factors are 0.0 and nothing moves.
    double[] scale = new double[2];
    if (graph.nodeCount() == 0)
    {
      return scale;
    }

    // Search for the largest x and y dimensions of the graph.
    Node left;
    Node right;
    Node top;
    Node bottom;
    left = right = top = bottom = null;
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    {
      // Tracks the nodes holding the smallest x, largest right edge, smallest y and largest bottom
      // edge of their boxes.
      NodeCursor nc = graph.nodes();
      while (nc.ok())
      {
        Node n = nc.node();
        NodeBox nr = graph.getNodeLayout(n);
        if (nr.getX() < minX)
        {
          minX = nr.getX();
          left = n;
        }
        if (nr.getX() + nr.getWidth() > maxX)
        {
          maxX = nr.getX() + nr.getWidth();
          right = n;
        }
        if (nr.getY() < minY)
        {
          minY = nr.getY();
          top = n;
        }
        if (nr.getY() + nr.getHeight() > maxY)
        {
          maxY = nr.getY() + nr.getHeight();
          bottom = n;
        }
        nc.next();
      }
    }
    // left,right,top,bottom contain the min/max information of the x & y
    // coords of the graph.

    Rectangle graphBounds = new Rectangle((int) graph.getCenterX(left),
                                         (int) graph.getCenterY(top),
                                         (int) (graph.getCenterX(right) -
                                                graph.getCenterX(left)),
                                         (int) (graph.getCenterY(bottom) -
                                                graph.getCenterY(top)));

    // Read the half heights and half widths of the nodes which
    // are the max nodes of all dimensions of the graph.
    final double minhw = graph.getWidth2(left) / 2.0d;
    // Half sizes of the extreme nodes are subtracted from the target bounds so that the scaled
    // centers leave room for those nodes.
    final double maxhw = graph.getWidth2(right) / 2.0d;
    final double minhh = graph.getHeight2(top) / 2.0d;
    final double maxhh = graph.getHeight2(bottom) / 2.0d;

    // compute the rectangle (scaleBounds) for the final scaling.
    Rectangle scaleBounds = new Rectangle(
            (int) (bounds.x + minhw),
            (int) (bounds.y + maxhw),
            (int) (bounds.width - minhw - maxhw),
            (int) (bounds.height - minhh - maxhh));

    // Width or height of 1 or less returns factors of 1.0 and leaves the graph untouched, which
    // also avoids division by zero.
    if (graphBounds.width > 1 && graphBounds.height > 1)
    {
      // Example: graphBounds width 100 and scaleBounds width 200 give sx = 2.0.
      double sx = (double) scaleBounds.width / graphBounds.width;
      double sy = (double) scaleBounds.height / graphBounds.height;
      scale[0] = sx;
      scale[1] = sy;

      // Scale each node of the graph by the scaling factors (sx,sy).
      {
        NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
          Node n = nc.node();
          // Scaling is about the coordinate origin, not a center, so the whole graph also moves;
          // the translation below puts it back.
          graph.setCenter(n, graph.getCenterX(n) * sx, graph.getCenterY(n) * sy);
          nc.next();
        }
      }
      // Scale each edge of the graph by the scaling factors (sx,sy).
      {
        Vector v = new Vector();
        EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
          Edge e = ec.edge();
          v.removeAllElements();
          PointCursorList pc = graph.getPath(e).points();
          while (pc.ok())
          {
            Corner bp = pc.current();
            v.addElement(new Corner(bp.x * sx, bp.y * sy));
            pc.next();
          }
          graph.setPath(e, new Polyline(v));
          ec.next();
        }
      }
      // Move the graph to the origin of bounds.
      Rectangle area = graph.getBoundingBox();
      // Moves the bounding box of the scaled graph so its top-left corner lands on the top-left
      // corner of bounds.
      translateGraph(graph, bounds.x - area.x, bounds.y - area.y);
    }
    else
    {
      scale[0] = scale[1] = 1.0d;
    }
    return scale;
  }

  public static void fitIntoRectangle(LayoutGraph graph,
                                      double x, double y,
                                      double width, double height)
  {
    Rectangle2D targetRect
            = new Rectangle2D.Double(x, y, width, height);
    // An empty graph returns without any change.
    if (graph.nodeCount() == 0)
    {
      return;
    }
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    NodeCursor nodes = graph.nodes();
    while (nodes.ok())
    {
      Node node = nodes.node();
      if (graph.getWidth2(node) > width ||
              graph.getHeight2(node) > height)
      {
        // The whole method returns without changes when any single node is wider or taller than
        // the target rectangle.
        return; //a node is bigger than the enclosing rectangle
      }
      minX = Math.min(minX, graph.getCenterX(node));
      minY = Math.min(minY, graph.getCenterY(node));
      maxX = Math.max(maxX, graph.getCenterX(node));
      maxY = Math.max(maxY, graph.getCenterY(node));
      nodes.next();
    }
    // The center here is the midpoint of the node center range, which the per-node limits below
    // are measured from.
    double centerX = minX + (maxX - minX) / 2.0d;
    double centerY = minY + (maxY - minY) / 2.0d;
    double halfWidth = width / 2.0d;
    double halfHeight = height / 2.0d;
    double maxScaleX = 1.0d;
    double maxScaleY = 1.0d;
    nodes = graph.nodes();
    while (nodes.ok())
    {
      Node node = nodes.node();
      double xPos = Math.abs(centerX - graph.getCenterX(node));
      double yPos = Math.abs(centerY - graph.getCenterY(node));
      // Per node, the largest factor at which its center distance plus half its size still fits
      // half the rectangle: halfWidth 100, node width 20 and distance 180 give 90 / 180 = 0.5.
      double nHalfWidth = halfWidth - graph.getWidth2(node) / 2.0d;
      double nHalfHeight = halfHeight - graph.getHeight2(node) / 2.0d;
      // Starting both factors at 1.0 and taking the minimum means the graph can only shrink, never
      // grow.
      maxScaleX = Math.min(maxScaleX, nHalfWidth / xPos);
      maxScaleY = Math.min(maxScaleY, nHalfHeight / yPos);
      nodes.next();
    }

    if (maxScaleX < 1.0 || maxScaleY < 1.0)
    {
      // Shrink the graph
      TransformLayouter scale = new TransformLayouter();
      scale.setMode(TransformLayouter.SCALE);
      scale.setScale(maxScaleX, maxScaleY);
      // Do not adjust node size.
      scale.setResizeNodes(false);
      scale.doLayoutCore(graph);
    }

    // shift the graph in the enclosing rectangle (targetRect)
    Rectangle2D grc =
            EdgeLayoutUtils.boundsOfNodesAndEdges(graph, graph.nodes(), graph.edges());
    // The graph is moved only when its node and edge bounds are not already inside the target; the
    // move lines up the two centers.
    if (!targetRect.contains(grc))
    {
      // shift the graph
      EdgeLayoutUtils.moveNodesAndInternalEdges(graph, graph.nodes(),
                                                targetRect.getCenterX() -
                                                grc.getCenterX(),
                                                targetRect.getCenterY() -
                                                grc.getCenterY());
    }
  }

  /**
   * Translates a graph both by updating positions of nodes and control points of edges.
   * @param graph the graph to translate
   * @param x the delta of the translation in x direction
   * @param y the delta of the translation in y direction
   */
  public static void translateGraph(LayoutGraph graph, double x, double y)
  {
    // Only node centers and bend points are shifted; source and target points are not changed.
    NodeCursor nc = graph.nodes();
    while (nc.ok())
    {
      Node n = nc.node();
      graph.setCenter(n, graph.getCenterX(n) + x, graph.getCenterY(n) + y);
      nc.next();
    }
    // One Vector is reused for every edge and cleared before each new path is built.
    Vector v = new Vector();
    EdgeCursor ec = graph.edges();
    while (ec.ok())
    {
      Edge e = ec.edge();
      v.removeAllElements();
      PointCursorList pc = graph.getPath(e).points();
      while (pc.ok())
      {
        Corner p = pc.current();
        v.addElement(new Corner(p.x + x, p.y + y));
        pc.next();
      }
      graph.setPath(e, new Polyline(v));
      ec.next();
    }
  }

  private static Corner flipVertical(Corner p, Rectangle r)
  {
    // Mirror about the horizontal center line: with r.y = 0 and r.height = 100, y = 30 becomes 70.
    return new Corner(p.x, 2 * r.y + r.height - p.y);
  }

  private static Corner flipHorizontal(Corner p, Rectangle r)
  {
    // Mirror about the vertical center line: with r.x = 10 and r.width = 80, x = 20 becomes 80.
    return new Corner(2 * r.x + r.width - p.x, p.y);
  }

  private static Chain buildHullPoints(LayoutGraph graph)
  {
    // add the node centers
    Chain hullPoints = new Chain();
    {
      NodeCursor nc = graph.nodes();
      while (nc.ok())
      {
        NodeBox nb = graph.getNodeLayout(nc.node());
        // Box centers are computed from the node layouts, not read from the graph's center
        // getters.
        hullPoints.add(new Corner(nb.getX() + nb.getWidth() / 2.0d,
                                       nb.getY() + nb.getHeight() / 2.0d));
        nc.next();
      }
    }
    // add the points of all edge layouts
    {
      EdgeCursor ec = graph.edges();
      while (ec.ok())
      {
        EdgeLayout el = graph.getEdgeLayout(ec.edge());
        for (int i = 0; i < el.pointCount(); i++)
        {
          // Every point of the edge layout is included, so the hull also covers edge routes.
          hullPoints.add(el.getPoint(i));
        }
        ec.next();
      }
    }

    // Only hull points can set the extreme coordinates at any angle, so interior points are
    // dropped before the angle search.
    return GeometryUtils.convexHull(hullPoints);
  }

  private static Dimension2 computeRotatedExtent(Chain hullPoints, double alpha)
  {
    double x;
    double y;
    double minX;
    double minY;
    double maxX;
    double maxY;

    // The rotation is about the origin, not the graph center; width and height stay the same for
    // any rotation center, so this does not change the result.
    alpha = GeometryUtils.toRadians(alpha);

    minX = Double.MAX_VALUE;
    maxX = -Double.MAX_VALUE;

    minY = Double.MAX_VALUE;
    maxY = -Double.MAX_VALUE;

    double cosa = Math.cos(alpha);
    double sina = Math.sin(alpha);
    // The running min and max along each rotated axis give the bounding box size of the rotated
    // hull.
    for (Cursor2 cursor = hullPoints.cursor(); cursor.ok(); cursor.next())
    {
      Corner point = (Corner) cursor.current();
      x = point.getX() * cosa - point.getY() * sina;
      y = point.getX() * sina + point.getY() * cosa;
      if (x < minX)
      {
        minX = x;
      }
      if (y < minY)
      {
        minY = y;
      }
      if (x > maxX)
      {
        maxX = x;
      }
      if (y > maxY)
      {
        maxY = y;
      }
    }
    return new Dimension2(maxX - minX, maxY - minY);
  }

}
