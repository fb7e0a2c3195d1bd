package graph.animation;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.ChainNode;

/**
 * Builds the drawn path of an edge: it clips a path at the borders of the boxes of the end nodes
 * and finds the points where the clipped path starts and ends.
 */
class EdgeGeometry {
    /** The path was built and is drawn. */
    static final byte PATH_OK = 0;
    /** The path lies wholly inside the end nodes and is not drawn. */
    static final byte PATH_HIDDEN = 1;

    private EdgeGeometry() {
    }

    /**
     * Clips the straight path from the source end through the bends to the target end into shape,
     * as {@link #locate(EdgeRealizer, GeneralPath, GeneralPath, Point2D, Point2D)} does.
     */
    static byte locateUnclipped(EdgeRealizer er, GeneralPath shape, Point2D p1, Point2D p2) {
        // Always holds at least the two end points, so pts[0] to pts[3] exist.
        double[] pts = polyline(er);
        GeneralPath line = new GeneralPath();
        line.moveTo((float) pts[0], (float) pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            line.lineTo((float) pts[i], (float) pts[i + 1]);
        }
        // locate appends to shape, so earlier content has to be cleared first.
        shape.reset();
        return locate(er, line, shape, p1, p2);
    }

    /**
     * Appends to newShape the part of path that runs from where it leaves the box of the source
     * node to where it then enters the box of the target node, and stores those two points in p1
     * and p2. When no part of the path lies between the two boxes, the whole path is taken and
     * {@link #PATH_HIDDEN} returned.
     */
    static byte locate(EdgeRealizer er, GeneralPath path, GeneralPath newShape, Point2D p1, Point2D p2) {
        double[] pts = flatten(path);
        int n = pts.length / 2;
        // An empty path has no points to clip.
        if (n == 0) {
            return PATH_HIDDEN;
        }
        // first: the first point outside the source box; last: the last point outside the target
        // box. Positions along the path count whole segments plus the share of the next one.
        int first = 0;
        int last = n - 1;
        double exitPos = 0;
        double entryPos = n - 1;
        // Unless clipping moves them, the ends are the path's own first and last points.
        p1.setLocation(pts[0], pts[1]);
        p2.setLocation(pts[2 * n - 2], pts[2 * n - 1]);
        Rectangle2D source = er.sourceNode().getBoundingBox();
        Rectangle2D target = er.targetNode().getBoundingBox();
        while (first < n && source.contains(pts[2 * first], pts[2 * first + 1])) {
            first++;
        }
        while (last >= 0 && target.contains(pts[2 * last], pts[2 * last + 1])) {
            last--;
        }
        // Clip only when the path starts inside the source box (first > 0) and does not stay
        // inside it (first < n).
        if (first < n && first > 0) {
            double t = exit(pts, first - 1, first, source);
            // For example, first 2 and t 0.25 give 1.25, a quarter of the way along the second
            // segment.
            exitPos = first - 1 + t;
            setAlong(p1, pts, first - 1, first, t);
        }
        if (last >= 0 && last < n - 1) {
            // The segment is walked from the inside point back out, so t counts from the target
            // side. For example, last 3 and t 0.4 give entryPos 3.6.
            double t = exit(pts, last + 1, last, target);
            entryPos = last + 1 - t;
            setAlong(p2, pts, last + 1, last, t);
        }
        // Hidden when every point lies in the source box, or every point lies in the target box,
        // or the path leaves the source box only after it has entered the target box.
        if (first == n || last < 0 || exitPos > entryPos) {
            newShape.append(path, false);
            p1.setLocation(pts[0], pts[1]);
            p2.setLocation(pts[2 * n - 2], pts[2 * n - 1]);
            return PATH_HIDDEN;
        }
        newShape.moveTo((float) p1.getX(), (float) p1.getY());
        // Indices 0 and n-1 are skipped because p1 and p2 stand in for them. For example, n 5,
        // first 2 and last 3 add points 2 and 3.
        for (int k = Math.max(first, 1); k <= Math.min(last, n - 2); k++) {
            newShape.lineTo((float) pts[2 * k], (float) pts[2 * k + 1]);
        }
        newShape.lineTo((float) p2.getX(), (float) p2.getY());
        return PATH_OK;
    }

    /**
     * The share of the segment from point a, inside the box, to point b, outside it, after which
     * it crosses the border of the box.
     */
    private static double exit(double[] pts, int a, int b, Rectangle2D box) {
        double ax = pts[2 * a];
        double ay = pts[2 * a + 1];
        double dx = pts[2 * b] - ax;
        double dy = pts[2 * b + 1] - ay;
        double t = 1;
        // On each axis, the share at which the segment reaches the side it heads for; the smaller
        // share wins. For example, ax 0, maxX 10 and dx 40 give 0.25.
        if (dx > 0) {
            t = Math.min(t, (box.getMaxX() - ax) / dx);
        } else if (dx < 0) {
            t = Math.min(t, (box.getMinX() - ax) / dx);
        }
        if (dy > 0) {
            t = Math.min(t, (box.getMaxY() - ay) / dy);
        } else if (dy < 0) {
            t = Math.min(t, (box.getMinY() - ay) / dy);
        }
        // Clamped so the crossing is never placed before point a.
        return Math.max(0, t);
    }

    private static void setAlong(Point2D p, double[] pts, int a, int b, double t) {
        p.setLocation(pts[2 * a] + t * (pts[2 * b] - pts[2 * a]), pts[2 * a + 1] + t * (pts[2 * b + 1] - pts[2 * a + 1]));
    }

    /**
     * The unclipped path of the realizer as x, y pairs: the source end, the bends, the target end.
     */
    static double[] polyline(EdgeRealizer er) {
        // Bends plus the two ends: 3 bends give 10 doubles. The loop fills one slot pair for each
        // cell in bends.
        double[] pts = new double[2 * (er.bendCount() + 2)];
        NodeInfo source = er.sourceNode();
        NodeInfo target = er.targetNode();
        pts[0] = er.sourceCoords().getX(source);
        pts[1] = er.sourceCoords().getY(source);
        int i = 2;
        for (ChainNode cell = er.bends.firstCell(); cell != null; cell = cell.next(), i += 2) {
            BendPoint bend = (BendPoint) cell.getInfo();
            pts[i] = bend.getX();
            pts[i + 1] = bend.getY();
        }
        pts[i] = er.targetCoords().getX(target);
        pts[i + 1] = er.targetCoords().getY(target);
        return pts;
    }

    /**
     * The points of the path, with its curves replaced by short lines, as x, y pairs.
     */
    static double[] flatten(GeneralPath path) {
        double[] buffer = new double[64];
        int size = 0;
        double[] coords = new double[6];
        // A flatness of 0.5 means the lines stray at most 0.5 units from the curves.
        for (PathIterator it = path.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            // SEG_CLOSE carries no point, so a closed path is not led back to its start.
            if (it.currentSegment(coords) == PathIterator.SEG_CLOSE) {
                continue;
            }
            // The buffer doubles when full, so growing costs amortized constant time per point.
            if (size + 2 > buffer.length) {
                double[] larger = new double[2 * buffer.length];
                System.arraycopy(buffer, 0, larger, 0, size);
                buffer = larger;
            }
            buffer[size++] = coords[0];
            buffer[size++] = coords[1];
        }
        // Trimmed to size so that length / 2 is the number of points.
        double[] pts = new double[size];
        System.arraycopy(buffer, 0, pts, 0, size);
        return pts;
    }
}
