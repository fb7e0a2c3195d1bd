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
     * Factory method that creates a LayoutContext
     * for the <code>LayoutGraph</code> instance that it is called from.
     */
    protected abstract dalrarel.core.base.LayoutSupport.LayoutContext createContext();

    /**
     * Gets the bounding rectangle for the specified node.
     */
    public abstract NodeBox getNodeBounds(Node v);

    /**
     * Gets the edge layout object for the specified edge.
     */
    public abstract EdgeLayout getEdgePath(Edge edge);

    /**
     * Gets a list of {@link NodePort} objects describing the labels of the given node.
     */
    public abstract NodePort[] getNodeLabels(Node v);

    /**
     * Gets a list of {@link EdgePort} objects describing the labels of the given edge.
     */
    public abstract EdgePort[] getEdgeLabels(Edge e);

    /**
     * Gets the node that the given label belongs to.
     */
    public abstract Node getLabelOwner(NodePort label);

    /**
     * Gets the edge that the given label belongs to.
     */
    public abstract Edge getLabelEdge(EdgePort label);

    /*-
     * Untyped variants that delegate to the typed accessors.
     */
    public NodeBox getNodeBoundsObject(Object nodeRef) {
        return getNodeBounds((Node) nodeRef);
    }

    public EdgeLayout getEdgePathObject(Object edgeRef) {
        return getEdgePath((Edge) edgeRef);
    }

    public NodePort[] getNodeLabelsObject(Object nodeRef) {
        return getNodeLabels((Node) nodeRef);
    }

    public EdgePort[] getEdgeLabelsObject(Object edgeRef) {
        return getEdgeLabels((Edge) edgeRef);
    }

    public double getCenterX(Node v) {
          NodeBox box = getNodeBounds(v);

          // Example: x=10, width=30 gives a center x of 25.
          return box.getX() + (box.getWidth() / 2.0);
    }

    public double getCenterY(Node v) {
          NodeBox box = getNodeBounds(v);

          return box.getY() + (box.getHeight() / 2.0);
    }

    public Corner getCenter(Node v) {
          return new Corner(getCenterX(v), getCenterY(v));
    }

    public double getLeft(Node v) {
          return getNodeBounds(v).getX();
    }

    public double getTop(Node v) {
          return getNodeBounds(v).getY();
    }

    public Corner getTopLeft(Node v) {
          NodeBox box = getNodeBounds(v);

          return new Corner(box.getX(), box.getY());
    }

    public double getWidth2(Node v) {
          return getNodeBounds(v).getWidth();
    }

    public double getHeight2(Node v) {
          return getNodeBounds(v).getHeight();
    }

    public Dimension2 getSize(Node v) {
          return new Dimension2(getWidth2(v), getHeight2(v));
    }

    public EdgeInfo getFrame(Node v) {
          return new EdgeInfo(getTopLeft(v), getSize(v));
    }

    public void setCenter(Node v, Corner center) {
          setCenterCoords(v, center.getX(), center.getY());
    }

    public void setCenterCoords(Node v, double x, double y) {
          NodeBox box = getNodeBounds(v);

          // Moves the box so its center lands on (x, y). Example: width 30, x=25 gives a left edge
          // of 10.
          box.setLocation(x - (box.getWidth() / 2.0), y -
                    (box.getHeight() / 2.0));
    }

    public void setSize2(Node v, double w, double h) {
          getNodeBounds(v).setSize(w, h);
    }

    public void applySize(Node v, Dimension2 dim) {
          setSize2(v, dim.getWidth(), dim.getHeight());
    }

    public void setLocation2(Node v, double x, double y) {
          getNodeBounds(v).setLocation(x, y);
    }

    public void setCenterAt(Node n, Corner center) {
          // The given point becomes the box's top-left corner; setCenter centers the node instead.
          setLocation2(n, center.getX(), center.getY());
    }

    public void moveNode(Node n, double dx, double dy) {
        NodeBox box = getNodeBounds(n);
        box.setLocation(box.getX() + dx, box.getY() + dy);
    }

    public dalrarel.hull.Polyline getBendsVector(Edge edge) {
          EdgeLayout edgePath = getEdgePath(edge);
          // Only bends are collected; the source and target points are not included.
          Vector v = new Vector(edgePath.getPointCount());

          for (int i = 0; i < edgePath.getPointCount(); i++) {
              v.addElement(edgePath.getPoint(i));
          }

          return new dalrarel.hull.Polyline(v);
    }

    public dalrarel.core.base.Chain getBendsList(Edge edge) {
          EdgeLayout edgePath = getEdgePath(edge);
          dalrarel.core.base.Chain points = new dalrarel.core.base.Chain();

          for (int i = 0; i < edgePath.getPointCount(); i++) {
              points.add(edgePath.getPoint(i));
          }

          return points;
    }

    public dalrarel.hull.Polyline getPathVector(Edge edge) {
          Vector v = new Vector();
          // Bends are used as stored, while the endpoints are converted from center-relative
          // offsets to absolute coordinates.
          v.addElement(getAbsoluteSourcePoint(edge));

          for (Cursor2 pc = getBendsVector(edge).pointCursor(); pc.ok();
                    pc.next()) {
              v.addElement(pc.current());
          }

          v.addElement(getAbsoluteTargetPoint(edge));

          return new dalrarel.hull.Polyline(v);
    }

    public dalrarel.core.base.Chain getPathList(Edge edge) {
          dalrarel.core.base.Chain path = new dalrarel.core.base.Chain();
          path.add(getAbsoluteSourcePoint(edge));

          for (Cursor2 pc = getBendsVector(edge).pointCursor(); pc.ok();
                    pc.next()) {
              path.add(pc.current());
          }

          path.add(getAbsoluteTargetPoint(edge));

          return path;
    }

    public void setBendsFromVector(Edge edge, dalrarel.hull.Polyline vector) {
          EdgeLayout edgePath = getEdgePath(edge);
          // clear() removes only bends; the endpoints are overwritten below.
          edgePath.clear();

          dalrarel.hull.PointCursorList c = vector.pointCursor();
          // The first point becomes the source and the last the target, with both converted to
          // offsets from the node centers. At least two points are expected.
          setRelativeSourcePoint(edge, c.point());

          Corner lastPoint = vector.lastPoint();
          c.next();

          Corner temp;

          // Stops at the first element that is the same Corner instance as the last point.
          // Everything between becomes a bend, in order.
          while (c.current() != lastPoint) {
              temp = c.point();
              edgePath.translate(temp.getX(), temp.getY());
              c.next();
          }

          setRelativeTargetPoint(edge, lastPoint);
    }

    public void setBendsFromList(Edge edge, dalrarel.core.base.Chain list) {
          EdgeLayout edgePath = getEdgePath(edge);
          edgePath.clear();

          Cursor2 c = list.cursor();
          setRelativeSourcePoint(edge, (Corner) c.current());

          Corner lastPoint = (Corner) list.last();
          c.next();

          Corner temp;

          while (c.current() != lastPoint) {
              temp = (Corner) c.current();
              edgePath.translate(temp.getX(), temp.getY());
              c.next();
          }

          setRelativeTargetPoint(edge, lastPoint);
    }

    /**
     * Sets all bend points to the corresponding values of the vector.
     * Don't change the start and end point.
     * @param edge
     * @param vector
     */
    public void setInnerBendsFromVector(Edge edge, dalrarel.hull.Polyline vector) {
          EdgeLayout edgePath = getEdgePath(edge);
          edgePath.clear();

          Corner temp;

          // Every point becomes a bend, including the first and last; the endpoints are left
          // unchanged.
          for (dalrarel.hull.PointCursorList pl = vector.pointCursor();
                    pl.ok(); pl.next()) {
              temp = pl.point();
              edgePath.translate(temp.getX(), temp.getY());
          }
    }

    /**
     * Sets all bend points to the corresponding values of the list.
     * Don't change the start and end point.
     * @param edge
     * @param list
     */
    public void setInnerBendsFromList(Edge edge, dalrarel.core.base.Chain list) {
          EdgeLayout edgePath = getEdgePath(edge);
          edgePath.clear();

          Corner temp;

          for (dalrarel.core.base.ChainNode pn = list.first(); pn != null;
                    pn = pn.next()) {
              temp = (Corner) pn.getInfo();
              edgePath.translate(temp.getX(), temp.getY());
          }
    }

    public void setEndpoints(Edge edge, Corner source, Corner target) {
          setRelativeSourcePoint(edge, source);
          setRelativeTargetPoint(edge, target);
    }

    public Corner getSourcePoint(Edge edge) {
          return getEdgePath(edge).getSourcePort();
    }

    public Corner getTargetPoint(Edge edge) {
          return getEdgePath(edge).getTargetPort();
    }

    public void setSourcePoint(Edge edge, Corner p) {
          // Stores p unchanged, so p must already be an offset from the source node center.
          // setRelativeSourcePoint converts from absolute coordinates.
          getEdgePath(edge).appendPoint(p);
    }

    public void setTargetPoint(Edge edge, Corner p) {
          getEdgePath(edge).prependPoint(p);
    }

    /**
     * Same as the first point of getPathList(edge).
     * @param edge
     * @return the absolute source point of an edge.
     */
    public Corner getAbsoluteSourcePoint(Edge edge) {
          Corner absSource = getEdgePath(edge).getSourcePort();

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
    public Corner getAbsoluteTargetPoint(Edge edge) {
          Corner absTarget = getEdgePath(edge).getTargetPort();

          if (absTarget == null) {
              return getCenter(edge.target());
          } else {
              return new Corner(getCenterX(edge.target()) +
                        absTarget.getX(), getCenterY(edge.target()) +
                        absTarget.getY());
          }
    }

    public void setRelativeSourcePoint(Edge edge, Corner absolute) {
          // The inverse of getAbsoluteSourcePoint: absolute (30, 30) with center (25, 40) is
          // stored as (5, -10).
          Corner relative = new Corner(absolute.getX() -
                    getCenterX(edge.source()), absolute.getY() -
                    getCenterY(edge.source()));
          getEdgePath(edge).appendPoint(relative);
    }

    public void setRelativeTargetPoint(Edge edge, Corner absolute) {
          Corner relative = new Corner(absolute.getX() -
                    getCenterX(edge.target()), absolute.getY() -
                    getCenterY(edge.target()));
          getEdgePath(edge).prependPoint(relative);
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
			Corner tl = getTopLeft(nc.node());
			Dimension2 size = getSize(nc.node());		
              minX = Math.min(tl.getX(), minX);
              minY = Math.min(tl.getY(), minY);
              maxX = Math.max(tl.getX() + size.getWidth(), maxX);
              maxY = Math.max(tl.getY() + size.getHeight(), maxY);
          }

		Corner p;
          for (dalrarel.core.base.EdgeCursor ec = edges(); ec.ok(); ec.next()) {
              for (Cursor2 pc = getBendsVector(ec.edge()).cursor(); pc.ok();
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
