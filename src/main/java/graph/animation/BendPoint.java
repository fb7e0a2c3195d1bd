package graph.animation;

import dalrarel.core.base.Edge;

/**
 * A bend of an edge: a point that the path of the edge passes through. It belongs to the
 * {@link EdgeRealizer} of the edge.
 */
public class BendPoint {
    /** Half the side of the square around a bend that counts as a hit on it. */
    static final double HIT_RADIUS = 3.0;

    /**
     * Fixed when the bend is made; the bend reports to this realizer only.
     */
    private final EdgeRealizer realizer;
    private double x;
    private double y;
    private boolean selected;

    public BendPoint(EdgeRealizer realizer, double x, double y) {
        this.realizer = realizer;
        this.x = x;
        this.y = y;
    }

    public EdgeRealizer getRealizer() {
        return realizer;
    }

    /**
     * The edge of the bend.
     */
    public Edge getEdge() {
        return realizer.getEdge();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Moves the bend; the path of its edge is updated.
     */
    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        // The realizer is told so the edge path follows. setSelected does not notify.
        realizer.notifyChanged();
    }

    public void moveBy(double dx, double dy) {
        setLocation(x + dx, y + dy);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Whether the bend lies in the given box.
     */
    public boolean isInBox(double x, double y, double width, double height) {
        // The borders count as inside. With a negative width or height no point is inside.
        return this.x >= x && this.x <= x + width && this.y >= y && this.y <= y + height;
    }

    /**
     * Whether the point hits the handle of the bend.
     */
    public boolean contains(double x, double y) {
        // The hit area is a square, not a circle. With HIT_RADIUS 3 it is 6 by 6 around the bend,
        // borders included.
        return Math.abs(x - this.x) <= HIT_RADIUS && Math.abs(y - this.y) <= HIT_RADIUS;
    }
}
