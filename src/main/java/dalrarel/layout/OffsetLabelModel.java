package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;

/**
 * A label model that determines a position for a label given by an
 * offset relative to the top left corner of the node.
 */
public class OffsetLabelModel implements EdgeRouter {
    /**
     * The same instance is returned by getDefaultState and mutated by setOffset, so previously
     * returned defaults change with it.
     */
    Offset offset = new Offset(-20, -20);

    public Object getDefaultState() {
        return offset;
    }

    /**
     * The label size is ignored; the offset positions the label's top-left corner.
     */
    public Corner computeEndpoint(Dimension2 dim, NodeBox nodeBox,
        Object parameter) {
        Offset off = (Offset) parameter;
        // Example: node at (100, 50) with the default offset (-20, -20) gives (80, 30).
        return new Corner(nodeBox.getX() + off.dx, nodeBox.getY() + off.dy);
    }

    /**
     * Sets the offset used for the default state and the candidate position.
     */
    public void setOffset(double dx, double dy) {
        offset.setValues(dx, dy);
    }

    /*-
     * Creates a single candidate at the current offset.
     */
    public dalrarel.core.base.Chain computePath(NodeLabelLayout label, NodeBox nodeBox) {
        dalrarel.core.base.Chain result = new dalrarel.core.base.Chain();
        result.add(new NodeLabelCandidate(computeEndpoint(label.getLayout(),
                    nodeBox, offset), label.getLayout(), offset, label));

        return result;
    }

    /*-
     * Computes the offset of the given label bounds to the node bounds.
     */
    public Object computeState(EdgeInfo info, NodeBox bounds) {
        // The inverse of computeEndpoint. A new Offset is returned, so the shared default is not
        // changed.
        return new Offset(info.x - bounds.getX(), info.y - bounds.getY());
    }

    /**
     * Utility class to store the relative position of a label.
     */
    public static class Offset {
        /**
         * The horizontal offset for the label.
         */
        double dx = 0;

        /**
         * The vertical offset for the label.
         */
        double dy = 0;

        public Offset() {
        }

        public Offset(double x, double y) {
            dx = x;
            dy = y;
        }

        public Corner toPoint() {
            return new Corner(dx, dy);
        }

        public void setValues(double x, double y) {
            dx = x;
            dy = y;
        }
    }
}
