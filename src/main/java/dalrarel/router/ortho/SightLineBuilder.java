package dalrarel.router.ortho;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Cuts the free space between the node boxes into channels (see {@link Channel}).
 * <p>
 * Stand-in: a plain slab decomposition. The node borders cut the plane into slabs; in each slab
 * the nodes that cover it leave free intervals, and each free interval is a cell that a sight
 * line from the node on one side reaches to the node on the other side (or to the frame around
 * the drawing). With compact set, cells of neighbouring slabs that have the same extent and the
 * same nodes on both sides are merged. It builds channels at every node side whatever
 * {@link #setSides(byte)} says, and it takes no edge paths as obstacles (the edge list given to
 * the constructor is not read).
 */
class SightLineBuilder {
    private final LayoutGraph graph;
    private final EdgeList edges;
    private double spacing;
    private int minDist;
    private boolean compact;
    private byte sides;

    private Chain verticalSegs;
    private Chain horizontalSegs;
    private SegmentValueMap cellsByEdge;
    private NodeDataMap cellsByNode;
    private SegmentValueMap cellsByBend;

    public SightLineBuilder(LayoutGraph graph, EdgeList edges) {
        this.graph = graph;
        this.edges = edges;
    }

    /** The frame around the drawing lies this far beyond the nodes and bends. */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** The frame around the drawing lies at least this far beyond the nodes and bends. */
    public void setMinDist(int minDist) {
        this.minDist = minDist;
    }

    /** Whether cells of neighbouring slabs with the same nodes on both sides are merged. */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** The node sides to build channels at; not used by this stand-in (see the class comment). */
    public void setSides(byte sides) {
        this.sides = sides;
    }

    public void build() {
        Node[] nodes = graph.getNodeArray();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            NodeBox box = graph.getNodeLayout(nodes[i]);
            minX = Math.min(minX, box.getX());
            minY = Math.min(minY, box.getY());
            maxX = Math.max(maxX, box.getX() + box.getWidth());
            maxY = Math.max(maxY, box.getY() + box.getHeight());
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Path points are included so that the frame also encloses the bends.
            for (Cursor2 pc = graph.getPathList(ec.edge()).cursor(); pc.ok(); pc.next()) {
                Corner p = (Corner) pc.current();
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
        }
        // The margin is at least 1. Example: spacing 5 and minDist 8 give 8, and both at 0 give 1.
        // This keeps a free cell between the frame and the outermost nodes.
        double margin = Math.max(1.0, Math.max(spacing, minDist));
        double[] frame = {minX - margin, minY - margin, maxX + margin, maxY + margin};

        cellsByEdge = new SegmentValueMap();
        cellsByBend = new SegmentValueMap();
        cellsByNode = new NodeDataMap();
        // Every node needs its SideChains before decompose, which looks them up by node.
        for (int i = 0; i < nodes.length; i++) {
            cellsByNode.put(nodes[i], new SideChains());
        }
        horizontalSegs = decompose(nodes, frame, true);
        verticalSegs = decompose(nodes, frame, false);
        linkNeighbors(horizontalSegs);
        linkNeighbors(verticalSegs);

        // The test compares every vertical channel with every horizontal one. Closed intervals are
        // used, so channels that share only a border line or a corner count as touching.
        for (Cursor2 vc = verticalSegs.cursor(); vc.ok(); vc.next()) {
            Channel vertical = (Channel) vc.current();
            Chain touching = new Chain();
            for (Cursor2 hc = horizontalSegs.cursor(); hc.ok(); hc.next()) {
                Channel horizontal = (Channel) hc.current();
                if (horizontal.start.x <= vertical.end.x && vertical.start.x <= horizontal.end.x
                    && horizontal.start.y <= vertical.end.y && vertical.start.y <= horizontal.end.y) {
                    touching.add(horizontal);
                }
            }
            cellsByBend.set(vertical, touching);
        }
    }

    /**
     * The channels of one direction. For horizontal channels the slabs run along x and the free
     * intervals along y; for vertical ones the other way round.
     */
    private Chain decompose(Node[] nodes, double[] frame, boolean horizontal) {
        double trackMin = horizontal ? frame[0] : frame[1];
        double trackMax = horizontal ? frame[2] : frame[3];
        double crossMin = horizontal ? frame[1] : frame[0];
        double crossMax = horizontal ? frame[3] : frame[2];

        // the slab borders: the frame and the node borders along the track
        double[] cuts = new double[2 * nodes.length + 2];
        cuts[0] = trackMin;
        cuts[1] = trackMax;
        for (int i = 0; i < nodes.length; i++) {
            cuts[2 * i + 2] = trackLow(nodes[i], horizontal);
            cuts[2 * i + 3] = trackLow(nodes[i], horizontal) + trackSize(nodes[i], horizontal);
        }
        java.util.Arrays.sort(cuts);

        // the nodes ordered by their low border across the track
        Node[] byCross = (Node[]) nodes.clone();
        final boolean h = horizontal;
        java.util.Arrays.sort(byCross, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(crossLow((Node) o1, h), crossLow((Node) o2, h));
            }
        });

        Chain result = new Chain();
        // The cells of the previous slab, the only ones a new cell can be merged with.
        Chain open = new Chain();
        for (int s = 0; s + 1 < cuts.length; s++) {
            double low = cuts[s];
            double high = cuts[s + 1];
            // Equal neighbouring cuts give an empty slab.
            if (high <= low) {
                continue;
            }
            Chain cells = new Chain();
            double from = crossMin;
            Node before = null;
            for (int i = 0; i < byCross.length; i++) {
                Node v = byCross[i];
                double vLow = trackLow(v, horizontal);
                // Every node border is a cut, so a node either covers a whole slab or misses it.
                if (vLow > low || vLow + trackSize(v, horizontal) < high) {
                    continue; // the node does not cover this slab
                }
                double vFrom = crossLow(v, horizontal);
                double vTo = vFrom + crossSize(v, horizontal);
                // The gap between the reach so far and this node is a free cell, bounded by the
                // node before and this one.
                if (vFrom > from) {
                    cells.add(cell(low, high, from, vFrom, before, v, horizontal, open));
                }
                // A node that lies within the reach of an earlier one does not bound a cell.
                // Example: after a node across [0, 10], a node across [5, 8] leaves the reach at
                // 10 and before unchanged.
                if (vTo >= from) {
                    from = vTo;
                    before = v;
                }
            }
            // The last cell reaches the frame and has no node on its high side.
            if (crossMax > from) {
                cells.add(cell(low, high, from, crossMax, before, null, horizontal, open));
            }
            for (Cursor2 c = cells.cursor(); c.ok(); c.next()) {
                // A merged channel is returned again for each slab it spans, so it is added to the
                // result once only.
                if (!result.contains(c.current())) {
                    result.add(c.current());
                }
            }
            open = cells;
        }

        // Registration runs after all merging, so each channel is registered with its nodes once.
        for (Cursor2 c = result.cursor(); c.ok(); c.next()) {
            Channel channel = (Channel) c.current();
            SideChains bounds = (SideChains) cellsByEdge.get(channel);
            Chain lowNodes = horizontal ? bounds.west : bounds.south;
            Chain highNodes = horizontal ? bounds.east : bounds.north;
            if (!lowNodes.isEmpty()) {
                // the channel lies below (right of) the node that bounds it at the low side
                SideChains at = (SideChains) cellsByNode.get(lowNodes.first());
                (horizontal ? at.east : at.north).add(channel);
            }
            if (!highNodes.isEmpty()) {
                SideChains at = (SideChains) cellsByNode.get(highNodes.first());
                (horizontal ? at.west : at.south).add(channel);
            }
        }
        return result;
    }

    /**
     * The channel for a free cell: with compact set, the channel of the previous slab that has
     * the same extent across and the same nodes is extended; otherwise a new one is made.
     */
    private Channel cell(double low, double high, double from, double to, Node before, Node after, boolean horizontal,
                         Chain open) {
        if (compact) {
            for (ChainNode cell = open.firstCell(); cell != null; cell = cell.next()) {
                Channel channel = (Channel) cell.getInfo();
                SideChains bounds = (SideChains) cellsByEdge.get(channel);
                Chain lowNodes = horizontal ? bounds.west : bounds.south;
                Chain highNodes = horizontal ? bounds.east : bounds.north;
                // Exact comparison works here because the borders come from the same cut values.
                // Two cells at the frame both have a null node and compare equal.
                if (channel.getHigh() == low && channel.getRight() == from && channel.getLeft() == to
                    && lowNodes.first() == before && highNodes.first() == after) {
                    // Only the end moves, so the channel grows along the track up to high.
                    channel.end = horizontal ? new Corner(high, to) : new Corner(to, high);
                    return channel;
                }
            }
        }
        // The corners are (x1, y1, x2, y2), so a horizontal channel takes the track as x and a
        // vertical one as y.
        Channel channel = horizontal ? new Channel(low, from, high, to, true) : new Channel(from, low, to, high, false);
        SideChains bounds = new SideChains();
        if (before != null) {
            (horizontal ? bounds.west : bounds.south).add(before);
        }
        if (after != null) {
            (horizontal ? bounds.east : bounds.north).add(after);
        }
        cellsByEdge.set(channel, bounds);
        return channel;
    }

    /** Links the channels that follow each other along the track and overlap across it. */
    private void linkNeighbors(Chain channels) {
        for (Cursor2 a = channels.cursor(); a.ok(); a.next()) {
            Channel first = (Channel) a.current();
            for (Cursor2 b = channels.cursor(); b.ok(); b.next()) {
                Channel second = (Channel) b.current();
                // Neighbours share a track border exactly and overlap across with positive width,
                // so a channel that touches only at a corner is not linked. A channel never links
                // to itself, because its high is greater than its low.
                if (first.getHigh() == second.getLow() && first.getRight() < second.getLeft()
                    && second.getRight() < first.getLeft()) {
                    first.upperNeighbors.add(second);
                    second.lowerNeighbors.add(first);
                }
            }
        }
    }

    private double trackLow(Node v, boolean horizontal) {
        return horizontal ? graph.getX(v) : graph.getY(v);
    }

    private double trackSize(Node v, boolean horizontal) {
        return horizontal ? graph.getWidth2(v) : graph.getHeight2(v);
    }

    private double crossLow(Node v, boolean horizontal) {
        return horizontal ? graph.getY(v) : graph.getX(v);
    }

    private double crossSize(Node v, boolean horizontal) {
        return horizontal ? graph.getHeight2(v) : graph.getWidth2(v);
    }

    /** The vertical channels: they run along y and hold horizontal segments. */
    public Chain getVerticalSegs() {
        return verticalSegs;
    }

    /** The horizontal channels: they run along x and hold vertical segments. */
    public Chain getHorizontalSegs() {
        return horizontalSegs;
    }

    /** Per channel, the nodes that bound it across its track ({@link SideChains}). */
    public DataMap getCellsByEdge() {
        return cellsByEdge;
    }

    /** Per node, the channels at its four sides ({@link SideChains}). */
    public DataMap getCellsByNode() {
        return cellsByNode;
    }

    /** Per vertical channel, the chain of horizontal channels that meet or touch it. */
    public DataMap getCellsByBend() {
        return cellsByBend;
    }
}
