/*
 * Adjusts where edge ends meet their nodes in an orthogonal drawing, after an optional chained
 * layouter has placed the graph. doLayout fills one EdgeState per edge and fixes the ends that
 * have strong port constraints. It splits self-loops with five or more path points at a temporary
 * node, then asks SightLineBuilder for horizontal and vertical channels and links overlapping ones
 * into a separate chain graph. Each edge path is mapped segment by segment onto channels and
 * recorded in bendMap; nodes are then processed one side at a time, fullest side first, matching
 * movable edge ends to crossings in a shared auxiliary graph under a sorted capacity/demand list
 * and moving matched ends with placeBend. The fields hold the state of a single run, so the steps
 * must run in the order doLayout calls them, ending with restoreBends, which joins the split
 * self-loops again.
 */
package dalrarel.router.ortho;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.ChainNode;
import dalrarel.hull.Corner;
import dalrarel.hull.PolylineCursor;
import dalrarel.hull.LineSegment;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;
import dalrarel.graph.util.queue.GraphNodeQueue;

class OrthogonalEdgeRouter2 extends AbstractEdgeRouter {
    /**
     * Values for mode: doLayout compares mode with the literals 2 and 4, so MODE_EDGES needs a
     * SELECTED_EDGES data map and MODE_NODES a SELECTED_NODES one; any other value, MODE_ALL
     * included, sequences every node.
     */
    public static final byte MODE_ALL = 0;
    public static final byte MODE_NODES = 4;
    public static final byte MODE_EDGES = 2;
    private LayoutGraph graph;
    /**
     * Maps each LineSegment of a routed edge path to the Channel it lies in; routeEdge fills it,
     * and placeBend and shiftBendRefs move the mapping onto replacement segments so lookups by the
     * current segment keep working.
     */
    private HandleValueMap bendMap;
    /**
     * Flags auxiliary-graph nodes, crossings and edge ends alike, that already have their final
     * match in distributeSequence or enqueue.
     */
    private NodeMap doneNodes;
    /**
     * Auxiliary-graph edges chosen as matches; the last pass of distributeSequence reads them to
     * decide where each end moves.
     */
    private EdgeMap keptEdges;
    /**
     * NodeInfo of every auxiliary node, telling crossings (isBend) from edge ends and holding the
     * weight and the next link.
     */
    private NodeMap nodeInfo;
    /**
     * Rebuilt for each side bucket in assignSequence and cleared by the sequencing loops right
     * after, so its nodes never carry over between buckets.
     */
    private Graph auxGraph;
    /**
     * Edges whose path could not be mapped onto channels; routeAllEdges, assignSequence,
     * Sequence.fillBuckets and sequenceEdgeEndpoints leave them out.
     */
    private EdgeMap skipEdges;
    /**
     * One EdgeState per edge: fixed, blocked and closed flags of its ends plus its path segments
     * in order, the source end segment first.
     */
    private EdgeMap edgeInfo;
    private Chain verticalSegs;
    private Chain horizontalSegs;
    /**
     * Keyed by Channel, gives the SideChains of nodes next to that channel; read by
     * findAlignedSegments and spaceSegmentBends.
     */
    private DataMap cellsByEdge;
    /**
     * Keyed by graph node, gives its SideChains of channels on the west, east, north and south.
     */
    private DataMap cellsByNode;
    /**
     * Keyed by a vertical channel, gives the Chain of channels that buildChains tests for overlap
     * with it.
     */
    private DataMap cellsByBend;
    /**
     * Channel to chain-graph node, only for channels whose low and high differ; chainGraphNodes
     * holds the reverse direction.
     */
    private SegmentValueMap chainMap;
    private NodeMap chainGraphNodes;
    /**
     * Sequence per node, created and disposed inside each sequencing method.
     */
    private NodeMap sequenceMap;
    /**
     * Capacity/demand list of CapacityEntry sorted by position, rebuilt at each distributeSequence
     * call.
     */
    private Chain tmpCapacity;
    private static final byte FLAG_1 = 1;
    private static final byte FLAG_10 = 10;
    private static final byte FLAG_2 = 2;
    private static final byte FLAG_20 = 20;
    private static final byte FLAG_8 = 8;
    private static final byte FLAG_80 = 80;
    private static final byte FLAG_4 = 4;
    private static final byte FLAG_40 = 40;
    private static final double EPSILON = 0.01;
    /**
     * Set through setProperty under "addS"; makes spaceSegmentBends add evenly spaced entries
     * around the existing ones.
     */
    boolean addSpacing;
    /**
     * Set through setProperty under "TT"; makes every sequencing method run a second pass after
     * setting the side flag of each channel around the node.
     */
    boolean transposed;
    /**
     * Switches spacing to grid values taken from origin and gridStep and a clearance of minDist,
     * instead of multiples of spacing.
     */
    boolean useMinDist;
    Corner origin;
    int minDist;
    int gridStep;
    double spacing;
    byte mode;
    /**
     * Temporary split nodes made by collectBends; restoreBends consumes the set and clears the
     * field.
     */
    Set pendingNodes;

    public void doLayout(LayoutGraph layoutGraph) {
        // The selection data map the mode needs is checked before anything runs or changes, so a
        // missing map fails with IllegalStateException and leaves the graph untouched.
        if (this.mode == 2) {
            if (layoutGraph.getDataMap(EdgeLayouter.SELECTED_EDGES) == null) {
                throw new IllegalStateException("No DataProvider " + EdgeLayouter.SELECTED_EDGES + " registered with graph!");
            }
        } else if (this.mode == 4 && layoutGraph.getDataMap(EdgeLayouter.SELECTED_NODES) == null) {
            throw new IllegalStateException("No DataProvider " + EdgeLayouter.SELECTED_NODES + " registered with graph!");
        }

        // The chained layouter runs first, so channels and edge paths are read from its result.
        EdgeLayouter coreLayouter = this.getNext();
        if (coreLayouter != null) {
            coreLayouter.doLayout(layoutGraph);
        }

        // An empty graph returns before any map is created, so nothing needs disposing on that
        // path.
        if (layoutGraph.nodeCount() == 0) {
            return;
        }

        this.graph = layoutGraph;
        // EdgeState must exist for every edge before markEdgeEnds reads it; edges that
        // collectBends adds later get theirs lazily in routeEdge.
        this.edgeInfo = layoutGraph.createEdgeMap();

        Edge edge;
        for (EdgeCursor edges = layoutGraph.edges(); edges.ok(); edges.next()) {
            edge = edges.edge();
            this.edgeInfo.set(edge, new EdgeState());
        }

        this.markEdgeEnds();
        // The auxiliary graph and its maps live for the whole run; only its nodes and edges are
        // cleared per side bucket.
        this.auxGraph = new Graph();
        this.nodeInfo = this.auxGraph.createNodeMap();
        this.doneNodes = this.auxGraph.createNodeMap();
        this.keptEdges = this.auxGraph.createEdgeMap();
        this.bendMap = new HandleValueMap();
        this.skipEdges = layoutGraph.createEdgeMap();
        // Order matters: collectBends changes the graph before channels are built, buildChains
        // reads the channel lists and cellsByBend set by computeSightLines, and routeAllEdges
        // needs chainMap from buildChains for findNextSegment.
        this.collectBends(layoutGraph);
        this.computeSightLines();
        this.buildChains();
        this.routeAllEdges();
        // mode picks which nodes get their ends redistributed; any value other than 2 or 4 takes
        // the default branch.
        switch (this.mode) {
            case 2:
                this.sequenceEdgeEndpoints();
                break;
            case 4:
                this.sequenceSelectedNodes();
                break;
            default:
                this.sequenceAllNodes();
        }

        // restoreBends runs after the ends were moved, so the positions given to both halves of a
        // split self-loop end up in the joined edge.
        this.restoreBends();
        layoutGraph.disposeEdgeMap(this.skipEdges);
        layoutGraph.disposeEdgeMap(this.edgeInfo);
        this.chainMap = null;
        this.cellsByNode = null;
        this.cellsByEdge = null;
        this.cellsByBend = null;
        this.cellsByNode = null;
        this.horizontalSegs = null;
        this.verticalSegs = null;
        this.chainGraphNodes = null;
    }

    /**
     * With no chained layouter the router accepts any graph; otherwise it accepts exactly what the
     * next layouter accepts.
     */
    public boolean canLayout(LayoutGraph layoutGraph) {
        EdgeLayouter coreLayouter = this.getNext();
        return coreLayouter == null ? true : coreLayouter.canLayout(layoutGraph);
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    private void markEdgeEnds() {
        for (EdgeCursor edges = this.graph.edges(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            EdgeState state = (EdgeState) this.edgeInfo.get(edge);
            PortConstraint sourceConstraint = PortConstraint.getSourceConstraint(this.graph, edge);
            PortConstraint targetConstraint = PortConstraint.getTargetConstraint(this.graph, edge);
            // A strong source constraint fixes the source end (first argument true) and a strong
            // target constraint the target end; isFixed later uses the same true-means-source
            // flag.
            if (sourceConstraint != null && sourceConstraint.isStrong()) {
                state.setFixed(true, true);
            }

            if (targetConstraint != null && targetConstraint.isStrong()) {
                state.setFixed(false, true);
            }

            // For an edge with no bends and exactly one fixed end, the other end is marked with
            // markEnd; edges with bends, or with both or neither end fixed, are not marked.
            boolean noBends = this.graph.getPointList(edge).size() == 0;
            if (noBends && state.isFixed(true) && !state.isFixed(false)) {
                state.markEnd(false, true);
            } else if (noBends && !state.isFixed(true) && state.isFixed(false)) {
                state.markEnd(true, true);
            }
        }

    }

    /**
     * Maps one side bit to another: 1 to 4, 2 to 8, 4 to 2 and 8 to 1. Any other value, combined
     * bits included, throws IllegalArgumentException carrying the value.
     */
    byte reverseBit(byte side) {
        switch (side) {
            case 1:
                return 4;
            case 2:
                return 8;
            case 4:
                return 2;
            case 8:
                return 1;
            default:
                throw new IllegalArgumentException("" + side);
        }
    }

    private void buildChains() {
        // A fresh chain graph per call; its nodes stand for channels and its edges join
        // overlapping ones, which is what findNextSegment, findAdjacentSegments and
        // removeBlockingBends walk.
        Graph chainGraph = new Graph();
        if (this.chainGraphNodes != null) {
            chainGraph.disposeNodeMap(this.chainGraphNodes);
        }

        this.chainGraphNodes = chainGraph.createNodeMap();
        this.chainMap = new SegmentValueMap();
        int horizontalCount = 0;
        Cursor2 cursor;
        for (cursor = this.horizontalSegs.cursor(); cursor.ok(); cursor.next()) {
            ++horizontalCount;
            Channel segment = (Channel) cursor.current();
            // Channels whose low equals their high get no chain node, so chainMap returns null for
            // them.
            if (segment.getLow() != segment.getHigh()) {
                Node node = chainGraph.createNode();
                this.chainMap.set(segment, node);
                this.chainGraphNodes.set(node, segment);
            }
        }

        int verticalCount = 0;

        for (cursor = this.verticalSegs.cursor(); cursor.ok(); cursor.next()) {
            ++verticalCount;
            Channel segment = (Channel) cursor.current();
            // Every horizontal channel got its node in the first loop, so a horizontal neighbour
            // always passes the null check below; a vertical neighbour passes only if it came
            // earlier in verticalSegs.
            if (segment.getLow() != segment.getHigh()) {
                Node node = chainGraph.createNode();
                this.chainMap.set(segment, node);
                this.chainGraphNodes.set(node, segment);
                // The bounds span the channel's start and end corners; a chain edge is made to
                // each listed neighbour whose bounds intersect them.
                Rectangle2D bounds = new Rectangle2D.Double(segment.start.x, segment.start.y, segment.end.x - segment.start.x, segment.end.y - segment.start.y);
                Cursor2 neighbors = ((Chain) this.cellsByBend.get(segment)).cursor();
                int neighborCount = 0;

                while (neighbors.ok()) {
                    Channel neighbor = (Channel) neighbors.current();
                    if (neighbor.getLow() != neighbor.getHigh()) {
                        Rectangle2D neighborBounds = new Rectangle2D.Double(neighbor.start.x, neighbor.start.y, neighbor.end.x - neighbor.start.x, neighbor.end.y - neighbor.start.y);
                        if ((Node) this.chainMap.get(neighbor) != null && bounds.intersects(neighborBounds)) {
                            chainGraph.createEdge(node, (Node) this.chainMap.get(neighbor));
                        }
                    }

                    neighbors.next();
                }
            }
        }

    }

    private void computeSightLines() {
        SightLineBuilder builder = new SightLineBuilder(this.graph, new EdgeList());
        // With useMinDist the builder gets five times minDist, e.g. 20 for minDist 4, and a
        // spacing of 0.5; otherwise only the spacing field is passed on.
        if (this.useMinDist) {
            builder.setMinDist(5 * this.minDist);
            builder.setSpacing(0.5D);
        } else {
            builder.setSpacing(this.spacing);
        }

        builder.setCompact(true);
        builder.setSides((byte) 8);
        builder.build();
        // The builder results are kept in fields because cellsByEdge, cellsByNode and cellsByBend
        // are read much later, during sequencing and spacing.
        this.verticalSegs = builder.getVerticalSegs();
        this.horizontalSegs = builder.getHorizontalSegs();
        this.cellsByEdge = builder.getCellsByEdge();
        this.cellsByNode = builder.getCellsByNode();
        this.cellsByBend = builder.getCellsByBend();
    }

    boolean setProperty(String key, Object value) {
        // Accepts only Boolean values under the keys "TT" and "addS" and reports whether it stored
        // one; any other key or value type leaves the router unchanged and returns false. The key
        // must not be null, since equals is called on it.
        boolean accepted = false;
        if (key.equals("TT")) {
            if (value instanceof Boolean) {
                this.transposed = (Boolean) value;
                accepted = true;
            }
        } else if (key.equals("addS") && value instanceof Boolean) {
            this.addSpacing = (Boolean) value;
            accepted = true;
        }

        return accepted;
    }

    void routeAllEdges() {
        for (EdgeCursor edges = this.graph.edges(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            // routeEdge may set the flag of the edge it works on; edges flagged before this loop
            // are not touched again.
            if (!this.skipEdges.getBool(edge)) {
                this.routeEdge(edge);
            }
        }

    }

    private void routeEdge(Edge edge) {
        // Only the first segment is tied to the source node; each later segment must lie in a
        // channel that is a chain-graph neighbour of the previous segment's channel.
        Node source = edge.source();
        EdgeState state = (EdgeState) this.edgeInfo.get(edge);
        // Edges created by collectBends after edgeInfo was filled have no state yet, so one is
        // made here.
        if (state == null) {
            state = new EdgeState();
            this.edgeInfo.set(edge, state);
        }

        PolylineCursor cursor = this.graph.getPathVector(edge).segments();
        LineSegment segment = cursor.segment();
        Corner start = segment.getStart();
        Corner end = segment.getEnd();
        // A first segment lying wholly inside the source frame cannot be tied to a side channel,
        // so the edge is skipped.
        if (this.graph.getFrame(source).contains(start) && this.graph.getFrame(source).contains(end)) {
            this.skipEdges.setBool(edge, true);
        } else {
            Channel channel = this.findCellSegment(edge, start, end, source);
            // A diagonal first segment, or no channel on that side covering the start point, makes
            // findCellSegment return null and skips the edge.
            if (channel == null) {
                this.skipEdges.setBool(edge, true);
            } else {
                if (channel.isHorizontal()) {
                    channel.placeBendAt(edge, start.x, start.y, end.y);
                } else {
                    channel.placeBendAt(edge, start.y, start.x, end.x);
                }

                // The segment is recorded in bendMap and in the EdgeState in path order, so later
                // toFirst and toLast find the source and target end segments.
                this.bendMap.set(segment, channel);
                state.addSegment(segment);

                for (cursor.next(); cursor.ok(); cursor.next()) {
                    LineSegment nextSegment = cursor.segment();
                    start = nextSegment.getStart();
                    end = nextSegment.getEnd();
                    Channel nextChannel = this.findNextSegment(edge, start, end, channel);
                    // A gap in the middle of the path marks the edge skipped, but bends already
                    // placed on earlier channels and earlier bendMap entries stay.
                    if (nextChannel == null) {
                        this.skipEdges.setBool(edge, true);
                        return;
                    }

                    if (nextChannel.isHorizontal()) {
                        nextChannel.placeBendAt(edge, start.x, start.y, end.y);
                    } else {
                        nextChannel.placeBendAt(edge, start.y, start.x, end.x);
                    }

                    this.bendMap.set(nextSegment, nextChannel);
                    state.addSegment(nextSegment);
                    channel = nextChannel;
                }
            }
        }
    }

    private Channel findCellSegment(Edge edge, Corner start, Corner end, Node node) {
        // Finds the channel an edge end leaves through: sideIndexOf classifies the end segment,
        // sides turns that index into a side code, and the switch picks the node's side chain and
        // the coordinate to test. Index 0 gives west, 1 east, 2 south and 3 north; west and east
        // test start.x, north and south start.y.
        byte[] sides = new byte[]{1, 2, 8, 4};
        Channel result = null;
        SideChains sideChains = (SideChains) this.cellsByNode.get(node);
        int sideIndex = this.sideIndexOf(node, start, end);
        // -9 means the segment is neither vertical nor horizontal.
        if (sideIndex == -9) {
            return null;
        } else {
            Chain channels = null;
            double coordinate = 0.0D;
            switch (sides[sideIndex]) {
                case 1:
                    channels = sideChains.west;
                    coordinate = start.x;
                    break;
                case 2:
                    channels = sideChains.east;
                    coordinate = start.x;
                    break;
                case 4:
                    channels = sideChains.north;
                    coordinate = start.y;
                    break;
                case 8:
                    channels = sideChains.south;
                    coordinate = start.y;
            }

            boolean found = false;

            // The first channel whose half-open range [low, high) holds the coordinate wins; with
            // low 10 and high 30, 10 matches and 30 does not. Null is returned when none matches.
            for (Cursor2 cursor = channels.cursor(); cursor.ok() && !found; cursor.next()) {
                Channel candidate = (Channel) cursor.current();
                if (coordinate >= candidate.getLow() && coordinate < candidate.getHigh()) {
                    found = true;
                    result = candidate;
                }
            }

            return result;
        }
    }

    private Channel findNextSegment(Edge edge, Corner start, Corner end, Channel previous) {
        // Searches only the chain-graph neighbours of previous: a horizontal previous channel
        // tests start.y of the next segment, a vertical one start.x, against the same half-open
        // [low, high) range as findCellSegment. previous must have a chain node, which buildChains
        // gives only to channels with low != high.
        Channel result = null;
        Node chainNode = (Node) this.chainMap.get(previous);
        double coordinate = previous.isHorizontal() ? start.y : start.x;
        boolean found = false;

        for (EdgeCursor edges = chainNode.edges(); edges.ok() && !found; edges.next()) {
            Edge chainEdge = edges.edge();
            Node neighbor = chainEdge.opposite(chainNode);
            Channel candidate = (Channel) this.chainGraphNodes.get(neighbor);
            if (coordinate >= candidate.getLow() && coordinate < candidate.getHigh()) {
                found = true;
                result = candidate;
            }
        }

        return result;
    }

    // 0/1: vertical end segment below/above the node center, 2/3: horizontal one left/right of it, -9: not orthogonal
    private int sideIndexOf(Node node, Corner start, Corner end) {
        int sideIndex;
        // The 0.01 tolerance counts a segment as vertical when its x values differ by less than
        // that; the vertical test comes first, so a segment shorter than that in both directions
        // is taken as vertical. Ties at the centre go to the lower index: end.y equal to the
        // centre gives 0.
        if (Math.abs(start.x - end.x) < 0.01D) {
            double centerY = this.graph.getY(node) + this.graph.getHeight2(node) / 2.0D;
            sideIndex = end.y <= centerY ? 0 : 1;
        } else if (Math.abs(start.y - end.y) < 0.01D) {
            double centerX = this.graph.getX(node) + this.graph.getWidth2(node) / 2.0D;
            sideIndex = end.x <= centerX ? 2 : 3;
        } else {
            sideIndex = -9;
        }

        return sideIndex;
    }

    void sequenceAllNodes() {
        // Each node gets a Sequence of its four side buckets, and the queue repeatedly takes the
        // node whose current bucket is largest, since the priority is the negated size, and
        // redistributes that bucket.
        GraphNodeQueue queue = new GraphNodeQueue(this.graph);
        this.sequenceMap = this.graph.createNodeMap();

        NodeCursor nodes;
        for (nodes = this.graph.nodes(); nodes.ok(); nodes.next()) {
            Node node = nodes.node();
            Sequence sequence = new Sequence(node, (DataMap) null);
            this.sequenceMap.set(node, sequence);
            // Nodes whose fullest side holds no edge end are never queued.
            int size = sequence.getBucket().size();
            if (size > 0) {
                queue.add(node, -size);
            }
        }

        while (!queue.isEmpty()) {
            Node node = queue.first();
            Sequence sequence = (Sequence) this.sequenceMap.get(node);
            this.assignSequence(node, sequence.getBucket());
            // The auxiliary graph is emptied after each bucket so the next bucket starts from
            // scratch.
            this.auxGraph.clear();
            // Sequence orders its buckets by non-increasing size, so the first empty bucket means
            // all later ones are empty too and the node can leave the queue; after the fourth
            // bucket advance returns false.
            if (sequence.advance()) {
                int size = sequence.getBucket().size();
                if (size > 0) {
                    queue.changePriority(node, -size);
                } else {
                    queue.removeMin();
                }
            } else {
                queue.removeMin();
            }
        }

        // The second pass sets the flag of west and south channels of each node to false and of
        // east and north ones to true, rewinds each Sequence and runs the same queue loop again;
        // the queue is empty after the first loop and is reused.
        if (this.transposed) {
            for (nodes = this.graph.nodes(); nodes.ok(); nodes.next()) {
                Node node = nodes.node();
                SideChains sideChains = (SideChains) this.cellsByNode.get(node);

                Cursor2 cursor;
                for (cursor = sideChains.west.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(false);
                }

                for (cursor = sideChains.east.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(true);
                }

                for (cursor = sideChains.south.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(false);
                }

                for (cursor = sideChains.north.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(true);
                }

                Sequence sequence = (Sequence) this.sequenceMap.get(node);
                sequence.reset();
                int size = sequence.getBucket().size();
                if (size > 0) {
                    queue.add(node, -size);
                }
            }

            while (!queue.isEmpty()) {
                Node node = queue.first();
                Sequence sequence = (Sequence) this.sequenceMap.get(node);
                this.assignSequence(node, sequence.getBucket());
                this.auxGraph.clear();
                if (sequence.advance()) {
                    int size = sequence.getBucket().size();
                    if (size > 0) {
                        queue.changePriority(node, -size);
                    } else {
                        queue.removeMin();
                    }
                } else {
                    queue.removeMin();
                }
            }
        }

        // sequenceMap belongs to this call and is disposed here, the queue right after it.
        this.graph.disposeNodeMap(this.sequenceMap);
        queue.dispose();
    }

    // Self-loops with many bends are split at an auxiliary node; restoreBends() joins them again.
    void collectBends(LayoutGraph layoutGraph) {
        // Only self-loops with at least five path points are split; shorter loops and other edges
        // stay as they are.
        this.pendingNodes = new HashSet();

        for (EdgeCursor edges = layoutGraph.edges(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            if (edge.isSelfLoop()) {
                Chain path = layoutGraph.getPathList(edge);
                if (path.size() >= 5) {
                    // Two points are popped off the path and, with the point that is then first,
                    // become the bends of a new edge from the loop's source to a 1x1 split node
                    // placed on that shared point; the loop itself is re-attached to run from the
                    // split node to its old target with the remaining points.
                    Chain headPath = new Chain();
                    headPath.add(path.pop());
                    headPath.add(path.pop());
                    headPath.add(path.first());
                    Node splitNode = layoutGraph.createNode();
                    layoutGraph.setSize(splitNode, 1.0D, 1.0D);
                    layoutGraph.setLocation(splitNode, (Corner) path.first());
                    Edge headEdge = layoutGraph.createEdge(edge.source(), splitNode);
                    layoutGraph.setBendsFromList(headEdge, headPath);
                    layoutGraph.changeEdge(edge, splitNode, edge.target());
                    layoutGraph.setBendsFromList(edge, path);
                    this.pendingNodes.add(splitNode);
                }
            }
        }

    }

    void restoreBends() {
        for (Object pending : pendingNodes) {
            Node splitNode = (Node) pending;
            // firstOutEdge of a split node is the re-attached original loop and lastInEdge the
            // added head edge, since collectBends gives the node only these two edges.
            Edge tailEdge = splitNode.firstOutEdge();
            Edge headEdge = splitNode.lastInEdge();
            Chain tailPath = this.graph.getPathList(tailEdge);
            Chain headPath = this.graph.getPathList(headEdge);
            // The head path ends and the tail path starts at the split node; the last head point
            // is dropped before appending so only one point stays there.
            headPath.popLast();
            headPath.appendAll(tailPath);
            // Both paths are read before the head edge and the split node are removed; the
            // original edge is then re-attached to the head's source, making it a self-loop again.
            this.graph.removeEdge(headEdge);
            this.graph.changeEdge(tailEdge, headEdge.source(), tailEdge.target());
            this.graph.removeNode(splitNode);
            this.graph.setBendsFromList(tailEdge, headPath);
        }

        // Set to null, so restoreBends needs a fresh collectBends before it can run again.
        this.pendingNodes = null;
    }

    void sequenceSelectedNodes() {
        // Same queue procedure as sequenceAllNodes, limited to nodes whose SELECTED_NODES value is
        // true; their Sequences are built with a null selection, so all four sides of a selected
        // node take part.
        GraphNodeQueue queue = new GraphNodeQueue(this.graph);
        this.sequenceMap = this.graph.createNodeMap();
        DataMap selection = this.graph.getDataMap(EdgeLayouter.SELECTED_NODES);
        NodeCursor nodes = this.graph.nodes();

        while (nodes.ok()) {
            Node node = nodes.node();
            if (selection.getBool(node)) {
                Sequence sequence = new Sequence(node, (DataMap) null);
                this.sequenceMap.set(node, sequence);
                int size = sequence.getBucket().size();
                if (size > 0) {
                    queue.add(node, -size);
                }
            }

            nodes.next();
        }

        while (!queue.isEmpty()) {
            Node node = queue.first();
            Sequence sequence = (Sequence) this.sequenceMap.get(node);
            this.assignSequence(node, sequence.getBucket());
            this.auxGraph.clear();
            if (sequence.advance()) {
                int size = sequence.getBucket().size();
                if (size > 0) {
                    queue.changePriority(node, -size);
                } else {
                    queue.removeMin();
                }
            } else {
                queue.removeMin();
            }
        }

        // The transposed pass repeats only for selected nodes, tested again with the same data
        // map.
        if (this.transposed) {
            nodes = this.graph.nodes();

            while (nodes.ok()) {
                Node node = nodes.node();
                if (selection.getBool(node)) {
                    SideChains sideChains = (SideChains) this.cellsByNode.get(node);

                    Cursor2 cursor;
                    for (cursor = sideChains.west.cursor(); cursor.ok(); cursor.next()) {
                        ((Channel) cursor.current()).setSide(false);
                    }

                    for (cursor = sideChains.east.cursor(); cursor.ok(); cursor.next()) {
                        ((Channel) cursor.current()).setSide(true);
                    }

                    for (cursor = sideChains.south.cursor(); cursor.ok(); cursor.next()) {
                        ((Channel) cursor.current()).setSide(false);
                    }

                    for (cursor = sideChains.north.cursor(); cursor.ok(); cursor.next()) {
                        ((Channel) cursor.current()).setSide(true);
                    }

                    Sequence sequence = (Sequence) this.sequenceMap.get(node);
                    sequence.reset();
                    int size = sequence.getBucket().size();
                    if (size > 0) {
                        queue.add(node, -size);
                    }
                }

                nodes.next();
            }

            while (!queue.isEmpty()) {
                Node node = queue.first();
                Sequence sequence = (Sequence) this.sequenceMap.get(node);
                this.assignSequence(node, sequence.getBucket());
                this.auxGraph.clear();
                if (sequence.advance()) {
                    int size = sequence.getBucket().size();
                    if (size > 0) {
                        queue.changePriority(node, -size);
                    } else {
                        queue.removeMin();
                    }
                } else {
                    queue.removeMin();
                }
            }
        }

        this.graph.disposeNodeMap(this.sequenceMap);
        queue.dispose();
    }

    void sequenceEdgeEndpoints() {
        // Works on the end nodes of selected edges: a node is queued once if at least one
        // non-skipped selected edge touches it.
        NodeQueue endpoints = new NodeQueue();
        DataMap selection = this.graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
        NodeMap visited = this.graph.createNodeMap();
        NodeCursor nodes = this.graph.nodes();

        while (nodes.ok()) {
            Node node = nodes.node();
            EdgeCursor edges = node.edges();

            while (edges.ok()) {
                Edge edge = edges.edge();
                // visited keeps a node from entering endpoints twice, and the break stops scanning
                // a node's edges at its first qualifying edge.
                if (!this.skipEdges.getBool(edge) && selection.getBool(edge) && !visited.getBool(node)) {
                    endpoints.add(node);
                    visited.setBool(node, true);
                    break;
                }

                edges.next();
            }

            nodes.next();
        }

        this.graph.disposeNodeMap(visited);
        GraphNodeQueue queue = new GraphNodeQueue(this.graph);
        this.sequenceMap = this.graph.createNodeMap();
        NodeCursor endpointCursor = endpoints.nodes();

        while (endpointCursor.ok()) {
            Node node = endpointCursor.node();
            // Passing the selection makes Sequence keep only sides on which a selected edge ends;
            // other edges ending on such a side still take part.
            Sequence sequence = new Sequence(node, selection);
            this.sequenceMap.set(node, sequence);
            int size = sequence.getBucket().size();
            if (size > 0) {
                queue.add(node, -size);
            }

            endpointCursor.next();
        }

        while (!queue.isEmpty()) {
            Node node = queue.first();
            Sequence sequence = (Sequence) this.sequenceMap.get(node);
            this.assignSequence(node, sequence.getBucket());
            this.auxGraph.clear();
            if (sequence.advance()) {
                int size = sequence.getBucket().size();
                if (size > 0) {
                    queue.changePriority(node, -size);
                } else {
                    queue.removeMin();
                }
            } else {
                queue.removeMin();
            }
        }

        // As in sequenceAllNodes, but the second pass covers only the collected end nodes.
        if (this.transposed) {
            for (endpointCursor = endpoints.nodes(); endpointCursor.ok(); endpointCursor.next()) {
                Node node = endpointCursor.node();
                SideChains sideChains = (SideChains) this.cellsByNode.get(node);

                Cursor2 cursor;
                for (cursor = sideChains.west.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(false);
                }

                for (cursor = sideChains.east.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(true);
                }

                for (cursor = sideChains.south.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(false);
                }

                for (cursor = sideChains.north.cursor(); cursor.ok(); cursor.next()) {
                    ((Channel) cursor.current()).setSide(true);
                }

                Sequence sequence = (Sequence) this.sequenceMap.get(node);
                sequence.reset();
                int size = sequence.getBucket().size();
                if (size > 0) {
                    queue.add(node, -size);
                }
            }

            while (!queue.isEmpty()) {
                Node node = queue.first();
                Sequence sequence = (Sequence) this.sequenceMap.get(node);
                this.assignSequence(node, sequence.getBucket());
                this.auxGraph.clear();
                if (sequence.advance()) {
                    int size = sequence.getBucket().size();
                    if (size > 0) {
                        queue.changePriority(node, -size);
                    } else {
                        queue.removeMin();
                    }
                } else {
                    queue.removeMin();
                }
            }
        }

        this.graph.disposeNodeMap(this.sequenceMap);
        queue.dispose();
    }

    private void assignSequence(Node node, EdgeList bucket) {
        // A bucket with fewer than two edge ends has nothing to reorder and is left as it is.
        if (bucket.size() < 2) {
            return;
        }

        // Edge ends are sorted around the node with EdgeEndComparator before any auxiliary node is
        // made, which fixes the order of the edge-end chain built below.
        bucket.sort(new EdgeEndComparator(this.graph, node));
        Sequence sequence = (Sequence) this.sequenceMap.get(node);
        byte[] sides = new byte[]{1, 2, 8, 4};
        SideChains sideChains = (SideChains) this.cellsByNode.get(node);
        boolean positiveSide = false;
        Chain channels = null;
        // currentSide is an index 0 to 3 into sides: 0 picks west, 1 east, 2 south and 3 north.
        // positiveSide is true for east and north and decides which side chain of each channel and
        // which border, right or left, are used below.
        switch (sides[sequence.currentSide()]) {
            case 1:
                channels = sideChains.west;
                positiveSide = false;
                break;
            case 2:
                channels = sideChains.east;
                positiveSide = true;
                break;
            case 4:
                channels = sideChains.north;
                positiveSide = true;
                break;
            case 8:
                channels = sideChains.south;
                positiveSide = false;
        }

        // Channels are sorted with the NodeBoundary of the node's layout, then spaced and refilled
        // with blocking entries before their crossings are read.
        channels.sort(new NodeBoundary(this.graph.getNodeLayout(node)));
        this.adjustSegments(channels, positiveSide);
        SegmentValueMap firstCrossingNodes = new SegmentValueMap();
        NodeInfo previous = null;

        // one auxiliary node per crossing of the chosen side, chained in order
        for (Cursor2 channelCursor = channels.cursor(); channelCursor.ok(); channelCursor.next()) {
            Channel channel = (Channel) channelCursor.current();
            Chain crossings = channel.getSideChain(positiveSide);
            if (crossings != null) {
                Cursor2 crossingCursor = crossings.cursor();

                while (crossingCursor.ok()) {
                    Channel.Crossing crossing = (Channel.Crossing) crossingCursor.current();
                    Node bendNode = this.auxGraph.createNode();
                    crossing.node = bendNode;
                    // previous runs across all channels, so the crossings of every channel form
                    // one list linked through setNext; firstCrossingNodes receives only the very
                    // first crossing.
                    if (previous != null) {
                        previous.setNext(bendNode);
                    }

                    NodeInfo info = new NodeInfo();
                    info.isBend = true;
                    info.setValue(new BendRef(channel, crossing.position));
                    // A crossing node's weight is its length, which addDemand later uses as a
                    // position in the capacity/demand list.
                    info.setWeight(crossing.length);
                    this.nodeInfo.set(bendNode, info);
                    if (previous == null) {
                        firstCrossingNodes.set(channel, bendNode);
                    }

                    previous = info;
                    crossingCursor.next();
                }
            }
        }

        // Reset so the edge-end nodes start a chain of their own instead of continuing the
        // crossing chain.
        previous = null;

        // one auxiliary node per edge end that may still be moved
        for (EdgeCursor edges = bucket.edges(); edges.ok(); edges.next()) {
            Edge edge = edges.edge();
            boolean atSource = edge.source() == node;
            EdgeState state = (EdgeState) this.edgeInfo.get(edge);
            // Fixed, blocked or closed ends and skipped edges get no auxiliary node and stay where
            // they are.
            if (!state.isFixed(atSource) && !state.isBlocked(atSource) && !state.isClosed() && !this.skipEdges.getBool(edge)) {
                Node edgeNode = this.auxGraph.createNode();
                state.attachNode(edgeNode);
                if (previous != null) {
                    previous.setNext(edgeNode);
                }

                NodeInfo info = new NodeInfo();
                previous = info;
                info.isBend = false;
                info.setValue(edge);
                this.nodeInfo.set(edgeNode, info);
                Cursor2 segments = state.segments();
                if (atSource) {
                    segments.toFirst();
                } else {
                    segments.toLast();
                }

                LineSegment segment = (LineSegment) segments.current();
                Channel channel = (Channel) this.bendMap.get(segment);
                // A multi-segment end weighs the extent of its end segment across the channel,
                // clipped at the border of the chosen side. Example: horizontal channel, positive
                // side, end segment from y 40 to y 10 and right border 25: min 10 becomes 25, so
                // the weight is 15. A single-segment end uses the channel position instead.
                double border = positiveSide ? channel.getRight() : channel.getLeft();
                double min;
                double max;
                double offset;
                if (channel.isHorizontal()) {
                    min = Math.min(segment.getStart().y, segment.getEnd().y);
                    max = Math.max(segment.getStart().y, segment.getEnd().y);
                    // offset is the end segment's start coordinate along the channel;
                    // assignBendCapacity links the edge node to a crossing at exactly that
                    // position.
                    offset = segment.getStart().x;
                } else {
                    min = Math.min(segment.getStart().x, segment.getEnd().x);
                    max = Math.max(segment.getStart().x, segment.getEnd().x);
                    offset = segment.getStart().y;
                }

                if (positiveSide) {
                    min = border;
                } else {
                    max = border;
                }

                if (segments.size() == 1) {
                    info.weight = channel.getPosition();
                } else {
                    info.weight = max - min;
                }

                this.assignBendCapacity(edgeNode, channel, info.weight, positiveSide, offset);
            }
        }

        NodeCursor auxNodes = this.auxGraph.nodes();

        // Only edge-end nodes are handled here: a straight edge with two path points looks for
        // other channels at the same position between the same nodes, a longer edge for channels
        // adjacent to the channel of its next segment.
        while (auxNodes.ok()) {
            Node auxNode = auxNodes.node();
            NodeInfo info = (NodeInfo) this.nodeInfo.get(auxNode);
            if (!info.isBend) {
                Edge edge = (Edge) info.getValue();
                Chain candidates;
                if (this.graph.getPathVector(edge).pointCount() == 2) {
                    candidates = this.findAlignedSegments(node, edge, channels);
                } else {
                    candidates = this.findAdjacentSegments(node, edge, channels);
                }

                for (Cursor2 cursor = candidates.cursor(); cursor.ok(); cursor.next()) {
                    Channel candidate = (Channel) cursor.current();
                    this.assignBendDemand(auxNode, candidate, info.weight, positiveSide);
                }
            }

            auxNodes.next();
        }

        // distributeSequence expects crossing nodes to be present; it returns at once when the
        // first auxiliary node is an edge end.
        if (!this.auxGraph.isEmpty()) {
            this.distributeSequence(node, bucket, positiveSide);
        }

    }

    private void distributeSequence(Node node, EdgeList bucket, boolean positiveSide) {
        // Matches edge-end nodes to crossing nodes and moves the matched ends. The loops rely on
        // auxGraph listing all crossing nodes before the edge-end nodes, the order in which
        // assignSequence creates them.
        this.tmpCapacity = new Chain();
        NodeCursor auxNodes = this.auxGraph.nodes();
        NodeInfo info = (NodeInfo) this.nodeInfo.get(auxNodes.node());
        if (!info.isBend) {
            return;
        }

        // firstOffset, the first crossing's offset, seeds maxOffset for the candidate scan further
        // down.
        double firstOffset = ((BendRef) info.getValue()).offset;
        while (auxNodes.ok() && ((NodeInfo) this.nodeInfo.get(auxNodes.current())).isBend) {
            auxNodes.next();
        }

        // One capacity unit per edge-end node at its weight, equal weights sharing an entry.
        // Example: weights 15, 15 and 8 give entries 8 with capacity 1 and 15 with capacity 2.
        while (auxNodes.ok()) {
            Node edgeNode = auxNodes.node();
            info = (NodeInfo) this.nodeInfo.get(edgeNode);
            this.addCapacity(this.tmpCapacity, info.getWeight());
            auxNodes.next();
        }

        auxNodes.toFirst();
        boolean reachedEdgeNodes = false;

        // crossings whose only candidate is a single edge node are matched first
        while (auxNodes.ok() && !reachedEdgeNodes) {
            Node bendNode = auxNodes.node();
            info = (NodeInfo) this.nodeInfo.get(bendNode);
            if (info.isBend) {
                // Every crossing adds one demand to each entry at or below its weight, whether or
                // not it is matched now.
                this.addDemand(this.tmpCapacity, info.getWeight());
                boolean matched = false;

                for (EdgeCursor edges = bendNode.edges(); edges.ok() && !matched; edges.next()) {
                    Edge edge = edges.edge();
                    Node opposite = edge.opposite(bendNode);
                    // An edge-end node of degree 1 has this crossing as its only candidate, so the
                    // pair is fixed at once and updateCounts takes back one demand and one
                    // capacity.
                    if (opposite.degree() == 1) {
                        NodeInfo oppositeInfo = (NodeInfo) this.nodeInfo.get(opposite);
                        this.updateCounts(this.tmpCapacity, info.getWeight(), oppositeInfo.getWeight());
                        this.keptEdges.setBool(edge, true);
                        this.doneNodes.setBool(opposite, true);
                        matched = true;
                    }
                }

                // The matched crossing drops every other candidate edge; edge ends left with a
                // single edge are not followed here, unlike the leaf handling further down.
                if (matched) {
                    for (EdgeCursor edges = bendNode.edges(); edges.ok(); edges.next()) {
                        Edge edge = edges.edge();
                        if (!this.keptEdges.getBool(edge)) {
                            this.auxGraph.removeEdge(edge);
                        }
                    }

                    this.doneNodes.setBool(bendNode, true);
                }

                auxNodes.next();
            } else {
                reachedEdgeNodes = true;
            }
        }

        // maxOffset only grows: it starts at the first crossing's offset and is raised to the
        // offset of each crossing matched in this scan, and it bounds how far the candidate scan
        // may run before stopping.
        double maxOffset = firstOffset;
        NodeQueue leaves = new NodeQueue();
        Node bendNode = null;
        NodeInfo bendInfo = null;

        while (auxNodes.ok()) {
            Node edgeNode = auxNodes.node();
            NodeInfo edgeNodeInfo = (NodeInfo) this.nodeInfo.get(edgeNode);
            if (!this.doneNodes.getBool(edgeNode)) {
                EdgeList candidates = new EdgeList();
                // Candidate crossings are visited in NodeValueComparator order, and each one whose
                // match passes updateCapacityCheck on tmpCapacity is collected.
                NodeValueComparator order = new NodeValueComparator(edgeNode, this.nodeInfo);
                EdgeList sortedEdges = new EdgeList(edgeNode.edges());
                sortedEdges.sort(order);
                boolean fits = false;
                boolean stop = false;
                CapacityTracker tracker = new CapacityTracker();
                tracker.addChainFrom(edgeNode);

                for (EdgeCursor edges = sortedEdges.edges(); edges.ok() && !stop; edges.next()) {
                    Edge edge = edges.edge();
                    bendNode = edge.opposite(edgeNode);
                    bendInfo = (NodeInfo) this.nodeInfo.get(bendNode);
                    double offset = ((BendRef) bendInfo.getValue()).offset;
                    if (!this.doneNodes.getBool(edgeNode) && this.updateCapacityCheck(this.tmpCapacity, bendInfo.getWeight(), edgeNodeInfo.getWeight())) {
                        candidates.add(edge);
                    }

                    // Neighbours are visited in NodeValueComparator order, and the scan stops once
                    // a crossing at or past maxOffset is reached. It stops only if some candidate
                    // has already been collected.
                    stop = offset >= maxOffset;
                    if (stop && candidates.isEmpty()) {
                        stop = false;
                    }
                }

                Edge chosen = null;

                // Candidates are tried from the last collected back; tracker.addChain adds the
                // demand of crossings linked after the tried one and checks the tracker's list,
                // and the first accepted one is kept. If none is accepted, the last one popped,
                // the first collected, is still used.
                while (!candidates.isEmpty() && !fits) {
                    chosen = (Edge) candidates.popLast();
                    bendNode = chosen.opposite(edgeNode);
                    fits = tracker.addChain(bendNode);
                    bendInfo = (NodeInfo) this.nodeInfo.get(bendNode);
                    maxOffset = Math.max(maxOffset, ((BendRef) bendInfo.getValue()).offset);
                }

                // With no candidate at all the method returns here, so this and all later edge
                // ends keep their places and the final move pass does not run for this bucket.
                if (chosen == null) {
                    return;
                }

                this.updateCounts(this.tmpCapacity, bendInfo.getWeight(), edgeNodeInfo.getWeight());
                this.keptEdges.setBool(chosen, true);
                this.doneNodes.setBool(edgeNode, true);
                this.doneNodes.setBool(bendNode, true);

                // The chosen crossing drops its other edges; neighbours left with one edge become
                // leaves, and enqueue matches them straight away, which can free further leaves.
                for (EdgeCursor edges = bendNode.edges(); edges.ok(); edges.next()) {
                    Edge edge = edges.edge();
                    if (edge != chosen) {
                        Node neighbor = edge.opposite(bendNode);
                        this.auxGraph.removeEdge(edge);
                        if (!this.doneNodes.getBool(neighbor) && neighbor.degree() == 1) {
                            leaves.add(neighbor);
                            this.enqueue(leaves);
                        }
                    }
                }
            } else {
                // An edge end matched earlier is passed over, but the crossing on its first
                // remaining edge raises maxOffset so the scan limit follows the matches already
                // made.
                bendNode = edgeNode.edges().edge().opposite(edgeNode);
                bendInfo = (NodeInfo) this.nodeInfo.get(bendNode);
                maxOffset = Math.max(maxOffset, ((BendRef) bendInfo.getValue()).offset);
            }

            auxNodes.next();
        }

        auxNodes.toFirst();

        // move the edge ends to the crossings they were matched with
        while (auxNodes.ok()) {
            Node current = auxNodes.node();
            NodeInfo currentInfo = (NodeInfo) this.nodeInfo.get(current);
            Edge keptEdge = null;
            // Only crossing nodes with a kept edge cause a move; the edge end's end segment is
            // taken from EdgeState, first segment at the source and last at the target.
            if (currentInfo.isBend) {
                Channel bend = ((BendRef) currentInfo.getValue()).bend;
                double offset = ((BendRef) currentInfo.getValue()).offset;
                boolean found = false;

                for (EdgeCursor edges = current.edges(); edges.ok() && !found; edges.next()) {
                    Edge edge = edges.edge();
                    if (this.keptEdges.getBool(edge)) {
                        keptEdge = edge;
                        found = true;
                    }
                }

                if (found) {
                    Node edgeNode = keptEdge.opposite(current);
                    Edge edge = (Edge) ((NodeInfo) this.nodeInfo.get(edgeNode)).getValue();
                    EdgeState state = (EdgeState) this.edgeInfo.get(edge);
                    Cursor2 segments = state.segments();
                    boolean atSource = node == edge.source();
                    if (atSource) {
                        segments.toFirst();
                    } else {
                        segments.toLast();
                    }

                    Channel channel = (Channel) this.bendMap.get(segments.current());
                    Channel.Entry entry = channel.findEntry(edge, positiveSide);
                    // If the crossing lies in another channel than the end segment, the entry
                    // moves into that channel at the crossing offset and placeBend records the new
                    // channel; in the same channel only a changed offset moves the entry. An end
                    // already at its crossing is left alone.
                    if (bend != channel && entry != null) {
                        channel.removeEntry(entry);
                        bend.placeBendAt(edge, offset, entry.start, entry.end);
                        this.placeBend(edge, atSource, offset, bend);
                    } else if (entry != null && offset != entry.position) {
                        bend.moveEntry(entry, offset);
                        this.placeBend(edge, atSource, offset, (Channel) null);
                    }

                    // A single-segment edge is only marked; otherwise moving the end also shifted
                    // the inner segment's end, so bendMap is re-keyed onto the new path segments
                    // and the entry of the next-to-end segment gets its new corners.
                    if (segments.size() == 1) {
                        state.markSingle(true);
                    } else {
                        this.shiftBendRefs(edge);
                        Cursor2 shifted = state.segments();
                        if (atSource) {
                            shifted.toFirst();
                            shifted.next();
                        } else {
                            shifted.toLast();
                            shifted.prev();
                        }

                        LineSegment segment = (LineSegment) shifted.current();
                        Channel nextChannel = (Channel) this.bendMap.get(segment);
                        nextChannel.setEntryCorners(nextChannel.getEntry(edge), segment.getStart(), segment.getEnd());
                    }
                }
            }

            auxNodes.next();
        }

    }

    private void shiftBendRefs(Edge edge) {
        // Walks the EdgeState segments and the current path segments side by side, moving each
        // channel mapping from the old segment object to the new one; both lists must have the
        // same length and order.
        EdgeState state = (EdgeState) this.edgeInfo.get(edge);
        PolylineCursor polyline = this.graph.getPathVector(edge).segments();
        Cursor2 segments = state.segments();

        Chain newSegments;
        for (newSegments = new Chain(); segments.ok(); segments.next()) {
            LineSegment oldSegment = (LineSegment) segments.current();
            LineSegment newSegment = (LineSegment) polyline.segment();
            Channel channel = (Channel) this.bendMap.get(oldSegment);
            this.bendMap.set(oldSegment, null);
            this.bendMap.set(newSegment, channel);
            newSegments.add(newSegment);
            polyline.next();
        }

        state.setSegments(newSegments);
    }

    private void placeBend(Edge edge, boolean atSource, double offset, Channel newChannel) {
        // Moves the end point at the chosen end and the point next to it to offset along the
        // channel, keeping the other coordinate, so the end segment stays straight. Example:
        // horizontal channel at the source, source point (5, 40), first bend (5, 90), offset 12:
        // they become (12, 40) and (12, 90). With no bends the opposite end point moves along.
        Corner first = null;
        Corner second = null;
        EdgeState state = (EdgeState) this.edgeInfo.get(edge);
        Cursor2 segments = state.segments();
        if (atSource) {
            segments.toFirst();
        } else {
            segments.toLast();
        }

        LineSegment oldSegment = (LineSegment) segments.current();
        Channel oldChannel = (Channel) this.bendMap.get(oldSegment);
        EdgeLayout layout = this.graph.getEdgeLayout(edge);
        if (atSource) {
            if (oldChannel.isHorizontal()) {
                first = new Corner(offset, this.graph.getSourcePointAbs(edge).y);
                this.graph.setSourcePointAbs(edge, first);
                if (layout.pointCount() > 0) {
                    second = new Corner(offset, layout.getPoint(0).y);
                    layout.setPoint(0, second.x, second.y);
                } else {
                    second = new Corner(offset, this.graph.getTargetPointAbs(edge).y);
                    this.graph.setTargetPointAbs(edge, second);
                }
            } else {
                first = new Corner(this.graph.getSourcePointAbs(edge).x, offset);
                this.graph.setSourcePointAbs(edge, first);
                if (layout.pointCount() > 0) {
                    second = new Corner(layout.getPoint(0).x, offset);
                    layout.setPoint(0, second.x, second.y);
                } else {
                    second = new Corner(this.graph.getTargetPointAbs(edge).x, offset);
                    this.graph.setTargetPointAbs(edge, second);
                }
            }
        } else if (oldChannel.isHorizontal()) {
            first = new Corner(offset, this.graph.getTargetPointAbs(edge).y);
            this.graph.setTargetPointAbs(edge, first);
            if (layout.pointCount() > 0) {
                second = new Corner(offset, layout.getPoint(layout.pointCount() - 1).y);
                layout.setPoint(layout.pointCount() - 1, second.x, second.y);
            } else {
                second = new Corner(offset, this.graph.getSourcePointAbs(edge).y);
                this.graph.setSourcePointAbs(edge, second);
            }
        } else {
            first = new Corner(this.graph.getTargetPointAbs(edge).x, offset);
            this.graph.setTargetPointAbs(edge, first);
            if (layout.pointCount() > 0) {
                second = new Corner(layout.getPoint(layout.pointCount() - 1).x, offset);
                layout.setPoint(layout.pointCount() - 1, second.x, second.y);
            } else {
                second = new Corner(this.graph.getSourcePointAbs(edge).x, offset);
                this.graph.setSourcePointAbs(edge, second);
            }
        }

        // The new segment replaces the old one in bendMap and EdgeState; newChannel is null when
        // the channel is unchanged, and then the old channel is kept.
        LineSegment newSegment = new LineSegment(first, second);
        this.bendMap.set(oldSegment, (Object) null);
        this.bendMap.set(newSegment, newChannel != null ? newChannel : oldChannel);
        state.replaceSegment(atSource, newSegment);
    }

    private Chain findAlignedSegments(Node node, Edge edge, Chain channels) {
        // For a straight edge: takes the channel of its first segment and collects the channels of
        // the side that share its position and have the same first node on both of its sides, west
        // and east for a horizontal channel, south and north for a vertical one. Returns an empty
        // chain when either side of that channel has no node.
        Chain aligned = new Chain();
        EdgeState state = (EdgeState) this.edgeInfo.get(edge);
        Cursor2 segments = state.segments();
        segments.toFirst();
        Channel segment = (Channel) this.bendMap.get(segments.current());
        double position = segment.getPosition();
        SideChains sideChains = (SideChains) this.cellsByEdge.get(segment);
        Chain lowSide = segment.isHorizontal() ? sideChains.west : sideChains.south;
        Chain highSide = segment.isHorizontal() ? sideChains.east : sideChains.north;
        if (!lowSide.isEmpty() && !highSide.isEmpty()) {
            Node lowNode = (Node) lowSide.first();
            Node highNode = (Node) highSide.first();
            Cursor2 cursor = channels.cursor();

            while (cursor.ok()) {
                Channel other = (Channel) cursor.current();
                // Positions are compared with ==, so only exactly equal positions count as
                // aligned.
                if (other != segment && other.getPosition() == position) {
                    Node otherLow;
                    Node otherHigh;
                    SideChains otherSides = (SideChains) this.cellsByEdge.get(other);
                    if (segment.isHorizontal()) {
                        otherLow = (Node) otherSides.west.first();
                        otherHigh = (Node) otherSides.east.first();
                    } else {
                        otherLow = (Node) otherSides.south.first();
                        otherHigh = (Node) otherSides.north.first();
                    }

                    if (lowNode == otherLow && highNode == otherHigh) {
                        aligned.add(other);
                    }
                }

                cursor.next();
            }

            return aligned;
        } else {
            return aligned;
        }
    }

    private Chain findAdjacentSegments(Node node, Edge edge, Chain channels) {
        // For an edge with at least two segments: finds the segment next to the end at node, takes
        // its channel's chain node, and collects every other channel of the side whose chain node
        // is a neighbour of that node.
        Chain adjacent = new Chain();
        EdgeState state = (EdgeState) this.edgeInfo.get(edge);
        Cursor2 segments = state.segments();
        Channel endSegment;
        LineSegment innerSegment;
        if (node == edge.source()) {
            segments.toFirst();
            endSegment = (Channel) this.bendMap.get(segments.current());
            segments.next();
            innerSegment = (LineSegment) segments.current();
        } else {
            segments.toLast();
            endSegment = (Channel) this.bendMap.get(segments.current());
            segments.prev();
            innerSegment = (LineSegment) segments.current();
        }

        Channel innerSightSegment = (Channel) this.bendMap.get(innerSegment);
        Node innerNode = (Node) this.chainMap.get(innerSightSegment);

        for (Cursor2 cursor = channels.cursor(); cursor.ok(); cursor.next()) {
            Channel other = (Channel) cursor.current();
            if (other != endSegment) {
                for (NodeCursor neighbors = ((Node) this.chainMap.get(other)).neighbors(); neighbors.ok(); neighbors.next()) {
                    if (neighbors.node() == innerNode) {
                        adjacent.add(other);
                    }
                }
            }
        }

        return adjacent;
    }

    private void adjustSegments(Chain channels, boolean positiveSide) {
        // For each channel of the side, filler and gap entries are created first, then
        // removeBlockingBends replaces its entry list with the overlapping entries of its
        // chain-graph neighbours.
        if (channels.isEmpty()) {
            return;
        }

        for (Cursor2 cursor = channels.cursor(); cursor.ok(); cursor.next()) {
            Channel channel = (Channel) cursor.current();
            this.spaceSegmentBends(channel, positiveSide);
            this.removeBlockingBends(channel);
        }

    }

    private void removeBlockingBends(Channel channel) {
        // Copies in each neighbour entry that overlaps the open range (low, high): with low 10 and
        // high 30, entries 5 to 10 and 30 to 40 are left out and 5 to 11 is copied.
        channel.clearEntries();

        for (NodeCursor neighbors = ((Node) this.chainMap.get(channel)).neighbors(); neighbors.ok(); neighbors.next()) {
            Channel neighbor = (Channel) this.chainGraphNodes.get(neighbors.node());
            if (neighbor != null) {
                Cursor2 entries = neighbor.getEntries();
                if (entries != null) {
                    while (entries.ok()) {
                        Channel.Entry entry = (Channel.Entry) entries.current();
                        if (!(entry.end <= channel.getLow()) && !(entry.start >= channel.getHigh())) {
                            channel.addEntry(entry);
                        }

                        entries.next();
                    }
                }
            }
        }

    }

    private void spaceSegmentBends(Channel channel, boolean positiveSide) {
        // The gap loop below treats each rise in entry position as the start of a new group of
        // entries sharing that position.
        SideChains sideChains = (SideChains) this.cellsByEdge.get(channel);
        Chain sideNodes;
        // The node side used is west for a horizontal channel on the positive side and east on the
        // negative one, south or north for a vertical channel; only its first node is used, to
        // tell which end of each entry's edge touches it.
        if (channel.isHorizontal()) {
            sideNodes = positiveSide ? sideChains.west : sideChains.east;
        } else {
            sideNodes = positiveSide ? sideChains.south : sideChains.north;
        }

        // With no node on that side the channel is left untouched.
        if (sideNodes.isEmpty()) {
            return;
        }

        Node sideNode = (Node) sideNodes.first();
        Cursor2 entries = channel.getEntries();
        if (entries != null && entries.size() > 0) {
            channel.reset();
            channel.setMarked(true);
            double firstPosition = ((Channel.Entry) entries.current()).position;
            // With addSpacing, filler entries are created below the first entry: grid values in
            // [low, first - 1) with useMinDist, else one every 2*spacing down from the first
            // position while above start. Example: spacing 5, low 0, no lower bounds, first
            // position 40: start 5, count floor(35 / 10) = 3, entries at 30, 20 and 10.
            if (this.addSpacing) {
                if (this.useMinDist) {
                    Chain gridValues = this.sightGridValues(channel.getLow(), firstPosition - 1.0D, channel.isHorizontal());
                    if (gridValues != null) {
                        for (Cursor2 values = gridValues.cursor(); values.ok(); values.next()) {
                            channel.createEntry((Double) values.current(), channel.getPosition(), positiveSide);
                        }
                    }
                } else {
                    Chain lowerNeighbors = channel.lowerNeighbors;
                    double limit = channel.getLow() - this.spacing;
                    double lowerBound = limit - 1.0D;

                    // A neighbour with a defined lower bound sets lowerBound to max(limit, bound);
                    // without one lowerBound stays below limit and start falls back to low +
                    // spacing.
                    for (Cursor2 neighbors = lowerNeighbors.cursor(); neighbors.ok(); neighbors.next()) {
                        double bound = ((Channel) neighbors.current()).getLowerBound();
                        if (!Double.isNaN(bound)) {
                            lowerBound = Math.max(limit, bound);
                        }
                    }

                    double start;
                    if (lowerBound > limit) {
                        start = lowerBound + 2.0D * this.spacing;
                    } else {
                        start = channel.getLow() + this.spacing;
                    }

                    int count = (int) Math.floor((firstPosition - start) / (2.0D * this.spacing));
                    if (count > 0) {
                        for (int i = 1; i <= count; ++i) {
                            channel.createEntry(firstPosition - (double) i * 2 * this.spacing, channel.getPosition(), positiveSide);
                        }
                    }
                }
            }

            // For each finished group that is not blocked, one synthetic entry is created at the
            // group's position with length gapEnd - gapStart.
            Channel.Entry entry = null;
            double gapPosition = firstPosition - 1.0D;
            double gapStart = 0.0D;
            double gapEnd = 0.0D;
            boolean blocked = false;
            boolean first = true;

            while (entries.ok()) {
                entry = (Channel.Entry) entries.current();
                if (entry.position > gapPosition) {
                    if (!first && !blocked) {
                        channel.createEntry(gapPosition, gapEnd - gapStart, positiveSide).synthetic = true;
                    }

                    gapPosition = entry.position;
                    gapStart = channel.getRight();
                    gapEnd = channel.getLeft();
                    blocked = false;
                    first = false;
                }

                // On the positive side an entry starting at the right border blocks the group when
                // its end at the node is fixed or blocked, or when it also reaches the left border
                // and its edge is closed; any other entry pulls gapEnd down to its start minus the
                // clearance, minDist or 2*spacing, e.g. start 50 with spacing 5 gives at most 40.
                // The negative side mirrors this with left and right swapped.
                if (!blocked) {
                    EdgeState state;
                    boolean atSource;
                    if (positiveSide) {
                        if (entry.start == channel.getRight()) {
                            state = (EdgeState) this.edgeInfo.get(entry.edge);
                            atSource = entry.edge.source() == sideNode;
                            blocked = (state.isFixed(atSource) || state.isBlocked(atSource)) | (entry.end == channel.getLeft() && state.isClosed());
                        } else {
                            gapEnd = Math.min(gapEnd, entry.start - (this.useMinDist ? (double) this.minDist : 2.0D * this.spacing));
                        }
                    } else if (entry.end == channel.getLeft()) {
                        state = (EdgeState) this.edgeInfo.get(entry.edge);
                        atSource = entry.edge.source() == sideNode;
                        blocked = (state.isFixed(atSource) || state.isBlocked(atSource)) | (entry.start == channel.getRight() && state.isClosed());
                    } else {
                        gapStart = Math.max(gapStart, entry.end + (this.useMinDist ? (double) this.minDist : 2.0D * this.spacing));
                    }
                }

                entries.next();
            }

            // The last group is closed here, since the loop only closes a group when a higher
            // position appears.
            if (!blocked) {
                channel.createEntry(gapPosition, gapEnd - gapStart, positiveSide).synthetic = true;
            }

            // Upper fillers go from the last entry upward every 2*spacing up to end. Example:
            // spacing 5, high 100, last position 60, no upper bounds: end 95, count floor(35 / 10)
            // = 3, entries at 70, 80 and 90.
            if (this.addSpacing) {
                if (this.useMinDist) {
                    Chain gridValues = this.sightGridValues(entry.position + 1.0D, channel.getHigh(), channel.isHorizontal());
                    if (gridValues != null) {
                        for (Cursor2 values = gridValues.cursor(); values.ok(); values.next()) {
                            channel.createEntry((Double) values.current(), channel.getPosition(), positiveSide);
                        }
                    }
                } else {
                    Chain upperNeighbors = channel.upperNeighbors;
                    double limit = channel.getHigh() + this.spacing;
                    double upperBound = limit + 1.0D;

                    for (Cursor2 neighbors = upperNeighbors.cursor(); neighbors.ok(); neighbors.next()) {
                        double bound = ((Channel) neighbors.current()).getUpperBound();
                        if (!Double.isNaN(bound)) {
                            upperBound = Math.min(limit, bound);
                        }
                    }

                    double end;
                    if (upperBound < limit) {
                        end = upperBound - 2.0D * this.spacing;
                    } else {
                        end = channel.getHigh() - this.spacing;
                    }

                    int count = (int) Math.floor((end - entry.position) / (2.0D * this.spacing));
                    if (count > 0) {
                        for (int i = 1; i <= count; ++i) {
                            channel.createEntry(entry.position + (double) i * 2 * this.spacing, channel.getPosition(), positiveSide);
                        }
                    }
                }
            }
        } else if (this.addSpacing) {
            // A channel without entries gets fillers across its whole range, starting at start
            // itself since i begins at 0. Example: low 0, high 50, spacing 5, no bounds: start 5,
            // end 45, count 4, entries at 5, 15, 25 and 35.
            if (this.useMinDist) {
                Chain gridValues = this.sightGridValuesOf(channel);
                if (gridValues != null) {
                    for (Cursor2 values = gridValues.cursor(); values.ok(); values.next()) {
                        channel.createEntry((Double) values.current(), channel.getPosition(), positiveSide);
                    }
                }
            } else {
                Chain lowerNeighbors = channel.lowerNeighbors;
                double lowerLimit = channel.getLow() - this.spacing;
                double lowerBound = lowerLimit - 1.0D;

                Cursor2 neighbors;
                for (neighbors = lowerNeighbors.cursor(); neighbors.ok(); neighbors.next()) {
                    double bound = ((Channel) neighbors.current()).getLowerBound();
                    if (!Double.isNaN(bound)) {
                        lowerBound = Math.max(lowerLimit, bound);
                    }
                }

                double start;
                if (lowerBound > lowerLimit) {
                    start = lowerBound + 2.0D * this.spacing;
                } else {
                    start = channel.getLow() + this.spacing;
                }

                Chain upperNeighbors = channel.upperNeighbors;
                double upperLimit = channel.getHigh() + this.spacing;
                double upperBound = upperLimit + 1.0D;

                for (neighbors = upperNeighbors.cursor(); neighbors.ok(); neighbors.next()) {
                    double bound = ((Channel) neighbors.current()).getUpperBound();
                    if (!Double.isNaN(bound)) {
                        upperBound = Math.min(upperLimit, bound);
                    }
                }

                double end;
                if (upperBound < upperLimit) {
                    end = upperBound - 2.0D * this.spacing;
                } else {
                    end = channel.getHigh() - this.spacing;
                }

                int count = (int) Math.floor((end - start) / (2.0D * this.spacing));
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        channel.createEntry(start + (double) i * 2 * this.spacing, channel.getPosition(), positiveSide);
                    }
                }
            }
        }

    }

    private Chain sightGridValues(double low, double high, boolean horizontal) {
        // Lists the grid values base + k*gridStep that lie in [low, high), base being origin.x for
        // a horizontal channel and origin.y otherwise. Example: base 0, step 10, low 13, high 40:
        // first 10 moves up to 20, last 40 moves down to 30, giving 20 and 30. With low 13 and
        // high 19 first is 20 and last 10, so the chain is empty.
        Chain values = null;
        double base = horizontal ? this.origin.x : this.origin.y;
        double first = (int) Math.floor((low - base) / this.gridStep) * this.gridStep + base;
        if (first < low) {
            first += (double) this.gridStep;
        }

        double last = (int) Math.floor((high - base) / this.gridStep) * this.gridStep + base;
        if (last >= high) {
            last -= (double) this.gridStep;
        }

        if (first >= low && last < high) {
            values = new Chain();

            for (double value = first; value <= last; value += (double) this.gridStep) {
                values.add(new Double(value));
            }
        }

        return values;
    }

    private Chain sightGridValuesOf(Channel segment) {
        return this.sightGridValues(segment.getLow(), segment.getHigh(), segment.isHorizontal());
    }

    private void assignBendCapacity(Node edgeNode, Channel channel, double weight, boolean positiveSide, double offset) {
        // Links the edge-end node to each crossing of the channel's side that sits at the end's
        // current offset or whose length is at least the end's weight; a link is made only while
        // both nodes belong to auxGraph.
        Chain crossings = channel.getSideChain(positiveSide);
        if (crossings == null) {
            return;
        }

        Cursor2 cursor = crossings.cursor();

        while (cursor.ok()) {
            Channel.Crossing crossing = (Channel.Crossing) cursor.current();
            if (crossing.position == offset && edgeNode.getGraph() == this.auxGraph && crossing.node.getGraph() == this.auxGraph) {
                this.auxGraph.createEdge(edgeNode, crossing.node);
            } else if (crossing.length >= weight) {
                double coordinate = positiveSide ? channel.getRight() + weight : channel.getLeft() - weight;
                NodeInfo info = (NodeInfo) this.nodeInfo.get(edgeNode);
                if (edgeNode.getGraph() == this.auxGraph && crossing.node.getGraph() == this.auxGraph) {
                    this.auxGraph.createEdge(edgeNode, crossing.node);
                }
            }

            cursor.next();
        }

    }

    private void assignBendDemand(Node edgeNode, Channel channel, double weight, boolean positiveSide) {
        // Links the edge-end node to each crossing of the side whose length is at least weight,
        // but only when tryInsertEntry at the crossing position fails; because && short-circuits,
        // a successful insert makes no link. The coordinate lies weight beyond the border, e.g.
        // right border 20 and weight 15 give 35.
        Chain crossings = channel.getSideChain(positiveSide);
        if (crossings == null) {
            return;
        }

        Cursor2 cursor = crossings.cursor();

        while (cursor.ok()) {
            Channel.Crossing crossing = (Channel.Crossing) cursor.current();
            if (crossing.length >= weight) {
                double coordinate = positiveSide ? channel.getRight() + weight : channel.getLeft() - weight;
                NodeInfo info = (NodeInfo) this.nodeInfo.get(edgeNode);
                if (!channel.tryInsertEntry(crossing.position, coordinate, (Edge) info.getValue()) && edgeNode.getGraph() == this.auxGraph && crossing.node.getGraph() == this.auxGraph) {
                    this.auxGraph.createEdge(edgeNode, crossing.node);
                }
            }

            cursor.next();
        }

    }

    private void addCapacity(Chain entries, double position) {
        // Keeps entries sorted by ascending position: an entry at position gains one capacity,
        // otherwise a new entry with demand 0 and capacity 1 goes before the first larger one, or
        // at the end. Example: positions 10 and 30, adding 20 gives 10, 20, 30.
        boolean done = false;
        ChainNode cell = entries.firstCell();

        while (cell != null && !done) {
            CapacityEntry entry = (CapacityEntry) cell.getInfo();
            double entryPosition = entry.position;
            if (entryPosition < position) {
                cell = cell.next();
            } else if (entryPosition == position) {
                ++entry.capacity;
                done = true;
            } else {
                cell = entries.insertBefore(new CapacityEntry(position, 0, 1), cell);
                done = true;
            }
        }

        if (!done) {
            entries.add(new CapacityEntry(position, 0, 1));
        }

    }

    private void addDemand(Chain entries, double position) {
        // Adds one demand to every entry at or below position and stops at the first larger one;
        // no entry is created, so a position below every entry changes nothing. Example: entries
        // 10, 20 and 30 with position 20 raise 10 and 20.
        boolean done = false;
        ChainNode cell = entries.firstCell();

        while (cell != null && !done) {
            CapacityEntry entry = (CapacityEntry) cell.getInfo();
            if (entry.position <= position) {
                ++entry.demand;
                cell = cell.next();
            } else {
                done = true;
            }
        }

    }

    private void decrementCounts(Chain entries, double position) {
        // Takes one demand from each entry below position and one demand and one capacity from the
        // entry at position, stopping at the first larger one.
        boolean done = false;
        ChainNode cell = entries.firstCell();

        while (cell != null && !done) {
            CapacityEntry entry = (CapacityEntry) cell.getInfo();
            double entryPosition = entry.position;
            if (entryPosition < position) {
                entry.demand--;
                cell = cell.next();
            } else if (entryPosition == position) {
                entry.demand--;
                entry.capacity--;
                done = true;
            } else {
                done = true;
            }
        }

    }

    private void updateCounts(Chain entries, double demandPosition, double capacityPosition) {
        // Records a match between a crossing at demandPosition and an edge end at
        // capacityPosition: entries up to demandPosition lose one demand, the entry at
        // capacityPosition loses one capacity, and an entry whose capacity reaches zero is
        // removed.
        boolean done = false;
        Cursor2 cursor = entries.cursor();

        for (; cursor.ok() && !done; cursor.next()) {
            CapacityEntry entry = (CapacityEntry) cursor.current();
            if (entry.position <= demandPosition) {
                --entry.demand;
            }

            if (entry.position == capacityPosition) {
                --entry.capacity;
            }

            if (entry.capacity == 0) {
                entries.removeAt(cursor);
            }

            done = entry.position > demandPosition;
        }

    }

    private boolean updateCapacityCheck(Chain entries, double demandPosition, double capacityPosition) {
        // Checks, without changing the list, whether it would stay valid after the match
        // updateCounts would record. From the highest position down, total sums capacity; an entry
        // with capacity whose demand is below total, or any demand below its own capacity, fails.
        // Example: 10 (demand 2, capacity 1) and 30 (demand 1, capacity 1), match at 10 and 30: at
        // 30 demand 1, capacity 0, total 0; at 10 demand 1, capacity 1, total 1; valid.
        boolean valid = true;
        int total = 0;
        Cursor2 cursor = entries.cursor();

        for (cursor.toLast(); cursor.ok() && valid; cursor.prev()) {
            CapacityEntry entry = (CapacityEntry) cursor.current();
            int demand = entry.demand;
            int capacity = entry.capacity;
            if (entry.position <= demandPosition) {
                --demand;
            }

            if (entry.position == capacityPosition) {
                --capacity;
            }

            total += capacity;
            if (capacity > 0 && demand < total) {
                valid = false;
            }

            if (demand < capacity) {
                valid = false;
            }
        }

        return valid;
    }

    private void enqueue(NodeQueue leaves) {
        // Each queued leaf has one auxiliary edge left, so it is matched to that crossing at once;
        // the crossing then drops its other edges, and neighbours left with one edge join the same
        // queue.
        for (NodeCursor cursor = leaves.nodes(); cursor.ok(); cursor.next()) {
            Node leaf = cursor.node();
            NodeInfo leafInfo = (NodeInfo) this.nodeInfo.get(leaf);
            Edge edge = leaf.edges().edge();
            Node bendNode = edge.opposite(leaf);
            NodeInfo bendInfo = (NodeInfo) this.nodeInfo.get(bendNode);
            this.updateCounts(this.tmpCapacity, bendInfo.getWeight(), leafInfo.getWeight());
            this.keptEdges.setBool(edge, true);
            this.doneNodes.setBool(leaf, true);
            this.doneNodes.setBool(bendNode, true);
            leaves.removeAt(cursor);

            for (EdgeCursor edges = bendNode.edges(); edges.ok(); edges.next()) {
                Edge other = edges.edge();
                if (!this.keptEdges.getBool(other)) {
                    Node neighbor = other.opposite(bendNode);
                    this.auxGraph.removeEdge(other);
                    if (!this.doneNodes.getBool(neighbor) && neighbor.degree() == 1) {
                        leaves.add(neighbor);
                    }
                }
            }
        }

    }

    /**
     * Factory methods for the inner types; each passes its arguments straight to the constructor.
     */
    Sequence createSequence(Node node, DataMap selection) {
        return new Sequence(node, selection);
    }

    NodeInfo createEdgeInfo() {
        return new NodeInfo();
    }

    BendRef createBendRef(Channel bend, double offset) {
        return new BendRef(bend, offset);
    }

    CapacityTracker createChecker() {
        return new CapacityTracker();
    }

    CapacityEntry createCapacityEntry(double position, int demand, int capacity) {
        return new CapacityEntry(position, demand, capacity);
    }

    /**
     * Prints vertical channels, then horizontal ones, through Channel.dump to System.out.
     */
    private void dumpSightLines() {
        System.out.println("sightV");

        Cursor2 cursor;
        for (cursor = this.verticalSegs.cursor(); cursor.ok(); cursor.next()) {
            ((Channel) cursor.current()).dump();
        }

        System.out.println("sightH");

        for (cursor = this.horizontalSegs.cursor(); cursor.ok(); cursor.next()) {
            ((Channel) cursor.current()).dump();
        }

    }

    /**
     * Prints the label with node and edge counts, then every node and edge, to System.out.
     */
    private void printGraph(Graph target, String label) {
        System.out.print(label);
        System.out.println(target.nodeCount() + " nodes, " + target.edgeCount() + " edges");

        for (NodeCursor nodes = target.nodes(); nodes.ok(); nodes.next()) {
            System.out.println("  node:" + nodes.node());
        }

        for (EdgeCursor edges = target.edges(); edges.ok(); edges.next()) {
            System.out.println("  edge:" + edges.edge());
        }

    }

    /**
     * Same listing as printGraph, with each edge's keptEdges flag appended.
     */
    private void printGraphWithKeep(Graph target, String label, boolean withKeep) {
        System.out.print(label);
        System.out.println(target.nodeCount() + " nodes, " + target.edgeCount() + " edges");

        for (NodeCursor nodes = target.nodes(); nodes.ok(); nodes.next()) {
            System.out.println("  node:" + nodes.node());
        }

        for (EdgeCursor edges = target.edges(); edges.ok(); edges.next()) {
            System.out.println("  edge:" + edges.edge() + " ; keep = " + this.keptEdges.getBool(edges.edge()));
        }

    }

    /**
     * Prints each entry as "position; demand // capacity".
     */
    private void printCapacityAndDemand(Chain entries) {
        System.out.println("____DEBUG_printCapacityAndDemand()");
        Cursor2 cursor = entries.cursor();

        while (cursor.ok()) {
            CapacityEntry entry = (CapacityEntry) cursor.current();
            System.out.println("  " + entry.position + "; " + entry.demand + " // " + entry.capacity);
            cursor.next();
        }

    }

    /**
     * Plain holder with no behaviour, bundling a graph, maps, channel lists and settings of a
     * routing run.
     */
    static class LayoutState {
        LayoutGraph graph;
        EdgeMap skipEdges;
        EdgeMap keptEdges;
        Chain verticalSegs;
        Chain horizontalSegs;
        DataMap nodeSelection;
        DataMap edgeSelection;
        SegmentValueMap chains;
        NodeMap nodeMap;
        boolean addSpacing;
        boolean compact;
        boolean verticalFirst;
        Corner origin;
        int minDist;
        int levels;
        double spacing;
    }

    /**
     * One position in tmpCapacity or a tracker list: capacity counts edge ends whose weight equals
     * position, demand counts crossings whose weight is at or above it.
     */
    class CapacityEntry {
        double position;
        int demand;
        int capacity;

        public CapacityEntry(double position, int demand, int capacity) {
            this.position = position;
            this.demand = demand;
            this.capacity = capacity;
        }
    }

    /**
     * Keeps its own capacity/demand list for testing one edge end's candidate crossings; it never
     * touches tmpCapacity.
     */
    class CapacityTracker {
        private Chain entries = new Chain();

        public CapacityTracker() {
        }

        /**
         * From the given edge-end node, follows next links along the edge-end chain and adds
         * capacity for every later node not yet done; the start node itself is not counted, and a
         * crossing node returns at once.
         */
        public void addChainFrom(Node node) {
            NodeInfo info = (NodeInfo) nodeInfo.get(node);
            if (info.isBend) {
                return;
            }

            boolean done = false;

            while (!done) {
                Node next = (Node) info.getNext();
                if (next != null) {
                    info = (NodeInfo) nodeInfo.get(next);
                    if (!doneNodes.getBool(next)) {
                        addCapacity(entries, info.weight);
                    }
                } else {
                    done = true;
                }
            }

        }

        /**
         * From a crossing, follows the crossing chain after it and adds demand for every crossing
         * not yet done, then checks the list; an edge-end node returns false. Demand stays in the
         * list, so repeated calls on one tracker add up.
         */
        public boolean addChain(Node node) {
            NodeInfo info = (NodeInfo) nodeInfo.get(node);
            if (!info.isBend) {
                return false;
            } else {
                boolean done = false;

                while (!done) {
                    Node next = (Node) info.getNext();
                    if (next != null) {
                        info = (NodeInfo) nodeInfo.get(next);
                        if (!doneNodes.getBool(next)) {
                            addDemand(entries, info.weight);
                        }
                    } else {
                        done = true;
                    }
                }

                return checkCapacities();
            }
        }

        /**
         * Same rule as updateCapacityCheck, applied to the tracker's own list as it stands.
         */
        private boolean checkCapacities() {
            boolean valid = true;
            int total = 0;
            Cursor2 cursor = entries.cursor();

            for (cursor.toLast(); cursor.ok() && valid; cursor.prev()) {
                CapacityEntry entry = (CapacityEntry) cursor.current();
                total += entry.capacity;
                if (entry.capacity > 0 && entry.demand < total) {
                    valid = false;
                }

                if (entry.demand < entry.capacity) {
                    valid = false;
                }
            }

            return valid;
        }
    }

    /**
     * A crossing's channel and its position along it; distributeSequence moves a matched end to
     * offset in bend.
     */
    class BendRef {
        public final Channel bend;
        public final double offset;

        public BendRef(Channel bend, double offset) {
            this.bend = bend;
            this.offset = offset;
        }
    }

    /**
     * Auxiliary node data: isBend tells a crossing, whose value is a BendRef, from an edge end,
     * whose value is the Edge; next links to the following node of the same kind, and weight is
     * the crossing length or the end's extent.
     */
    class NodeInfo {
        public boolean isBend;
        private Object value;
        private int index;
        private int count;
        private Object next;
        private EdgeList edges;
        private double weight;

        public void setValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return this.value;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

        public void decIndex() {
            --this.index;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }

        public void setNext(Object next) {
            this.next = next;
        }

        public Object getNext() {
            return this.next;
        }

        public void addEdge(Edge edge) {
            // The edge list is made on the first add; edgeIterator returns null until then.
            if (this.edges == null) {
                this.edges = new EdgeList();
            }

            this.edges.add(edge);
        }

        public EdgeCursor edgeIterator() {
            return this.edges != null ? this.edges.edges() : null;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        public double getWeight() {
            return this.weight;
        }

        public void printEdges() {
            if (this.edges == null) {
                System.out.println("  no real edges here");
                return;
            }

            for (EdgeCursor cursor = this.edges.edges(); cursor.ok(); cursor.next()) {
                System.out.println("  dec.edge() = " + cursor.edge());
            }

        }
    }

    /**
     * Splits a node's edge ends into four buckets by the side their end segment leaves and steps
     * through them by size: order holds bucket indices, cursor the current place in order.
     */
    class Sequence {
        private EdgeList[] buckets;
        private int[] order;
        private int cursor;
        private Node node;
        private LayoutGraph graph;

        public Sequence(Node node, DataMap selection) {
            this.buckets = new EdgeList[4];
            this.order = new int[4];
            this.cursor = 0;

            for (int i = 0; i < 4; ++i) {
                this.buckets[i] = new EdgeList();
            }

            this.node = node;
            this.graph = (LayoutGraph) node.getGraph();
            if (selection != null) {
                this.fillBuckets(selection);
            } else {
                this.fillAllBuckets();
            }

            this.sortBuckets();
        }

        private void fillBuckets(DataMap selection) {
            // Only non-skipped edges are bucketed, and afterwards every side without a selected
            // edge is emptied. Example: edges end on sides 0 and 2 but only a side-2 edge is
            // selected, so bucket 0 is cleared and bucket 2 keeps all its edges, selected or not.
            boolean[] selectedSides = new boolean[4];

            for (EdgeCursor edges = this.node.edges(); edges.ok(); edges.next()) {
                Edge edge = edges.edge();
                if (!skipEdges.getBool(edge)) {
                    boolean atSource = this.node == edge.source();
                    Chain path = this.graph.getPathList(edge);
                    int size = path.size();
                    Corner end;
                    Corner next;
                    if (atSource) {
                        end = (Corner) path.get(0);
                        next = (Corner) path.get(1);
                    } else {
                        end = (Corner) path.get(size - 1);
                        next = (Corner) path.get(size - 2);
                    }

                    int side = this.sideOf(end, next);
                    if (side != -9) {
                        this.buckets[side].add(edge);
                        if (selection.getBool(edge)) {
                            selectedSides[side] = true;
                        }
                    }
                }
            }

            for (int i = 0; i < 4; ++i) {
                if (!selectedSides[i]) {
                    this.buckets[i].clear();
                }
            }

        }

        private void fillAllBuckets() {
            // Unlike fillBuckets, skipped edges are bucketed here too; assignSequence leaves them
            // out when it builds auxiliary nodes.
            for (EdgeCursor edges = this.node.edges(); edges.ok(); edges.next()) {
                Edge edge = edges.edge();
                boolean atSource = this.node == edge.source();
                Chain path = this.graph.getPathList(edge);
                int size = path.size();
                Corner end;
                Corner next;
                if (atSource) {
                    end = (Corner) path.get(0);
                    next = (Corner) path.get(1);
                } else {
                    end = (Corner) path.get(size - 1);
                    next = (Corner) path.get(size - 2);
                }

                int side = this.sideOf(end, next);
                if (side != -9) {
                    this.buckets[side].add(edge);
                }
            }

        }

        private int sideOf(Corner end, Corner next) {
            // Same rule as sideIndexOf with next in the role of the segment's far point: 0 or 1
            // vertical, 2 or 3 horizontal, -9 neither, which puts the edge in no bucket.
            int side;
            if (Math.abs(end.x - next.x) < 0.01D) {
                double centerY = this.graph.getY(this.node) + this.graph.getHeight2(this.node) / 2.0D;
                side = next.y <= centerY ? 0 : 1;
            } else if (Math.abs(end.y - next.y) < 0.01D) {
                double centerX = this.graph.getX(this.node) + this.graph.getWidth2(this.node) / 2.0D;
                side = next.x <= centerX ? 2 : 3;
            } else {
                side = -9;
            }

            return side;
        }

        // fullest side first, emptiest side last
        private void sortBuckets() {
            // maxSide is the first side with the largest bucket and minSide the last with the
            // smallest, so the two always differ: with all sizes equal they are sides 0 and 3.
            int maxSize = Integer.MIN_VALUE;
            int maxSide = -1;
            int minSize = Integer.MAX_VALUE;
            int minSide = -1;

            int side;
            for (side = 0; side < 4; ++side) {
                if (this.buckets[side].size() > maxSize) {
                    maxSide = side;
                    maxSize = this.buckets[side].size();
                }

                if (this.buckets[side].size() <= minSize) {
                    minSide = side;
                    minSize = this.buckets[side].size();
                }
            }

            this.order[0] = maxSide;
            this.order[3] = minSide;
            int[] middle = new int[]{0, 0};

            // The two remaining sides go into middle, the later one in middle[0]; the larger comes
            // first and a tie puts middle[1] first. Example: sizes 2, 5, 0, 5 give max side 1, min
            // side 2, middle[0] = 3, middle[1] = 0 and order 1, 3, 0, 2, so sizes along order
            // never increase.
            for (side = 0; side < 4; ++side) {
                if (side != minSide && side != maxSide) {
                    middle[1] = middle[0];
                    middle[0] = side;
                }
            }

            if (this.buckets[middle[0]].size() > this.buckets[middle[1]].size()) {
                this.order[1] = middle[0];
                this.order[2] = middle[1];
            } else {
                this.order[1] = middle[1];
                this.order[2] = middle[0];
            }

        }

        public void reset() {
            this.cursor = 0;
        }

        public boolean advance() {
            // Returns false once all four buckets were used; getBucket must not be called after
            // that, since order[4] is out of range.
            ++this.cursor;
            return this.cursor >= 0 && this.cursor < 4;
        }

        public EdgeList getBucket() {
            return this.buckets[this.order[this.cursor]];
        }

        public int currentSide() {
            return this.order[this.cursor];
        }

        public EdgeList bucketForSide(byte side) {
            // Side code to bucket index: 1 to 0, 2 to 1, 8 to 2 and 4 to 3; any other code gives
            // null.
            EdgeList bucket = null;
            switch (side) {
                case 1:
                    bucket = this.buckets[0];
                    break;
                case 2:
                    bucket = this.buckets[1];
                    break;
                case 4:
                    bucket = this.buckets[3];
                    break;
                case 8:
                    bucket = this.buckets[2];
            }

            return bucket;
        }

        public String toString() {
            // Shows the node, the four entries of order and the cursor.
            String text = new String();
            text = "[n: " + this.node;
            text = text + "; sequence = (";

            for (int i = 0; i < 3; ++i) {
                text = text + this.order[i] + ", ";
            }

            text = text + this.order[3] + ")";
            text = text + "; currIndex = " + this.cursor + "]";
            return text;
        }
    }
}
