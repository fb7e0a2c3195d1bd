package dalrarel.layout.engine;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.LayoutGraph;

/**
 * Keeps the nodes of a run inside a shape: after the nodes moved in a step, a node that left a
 * rectangle or an ellipse is put back on its border, and for an aspect ratio the drawing is
 * squeezed along its longer side until the bounds of its node centers have that ratio. Without
 * a shape it does nothing.
 */
public class CageConstraint implements LayoutItem {
    private static final byte NONE = 0;
    private static final byte RECTANGLE = 1;
    private static final byte ELLIPSE = 2;
    private static final byte ASPECT_RATIO = 3;
    /**
     * One shape at a time; each setter replaces the last one.
     */
    private byte shape = NONE;
    private double x;
    private double y;
    private double width;
    private double height;
    private double ratio;

    /**
     * Removes the shape.
     */
    public void reset() {
        this.shape = NONE;
    }

    public void setRectangle(final double x, final double y, final double width, final double height) {
        this.shape = RECTANGLE;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A circle around (centerX, centerY).
     */
    public void setCircle(final double centerX, final double centerY, final double radius) {
        // The ellipse of the square around the circle: center (10, 10) and radius 5 give 5, 5, 10,
        // 10.
        this.setEllipse(centerX - radius, centerY - radius, 2.0 * radius, 2.0 * radius);
    }

    /**
     * The ellipse that fills the rectangle x, y, width, height.
     */
    public void setEllipse(final double x, final double y, final double width, final double height) {
        this.shape = ELLIPSE;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The ratio of width to height that the bounds of the node centers get.
     */
    public void setAspectRatio(final double ratio) {
        this.shape = ASPECT_RATIO;
        this.ratio = ratio;
    }

    public void step(final LayoutCalculation calculation) {
        final LayoutGraph graph = calculation.getGraph();
        if (this.shape == RECTANGLE || this.shape == ELLIPSE) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                this.confine(graph, nc.node());
            }
        }
        else if (this.shape == ASPECT_RATIO && this.ratio > 0.0 && graph.nodeCount() > 1) {
            this.squeeze(graph);
        }
    }

    /**
     * Puts the node back inside the shape, which is shrunk by half the node's size, so that its
     * box stays inside too; a node larger than the shape goes to its center.
     */
    private void confine(final LayoutGraph graph, final Node node) {
        final double halfWidth = graph.getWidth2(node) / 2.0;
        final double halfHeight = graph.getHeight2(node) / 2.0;
        final double centerX = this.x + this.width / 2.0;
        final double centerY = this.y + this.height / 2.0;
        // Shrunk by half the node size so the whole box fits. A shape 100 wide with a node 20 wide
        // gives a center range of ±40.
        final double radiusX = this.width / 2.0 - halfWidth;
        final double radiusY = this.height / 2.0 - halfHeight;
        double cx = graph.getCenterX(node);
        double cy = graph.getCenterY(node);
        if (this.shape == RECTANGLE) {
            // Clamped into the range; a node wider than the shape goes to the middle.
            cx = radiusX <= 0.0 ? centerX : Math.max(centerX - radiusX, Math.min(centerX + radiusX, cx));
            cy = radiusY <= 0.0 ? centerY : Math.max(centerY - radiusY, Math.min(centerY + radiusY, cy));
        }
        else if (radiusX <= 0.0 || radiusY <= 0.0) {
            cx = centerX;
            cy = centerY;
        }
        else {
            // Scaled so the shrunk ellipse becomes the unit circle; q <= 1 means inside.
            final double qx = (cx - centerX) / radiusX;
            final double qy = (cy - centerY) / radiusY;
            final double q = Math.sqrt(qx * qx + qy * qy);
            if (q <= 1.0) {
                return;
            }
            // Pulled back along the line from the center. With radii 40 and 20 and an offset of
            // (80, 0), q is 2, so the node lands at (40, 0).
            cx = centerX + (cx - centerX) / q;
            cy = centerY + (cy - centerY) / q;
        }
        // A rectangle always sets the center; an ellipse sets it only when the node was outside.
        graph.setCenter(node, cx, cy);
    }

    /**
     * Scales the node centers about the middle of their bounds along the side that is too long.
     * Centers on one line are left alone, as no squeeze gives them the ratio.
     */
    private void squeeze(final LayoutGraph graph) {
        final Node first = graph.firstNode();
        // Starts at a real center with zero size, so the bounds hold only node centers.
        final Rectangle2D bounds = new Rectangle2D.Double(graph.getCenterX(first), graph.getCenterY(first),
            0.0, 0.0);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            bounds.add(graph.getCenterX(nc.node()), graph.getCenterY(nc.node()));
        }
        final double w = bounds.getWidth();
        final double h = bounds.getHeight();
        // Centers on a horizontal or vertical line give zero width or height.
        if (w <= 0.0 || h <= 0.0) {
            return;
        }
        double scaleX = 1.0;
        double scaleY = 1.0;
        // Only the too-long side shrinks, so no scale exceeds 1. With w 400, h 100 and ratio 2,
        // scaleX is 0.5 and w becomes 200. With w 100, h 100 and ratio 2, scaleY is 0.5 and h
        // becomes 50.
        if (w > this.ratio * h) {
            scaleX = this.ratio * h / w;
        }
        else {
            scaleY = w / (this.ratio * h);
        }
        // The middle of the bounds stays in place while the centers scale about it.
        final double midX = bounds.getCenterX();
        final double midY = bounds.getCenterY();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            graph.setCenter(node, midX + (graph.getCenterX(node) - midX) * scaleX,
                midY + (graph.getCenterY(node) - midY) * scaleY);
        }
    }
}
