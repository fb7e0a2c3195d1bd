package dalrarel.core.geom;

/**
 * A box beside one side of a node that something, such as a port or a label, occupies. Its
 * position is given relative to the node's upper left corner until it is moved.
 */
public class Slot {
    private double x;
    private double y;
    private final double width;
    private final double height;

    /**
     * @param x the left end, relative to the left side of the node
     * @param y the upper end, relative to the upper side of the node
     */
    public Slot(double x, double y, double width, double height) {
        // x and y change later through setX and setY; width and height stay fixed.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The left end: negative when the slot sticks out to the left of its node. */
    public double getOffset() {
        return x;
    }

    /** The width of the slot. */
    public double getSpan() {
        return width;
    }

    /** Moves the slot by dx to the right; moving it by -dx takes it back. */
    public void setX(double dx) {
        // This adds rather than sets: calling setX(3) twice moves the slot 6 to the right.
        x += dx;
    }

    /** Moves the slot by dy down; moving it by -dy takes it back. */
    public void setY(double dy) {
        y += dy;
    }

    /**
     * The horizontal gap from the right end of this slot to the left end of the given slot, which
     * may be negative when they overlap; Double.MAX_VALUE when their vertical ranges do not
     * overlap, so that they never face each other.
     */
    public double gapTo(Slot other) {
        // The ranges are half-open, so slots at y 0..10 and y 10..20 only touch and do not face
        // each other.
        if (y >= other.y + other.height || other.y >= y + height) {
            return Double.MAX_VALUE;
        }
        // Example: this slot at x 0 with width 5 and the other at x 8 gives a gap of 3; the other
        // at x 3 gives -2.
        return other.x - (x + width);
    }
}
