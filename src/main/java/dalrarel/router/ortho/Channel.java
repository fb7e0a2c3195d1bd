package dalrarel.router.ortho;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;

/**
 * A channel of free space between nodes, the rectangle from {@link #start} (top left) to
 * {@link #end} (bottom right). A horizontal channel runs along x and holds vertical edge
 * segments that cross it; a vertical channel runs along y and holds horizontal segments.
 * <p>
 * Along the channel (its track) it reaches from {@link #getLow()} to {@link #getHigh()}; across
 * it, from {@link #getRight()} (the smaller coordinate) to {@link #getLeft()} (the larger one),
 * and {@link #getPosition()} is that width. The node on the low side of the crossing axis sees
 * the channel on its positive side, the node on the high side on its negative side.
 * <p>
 * A channel keeps three kinds of items:
 * <ul>
 * <li>its entries: the edge segments placed in it, ordered by position along the track;</li>
 * <li>the blocking entries: segments of the crossing channels that pass through it
 * ({@link #addEntry(Entry)});</li>
 * <li>per side, the crossings: the positions along the track where an edge end at that side
 * may be put, each with the free depth it offers from the border.</li>
 * </ul>
 */
class Channel extends OrthogonalSegment {

    /** Channels of the same direction that end where this one starts, and overlap it across. */
    Chain lowerNeighbors = new Chain();

    /** Channels of the same direction that start where this one ends, and overlap it across. */
    Chain upperNeighbors = new Chain();

    /**
     * Kept in ascending order of position by insertSorted; entries of equal position keep the
     * order they were added in.
     */
    private final Chain entries = new Chain();
    /**
     * Not ordered; only tryInsertEntry and dump walk it.
     */
    private final Chain blocking = new Chain();
    /**
     * Both crossing chains are kept in ascending order of position by createEntry.
     */
    private final Chain lowCrossings = new Chain();
    private final Chain highCrossings = new Chain();
    private boolean positiveSide;
    private boolean marked;

    /**
     * A channel over the rectangle from (x1, y1) to (x2, y2), x1 &lt;= x2 and y1 &lt;= y2.
     */
    Channel(double x1, double y1, double x2, double y2, boolean horizontal) {
        super(x1, y1, x2, y2, !horizontal);
    }

    /** An edge segment in a channel: at position along the track, from start to end across. */
    static class Entry {
        Edge edge;
        double position;
        double start;
        double end;

        Entry(Edge edge, double position, double start, double end) {
            this.edge = edge;
            this.position = position;
            this.start = start;
            this.end = end;
        }

        public String toString() {
            return "entry " + edge + " at " + position + " [" + start + ", " + end + "]";
        }
    }

    /**
     * A place along the track where an edge end may be put, with the free depth (length) it
     * offers. The router puts its auxiliary node in {@link #node}. A synthetic crossing stands
     * for a group of entries at one position.
     */
    static class Crossing {
        Node node;
        double position;
        double length;
        boolean synthetic;

        Crossing(double position, double length) {
            this.position = position;
            this.length = length;
        }
    }

    public boolean isHorizontal() {
        return !isVertical();
    }

    /** The start of the channel along its track. */
    public double getLow() {
        return getTrackStart();
    }

    /** The end of the channel along its track. */
    public double getHigh() {
        return getTrackEnd();
    }

    /** The larger border coordinate across the channel. */
    public double getLeft() {
        return getEnd();
    }

    /** The smaller border coordinate across the channel. */
    public double getRight() {
        return getStart();
    }

    /** The width of the channel across its track. */
    public double getPosition() {
        return getLength();
    }

    /**
     * Records from which side of a node the channel is seen: true for the positive side (the
     * node lies at the smaller border).
     */
    public void setSide(boolean positiveSide) {
        this.positiveSide = positiveSide;
    }

    /** Marks the channel as spaced in the current pass. */
    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /** Drops the crossings of both sides and the mark. The entries stay. */
    public void reset() {
        lowCrossings.clear();
        highCrossings.clear();
        marked = false;
    }

    /**
     * Places a segment of the edge at the position along the track, reaching from a to b across;
     * the part outside the channel is cut off.
     */
    public Entry placeBendAt(Edge edge, double position, double a, double b) {
        // The span across is clipped to the channel, but the position along the track is not.
        // Example: with right 0 and left 20, a = 25 and b = 5 give the span [5, 20].
        Entry entry = new Entry(edge, position, clip(Math.min(a, b)), clip(Math.max(a, b)));
        insertSorted(entry);
        return entry;
    }

    /** The entries, ordered by position. */
    public Cursor2 getEntries() {
        return entries.cursor();
    }

    /** The first entry of the edge, or null. */
    public Entry getEntry(Edge edge) {
        for (ChainNode cell = entries.firstCell(); cell != null; cell = cell.next()) {
            Entry entry = (Entry) cell.getInfo();
            if (entry.edge == edge) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The entry of the edge that touches the border of the given side (the smaller border for
     * the positive side), or else the first entry of the edge, or null.
     */
    public Entry findEntry(Edge edge, boolean positiveSide) {
        for (ChainNode cell = entries.firstCell(); cell != null; cell = cell.next()) {
            Entry entry = (Entry) cell.getInfo();
            // Exact comparison: only a span that was clipped to the border, or placed exactly on
            // it, counts as touching it.
            if (entry.edge == edge && (positiveSide ? entry.start == getRight() : entry.end == getLeft())) {
                return entry;
            }
        }
        return getEntry(edge);
    }

    public void removeEntry(Entry entry) {
        entries.remove(entry);
    }

    /** Moves the entry to another position along the track. */
    public void moveEntry(Entry entry, double position) {
        // The entry is taken out and put back, so the chain stays ordered by position after the
        // change.
        entries.remove(entry);
        entry.position = position;
        insertSorted(entry);
    }

    /**
     * Gives the entry the span and position of the segment from a to b, after its corners have
     * moved.
     */
    public void setEntryCorners(Entry entry, Corner a, Corner b) {
        // The position comes from a alone: a.x in a horizontal channel, a.y in a vertical one.
        entries.remove(entry);
        if (isHorizontal()) {
            entry.position = a.x;
            entry.start = clip(Math.min(a.y, b.y));
            entry.end = clip(Math.max(a.y, b.y));
        } else {
            entry.position = a.y;
            entry.start = clip(Math.min(a.x, b.x));
            entry.end = clip(Math.max(a.x, b.x));
        }
        insertSorted(entry);
    }

    /** Adds an entry of a crossing channel that passes through this one. */
    public void addEntry(Entry entry) {
        blocking.add(entry);
    }

    /** Drops the blocking entries. */
    public void clearEntries() {
        blocking.clear();
    }

    /**
     * Tries to reserve the place of an edge end at the position, reaching from the border
     * nearer to the coordinate up to the coordinate. The place is reserved, as a blocking entry
     * of the edge, when the span lies in the channel and meets no blocking entry of another
     * edge; the result tells whether it was.
     */
    public boolean tryInsertEntry(double position, double coordinate, Edge edge) {
        // Half open along the track: a position equal to getHigh belongs to the following channel.
        // Across the track, both borders count.
        if (position < getLow() || position >= getHigh() || coordinate < getRight() || coordinate > getLeft()) {
            return false;
        }
        // the end reaches into the channel from the border nearer to the coordinate
        double from;
        double to;
        // A tie goes to the smaller border. Example: with right 0 and left 10, a coordinate of 4
        // reserves [0, 4], 7 reserves [7, 10], and 5 reserves [0, 5].
        if (coordinate - getRight() <= getLeft() - coordinate) {
            from = getRight();
            to = coordinate;
        } else {
            from = coordinate;
            to = getLeft();
        }
        for (ChainNode cell = blocking.firstCell(); cell != null; cell = cell.next()) {
            Entry other = (Entry) cell.getInfo();
            // A conflict needs both the other entry's position to lie within the reserved span
            // across and this position to lie within the other's span along the track. Entries of
            // the same edge never block each other.
            if (other.edge != edge && other.position >= from && other.position <= to
                && position >= other.start && position <= other.end) {
                return false;
            }
        }
        // The reservation itself blocks later ends of other edges.
        blocking.add(new Entry(edge, position, from, to));
        return true;
    }

    /**
     * Adds a crossing at the position on the given side and returns it. A crossing that is
     * already at that position is taken over with the new length.
     */
    public Crossing createEntry(double position, double length, boolean positiveSide) {
        Chain crossings = getSideChain(positiveSide);
        ChainNode cell = crossings.firstCell();
        // Stops at the first crossing at or beyond the position, so inserting before it keeps the
        // chain ascending.
        while (cell != null && ((Crossing) cell.getInfo()).position < position) {
            cell = cell.next();
        }
        if (cell != null && ((Crossing) cell.getInfo()).position == position) {
            Crossing crossing = (Crossing) cell.getInfo();
            // Only the length is replaced; the node and the synthetic flag of the existing
            // crossing stay.
            crossing.length = length;
            return crossing;
        }
        Crossing crossing = new Crossing(position, length);
        if (cell == null) {
            crossings.add(crossing);
        } else {
            crossings.insertBefore(crossing, cell);
        }
        return crossing;
    }

    /** The crossings of a side, ordered by position. */
    public Chain getSideChain(boolean positiveSide) {
        return positiveSide ? highCrossings : lowCrossings;
    }

    /**
     * The highest position of an entry, which a channel that follows this one along the track
     * must keep its distance to; NaN if the channel has no entries.
     */
    public double getLowerBound() {
        // The entries are sorted ascending, so the last one holds the highest position.
        return entries.isEmpty() ? Double.NaN : ((Entry) entries.last()).position;
    }

    /**
     * The lowest position of an entry, which a channel before this one along the track must keep
     * its distance to; NaN if the channel has no entries.
     */
    public double getUpperBound() {
        return entries.isEmpty() ? Double.NaN : ((Entry) entries.first()).position;
    }

    public void dump() {
        System.out.println((isHorizontal() ? "H " : "V ") + start + " " + end + " track [" + getLow() + ", " + getHigh()
            + "] across [" + getRight() + ", " + getLeft() + "]" + (positiveSide ? " +" : " -") + (marked ? " marked" : ""));
        for (ChainNode cell = entries.firstCell(); cell != null; cell = cell.next()) {
            System.out.println("  " + cell.getInfo());
        }
        for (ChainNode cell = blocking.firstCell(); cell != null; cell = cell.next()) {
            System.out.println("  blocked by " + cell.getInfo());
        }
    }

    private double clip(double value) {
        // Example: with right 2 and left 9, a value of -1 becomes 2, 12 becomes 9, and 5 stays 5.
        return Math.max(getRight(), Math.min(getLeft(), value));
    }

    private void insertSorted(Entry entry) {
        ChainNode cell = entries.firstCell();
        // The test is <= rather than <, so a new entry goes after entries of equal position.
        while (cell != null && ((Entry) cell.getInfo()).position <= entry.position) {
            cell = cell.next();
        }
        if (cell == null) {
            entries.add(entry);
        } else {
            entries.insertBefore(entry, cell);
        }
    }
}
