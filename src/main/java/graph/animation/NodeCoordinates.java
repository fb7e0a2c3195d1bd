package graph.animation;

/**
 * One end of an edge path, given as an offset from the center of the node at that end. The same
 * object serves any node: {@link #getX(NodeInfo)} and {@link #getY(NodeInfo)} place the end
 * relative to the node passed.
 */
public class NodeCoordinates {
    /**
     * Both offsets start at 0, which places the end at the node centre.
     */
    private double offsetX;
    private double offsetY;

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsets(double offsetX, double offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** The x coordinate of the end at the given node. */
    public double getX(NodeInfo node) {
        // Example: a node at x 10 with width 30 has its centre at 25, and an offset of 5 puts the
        // end at 30.
        return node.getCenterX() + offsetX;
    }

    /** The y coordinate of the end at the given node. */
    public double getY(NodeInfo node) {
        return node.getCenterY() + offsetY;
    }
}
