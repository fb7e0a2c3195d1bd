/*
 * Draws an edge as a path through its bend points, with quadratic curves rounding the corners; the
 * curvature value sets how far each rounding reaches along the neighboring segments. Hit testing,
 * bounds and rectangle checks depend on includesEndpoints(). When it is true, they use every bend
 * and both end node centers. Otherwise they defer to the base class and add only selected bends.
 * Bend edits and curvature changes call notifyChanged(), and writeData and readData keep one
 * versioned field order.
 */
package graph.animation;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import dalrarel.core.base.ChainNode;
import dalrarel.graph.io.UnsupportedVersionException;

public class PolyLineRealizer extends EdgeRealizer {
  private static final double DEFAULT_CURVATURE = 0.5;
  private final GeneralPath path = new GeneralPath();
  /**
   * Kept within 0 to 1 inclusive by setCurvature; values of 1 or more make computeSide skip the
   * rounding.
   */
  private double curvature = 0.1;
  
  public PolyLineRealizer(){
  }

  public PolyLineRealizer(final EdgeRealizer r) {
    super(r);
    // Curvature is copied only from another PolyLineRealizer; any other source leaves the default
    // 0.1.
    if (r instanceof PolyLineRealizer) {
      setCurvature(((PolyLineRealizer)r).getCurvature());
    }
  }

  public EdgeRealizer createCopy(final EdgeRealizer r) {
    return new PolyLineRealizer(r);
  }

  public BendPoint insertBend(double x, double y, BendPoint before, int relative) {
    final BendPoint b = new BendPoint(this, x, y);
    insertBend(b, before, relative);
    return b;
  }

  public void insertBend(BendPoint bp, BendPoint before,
                         int relative) {
    // A relative of 0 puts the new bend before the cell holding before; any other value puts it
    // after.
    if (relative == 0) {
      bends.insertBefore(bp, bends.findCell(before));
    } else {
      bends.insertAfter(bp, bends.findCell(before));
    }
    notifyChanged();
  }

  /**
   * Splits the segment hit at (x, y). Segment n runs from bend n-1 (or the source) to bend n (or
   * the target), so the new bend goes before bend off, or last when off is the segment into the
   * target. Returns null when no segment lies within the hit distance.
   */
  public BendPoint addBendAt(double x, double y) {
    int off = findSegmentIndex(x, y);
    if (off >= 0) {
      return insertBend(x, y, off < bendCount() ? (BendPoint)bends.get(off) : null, 0);
    } else {
      return null;
    }
  }

  public boolean contains(double x, double y) {
    // Hits are measured against straight segments with a 5 unit tolerance, so the rounded corners
    // drawn by computeSide are not considered.
    if (includesEndpoints()) {
      return findSegmentIndex(x, y) >= 0;
    } else {
      return super.contains(x, y);
    }
  }

  public BendPoint removeBend(BendPoint bp) {
    bends.remove(bp);
    notifyChanged();
    return bp;
  }

  /**
   * Walks the segments in order: source to first bend, then bend to bend, then last bend to
   * target. It returns the index of the first segment closer than 5 units to (x, y), or -1. With
   * two bends, a point near the last segment yields 2.
   */
  private int findSegmentIndex(double x, double y) {
    final double threshold = 5.0;
    final NodeInfo sourceNode = sourceNode();
    final NodeCoordinates sourceCoords = sourceCoords();
    double sx = sourceCoords.getX(sourceNode);
    double sy = sourceCoords.getY(sourceNode);
    int n = 0;
    for (BendCursor bends = bends(); bends.ok(); bends.next(), ++n) {
      final BendPoint bend = bends.bend();
      double bx = bend.getX();
      double by = bend.getY();
      if (Line2D.ptSegDist(sx, sy, bx, by, x, y) < threshold) {
        return n;
      }
      sx = bx;
      sy = by;
    }
    final NodeInfo targetNode = targetNode();
    final NodeCoordinates targetCoords = targetCoords();
    double tx = targetCoords.getX(targetNode);
    double ty = targetCoords.getY(targetNode);
    if (Line2D.ptSegDist(sx, sy, tx, ty, x, y) < threshold) {
      // The segment from the last bend to the target has index n.
      return n;
    }
    return -1;
  }

  protected byte computeSide(Point2D p1, Point2D p2) {
    // With no bends there is nothing to round, and a curvature of 1 or more means sharp corners,
    // so the unclipped base geometry is used.
    if (bendCount() == 0 || curvature >= 1.0) {
      return EdgeGeometry.locateUnclipped(this, shape, p1, p2);
    }
    final int numSegs = bendCount();

    // deltaX is the share of each neighboring segment the rounding covers. With curvature 0.1,
    // deltaX is 0.45: the line runs 55% of the way toward a bend, and the curve ends 45% of the
    // way onward. Curvature 0 forces deltaX to 0, which switches to curves running from midpoint
    // to midpoint.
    final float deltaX = curvature == 0 ? 0.0f : (float)(1-curvature)*0.5f;
    final float deltaY = 1-deltaX;

    shape.reset();
    path.reset();

    final NodeInfo src = sourceNode();
    final NodeCoordinates sc = sourceCoords();
    final float sx = (float) sc.getX(src);
    final float sy = (float) sc.getY(src);
    path.moveTo(sx, sy);

    int i = 0;
    float leastX = sx;
    float leastY = sy;
    float nextX;
    float nextY;
    BendCursor bends = bends();
    // The early return guarantees a first bend here; i starts at 1 because it is already consumed.
    BendPoint bend = bends.bend();
    float splitX = (float) bend.getX();
    float splitY = (float) bend.getY();
    bends.next();
    i++;

    // Each pass rounds the corner at split, using the previous point (least) and the next bend,
    // and then shifts all three forward.
    for (; i < numSegs; i++, leastX = splitX, leastY = splitY,
        splitX = nextX, splitY = nextY) {
      bend = bends.bend();
      nextX = (float) bend.getX();
      nextY = (float) bend.getY();
      if (deltaX > 0) {
        path.lineTo(deltaY*splitX + deltaX*leastX, deltaY*splitY + deltaX*leastY);
        path.quadTo(splitX, splitY, deltaX * nextX + deltaY * splitX, deltaX * nextY + deltaY * splitY);
      } else {
        path.quadTo(splitX, splitY, (splitX + nextX) * 0.5f, (splitY + nextY) * 0.5f);
      }
      bends.next();
    }

    final NodeInfo tgt = targetNode();
    final NodeCoordinates tc = targetCoords();
    final float tx = (float) tc.getX(tgt);
    final float ty = (float) tc.getY(tgt);
    // The last corner is rounded toward the target, and a straight line finishes at its center; in
    // midpoint mode the final curve ends at the target itself.
    if (deltaX > 0) {
      path.lineTo(deltaY*splitX + deltaX*leastX, deltaY*splitY + deltaX*leastY);
      path.quadTo(splitX, splitY, deltaX * tx + deltaY * splitX, deltaX * ty + deltaY * splitY);
      path.lineTo(tx, ty);
    } else {
      path.quadTo(splitX, splitY, tx, ty);
    }
    // Curves are flattened with flatness 0.5. Because arguments are evaluated left to right,
    // locate receives the filled shape before the field is replaced.
    shape.append(path.getPathIterator(null, 0.5), false);
    // The filled shape is handed over together with a fresh one that replaces it.
    return EdgeGeometry.locate(this, shape, shape = new GeneralPath(GeneralPath.WIND_NON_ZERO, bendCount() + 4), p1, p2);
  }

  public boolean intersects(final Rectangle2D r) {
    // Runs only when the base test misses: any bend or end node center inside r counts, or only
    // selected bends when endpoints are excluded.
    if (!super.intersects(r)) {
      if (includesEndpoints()) {
        for (ChainNode node = bends.firstCell(); node != null; node = node.next()) {
          final BendPoint bp = (BendPoint)node.getInfo();
          if (r.contains(bp.getX(), bp.getY())) {
            return true;
          }
        }
        // Check source and target nodes as well.
        final NodeInfo sn = sourceNode();
        final NodeCoordinates sc = sourceCoords();
        if (r.contains(sc.getX(sn), sc.getY(sn))) {
          return true;
        }
        final NodeInfo tn = targetNode();
        final NodeCoordinates tc = targetCoords();
        if (r.contains(tc.getX(tn), tc.getY(tn))) {
          return true;
        }
      } else {
        for (ChainNode node = bends.firstCell(); node != null; node = node.next()) {
          final BendPoint bp = (BendPoint)node.getInfo();
          if (bp.isSelected() && r.contains(bp.getX(), bp.getY())) {
            return true;
          }
        }
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Mirrors intersects, growing r by all bends and end node centers or only by selected bends.
   */
  public void addToBounds(Rectangle2D r) {
    super.addToBounds(r);
    if (includesEndpoints()) {
      for (ChainNode node = bends.firstCell(); node != null; node = node.next()) {
        final BendPoint bp = (BendPoint)node.getInfo();
        r.add(bp.getX(), bp.getY());
      }
      // Check source and target nodes as well.
      final NodeInfo sn = sourceNode();
      final NodeCoordinates sc = sourceCoords();
      r.add(sc.getX(sn), sc.getY(sn));
      final NodeInfo tn = targetNode();
      final NodeCoordinates tc = targetCoords();
      r.add(tc.getX(tn), tc.getY(tn));
    } else {
      for (ChainNode node = bends.firstCell(); node != null; node = node.next()) {
        final BendPoint bp = (BendPoint)node.getInfo();
        if (bp.isSelected()) {
          r.add(bp.getX(), bp.getY());
        }
      }
    }
  }

  protected void paint(final Graphics2D g) {
    // The shape goes first, so the base painting draws over it.
    super.paintShape(g);
    super.paint(g);
  }

  public void writeData(final ObjectOutputStream stream) throws IOException {
    // Version byte 0, then base data, then curvature; readData reads them in this order.
    stream.writeByte(0);
    super.writeData(stream);
    stream.writeDouble(getCurvature());
  }

  public void readData(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
    byte version = stream.readByte();
    switch (version) {
      // Curvature passes through setCurvature, so a stored value outside 0 to 1 throws
      // IllegalArgumentException.
      case 0:
        super.readData(stream);
        setCurvature(stream.readDouble());
        break;
      default:
        throw new UnsupportedVersionException();
    }
  }

  /**
   * @return the bezier curvature
   */
  public double getCurvature() {
    return curvature;
  }

  /**
   * @param bezierCurvature the bezier curvature to set
   */
  public void setCurvature(double bezierCurvature) {
    // An equal value returns without notifyChanged.
    if (bezierCurvature < 0 || bezierCurvature > 1) {
      throw new IllegalArgumentException();
    } else {
      if (this.curvature != bezierCurvature) {
        this.curvature = bezierCurvature;
        notifyChanged();
      }
    }
  }
}
