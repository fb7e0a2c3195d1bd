/*
 * Places an edge label in polar coordinates around the absolute start of the edge, which is the
 * source node's center plus the stored source offset. The angle is measured relative to the edge's
 * first direction: from that start toward the first bend, or toward the absolute target point when
 * there are no bends. computeState turns the label's bounds into an ArcParameter, computeEndpoint
 * turns an ArcParameter back into a top-left corner for a given label size, and computePath offers
 * the label's current position as the only candidate.
 */
package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.GeometryUtils;

/**
 * A model for a label placement that uses polar coordinates for defining the
 * position of a label.
 */
public class AngleLabelModel implements EdgeCalculator {

    public Object getDefaultState() {
        // Both values go straight into the arc, so computeEndpoint reads the 20 as an angle in
        // radians.
        return new ArcParameter(20, 20);
    }

    public Object computeState(EdgeInfo info, EdgeLayout layout,
        NodeBox sourceNode, NodeBox targetNode) {
        Corner p0 = layout.getSourcePoint();
        // The stored source point is an offset from the source node's center, so adding that
        // center gives the absolute start of the edge.
        Corner center0 = new Corner(p0.getX() + sourceNode.getX() +
                (sourceNode.getWidth() / 2), p0.getY() + sourceNode.getY() +
                (sourceNode.getHeight() / 2));

        Corner center1;
        // The first bend is used as stored, while the target point is converted from a center
        // offset to absolute coordinates.
        if (layout.pointCount() == 0) {
            Corner p1 = layout.getTargetPoint();
            center1 = new Corner(p1.getX() + targetNode.getX() +
                    (targetNode.getWidth() / 2), p1.getY() + targetNode.getY() +
                    (targetNode.getHeight() / 2));
        } else {
            center1 = layout.getPoint(0);
        }

        double angle0 = angleBetween(center0, center1);
        Corner center2 = new Corner(info.getX() + (info.getWidth() / 2),
                info.getY() + (info.getHeight() / 2));

        // Storing the angle relative to the edge direction keeps the label on the same side when
        // the edge turns. For example, an edge along +x gives angle0 = 0, and a label center
        // offset of (0, 10) gives π/2.
        double angle1 = (angleBetween(center0, center2) - angle0);

        double dx = (center2.getX() - center0.getX());
        double dy = (center2.getY() - center0.getY());
        // The radius is the distance from the edge start to the label center. For example, dx = 3
        // and dy = 4 give 5.
        double r = ((dx == 0) && (dy == 0)) ? 0.0 : Math.sqrt((dx * dx) +
                (dy * dy));

        return newParameter(r, angle1);
    }

    private Object newParameter(double radius, double theta) {
        return new ArcParameter(radius, theta);
    }

    private double angleBetween(Corner p0, Corner p1) {
        double dx = p1.getX() - p0.getX();
        double dy = p1.getY() - p0.getY();
        // Coincident points give angle 0.
        return ((dx == 0) && (dy == 0)) ? 0.0 : Math.atan2(dy, dx);
    }

    public Corner computeEndpoint(Dimension2 dim, EdgeLayout layout,
        NodeBox sourceNode, NodeBox targetNode, Object param) {
        Corner p0 = layout.getSourcePoint();
        Corner center0 = new Corner(p0.getX() + sourceNode.getX() +
                (sourceNode.getWidth() / 2), p0.getY() + sourceNode.getY() +
                (sourceNode.getHeight() / 2));

        Corner center1;

        if (layout.pointCount() == 0) {
            Corner p1 = layout.getTargetPoint();
            center1 = new Corner(p1.getX() + targetNode.getX() +
                    (targetNode.getWidth() / 2), p1.getY() + targetNode.getY() +
                    (targetNode.getHeight() / 2));
        } else {
            center1 = layout.getPoint(0);
        }

        double astart = angleBetween(center0, center1);
        // A null parameter falls back to the values from getDefaultState.
        ArcParameter arc = (param == null) ? (ArcParameter) getDefaultState()
                                           : ((ArcParameter) param);
        // This reverses computeState: theta is rotated back onto the current edge direction, and
        // half the label size is subtracted to turn the center into a top-left corner. For
        // example, start (0, 0), angle 0, radius 5 and size 4×2 give (3, -1).
        double angle = astart + arc.theta;
        double cosfid = Math.cos(angle);
        double sinfid = Math.sin(angle);
        return new Corner((center0.getX() + (cosfid * arc.radius)) -
            (dim.getWidth() / 2),
            (center0.getY() + (sinfid * arc.radius)) -
            (dim.getHeight() / 2));
    }

    public dalrarel.core.base.Chain computePath(EdgeLabelLayout label, EdgeLayout edgeLayout,
        NodeBox sourceNode, NodeBox targetNode) {
        EdgeInfo info = label.getLayout();

        dalrarel.core.base.Chain result = new dalrarel.core.base.Chain();
        // The single candidate keeps the label's existing parameter.
        result.add(new CandidatePosition(info.topLeft(), info,
                label.getParameter(), label));
        return result;
    }

    /**
     * A utility data class that stores a polar coordinate.
     */
    public static class ArcParameter {
        /**
         * The radius of the arc.
         */
        double radius = 50;

        /**
         * The angle of the arc (in radians).
         */
        double theta = 0;

        public ArcParameter() {
        }

        public ArcParameter(double r, double angle) {
            radius = r;
            theta = angle;
        }

        public Corner toPoint() {
            // The radius becomes x and the angle becomes y, so the result is not a Cartesian
            // position.
            return new Corner(radius, theta);
        }

        public void setValues(double r, double angle) {
            radius = r;
            theta = angle;
        }

        public String toString() {
            // Theta is stored in radians but printed in degrees.
            return getClass() + " radius=" + radius + "  theta(deg)=" +
                GeometryUtils.toDegrees(theta);
        }
    }
}
