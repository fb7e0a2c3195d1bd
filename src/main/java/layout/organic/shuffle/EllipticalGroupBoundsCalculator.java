package layout.organic.shuffle;

import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.grouping.BaseNodePlacer;

/**
 * Group bounds calculator that encloses the contents of a group node
 * in an ellipse.
 * If ShapePointProvider objects have been registered for the
 * group's child nodes, their points are used to grow the ellipse;
 * otherwise the corners of each child's NodeBox are used.
 */
public class EllipticalGroupBoundsCalculator extends BaseNodePlacer {
  public static final Object shapePointProviderKey = "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";

  public Rectangle2D calcBounds(LayoutGraph layoutGraph, Node groupNode, NodeQueue contents) {
    DataMap shapePointProviderMap = layoutGraph.getDataMap(shapePointProviderKey);

    Rectangle2D groupBounds = super.calcBounds(layoutGraph, groupNode, contents);
    // Starts as a 1 by 1 ellipse at the center of the default bounds, and the loop grows it to
    // enclose each point.
    Ellipse2D.Double ellipse = new Ellipse2D.Double(groupBounds.getCenterX(), groupBounds.getCenterY(), 1, 1);

    for (NodeCursor nc = contents.nodes(); nc.ok(); nc.next()) {
      ShapePointProvider provider;
      List points;
      // A provider returning null or an empty list falls back to the four NodeBox corners.
      if (shapePointProviderMap != null && (provider = (ShapePointProvider) shapePointProviderMap.get(nc.node())) != null && (points = provider.getPoints(layoutGraph, nc.node())) != null) {
        if (!points.isEmpty()) {
          for (int j = 0; j < points.size(); j++) {
            Corner point = (Corner) points.get(j);
            addPointToEllipse(ellipse, point.x, point.y);
          }
          continue;
        }
      }

      NodeBox nodeBox = layoutGraph.getNodeLayout(nc.node());
      addPointToEllipse(ellipse, nodeBox.getX(), nodeBox.getY());
      addPointToEllipse(ellipse, nodeBox.getX() + nodeBox.getWidth(), nodeBox.getY());
      addPointToEllipse(ellipse, nodeBox.getX(), nodeBox.getY() + nodeBox.getHeight());
      addPointToEllipse(ellipse, nodeBox.getX() + nodeBox.getWidth(), nodeBox.getY() + nodeBox.getHeight());
    }
    // Only the bounding box of the ellipse is returned.
    return adjustBounds(layoutGraph, groupNode, contents, ellipse.getBounds2D());
  }

  /**
   * Grows the ellipse about its fixed center along the point's direction until the point lies on
   * it; an ellipse with zero width or height would cause a division by zero.
   */
  void addPointToEllipse(Ellipse2D.Double ellipse, double px, double py) {
    if (!ellipse.contains(px, py)) {
      double a = ellipse.getWidth() / 2d;
      double b = ellipse.getHeight() / 2d;
      double cx = ellipse.getCenterX();
      double cy = ellipse.getCenterY();
      double xq = (px - cx) / a;
      double yq = (py - cy) / b;
      double l = Math.sqrt(xq * xq + yq * yq);
      // (xu, yu) is the point where the ray from the center to (px, py) meets the current ellipse.
      double xu = xq * (a / l);
      double yu = yq * (b / l);
      
      // This is the ratio of the point's distance to the boundary distance, minus 1. For a = 2
      // with the point at cx + 4, vx = 1, so each side grows by 2 and the new half-width is 4. A
      // point level with the center on one axis needs no growth along that axis.
      double vx = xu == 0 ? 0 : (px - cx) / xu - 1;
      double vy = yu == 0 ? 0 : (py - cy) / yu - 1;
      double dx = vx * a;
      double dy = vy * b;
      
      ellipse.setFrame(ellipse.getX() - dx, ellipse.getY() - dy, ellipse.getWidth() + 2*dx, ellipse.getHeight() + 2*dy);
    }
  }

  /**
   * ShapePointProvider implementation that provides points on an ellipse
   * around the node's box, enlarged by 3 on each side.
   */
  public static final class EllipseShapePointProvider implements ShapePointProvider {
    public List getPoints(LayoutGraph layoutGraph, Node node) {
      NodeBox nodeBox = layoutGraph.getNodeLayout(node);
      Ellipse2D.Double shape = new Ellipse2D.Double(nodeBox.getX() - 3, nodeBox.getY() - 3, nodeBox.getWidth() + 6, nodeBox.getHeight() + 6);
      // The flattened iterator returns only line segments with a flatness of 3, so only MOVETO and
      // LINETO add points.
      PathIterator pi = shape.getPathIterator(null, 3d);
      ArrayList points = new ArrayList(32);
      double[] coords = new double[6];
      while (!pi.isDone()) {
        switch (pi.currentSegment(coords)) {
          case PathIterator.SEG_CLOSE:
            break;
          case PathIterator.SEG_CUBICTO:
            break;
          case PathIterator.SEG_LINETO:
            points.add(new Corner(coords[0], coords[1]));
            break;
          case PathIterator.SEG_MOVETO:
            points.add(new Corner(coords[0], coords[1]));
            break;
          case PathIterator.SEG_QUADTO:
            break;
          default:
            break;
        }
        pi.next();
      }
      return points;
    }
  }


  /**
   * Provides a set of points that outline the shape of a node.
   */
  public interface ShapePointProvider {
    /**
     * Returns a list of points that outline the shape of the specified node.
     * @param layoutGraph contains LayoutGraph topology
     * @param node the node for which the shape points should be retrieved
     * @return list of points that outline the shape of the node
     */
    public List getPoints(LayoutGraph layoutGraph, Node node);
  }
}
