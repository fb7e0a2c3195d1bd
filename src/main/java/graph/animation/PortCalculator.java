package graph.animation;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.layout.IntersectionCalculator;
import dalrarel.layout.NodeBox;

/**
 * An edge map that gives for each edge an {@link IntersectionCalculator} for the shape of the
 * realizer at its source (or target) node, to be stored under {@link IntersectionCalculator#SOURCE}
 * (or {@link IntersectionCalculator#TARGET}). The calculator finds where a line leaves the shape
 * by bisection on the realizer's {@link NodeInfo#contains(double, double)}, with the shape moved
 * to the box it is asked about.
 */
public class PortCalculator implements DataMap {
    private final RealizedGraph graph;
    private final boolean source;

    /**
     * @param source true for the source ends of the edges, false for the target ends.
     */
    public PortCalculator(RealizedGraph graph, boolean source) {
        this.graph = graph;
        this.source = source;
    }

    public Object get(Object key) {
        Edge e = (Edge) key;
        // A new calculator is made for each call, bound to the realizer the end node has at that
        // time.
        return new ShapeIntersection(graph.realizerOf(source ? e.source() : e.target()));
    }

    public int getInt(Object key) {
        // Only get carries a value; the number and flag reads return fixed answers.
        return 0;
    }

    public double getDouble(Object key) {
        return 0;
    }

    public boolean getBool(Object key) {
        return true;
    }

    static final class ShapeIntersection implements IntersectionCalculator {
        private final NodeInfo realizer;

        ShapeIntersection(NodeInfo realizer) {
            this.realizer = realizer;
        }

        /**
         * The border point on the line from (x1, y1) inside the shape to (x2, y2) outside of it,
         * or null if the first point is not inside or the second one is.
         */
        public Corner intersect(NodeBox node, double x1, double y1, double x2, double y2) {
            // The offset moves each point asked about from the layout box onto the realizer, so
            // the shape is tested as if it stood where the box is.
            double dx = realizer.getX() - node.getX();
            double dy = realizer.getY() - node.getY();
            if (!realizer.contains(x1 + dx, y1 + dy) || realizer.contains(x2 + dx, y2 + dy)) {
                return null;
            }
            double inX = x1, inY = y1, outX = x2, outY = y2;
            // Each pass halves the segment between the inside and outside points. After 40 passes
            // a 100 unit line is narrowed to under 1e-10 units.
            for (int i = 0; i < 40; i++) {
                double mx = (inX + outX) / 2;
                double my = (inY + outY) / 2;
                if (realizer.contains(mx + dx, my + dy)) {
                    inX = mx;
                    inY = my;
                } else {
                    outX = mx;
                    outY = my;
                }
            }
            // The inside end is returned, so the point never lies outside the shape.
            return new Corner(inX, inY);
        }
    }
}
