package dalrarel.router.ortho;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Node;
import dalrarel.hull.LineSegment;

/**
 * What the channel router knows of one edge: the segments of its path that were placed in
 * channels, from source to target, and which of its ends may not move.
 */
class EdgeState {
    private boolean sourceFixed;
    private boolean targetFixed;
    private boolean sourceBlocked;
    private boolean targetBlocked;
    /**
     * This is the closed state that isClosed reports.
     */
    private boolean single;
    private Chain segments = new Chain();
    private Node node;

    /** Whether the end has a strong port constraint. */
    public boolean isFixed(boolean atSource) {
        return atSource ? sourceFixed : targetFixed;
    }

    public void setFixed(boolean atSource, boolean fixed) {
        if (atSource) {
            sourceFixed = fixed;
        } else {
            targetFixed = fixed;
        }
    }

    /**
     * Blocks (or frees) an end, for example the free end of a straight edge whose other end is
     * fixed: it cannot move alone.
     */
    public void markEnd(boolean atSource, boolean blocked) {
        if (atSource) {
            sourceBlocked = blocked;
        } else {
            targetBlocked = blocked;
        }
    }

    public boolean isBlocked(boolean atSource) {
        return atSource ? sourceBlocked : targetBlocked;
    }

    /**
     * Marks a straight edge that has been moved at one end, which moved its other end too; the
     * edge is closed then.
     */
    public void markSingle(boolean single) {
        this.single = single;
    }

    /** Whether the edge may not move any more. */
    public boolean isClosed() {
        // Only markSingle closes an edge; fixed or blocked ends alone do not.
        return single;
    }

    /** A cursor on the first segment. */
    public Cursor2 segments() {
        return segments.cursor();
    }

    /** Appends the next segment of the path. */
    public void addSegment(LineSegment segment) {
        segments.add(segment);
    }

    public void setSegments(Chain segments) {
        // The chain is kept by reference, not copied, so later changes by the caller show here.
        this.segments = segments;
    }

    /** Puts a new segment in place of the first (at the source) or the last one. */
    public void replaceSegment(boolean atSource, LineSegment segment) {
        if (atSource) {
            // Expects at least one segment; the number of segments stays the same.
            segments.pop();
            segments.addFirst(segment);
        } else {
            segments.popLast();
            segments.add(segment);
        }
    }

    /** Links the edge to its node in the router's auxiliary graph. */
    public void attachNode(Node node) {
        this.node = node;
    }
}
