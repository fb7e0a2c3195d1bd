/*
 * Orders edges that share one node by where their paths leave that node. Each path is read from
 * its corner at that node: from the first corner when the node is the edge's source, otherwise
 * from the last. compare looks at whether the first segment spans more in y than in x and, for
 * bent paths, which way the next segment turns. Straight paths are ordered by their coordinate,
 * and bent paths that turn the same way are ordered by how far their first bend lies from the node
 * center. Each path must hold at least two corners.
 */
package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;

class EdgeEndComparator implements Comparator {
    private final static double epsilon = 1.0e-7;

    LayoutGraph graph;
    Node node; // common node of compared edges

    public EdgeEndComparator(final LayoutGraph graph, final Node node) {
        super();
        this.graph = graph;
        this.node = node;
    }

    /**
     * Compare two edges by the first path segments at the common node.
     */
    public int compare(final Object o1, final Object o2) {
        Corner c11, c12, c21, c22;
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;

        final boolean forward1 = (node == e1.source());
        final boolean forward2 = (node == e2.source());

        Chain pl1 = graph.getPathList(e1);
        final int s1 = pl1.size();
        final boolean straight1 = (s1 == 2);
        int index1 = forward1 ? 0 : s1 - 1;

        c11 = (Corner) pl1.get(index1);
        c12 = (Corner) pl1.get(index1 + (forward1 ? (+1) : (-1)));
        final boolean hl1 = isHorizontalSegment(c11, c12);
        boolean isOnSameSide1 = false;
        if (!straight1) {
            // The third corner lies two steps from the node end, at index1+2 going forward or
            // index1-2 going backward, and it exists only when the path has three or more corners,
            // which is why straight paths skip this.
            isOnSameSide1 = isOnSameSide(c11, c12, (Corner) pl1.get(index1 + (forward1 ? (+1) : (-1)) * 2));
        }
        Chain pl2 = graph.getPathList(e2);
        final int s2 = pl2.size();
        final boolean straight2 = (s2 == 2);
        int index2 = forward2 ? 0 : s2 - 1;

        c21 = (Corner) pl2.get(index2);
        c22 = (Corner) pl2.get(index2 + (forward2 ? (+1) : (-1)));
        final boolean hl2 = isHorizontalSegment(c21, c22);
        boolean isOnSameSide2 = false;
        if (!straight2) {
            isOnSameSide2 = isOnSameSide(c21, c22, (Corner) pl2.get(index2 + (forward2 ? (+1) : (-1)) * 2));
        }

        if (straight1 && straight2) {
            if (hl1 != hl2)
                return 0; // the segments differ in orientation
            else {
                // hl1 true means the first segment spans more in y than in x, so x separates two
                // parallel edges; for example, such edges at x 5 and x 8 compare as -1.
                final double l1 = hl1 ? c11.x : c11.y;
                final double l2 = hl2 ? c21.x : c21.y;
                if (l1 < l2)
                    return -1;
                else if (l1 > l2)
                    return 1;
                else
                    return 0; // lies on the same line
            }
        } else if (straight1)
            return isOnSameSide2 ? 1 : -1;
        else if (straight2)
            return isOnSameSide1 ? -1 : 1;
        else if (isOnSameSide1 && !isOnSameSide2)
            return -1;
        else if (!isOnSameSide1 && isOnSameSide2)
            return 1;
        else {
            // both on same side
            double distance1 = distanceToNode(c12, hl1);
            // Distance runs from the node center to the first bend, across the segment direction;
            // for example, bends at 10 and 30 give -1 when both paths turn toward the smaller
            // coordinate and 1 when both turn toward the larger one.
            double distance2 = distanceToNode(c22, hl2);
            if (isOnSameSide1) {
                // near before far
                if (distance1 < distance2)
                    return -1;
                else if (distance1 > distance2)
                    return 1;
                else
                    return 0;
            } else {
                // far before near
                if (distance2 < distance1)
                    return -1;
                else if (distance2 > distance1)
                    return 1;
                else
                    return 0;
            }
        }
    }

    private final double distanceToNode(final Corner corner, final boolean hl) {
        if (hl)
            return Math.abs(corner.y - graph.getCenterY(node));
        else
            return Math.abs(corner.x - graph.getCenterX(node));
    }

    /**
     * Returns true when the step from q2 to q3 goes toward a smaller or equal coordinate: x when
     * q1 to q2 spans more in y, y otherwise.
     */
    private final boolean isOnSameSide(final Corner q1, final Corner q2, final Corner q3) {
        if (Math.abs(q1.x - q2.x) < Math.abs(q1.y - q2.y))
            return q3.x <= q2.x; // vertical segment
        else
            return q3.y <= q2.y; // horizontal segment
    }

    /**
     * True only when the y span is strictly larger, so a diagonal with equal spans gives false.
     */
    private final boolean isHorizontalSegment(final Corner q1, final Corner q2) {
        return Math.abs(q1.x - q2.x) < Math.abs(q1.y - q2.y);
    }
}
