package dalrarel.layout;

import java.awt.Rectangle;
import java.util.Vector;

import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;

/**
 * A specialized graph with information about the layout of nodes and
 * edges available via additional methods of the
 * {@link LayoutDataProvider} interface that this class implements.
 * Various operations are provided and used in the layout phase.
 *
 */
public abstract class LayoutGraph extends Graph implements LayoutDataProvider {
    public LayoutGraph() {
    }

    public LayoutGraph(LayoutGraph p) {
        // Copies the given graph with all of its nodes.
        this(p, p.nodes());
    }

    public LayoutGraph(LayoutGraph p, Cursor2 nodes) {
        super(p, nodes);
    }

    /**
     * Gets the bounding rectangle for the specified node.
     */
    public abstract NodeBox getNodeLayout(Node v);

    /**
     * Gets the edge layout object for the specified edge.
     */
    public abstract EdgeLayout getEdgeLayout(Edge edge);

    /**
     * Gets a list of {@link NodeLabelLayout} objects describing the labels of the given node.
     */
    public abstract NodeLabelLayout[] getNodeLabels(Node v);

    /**
     * Gets a list of {@link EdgeLabelLayout} objects describing the labels of the given edge.
     */
    public abstract EdgeLabelLayout[] getEdgeLabels(Edge e);

    /**
     * Gets the node that the given label belongs to.
     */
    public abstract Node getLabelOwner(NodeLabelLayout label);

    /**
     * Gets the edge that the given label belongs to.
     */
    public abstract Edge getLabelEdge(EdgeLabelLayout label);

    /*-
     * Untyped variants that delegate to the typed accessors.
     */
    public NodeBox getNodeLayoutOf(Object nodeRef) {
        return getNodeLayout((Node) nodeRef);
    }

    public EdgeLayout getEdgeLayoutOf(Object edgeRef) {
        return getEdgeLayout((Edge) edgeRef);
    }

    public NodeLabelLayout[] getNodeLabelsOf(Object nodeRef) {
        return getNodeLabels((Node) nodeRef);
    }

    public EdgeLabelLayout[] getEdgeLabelsOf(Object edgeRef) {
        return getEdgeLabels((Edge) edgeRef);
    }

    public double getCenterX(Node v) {
          NodeBox box = getNodeLayout(v);

          // Example: x=10, width=30 gives a center x of 25.
          return box.getX() + (box.getWidth() / 2.0);
    }

    public double getCenterY(Node v) {
          NodeBox box = getNodeLayout(v);

          return box.getY() + (box.getHeight() / 2.0);
    }

    public Corner getCenter(Node v) {
          return new Corner(getCenterX(v), getCenterY(v));
    }

    public double getX(Node v) {
          return getNodeLayout(v).getX();
    }

    public double getY(Node v) {
          return getNodeLayout(v).getY();
    }

    public Corner getLocation(Node v) {
          NodeBox box = getNodeLayout(v);

          return new Corner(box.getX(), box.getY());
    }

    public double getWidth2(Node v) {
          return getNodeLayout(v).getWidth();
    }

    public double getHeight2(Node v) {
          return getNodeLayout(v).getHeight();
    }

    public Dimension2 getSize(Node v) {
          return new Dimension2(getWidth2(v), getHeight2(v));
    }

    public EdgeInfo getFrame(Node v) {
          return new EdgeInfo(getLocation(v), getSize(v));
    }

    public void setCenter(Node v, Corner center) {
          setCenter(v, center.getX(), center.getY());
    }

    public void setCenter(Node v, double x, double y) {
          NodeBox box = getNodeLayout(v);

          // Moves the box so its center lands on (x, y). Example: width 30, x=25 gives a left edge
          // of 10.
          box.setLocation(x - (box.getWidth() / 2.0), y -
                    (box.getHeight() / 2.0));
    }

    public void setSize(Node v, double w, double h) {
          getNodeLayout(v).setSize(w, h);
    }

    public void setSize(Node v, Dimension2 dim) {
          setSize(v, dim.getWidth(), dim.getHeight());
    }

    public void setLocation(Node v, double x, double y) {
          getNodeLayout(v).setLocation(x, y);
    }

    public void setLocation(Node n, Corner center) {
          // The given point becomes the box's top-left corner; setCenter centers the node instead.
          setLocation(n, center.getX(), center.getY());
    }

    public void moveNode(Node n, double dx, double dy) {
        NodeBox box = getNodeLayout(n);
        box.setLocation(box.getX() + dx, box.getY() + dy);
    }

    public dalrarel.hull.Polyline getPath(Edge edge) {
          EdgeLayout edgePath = getEdgeLayout(edge);
          // Only bends are collected; the source and target points are not included.
          Vector v = new Vector(edgePath.pointCount());

          for (int i = 0; i < edgePath.pointCount(); i++) {
              v.addElement(edgePath.getPoint(i));
          }

          return new dalrarel.hull.Polyline(v);
    }

    public dalrarel.core.base.Chain getPointList(Edge edge) {
          EdgeLayout edgePath = getEdgeLayout(edge);
          dalrarel.core.base.Chain points = new dalrarel.core.base.Chain();

          for (int i = 0; i < edgePath.pointCount(); i++) {
              points.add(edgePath.getPoint(i));
          }

          return points;
    }

    public dalrarel.hull.Polyline getPathVector(Edge edge) {
          Vector v = new Vector();
          // Bends are used as stored, while the endpoints are converted from center-relative
          // offsets to absolute coordinates.
          v.addElement(getSourcePointAbs(edge));

          for (Cursor2 pc = getPath(edge).points(); pc.ok();
                    pc.next()) {
              v.addElement(pc.current());
          }

          v.addElement(getTargetPointAbs(edge));

          return new dalrarel.hull.Polyline(v);
    }

    public dalrarel.core.base.Chain getPathList(Edge edge) {
          dalrarel.core.base.Chain path = new dalrarel.core.base.Chain();
          path.add(getSourcePointAbs(edge));

          for (Cursor2 pc = getPath(edge).points(); pc.ok();
                    pc.next()) {
              path.add(pc.current());
          }

          path.add(getTargetPointAbs(edge));

          return path;
    }

    public void setBendsFromVector(Edge edge, dalrarel.hull.Polyline vector) {
          EdgeLayout edgePath = getEdgeLayout(edge);
          // clear() removes only bends; the endpoints are overwritten below.
          edgePath.clear();

          dalrarel.hull.PointCursorList c = vector.points();
          // The first point becomes the source and the last the target, with both converted to
          // offsets from the node centers. At least two points are expected.
          setSourcePointAbs(edge, c.current());

          Corner lastPoint = vector.lastPoint();
          c.next();

          Corner temp;

          // Stops at the first element that is the same Corner instance as the last point.
          // Everything between becomes a bend, in order.
          while (c.current() != lastPoint) {
              temp = c.current();
              edgePath.addPoint(temp.getX(), temp.getY());
              c.next();
          }

          setTargetPointAbs(edge, lastPoint);
    }

    public void setBendsFromList(Edge edge, dalrarel.core.base.Chain list) {
          EdgeLayout edgePath = getEdgeLayout(edge);
          edgePath.clear();

          Cursor2 c = list.cursor();
          setSourcePointAbs(edge, (Corner) c.current());

          Corner lastPoint = (Corner) list.last();
          c.next();

          Corner temp;

          while (c.current() != lastPoint) {
              temp = (Corner) c.current();
              edgePath.addPoint(temp.getX(), temp.getY());
              c.next();
          }

          setTargetPointAbs(edge, lastPoint);
    }

    /**
     * Sets all bend points to the corresponding values of the vector.
     * Don't change the start and end point.
     * @param edge
     * @param vector
     */
    public void setPath(Edge edge, dalrarel.hull.Polyline vector) {
          EdgeLayout edgePath = getEdgeLayout(edge);
          edgePath.clear();

          Corner temp;

          // Every point becomes a bend, including the first and last; the endpoints are left
          // unchanged.
          for (dalrarel.hull.PointCursorList pl = vector.points();
                    pl.ok(); pl.next()) {
              temp = pl.current();
              edgePath.addPoint(temp.getX(), temp.getY());
          }
    }

    /**
     * Sets all bend points to the corresponding values of the list.
     * Don't change the start and end point.
     * @param edge
     * @param list
     */
    public void setPath(Edge edge, dalrarel.core.base.Chain list) {
          EdgeLayout edgePath = getEdgeLayout(edge);
          edgePath.clear();

          Corner temp;

          for (dalrarel.core.base.ChainNode pn = list.firstCell(); pn != null;
                    pn = pn.next()) {
              temp = (Corner) pn.getInfo();
              edgePath.addPoint(temp.getX(), temp.getY());
          }
    }

    /**
     * Removes all bends of the edge; its end points stay.
     */
    public void clearPath(Edge edge) {
          getEdgeLayout(edge).clear();
    }

    public void setEndpoints(Edge edge, Corner source, Corner target) {
          setSourcePointAbs(edge, source);
          setTargetPointAbs(edge, target);
    }

    public Corner getSourcePoint(Edge edge) {
          return getEdgeLayout(edge).getSourcePoint();
    }

    public Corner getTargetPoint(Edge edge) {
          return getEdgeLayout(edge).getTargetPoint();
    }

    public void setSourcePoint(Edge edge, Corner p) {
          // Stores p unchanged, so p must already be an offset from the source node center.
          // setSourcePointAbs converts from absolute coordinates.
          getEdgeLayout(edge).setSourcePoint(p);
    }

    public void setTargetPoint(Edge edge, Corner p) {
          getEdgeLayout(edge).setTargetPoint(p);
    }

    /**
     * Same as the first point of getPathList(edge).
     * @param edge
     * @return the absolute source point of an edge.
     */
    public Corner getSourcePointAbs(Edge edge) {
          Corner absSource = getEdgeLayout(edge).getSourcePoint();

          // A null port means the node center itself.
          if (absSource == null) {
              return getCenter(edge.source());
          } else {
              // Example: source center (25, 40) with a stored offset of (5, -10) gives (30, 30).
              return new Corner(getCenterX(edge.source()) +
                        absSource.getX(), getCenterY(edge.source()) +
                        absSource.getY());
          }
    }

    /**
     * @return the absolute target point of an edge.
     * Same as the last point of getPathList(edge).
     */
    public Corner getTargetPointAbs(Edge edge) {
          Corner absTarget = getEdgeLayout(edge).getTargetPoint();

          if (absTarget == null) {
              return getCenter(edge.target());
          } else {
              return new Corner(getCenterX(edge.target()) +
                        absTarget.getX(), getCenterY(edge.target()) +
                        absTarget.getY());
          }
    }

    public void setSourcePointAbs(Edge edge, Corner absolute) {
          // The inverse of getSourcePointAbs: absolute (30, 30) with center (25, 40) is
          // stored as (5, -10).
          Corner relative = new Corner(absolute.getX() -
                    getCenterX(edge.source()), absolute.getY() -
                    getCenterY(edge.source()));
          getEdgeLayout(edge).setSourcePoint(relative);
    }

    public void setTargetPointAbs(Edge edge, Corner absolute) {
          Corner relative = new Corner(absolute.getX() -
                    getCenterX(edge.target()), absolute.getY() -
                    getCenterY(edge.target()));
          getEdgeLayout(edge).setTargetPoint(relative);
    }

    public EdgeList createSnapshot() {
          return new EdgeList(edges());
    }

    public Rectangle getBoundingBox() {
          double minX = Double.MAX_VALUE;
          double minY = Double.MAX_VALUE;
          double maxX = -Double.MAX_VALUE;
          double maxY = -Double.MAX_VALUE;

          // Nodes contribute their full boxes; edges contribute only their bends below, not their
          // endpoints.
          for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			Corner tl = getLocation(nc.node());
			Dimension2 size = getSize(nc.node());		
              minX = Math.min(tl.getX(), minX);
              minY = Math.min(tl.getY(), minY);
              maxX = Math.max(tl.getX() + size.getWidth(), maxX);
              maxY = Math.max(tl.getY() + size.getHeight(), maxY);
          }

		Corner p;
          for (dalrarel.core.base.EdgeCursor ec = edges(); ec.ok(); ec.next()) {
              for (Cursor2 pc = getPath(ec.edge()).points(); pc.ok();
                        pc.next()) {
                  p = ((Corner)pc.current());
                  minX = Math.min(p.getX(), minX);
                  minY = Math.min(p.getY(), minY);
                  maxX = Math.max(p.getX(), maxX);
                  maxY = Math.max(p.getY(), maxY);
              }
          }

          // The casts truncate toward zero, so -2.5 becomes -2 and fractional extents are cut.
          return new Rectangle((int)minX, (int)minY, (int)(maxX - minX),
                    (int)(maxY - minY));
    }
}
