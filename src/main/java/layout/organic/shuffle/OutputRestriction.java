/*
 * Confines where a layout may place nodes: within a rectangle, circle or ellipse, to an aspect
 * ratio, or not at all. Each variant configures one shared CageConstraint item on the LayoutCore
 * in applyTo, may fit the graph into its bounding box in beforeLayout, and may pull nodes back
 * inside in afterLayout. RestrictedLayout calls these three in that order around the layout run.
 * The private constructor limits the variants to NONE and the factory methods declared here.
 */
package layout.organic.shuffle;

import java.awt.geom.Rectangle2D;
import java.util.List;

import dalrarel.core.base.NodeCursor;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.engine.CageConstraint;
import dalrarel.layout.engine.LayoutCore;
import dalrarel.layout.engine.LayoutItem;
import dalrarel.layout.transform.TransformLayouter;

public abstract class OutputRestriction {
    public static final OutputRestriction NONE = new OutputRestriction() {

        void applyTo(final LayoutCore core) {
            // Resets the cage found or added by cageFor instead of removing it from the core.
            this.cageFor(core).reset();
        }

        @Override
        public String toString() {
            return "OutputRestriction.NONE";
        }
    };

    abstract void applyTo(final LayoutCore core);

    void beforeLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
    }

    void afterLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
    }

    /**
     * Returns the first CageConstraint among the core's items and adds a new one only when none
     * exists, so repeated applyTo calls reconfigure one cage instead of stacking several.
     */
    CageConstraint cageFor(final LayoutCore layoutCore) {
        for (final LayoutItem layoutItem : (List<LayoutItem>) layoutCore.getItems()) {
            if (layoutItem instanceof CageConstraint) {
                return (CageConstraint)layoutItem;
            }
        }
        final CageConstraint cageConstraint = new CageConstraint();
        layoutCore.addItem(cageConstraint);
        return cageConstraint;
    }

    private OutputRestriction() {
    }

    public static OutputRestriction rectangularCage(final double x, final double y, final double w, final double h) {
        return new OutputRestriction() {

            @Override
            void applyTo(final LayoutCore layoutCore) {
                this.cageFor(layoutCore).setRectangle(x, y, w, h);
            }

            @Override
            void beforeLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
                // The rectangle fit runs both before and after the layout: before, so nodes start
                // within bounds, and after, to refit the result of the run.
                OutputRestriction.restrictToBounds(layoutGraph, new Rectangle2D.Double(x, y, w, h));
            }

            @Override
            void afterLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
                OutputRestriction.restrictToBounds(layoutGraph, new Rectangle2D.Double(x, y, w, h));
            }

            @Override
            public String toString() {
                return new StringBuffer().append("Rectangular Cage OutputRestriction x:").append(x).append(" y:").append(y).append(" w:").append(w).append(" h:").append(h).toString();
            }
        };
    }

    public static OutputRestriction circularCage(final double x, final double y, final double radius) {
        return new OutputRestriction() {

            @Override
            void applyTo(final LayoutCore layoutCore) {
                this.cageFor(layoutCore).setCircle(x, y, radius);
            }

            @Override
            void beforeLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
                // The circle is given by its center, so its bounding square starts at (x - radius,
                // y - radius). For center (100, 100) and radius 50, that is the square at (50, 50)
                // with side 100.
                OutputRestriction.restrictToBounds(layoutGraph, new Rectangle2D.Double(x - radius, y - radius, radius * 2.0, radius * 2.0));
            }

            @Override
            void afterLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
                // After the run, nodes are moved inward toward the center instead of being refit
                // into the square, which keeps the circular shape.
                confineNodes(layoutGraph, x, y, radius, radius);
            }

            @Override
            public String toString() {
                return new StringBuffer().append("Circular Cage OutputRestriction center x:").append(x).append(" center y:").append(y).append(" radius:").append(radius).toString();
            }
        };
    }

    /**
     * Scans all four corners of every node for the smallest factor, starting from 1.0. A factor of
     * 0.0 ends the scan early and puts every node center on the ellipse center. Example: a factor
     * of 0.8 moves a center lying 100 units right of the ellipse center to 80 units right, with
     * the node size unchanged.
     */
    private static void confineNodes(final LayoutGraph layoutGraph, final double centerX, final double centerY, final double radiusX, final double radiusY) {
        double factor = 1.0;
        final NodeCursor cursor = layoutGraph.nodes();
        while (cursor.ok()) {
            final NodeBox nodeBoundsObject = layoutGraph.getNodeLayout(cursor.node());
            final double halfWidth = nodeBoundsObject.getWidth() * 0.5;
            final double nodeCenterX = nodeBoundsObject.getX() + halfWidth;
            final double halfHeight = nodeBoundsObject.getHeight() * 0.5;
            final double nodeCenterY = nodeBoundsObject.getY() + halfHeight;
            // Each call checks one corner, using the half-size offsets in all four sign
            // combinations.
            factor = Math.min(Math.min(Math.min(Math.min(factor, intersectionFactor(centerX, centerY, radiusX, radiusY, nodeCenterX, nodeCenterY, halfWidth, halfHeight)), intersectionFactor(centerX, centerY, radiusX, radiusY, nodeCenterX, nodeCenterY, -halfWidth, halfHeight)), intersectionFactor(centerX, centerY, radiusX, radiusY, nodeCenterX, nodeCenterY, halfWidth, -halfHeight)), intersectionFactor(centerX, centerY, radiusX, radiusY, nodeCenterX, nodeCenterY, -halfWidth, -halfHeight));
            if (factor == 0.0) {
                break;
            }
            cursor.next();
        }
        if (factor < 1.0) {
            // pull every node center toward the ellipse center by the common factor
            final NodeCursor cursor2 = layoutGraph.nodes();
            while (cursor2.ok()) {
                final NodeBox nodeBounds = layoutGraph.getNodeLayout(cursor2.node());
                final double nodeCenterX = nodeBounds.getX() + nodeBounds.getWidth() * 0.5;
                final double nodeCenterY = nodeBounds.getY() + nodeBounds.getHeight() * 0.5;
                nodeBounds.setLocation(centerX + (nodeCenterX - centerX) * factor - nodeBounds.getWidth() * 0.5, centerY + (nodeCenterY - centerY) * factor - nodeBounds.getHeight() * 0.5);
                cursor2.next();
            }
        }
    }

    // Factor for pulling a node corner into the ellipse; 1.0 when the corner already lies inside.
    static double intersectionFactor(final double centerX, final double centerY, final double radiusX, final double radiusY, final double nodeX, final double nodeY, final double offsetX, final double offsetY) {
        final double cornerX = nodeX + offsetX;
        final double cornerY = nodeY + offsetY;
        // Coordinates are scaled by the radii so the ellipse becomes the unit circle around the
        // origin. A corner at scaled (0.6, 0.6) has squared length 0.72, lies inside, and yields
        // 1.0.
        final double scaledCornerX = (cornerX - centerX) / radiusX;
        final double scaledCornerY = (cornerY - centerY) / radiusY;
        if (scaledCornerX * scaledCornerX + scaledCornerY * scaledCornerY <= 1.0) {
            return 1.0;
        }
        final double scaledNodeX = (nodeX - centerX) / radiusX;
        final double scaledNodeY = (nodeY - centerY) / radiusY;
        // The scaled distance of the node center from the ellipse center. The factor returned
        // below is this distance shortened by the corner's distance to its hit point on the unit
        // circle, then divided by this distance.
        final double sqrt = Math.sqrt(scaledNodeX * scaledNodeX + scaledNodeY * scaledNodeY);
        final double deltaX = scaledCornerX - scaledNodeX;
        final double deltaY = scaledCornerY - scaledNodeY;
        final double baseX = scaledCornerX - deltaX;
        final double baseY = scaledCornerY - deltaY;
        final double endX = deltaX + baseX;
        final double endY = deltaY + baseY;
        final double radius = 1.0;
        final double lengthSquared = baseX * baseX + baseY * baseY;
        final double cross = deltaX * endY - endX * deltaY;
        final double discriminant = radius * radius * lengthSquared - cross * cross;
        // A negative discriminant means there is no intersection and falls through to 0.0, as does
        // a hit point whose distance is not smaller than the node center's distance.
        if (discriminant >= 0.0) {
            final double sqrt2 = Math.sqrt(discriminant);
            final double hitX = (cross * baseY + baseX * sqrt2) / lengthSquared;
            final double hitY = (-cross * baseX + baseY * sqrt2) / lengthSquared;
            final double distanceX = hitX - scaledCornerX;
            final double distanceY = radius - 1.0 + hitY - scaledCornerY;
            final double sqrt3 = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
            if (sqrt3 < sqrt) {
                return (sqrt - sqrt3) / sqrt;
            }
        }
        return 0.0;
    }

    /**
     * Unlike in circularCage, x and y here are the top-left corner of the bounding box.
     * ellipticalCage(0, 0, 200, 100) confines nodes to the ellipse centered at (100, 50) with
     * radii 100 and 50.
     */
    public static OutputRestriction ellipticalCage(final double x, final double y, final double w, final double h) {
        return new OutputRestriction() {

            @Override
            void applyTo(final LayoutCore layoutCore) {
                this.cageFor(layoutCore).setEllipse(x, y, w, h);
            }

            @Override
            void beforeLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
                OutputRestriction.restrictToBounds(layoutGraph, new Rectangle2D.Double(x, y, w, h));
            }

            @Override
            void afterLayout(final EdgeLayouter edgeLayouter, final LayoutGraph layoutGraph) {
                confineNodes(layoutGraph, x + w * 0.5, y + h * 0.5, w * 0.5, h * 0.5);
            }

            @Override
            public String toString() {
                return new StringBuffer().append("Elliptical Cage OutputRestriction x:").append(x).append(" y:").append(y).append(" width:").append(w).append(" height:").append(h).toString();
            }
        };
    }

    static void restrictToBounds(final LayoutGraph layoutGraph, final Rectangle2D.Double bounds) {
        TransformLayouter.fitIntoRectangle(layoutGraph, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Only sets the cage's aspect ratio; the inherited beforeLayout and afterLayout leave the
     * graph untouched.
     */
    public static OutputRestriction aspectRatioCage(final double ratio) {
        return new OutputRestriction() {

            @Override
            void applyTo(final LayoutCore layoutCore) {
                this.cageFor(layoutCore).setAspectRatio(ratio);
            }

            @Override
            public String toString() {
                return new StringBuffer().append("Aspect Ratio OutputRestriction ").append(ratio).toString();
            }
        };
    }
}
