package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.layout.NodeBox;

/**
 * Orders the channels at one side of a node by where they meet the border of its box, from the
 * low end of that side to the high end.
 */
class NodeBoundary implements Comparator {
    private final NodeBox box;

    public NodeBoundary(NodeBox box) {
        this.box = box;
    }

    public int compare(Object o1, Object o2) {
        return Double.compare(meet((Channel) o1), meet((Channel) o2));
    }

    private double meet(Channel channel) {
        // A channel that begins before the low border of the box is ranked at that border.
        // Example: with a box at x 10, channels starting at 4 and at 10 compare equal.
        return Math.max(channel.getLow(), channel.isHorizontal() ? box.getX() : box.getY());
    }
}
