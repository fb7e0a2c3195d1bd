/*
 * Routes the edges of a laid-out graph as orthogonal polylines after the next layouter in the
 * chain has run. For each edge to route, doLayout splits the allowed source and target ports into
 * one candidate per side. It builds a path for every pair, in both directions, with routeEdge, and
 * keeps the cheapest by computeCost, which adds length, bend, crossing and port terms. routeEdge
 * turns the layout so the source port faces up, picks a pattern from where the target box lies and
 * which side it enters, then turns the corners back. Crossings are priced against two sorted event
 * lists, one sweeping along x and one along y with the axes swapped. buildSweepEvents fills them
 * from node boxes and unrouted paths, and each chosen path is added when local crossing
 * minimization is on.
 */
package dalrarel.router.ortho;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.Polyline;
import dalrarel.hull.PolylineCursor;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeRectangle;
import dalrarel.layout.PortCandidate;
import dalrarel.layout.PortConstraint;
import dalrarel.layout.LayoutKeys;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.graph.util.DataProvider;

/**
 * doLayout keeps its per-run state in fields: the affected-edge map, both event lists and the
 * query stamp. routeEdge resets the rotated grid origin on every call. These fields keep the
 * values of the latest run after it returns.
 */
public class OrthogonalEdgeRouter extends AbstractEdgeRouter {
    /**
     * Default data-map key that doLayout reads for the edges to route. It is assigned in the
     * static block at the end of the class and copied into affectedEdgesKey by the constructor.
     */
    public static final Object AFFECTED_EDGES_KEY;
    /**
     * Distance kept between a routed leg and a box side, the inset of self-loop candidates from
     * the box corners, and the least gap hasClearance accepts on each side of a channel.
     */
    private double margin = 10;
    private static final byte PORT_SIDE_0 = 0;
    private static final byte PORT_SIDE_1 = 1;
    private static final byte PORT_SIDE_2 = 2;
    private static final byte PORT_SIDE_3 = 3;
    private static final byte PORT_SIDE_4 = 4;
    private static final byte PORT_SIDE_5 = 5;
    private static final byte PORT_SIDE_6 = 6;
    private static final byte PORT_SIDE_7 = 7;
    private static final byte PORT_SIDE_8 = 8;
    private static final byte ROTATE_0 = 0;
    private static final byte ROTATE_90 = 1;
    private static final byte ROTATE_180 = 2;
    /**
     * Charged once per interior corner of a path by bendCost, and part of the same-side charge in
     * selfLoopCost.
     */
    private double bendPenalty = 1.0D;
    /**
     * Charged by EdgeObject.computeCrossing for each obstacle segment that a new leg crosses.
     */
    private double crossingPenalty = 5.0D;
    /**
     * Charged by NodeObject.computeCrossing for each box, other than the edge's own end nodes,
     * that a leg passes through or touches.
     */
    private double nodeCrossingPenalty = 50.0D;
    private static final double EPSILON = 0.001D;
    /**
     * Off by default. When on, free ports move to the nearest grid line and every step added with
     * snap set ends on a grid line.
     */
    private boolean gridRouting;
    private Corner gridOrigin = new Corner(0.0D, 0.0D);
    private double gridSpacing = 10.0D;
    /**
     * Grid origin in the turned frame of the routeEdge call under way. Every snap reads it, so
     * routeEdge sets it before it builds any step.
     */
    private Corner rotatedGridOrigin;
    /**
     * Sweep lists for crossing queries. xEvents is ordered by x, and each event spans a y range.
     * yEvents holds the same obstacles with x and y swapped, so a horizontal leg is queried there
     * the same way a vertical leg is queried in xEvents.
     */
    private List xEvents;
    private List yEvents;
    /**
     * Incremented once per leg in crossingCost. An object whose close event the current query has
     * passed gets this value, so the backward walk skips that object's open event.
     */
    private int sweepStamp;
    private static final boolean DEBUG_ENABLED = false;
    /**
     * Limits used by normalizeSweep. Once the summed distance from the current event back to every
     * open object's open event exceeds maxActiveCount, objects opened more than maxSpan events
     * earlier are closed and reopened at the current coordinate.
     */
    private int maxActiveCount = 50;
    private int maxSpan = 20;
    /**
     * Free candidates, one per side. They are used when an edge has no candidates or constraints
     * of its own, and expandPorts returns this list itself as its fallback.
     */
    private final ArrayList defaultPorts;
    private Object affectedEdgesKey;
    /**
     * Boolean per edge telling which edges to route; null makes every edge a candidate for
     * routing.
     */
    private DataMap affectedEdges;
    /**
     * Zero by default, so a leg lying along a parallel obstacle segment costs nothing unless this
     * is set.
     */
    private double overlapPenalty;
    private byte mode;
    private boolean localCrossingMinimization = true;
    private boolean reroutingEnabled = true;
    private double centerToSpaceRatio = 1.0D;

    /**
     * Registers the default candidates in the side order top (1), right (4), bottom (2), left (8).
     * Together with the strict comparison in doLayout, this order decides which of several equally
     * cheap routes is kept.
     */
    public OrthogonalEdgeRouter() {
        this.affectedEdgesKey = AFFECTED_EDGES_KEY;
        this.defaultPorts = new ArrayList();
        this.defaultPorts.add(PortCandidate.create(1));
        this.defaultPorts.add(PortCandidate.create(4));
        this.defaultPorts.add(PortCandidate.create(2));
        this.defaultPorts.add(PortCandidate.create(8));
        this.xEvents = new ArrayList();
        this.yEvents = new ArrayList();
    }

    /**
     * Accepts any graph when no next layouter is set; otherwise it defers to that layouter, since
     * doLayout runs it first.
     */
    public boolean canLayout(LayoutGraph graph) {
        EdgeLayouter coreLayouter = this.getNext();
        return coreLayouter == null || coreLayouter.canLayout(graph);
    }

    /**
     * Lets the next layouter place the graph, reads which edges to route and builds the obstacle
     * events once. It then routes each chosen edge by trying every source and target candidate
     * pair in both directions, and writes the cheapest path as the edge's bends.
     */
    public void doLayout(LayoutGraph graph) {
        this.doLayoutNext(graph);
        // Checked only after the next layouter has run, so that layouter still runs on a graph
        // without edges.
        if(graph.edgeCount() == 0) {
            return;
        }
        new PreRoutingStage().doLayout(graph);
        // May be null, in which case isRouted treats every edge as affected.
        this.affectedEdges = graph.getDataMap(this.affectedEdgesKey);
        // Mode 2 routes the selected edges, mode 4 the edges at selected nodes.
        if(this.mode == 2) {
            this.affectedEdges = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
        } else if(this.mode == 4 && graph.getDataMap(EdgeLayouter.SELECTED_NODES) != null) {
            final DataMap selectedNodes = graph.getDataMap(EdgeLayouter.SELECTED_NODES);
            // Evaluated on each lookup, so an edge counts as affected when either end node is
            // selected, and no per-edge map is built in advance.
            this.affectedEdges = new DataProvider() {
                public Object get(Object key) {
                    Edge edge = (Edge)key;
                    return Boolean.valueOf(selectedNodes.getBool(edge.source()) || selectedNodes.getBool(edge.target()));
                }
            };
        }
        // Declared outside the loops and set only when a path wins, so it tells whether the
        // current bestPath came from the target-to-source routing.
        boolean reversed = false;
        // Built once, before any cost is computed, from every node box and from the paths of edges
        // this run does not route. Chosen paths are added later, one by one.
        this.buildSweepEvents(graph);
        Chain bestPath = new Chain();

        // the first pass routes ordinary edges, the second one self-loops
        for(int pass = 0; pass < 2; ++pass) {
            for(EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next()) {
                // Reset for each edge. A path replaces the best only when it is strictly cheaper.
                // On equal costs the first pair in candidate order wins, and the forward routing
                // wins over the reverse routing of the same pair.
                double bestCost = Double.MAX_VALUE;
                bestPath.clear();
                Edge edge = cursor.edge();
                // An edge is routed in the pass matching its kind, and only if isRouted says so.
                if((pass != 0 || !edge.isSelfLoop()) && (pass != 1 || edge.isSelfLoop()) && this.isRouted(graph, edge)) {
                    Node source = edge.source();
                    Node target = edge.target();
                    // Both collections hold single-side candidates after expandPorts, so the
                    // double loop tries every side pairing. With the four defaults at both ends
                    // that is 16 pairs, each routed twice.
                    Collection sourceCandidates = this.getPortCandidates(graph, edge, true);
                    Collection targetCandidates = this.getPortCandidates(graph, edge, false);

                    for(PortCandidate sourceCandidate : (Collection<PortCandidate>) sourceCandidates) {
                        for(PortCandidate targetCandidate : (Collection<PortCandidate>) targetCandidates) {
                            Chain path = this.routeEdge(graph, source, target, sourceCandidate, targetCandidate);
                            double cost = this.computeCost(edge, path, sourceCandidate, targetCandidate);
                            if(cost < bestCost) {
                                bestPath = path;
                                bestCost = cost;
                                reversed = false;
                            }

                            // Routing from the target, with its candidate as the upward-facing
                            // start, yields a different pattern for the same pair. computeCost
                            // still gets the candidates in edge order, and its port and self-loop
                            // terms do not depend on which end is which.
                            Chain reversePath = this.routeEdge(graph, target, source, targetCandidate, sourceCandidate);
                            double reverseCost = this.computeCost(edge, reversePath, sourceCandidate, targetCandidate);
                            if(reverseCost < bestCost) {
                                bestPath = reversePath;
                                bestCost = reverseCost;
                                reversed = true;
                            }
                        }
                    }

                    // The path stays empty when no pair scored below Double.MAX_VALUE. It holds a
                    // single corner when routeEdge matched no pattern. Neither case is written to
                    // the edge.
                    if(bestPath.size() > 1) {
                        if(reversed) {
                            // A reverse route runs from target to source, so its corners are
                            // flipped into source-to-target order before they are stored.
                            bestPath.reverse();
                        }

                        graph.setBendsFromList(edge, bestPath);
                        if(this.localCrossingMinimization) {
                            // Adds the chosen path to both event lists, so crossingCost charges
                            // later edges for crossing it. Self-loops are routed in the second
                            // pass, so they are priced against every ordinary path placed in the
                            // first.
                            this.addPathToEvents(bestPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds eight fixed candidates, two per side, each placed the margin away from a corner at a
     * cost of 0.1. Offsets are measured from the node centre, so a 60 by 40 box with margin 10
     * gets top ports at (-20, -20) and (20, -20). getPortCandidates adds them only for self-loops.
     */
    private Collection createNodeLabels(NodeBox box) {
        HashSet ports = new HashSet();
        ports.add(PortCandidate.createFixed(-box.getWidth() * 0.5D + this.margin, -box.getHeight() * 0.5D, 1, 0.1D));
        ports.add(PortCandidate.createFixed(box.getWidth() * 0.5D - this.margin, -box.getHeight() * 0.5D, 1, 0.1D));
        ports.add(PortCandidate.createFixed(box.getWidth() * 0.5D, this.margin - box.getHeight() * 0.5D, 4, 0.1D));
        ports.add(PortCandidate.createFixed(box.getWidth() * 0.5D, box.getHeight() * 0.5D - this.margin, 4, 0.1D));
        ports.add(PortCandidate.createFixed(box.getWidth() * 0.5D - this.margin, box.getHeight() * 0.5D, 2, 0.1D));
        ports.add(PortCandidate.createFixed(-box.getWidth() * 0.5D + this.margin, box.getHeight() * 0.5D, 2, 0.1D));
        ports.add(PortCandidate.createFixed(-box.getWidth() * 0.5D, box.getHeight() * 0.5D - this.margin, 8, 0.1D));
        ports.add(PortCandidate.createFixed(-box.getWidth() * 0.5D, -box.getHeight() * 0.5D + this.margin, 8, 0.1D));
        return ports;
    }

    /**
     * A path counts as orthogonal when no segment moves more than 0.1 along both axes; a path
     * without segments counts as orthogonal.
     */
    private boolean isOrthogonalPath(Polyline path) {
        boolean orthogonal = true;
        double tolerance = 0.1D;

        for(PolylineCursor cursor = path.segments(); cursor.ok(); cursor.next()) {
            Corner start = cursor.segment().getStart();
            Corner end = cursor.segment().getEnd();
            double deltaX = start.getX() - end.getX();
            double deltaY = start.getY() - end.getY();
            if(Math.abs(deltaX) > Math.abs(tolerance) && Math.abs(deltaY) > Math.abs(tolerance)) {
                orthogonal = false;
                break;
            }
        }

        return orthogonal;
    }

    // collects the open and close events of all nodes and of all fixed edge segments, once per axis
    private void buildSweepEvents(LayoutGraph graph) {
        // Both lists are cleared first, which also drops any paths that addPathToEvents added
        // during a previous run.
        this.yEvents.clear();
        this.xEvents.clear();
        NodeCursor nodeCursor = graph.nodes();

        while(nodeCursor.ok()) {
            Node node = nodeCursor.node();
            // The box is read through the node's own graph rather than through the graph passed
            // in.
            NodeBox box = ((LayoutGraph)node.getGraph()).getNodeLayout(node);
            // In xEvents the box opens at its left edge and closes at its right edge, and each
            // event spans the box's y range. For example, a box at (10, 20) sized 30 by 40 opens
            // at x = 10 and closes at x = 40, spanning y 20 to 60.
            OrthogonalEdgeRouter.NodeObject horizontalObject = new OrthogonalEdgeRouter.NodeObject(node, box.getX(), box.getY(), box.getWidth(), box.getHeight());
            OrthogonalEdgeRouter.Event leftEvent = new OrthogonalEdgeRouter.Event(true, box.getX(), box.getY(), box.getY() + box.getHeight(), horizontalObject);
            OrthogonalEdgeRouter.Event rightEvent = new OrthogonalEdgeRouter.Event(false, box.getX() + box.getWidth(), box.getY(), box.getY() + box.getHeight(), horizontalObject);
            this.xEvents.add(leftEvent);
            this.xEvents.add(rightEvent);
            // In yEvents the same box is stored with the axes swapped: it opens at its top edge
            // and closes at its bottom edge, spanning its x range, so the crossing code can read
            // both lists alike.
            OrthogonalEdgeRouter.NodeObject verticalObject = new OrthogonalEdgeRouter.NodeObject(node, box.getY(), box.getX(), box.getHeight(), box.getWidth());
            OrthogonalEdgeRouter.Event topEvent = new OrthogonalEdgeRouter.Event(true, box.getY(), box.getX(), box.getX() + box.getWidth(), verticalObject);
            OrthogonalEdgeRouter.Event bottomEvent = new OrthogonalEdgeRouter.Event(false, box.getY() + box.getHeight(), box.getX(), box.getX() + box.getWidth(), verticalObject);
            this.yEvents.add(topEvent);
            this.yEvents.add(bottomEvent);

            // out-edges only, so that each edge is entered once
            for(EdgeCursor edgeCursor = node.outEdges(); edgeCursor.ok(); edgeCursor.next()) {
                Edge edge = edgeCursor.edge();
                // Only edges not routed this run are obstacles here. Routed edges enter the lists
                // through addPathToEvents once their path has been chosen.
                if(!this.isRouted(graph, edge)) {
                    Corner previous = null;

                    for(Corner point : (Iterable<Corner>) graph.getPathList(edge)) {
                        if(previous != null) {
                            // Each segment's ends are ordered along each list's sweep axis,
                            // because addSegmentEvents puts the open event at its first coordinate
                            // and the close event at its third.
                            Corner leftPoint = point.getX() <= previous.getX()?point:previous;
                            Corner rightPoint = point.getX() <= previous.getX()?previous:point;
                            Corner topPoint = point.getY() <= previous.getY()?point:previous;
                            Corner bottomPoint = point.getY() <= previous.getY()?previous:point;
                            this.addSegmentEvents(this.xEvents, leftPoint.getX(), leftPoint.getY(), rightPoint.getX(), rightPoint.getY());
                            this.addSegmentEvents(this.yEvents, topPoint.getY(), topPoint.getX(), bottomPoint.getY(), bottomPoint.getX());
                        }

                        previous = point;
                    }
                }
            }

            nodeCursor.next();
        }

        // The sort and the stored open counts must be in place before crossingCost or
        // addEdgeSegment binary-searches these lists.
        this.normalizeSweep(this.xEvents);
        this.normalizeSweep(this.yEvents);
    }

    /**
     * Looks up candidates in this order: an explicit candidate map for this end; otherwise a port
     * constraint turned into one candidate; otherwise the defaults, plus the self-loop candidates
     * of the end node. expandPorts then splits the result into single-side candidates.
     */
    private Collection getPortCandidates(LayoutGraph graph, Edge edge, boolean atSource) {
        DataMap candidateMap;
        if(atSource) {
            candidateMap = graph.getDataMap(PortCandidate.SOURCE_CANDIDATES_KEY);
        } else {
            candidateMap = graph.getDataMap(PortCandidate.TARGET_CANDIDATES_KEY);
        }

        Collection candidates = null;
        if(candidateMap != null) {
            // When a candidate map exists, a missing entry for this edge goes straight to the
            // defaults, and port constraints are not consulted.
            candidates = (Collection)candidateMap.get(edge);
        } else {
            DataMap constraintMap;
            if(atSource) {
                constraintMap = graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
            } else {
                constraintMap = graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS);
            }

            if(constraintMap != null) {
                PortConstraint constraint = (PortConstraint)constraintMap.get(edge);
                if(constraint != null) {
                    candidates = new ArrayList();
                    // A direction that is not exactly 1, 2, 4 or 8 is widened to all four sides
                    // here.
                    int mask = this.toPortMask(constraint.getDirection());
                    PortCandidate candidate;
                    // A strong constraint pins the port to the edge's current end point (an
                    // offset from the node centre, as fixed candidates are). A weak one fixes only
                    // the side.
                    if(constraint.isStrong()) {
                        Corner point;
                        if(atSource) {
                            point = graph.getSourcePoint(edge);
                        } else {
                            point = graph.getTargetPoint(edge);
                        }

                        candidate = PortCandidate.createFixed(point.getX(), point.getY(), mask);
                    } else {
                        candidate = PortCandidate.create(mask);
                    }

                    candidates.add(candidate);
                }
            }
        }

        if(candidates == null) {
            // A copy, so the self-loop candidates added next never enter defaultPorts itself.
            candidates = new ArrayList(this.defaultPorts);
            if(edge.isSelfLoop()) {
                // A self-loop's source and target are the same node, so both ends get the same
                // eight extra candidates.
                candidates.addAll(this.createNodeLabels(graph.getNodeLayout(atSource ? edge.source() : edge.target())));
            }
        }

        return this.expandPorts(candidates);
    }

    /**
     * Passes 1, 2, 4 and 8 through as one-side masks. Any other value becomes 15, all four sides,
     * which expandPorts later splits into four candidates.
     */
    private int toPortMask(byte side) {
        byte mask;
        switch(side) {
        case 1:
            mask = 1;
            break;
        case 2:
            mask = 2;
            break;
        case 3:
        case 5:
        case 6:
        case 7:
        default:
            mask = 15;
            break;
        case 4:
            mask = 4;
            break;
        case 8:
            mask = 8;
        }

        return mask;
    }

    // splits every candidate that allows several sides into one candidate per side
    private Collection expandPorts(Collection candidates) {
        Collection expanded = new ArrayList();
        // A null collection, and a result left empty below, both fall back to defaultPorts, which
        // is returned as the shared list itself rather than a copy.
        if(candidates == null) {
            expanded = this.defaultPorts;
        } else {
            for(PortCandidate candidate : (Collection<PortCandidate>) candidates) {
                // Bits are tested in the order 1, 4, 2, 8. A candidate with mask 15 and cost 0.5
                // becomes four candidates, one per side in that order, each keeping cost 0.5 and,
                // if fixed, its offsets. A candidate with none of these bits yields nothing.
                if((candidate.getDirection() & 1) == 1) {
                    if(candidate.isFixed()) {
                        expanded.add(PortCandidate.createFixed(candidate.getXOffset(), candidate.getYOffset(), 1, candidate.getCost()));
                    } else {
                        expanded.add(PortCandidate.create(1, candidate.getCost()));
                    }
                }

                if((candidate.getDirection() & 4) == 4) {
                    if(candidate.isFixed()) {
                        expanded.add(PortCandidate.createFixed(candidate.getXOffset(), candidate.getYOffset(), 4, candidate.getCost()));
                    } else {
                        expanded.add(PortCandidate.create(4, candidate.getCost()));
                    }
                }

                if((candidate.getDirection() & 2) == 2) {
                    if(candidate.isFixed()) {
                        expanded.add(PortCandidate.createFixed(candidate.getXOffset(), candidate.getYOffset(), 2, candidate.getCost()));
                    } else {
                        expanded.add(PortCandidate.create(2, candidate.getCost()));
                    }
                }

                if((candidate.getDirection() & 8) == 8) {
                    if(candidate.isFixed()) {
                        expanded.add(PortCandidate.createFixed(candidate.getXOffset(), candidate.getYOffset(), 8, candidate.getCost()));
                    } else {
                        expanded.add(PortCandidate.create(8, candidate.getCost()));
                    }
                }
            }
        }

        if(expanded.isEmpty()) {
            expanded = this.defaultPorts;
        }

        return expanded;
    }

    /**
     * Builds one orthogonal path from the source port to the target port for a single candidate
     * pair. The boxes, ports and target side are first turned so the source port points up. The
     * position code picks a pattern and the target side picks a branch, and each step appends one
     * corner relative to the last. The corners are turned back before the path is returned.
     */
    private Chain routeEdge(LayoutGraph graph, Node source, Node target, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        Chain path = new Chain();
        NodeBox sourceBox = graph.getNodeLayout(source);
        NodeBox targetBox = graph.getNodeLayout(target);
        int sourceSide = sourceCandidate.getDirection();
        int targetSide = targetCandidate.getDirection();
        // turns the layout so that the source port points upwards; the path is turned back at the end
        double[] rotation = new double[]{1.0D, 0.0D, 0.0D, 1.0D};
        // rotation holds a matrix [a, b, c, d] that maps an offset (x, y) to (x·a + y·c, x·b +
        // y·d). The final loop turns corners back with the transpose, which undoes that mapping.
        // Up is negative y throughout.
        switch(sourceSide) {
        case 2:
            rotation[0] = -1.0D;
            rotation[1] = 0.0D;
            rotation[2] = 0.0D;
            rotation[3] = -1.0D;
            // A bottom source port turns the layout by 180 degrees. A box at (10, 20) sized 30 by
            // 40 becomes the box at (-40, -60) with the same size, so its bottom edge is now its
            // top edge.
            sourceBox = new NodeRectangle(-(sourceBox.getX() + sourceBox.getWidth()), -(sourceBox.getY() + sourceBox.getHeight()), sourceBox.getWidth(), sourceBox.getHeight());
            targetBox = new NodeRectangle(-(targetBox.getX() + targetBox.getWidth()), -(targetBox.getY() + targetBox.getHeight()), targetBox.getWidth(), targetBox.getHeight());
            this.rotatedGridOrigin = new Corner(-this.gridOrigin.getX(), -this.gridOrigin.getY());
            // The target side turns with the layout. Sides are counted clockwise from the top, so
            // here top and bottom swap, and so do right and left.
            targetSide = this.rotateMask(targetSide, (byte)1);
            break;
        case 4:
            rotation[0] = 0.0D;
            rotation[1] = -1.0D;
            rotation[2] = 1.0D;
            rotation[3] = 0.0D;
            // A right source port maps (x, y) to (y, -x): the box's right edge becomes its top
            // edge, and width and height trade places.
            sourceBox = new NodeRectangle(sourceBox.getY(), -(sourceBox.getX() + sourceBox.getWidth()), sourceBox.getHeight(), sourceBox.getWidth());
            targetBox = new NodeRectangle(targetBox.getY(), -(targetBox.getX() + targetBox.getWidth()), targetBox.getHeight(), targetBox.getWidth());
            this.rotatedGridOrigin = new Corner(this.gridOrigin.getY(), -this.gridOrigin.getX());
            // Turned three sides clockwise: top becomes left, right becomes top, bottom becomes
            // right and left becomes bottom.
            targetSide = this.rotateMask(targetSide, (byte)2);
            break;
        case 8:
            rotation[0] = 0.0D;
            rotation[1] = 1.0D;
            rotation[2] = -1.0D;
            rotation[3] = 0.0D;
            // A left source port maps (x, y) to (-y, x), which puts the box's left edge on top.
            sourceBox = new NodeRectangle(-(sourceBox.getY() + sourceBox.getHeight()), sourceBox.getX(), sourceBox.getHeight(), sourceBox.getWidth());
            targetBox = new NodeRectangle(-(targetBox.getY() + targetBox.getHeight()), targetBox.getX(), targetBox.getHeight(), targetBox.getWidth());
            this.rotatedGridOrigin = new Corner(-this.gridOrigin.getY(), this.gridOrigin.getX());
            // Turned one side clockwise: top becomes right, right becomes bottom, bottom becomes
            // left and left becomes top.
            targetSide = this.rotateMask(targetSide, (byte)0);
            break;
        default:
            // A top source port, or any other direction value, leaves the layout as it is.
            this.rotatedGridOrigin = this.gridOrigin;
            break;
        }

        PortCandidate sourcePort;
        // A free source port sits at the centre of the turned box's top edge, moved onto a grid
        // line when grid routing is on. A fixed port keeps its offset, turned with the layout.
        if(!sourceCandidate.isFixed()) {
            sourcePort = this.offsetPort(sourceCandidate, sourceBox, 1);
        } else {
            sourcePort = PortCandidate.createFixed(sourceCandidate.getXOffset() * rotation[0] + sourceCandidate.getYOffset() * rotation[2], sourceCandidate.getXOffset() * rotation[1] + sourceCandidate.getYOffset() * rotation[3], sourceCandidate.getDirection(), sourceCandidate.getCost());
        }

        PortCandidate targetPort;
        if(!targetCandidate.isFixed()) {
            // A free target port sits at the centre of its turned side.
            targetPort = this.offsetPort(targetCandidate, targetBox, targetSide);
        } else {
            targetPort = PortCandidate.createFixed(targetCandidate.getXOffset() * rotation[0] + targetCandidate.getYOffset() * rotation[2], targetCandidate.getXOffset() * rotation[1] + targetCandidate.getYOffset() * rotation[3], targetCandidate.getDirection(), targetCandidate.getCost());
        }

        byte position;
        // A self-loop always uses the loop patterns of position 8, whatever relativePosition would
        // give.
        if(source == target) {
            position = 8;
        } else {
            // Compared in the turned frame, so the code describes where the target lies as seen
            // from an upward-facing source port.
            position = this.relativePosition(sourceBox, targetBox);
        }

        double sourceCenterX = sourceBox.getX() + 0.5D * sourceBox.getWidth();
        double sourceCenterY = sourceBox.getY() + 0.5D * sourceBox.getHeight();
        double targetCenterX = targetBox.getX() + 0.5D * targetBox.getWidth();
        double targetCenterY = targetBox.getY() + 0.5D * targetBox.getHeight();
        // Path ends are the box centre plus the port offset. For example, a free source in a box
        // at (0, 0) sized 40 by 20 starts at (20, 0).
        double startX = sourceCenterX + sourcePort.getXOffset();
        double startY = sourceCenterY + sourcePort.getYOffset();
        double endX = targetCenterX + targetPort.getXOffset();
        double endY = targetCenterY + targetPort.getYOffset();
        path.add(new Corner(sourceCenterX + sourcePort.getXOffset(), sourceCenterY + sourcePort.getYOffset()));
        // Position codes: 0 target below, 1 above, 2 right, 3 left, 4 lower right, 5 lower left, 6
        // upper right, 7 upper left, 8 self-loop. Steps aimed at endX or endY are never snapped,
        // so the path meets the target port exactly. The snapped steps are the detours a margin
        // away from a box.
        switch(position) {
        case 0: {
            // Distances from the start point to the right edges of the source and target boxes.
            double sourceRightGap = sourceBox.getX() + sourceBox.getWidth() - startX;
            double targetRightGap = targetBox.getX() + targetBox.getWidth() - startX;
            double deltaX = endX - startX;
            double sourceBottom = sourceBox.getY() + sourceBox.getHeight();
            double targetTop = targetBox.getY();
            // Candidate line for a horizontal leg a margin under the source's bottom edge.
            // hasClearance accepts it only if it also stays a margin above the target.
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getY() + sourceBox.getHeight() + this.margin, true, true);
            } else {
                channel = sourceBox.getY() + sourceBox.getHeight() + this.margin;
            }

            switch(targetSide) {
            case 1:
                // Each pattern here first leaves the source upwards, to a margin above its top
                // edge.
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                // If the target port lies beyond the source's right edge plus the margin, the path
                // goes over the source straight to the port: up, right, then down.
                if(deltaX > sourceRightGap + this.margin) {
                    this.addRightStep(path, deltaX, false);
                    this.addDownStep(path, endY - this.lastY(path), false);
                    break;
                }

                // Otherwise the path goes round the source's right side. With margin 10, a source
                // at (0, 0) sized 40 by 20 and a target at (10, 60) sized 40 by 20, the corners
                // are (20, 0), (20, -10), (50, -10), (50, 30), (30, 30) and (30, 60). The leg runs
                // at y = 30 because the gap from 20 to 60 leaves room for it.
                this.addRightStep(path, sourceRightGap + this.margin, true);
                if(this.hasClearance(sourceBottom, targetTop, channel)) {
                    this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                } else {
                    // Without clearance, the leg runs inside the gap between the boxes. For a gap
                    // of 15 starting at y = 100 and the default ratio, it lies at y = 107.5.
                    double gap = targetBox.getY() - (sourceBox.getY() + sourceBox.getHeight());
                    this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + 0.5D * this.centerToSpaceRatio * gap - this.lastY(path), false);
                }

                this.addLeftStep(path, this.lastX(path) - endX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                // A bottom target side is reached from below. The path passes right of whichever
                // box reaches further right, drops to a margin under the target, then comes back
                // left and up into the port.
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(targetRightGap > sourceRightGap) {
                    this.addRightStep(path, targetRightGap + this.margin, true);
                } else {
                    this.addRightStep(path, sourceRightGap + this.margin, true);
                }

                this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            // A right target side: the path passes both boxes on the right, comes down to the
            // port's height and enters from the right.
            case 4:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addRightStep(path, Math.max(targetRightGap, sourceRightGap) + this.margin, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            // A left target side: the path goes round the right of both boxes and under the
            // target, then up the target's left side at a margin and right into the port.
            case 8:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(targetRightGap > sourceRightGap) {
                    this.addRightStep(path, targetRightGap + this.margin, true);
                } else {
                    this.addRightStep(path, sourceRightGap + this.margin, true);
                }

                this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                this.addLeftStep(path, this.lastX(path) - targetBox.getX() + this.margin, true);
                this.addUpStep(path, this.lastY(path) - endY, false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 1: {
            // These flags test whether the start point lies wholly left or right of the target
            // box. That decides whether a straight approach above the target is possible.
            boolean leftOfTarget = startX < targetBox.getX();
            boolean rightOfTarget = startX > targetBox.getX() + targetBox.getWidth();
            switch(targetSide) {
            case 1:
                // For a top target side, the path climbs to a margin above the target and runs
                // over to the port. Only when the start lies under the target does it first go
                // round the target's right side.
                if(leftOfTarget) {
                    this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                    this.addRightStep(path, endX - startX, false);
                } else if(rightOfTarget) {
                    this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                    this.addLeftStep(path, startX - endX, false);
                } else {
                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                    this.addRightStep(path, targetBox.getX() + targetBox.getWidth() - startX + this.margin, true);
                    // The path starts this step at sourceY - margin and rises by sourceY -
                    // targetY, so it ends a margin above the target's top.
                    this.addUpStep(path, sourceBox.getY() - targetBox.getY(), true);
                    this.addLeftStep(path, this.lastX(path) - endX, false);
                }

                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            // A bottom target side faces the source. The boxes' x ranges overlap, because position
            // 1 requires that neither box lies wholly left or right of the other. For source x 0
            // to 40 and target x 20 to 80, the shared range is 20 to 40 and overlapCenter is 30.
            case 2: {
                double overlapLeft = sourceBox.getX();
                if(targetBox.getX() > sourceBox.getX()) {
                    overlapLeft = targetBox.getX();
                }

                double overlapRight = targetBox.getX() + targetBox.getWidth();
                if(sourceBox.getX() + sourceBox.getWidth() < targetBox.getX() + targetBox.getWidth()) {
                    overlapRight = sourceBox.getX() + sourceBox.getWidth();
                }

                double overlapCenter = overlapLeft + 0.5D * (overlapRight - overlapLeft);
                if(sourceCandidate.isFixed() && targetCandidate.isFixed()) {
                    // Two fixed ports less than 0.001 apart in x are joined by a single vertical
                    // segment.
                    if(Math.abs(startX - endX) < 0.001D) {
                        this.addUpStep(path, startY - endY, false);
                        break;
                    }

                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                    this.addRightStep(path, endX - startX, false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                if(sourceCandidate.isFixed()) {
                    // With a free target the end x follows the start, so a start inside the
                    // overlap goes straight up.
                    if(startX >= overlapLeft && startX <= overlapRight) {
                        this.addUpStep(path, startY - endY, false);
                        break;
                    }

                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                    this.addRightStep(path, overlapCenter - startX, false);
                    this.addUpStep(path, sourceBox.getY() - endY - this.margin, false);
                    break;
                }

                if(targetCandidate.isFixed()) {
                    if(endX >= overlapLeft && endX <= overlapRight) {
                        // With a free source, the path is restarted at the source's top edge
                        // directly under the fixed target port, which moves the start along that
                        // edge.
                        path.clear();
                        path.add(new Corner(endX, sourceBox.getY()));
                        this.addUpStep(path, startY - endY, false);
                        break;
                    }

                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                    this.addRightStep(path, endX - startX, false);
                    this.addUpStep(path, sourceBox.getY() - endY - this.margin, false);
                    break;
                }

                // With both ports free, the path is one vertical segment at overlapCenter, from
                // the source's top edge to the target's bottom edge.
                path.clear();
                path.add(new Corner(overlapCenter, sourceBox.getY()));
                this.addUpStep(path, sourceBox.getY() - (targetBox.getY() + targetBox.getHeight()), false);
                break;
            }
            case 4:
                // For a right target side, a start right of the target needs only an L shape: up
                // to the port's height, then left.
                if(rightOfTarget) {
                    this.addUpStep(path, startY - endY, false);
                    this.addLeftStep(path, startX - endX, false);
                    break;
                }

                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addRightStep(path, targetBox.getX() + targetBox.getWidth() - startX + this.margin, true);
                this.addUpStep(path, this.lastY(path) - endY, false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                if(leftOfTarget) {
                    this.addUpStep(path, startY - endY, false);
                    this.addRightStep(path, endX - startX, false);
                    break;
                }

                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addLeftStep(path, startX - targetBox.getX() + this.margin, true);
                this.addUpStep(path, this.lastY(path) - endY, false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 2: {
            double sourceReach = startY - sourceBox.getY();
            double targetReach = startY - targetBox.getY();
            double deltaY = startY - endY;
            double sourceRight = sourceBox.getX() + sourceBox.getWidth();
            double targetLeft = targetBox.getX();
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getX() + sourceBox.getWidth() + this.margin, true, true);
            } else {
                channel = sourceBox.getX() + sourceBox.getWidth() + this.margin;
            }

            switch(targetSide) {
            case 1:
                // The path climbs to a margin above whichever box has the higher top edge, then
                // runs right and down onto the target's top.
                if(sourceReach > targetReach) {
                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                } else {
                    this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                }

                this.addRightStep(path, endX - startX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                // If there is room for a channel between the boxes, the path goes round the
                // source's right side, below the target, and up into the port. Otherwise it goes
                // round the source's left side and below both boxes.
                if(this.hasClearance(sourceRight, targetLeft, channel)) {
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() - startX + this.margin, true);
                    this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addRightStep(path, endX - this.lastX(path), false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                // Drops to a margin under the source, or to a margin under the target when the
                // target's bottom is at or below that line.
                if(sourceBox.getY() + sourceBox.getHeight() + this.margin > targetBox.getY() + targetBox.getHeight()) {
                    this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                } else {
                    this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                }

                this.addRightStep(path, endX - this.lastX(path), false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                if(sourceReach > targetReach) {
                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                } else {
                    this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                }

                this.addRightStep(path, targetBox.getX() + targetBox.getWidth() - startX + this.margin, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                // If the target port lies at least a margin above the source's top, one bend is
                // enough: up to the port's height, then right.
                if(deltaY >= sourceReach + this.margin) {
                    this.addUpStep(path, deltaY, false);
                    this.addRightStep(path, endX - startX, false);
                    break;
                }

                // With margin 10, a free source at (0, 0) sized 40 by 20 and a target at (70, 0)
                // sized 20 by 40, the left port at (70, 20) is too low for the L shape. The path
                // therefore runs (20, 0), (20, -10), (50, -10), (50, 20), (70, 20), with its
                // vertical leg in the channel at x = 50.
                this.addUpStep(path, sourceReach + this.margin, true);
                if(this.hasClearance(sourceRight, targetLeft, channel)) {
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() + this.margin - this.lastX(path), true);
                } else {
                    double gap = targetBox.getX() - (sourceBox.getX() + sourceBox.getWidth());
                    // Without clearance the vertical leg runs in the horizontal gap between source
                    // and target, in its middle at the default centerToSpaceRatio.
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() + 0.5D * this.centerToSpaceRatio * gap - this.lastX(path), false);
                }

                this.addDownStep(path, endY - this.lastY(path), false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 3: {
            double sourceReach = startY - sourceBox.getY();
            double targetReach = startY - targetBox.getY();
            double deltaY = startY - endY;
            double targetRight = targetBox.getX() + targetBox.getWidth();
            double sourceLeft = sourceBox.getX();
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getX() - this.margin, false, true);
            } else {
                channel = sourceBox.getX() - this.margin;
            }

            // Mirrors position 2 with the target on the left. Channels lie a margin left of the
            // source, and detours pass the source's left side where position 2 passes its right
            // side.
            switch(targetSide) {
            case 1:
                if(sourceReach > targetReach) {
                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                } else {
                    this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                }

                this.addLeftStep(path, startX - endX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetRight, sourceLeft, channel)) {
                    this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                    this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addLeftStep(path, this.lastX(path) - endX, false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() - startX + this.margin, true);
                if(sourceBox.getY() + sourceBox.getHeight() + this.margin > targetBox.getY() + targetBox.getHeight()) {
                    this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addLeftStep(path, this.lastX(path) - endX, false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                if(deltaY >= sourceReach + this.margin) {
                    this.addUpStep(path, deltaY, false);
                    this.addLeftStep(path, startX - endX, false);
                    break;
                }

                this.addUpStep(path, sourceReach + this.margin, true);
                if(this.hasClearance(targetRight, sourceLeft, channel)) {
                    this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                } else {
                    double gap = sourceBox.getX() - (targetBox.getX() + targetBox.getWidth());
                    // In the narrow-gap case, the vertical leg sits left of the source by half the
                    // gap times the ratio.
                    this.addLeftStep(path, startX - sourceBox.getX() + 0.5D * this.centerToSpaceRatio * gap, false);
                }

                this.addDownStep(path, endY - this.lastY(path), false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                if(sourceReach > targetReach) {
                    this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                } else {
                    this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                }

                this.addLeftStep(path, startX - targetBox.getX() + this.margin, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 4: {
            double sourceRight = sourceBox.getX() + sourceBox.getWidth();
            double targetLeft = targetBox.getX();
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getX() + sourceBox.getWidth() + this.margin, true, true);
            } else {
                channel = sourceBox.getX() + sourceBox.getWidth() + this.margin;
            }

            // With the target to the lower right, a top target side is reached over the source and
            // then down. The other sides add a detour, using the channel right of the source when
            // hasClearance allows it.
            switch(targetSide) {
            case 1:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addRightStep(path, endX - startX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(sourceRight, targetLeft, channel)) {
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() + this.margin - startX, true);
                    this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addRightStep(path, endX - this.lastX(path), false);
                } else {
                    this.addRightStep(path, targetBox.getX() + targetBox.getWidth() + this.margin - startX, true);
                    this.addDownStep(path, targetBox.getY() + targetBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addLeftStep(path, this.lastX(path) - endX, false);
                }

                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addRightStep(path, targetBox.getX() + targetBox.getWidth() - startX + this.margin, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(sourceRight, targetLeft, channel)) {
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() + this.margin - startX, true);
                } else {
                    this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                }

                this.addDownStep(path, endY - this.lastY(path), false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 5: {
            double targetRight = targetBox.getX() + targetBox.getWidth();
            double sourceLeft = sourceBox.getX();
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getX() - this.margin, false, true);
            } else {
                channel = sourceBox.getX() - this.margin;
            }

            // Mirror of position 4 for a target to the lower left, with the channel a margin left
            // of the source.
            switch(targetSide) {
            case 1:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addLeftStep(path, startX - endX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetRight, sourceLeft, channel)) {
                    this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                    this.addDownStep(path, this.margin + targetBox.getY() + targetBox.getHeight() - this.lastY(path), true);
                    this.addLeftStep(path, this.lastX(path) - endX, false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() - startX + this.margin, true);
                this.addDownStep(path, this.margin + targetBox.getY() + targetBox.getHeight() - this.lastY(path), true);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetRight, sourceLeft, channel)) {
                    this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                } else {
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() - startX + this.margin, true);
                }

                this.addDownStep(path, endY - this.lastY(path), false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                this.addLeftStep(path, startX - targetBox.getX() + this.margin, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 6: {
            double targetBottom = targetBox.getY() + targetBox.getHeight();
            double sourceTop = sourceBox.getY();
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getY() - this.margin, false, false);
            } else {
                channel = sourceBox.getY() - this.margin;
            }

            // With the target to the upper right, the channel is a margin above the source,
            // between the target's bottom and the source's top. A left target side gets an L
            // shape, up then right.
            switch(targetSide) {
            case 1:
                // Climbs to a margin above the target's top, which lies higher than the source's
                // top in this position.
                this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                this.addRightStep(path, endX - startX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetBottom, sourceTop, channel)) {
                    this.addRightStep(path, endX - startX, false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                this.addRightStep(path, endX - this.lastX(path), false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetBottom, sourceTop, channel)) {
                    this.addRightStep(path, targetBox.getX() + targetBox.getWidth() - startX + this.margin, true);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                } else {
                    this.addLeftStep(path, startX - sourceBox.getX() + this.margin, true);
                    this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addRightStep(path, targetBox.getX() + targetBox.getWidth() + this.margin - this.lastX(path), true);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                }

                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                this.addUpStep(path, startY - endY, false);
                this.addRightStep(path, endX - startX, false);
                break;
            default:
                break;
            }
            break;
        }
        case 7: {
            double targetBottom = targetBox.getY() + targetBox.getHeight();
            double sourceTop = sourceBox.getY();
            double channel;
            if(this.gridRouting) {
                channel = this.snapToGridDirected(sourceBox.getY() - this.margin, false, false);
            } else {
                channel = sourceBox.getY() - this.margin;
            }

            // Mirror of position 6 for a target to the upper left; a right target side gets an L
            // shape, up then left.
            switch(targetSide) {
            case 1:
                this.addUpStep(path, startY - targetBox.getY() + this.margin, true);
                this.addLeftStep(path, startX - endX, false);
                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            case 2:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetBottom, sourceTop, channel)) {
                    this.addLeftStep(path, startX - endX, false);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                    break;
                }

                this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() + this.margin - this.lastX(path), true);
                this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                this.addUpStep(path, startY - endY, false);
                this.addLeftStep(path, startX - endX, false);
                break;
            case 8:
                this.addUpStep(path, startY - sourceBox.getY() + this.margin, true);
                if(this.hasClearance(targetBottom, sourceTop, channel)) {
                    this.addLeftStep(path, startX - targetBox.getX() + this.margin, true);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                } else {
                    this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() - startX + this.margin, true);
                    this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + this.margin - this.lastY(path), true);
                    this.addLeftStep(path, this.lastX(path) - targetBox.getX() + this.margin, true);
                    this.addUpStep(path, this.lastY(path) - endY, false);
                }

                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        case 8: {
            // self-loop
            double loopOffset = Math.min(sourceBox.getHeight(), sourceBox.getWidth()) / 2.0D;
            this.addUpStep(path, startY - sourceBox.getY() + loopOffset, true);
            switch(targetSide) {
            case 1: {
                double deltaX = startX - endX;
                // For two top ports the path runs left over to the target port. If both ports
                // share an x, it still steps left by the offset, so the loop does not collapse
                // onto one line.
                if(deltaX != 0.0D) {
                    this.addLeftStep(path, deltaX, false);
                } else {
                    this.addLeftStep(path, loopOffset, false);
                }

                this.addDownStep(path, endY - this.lastY(path), false);
                break;
            }
            case 2:
                // For a bottom target side, the loop goes round the box's left side and under the
                // box at the loop offset, then enters the port from below.
                this.addLeftStep(path, startX - sourceBox.getX() + loopOffset, true);
                this.addDownStep(path, sourceBox.getY() + sourceBox.getHeight() + loopOffset - this.lastY(path), true);
                this.addRightStep(path, endX - this.lastX(path), false);
                this.addUpStep(path, this.lastY(path) - endY, false);
                break;
            case 4:
                this.addRightStep(path, sourceBox.getX() + sourceBox.getWidth() - startX + loopOffset, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addLeftStep(path, this.lastX(path) - endX, false);
                break;
            case 8:
                this.addLeftStep(path, startX - sourceBox.getX() + loopOffset, true);
                this.addDownStep(path, endY - this.lastY(path), false);
                this.addRightStep(path, endX - this.lastX(path), false);
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }

        // Each corner is turned back in place with the transposed matrix. For a right source port,
        // the corner (30, 5) was worked at (5, -30) and returns to (30, 5).
        for(ChainNode cell = path.firstCell(); cell != null; cell = cell.next()) {
            Corner point = (Corner)cell.getInfo();
            cell.setElement(new Corner(point.x * rotation[0] + point.y * rotation[1], point.x * rotation[2] + point.y * rotation[3]));
        }

        return path;
    }

    /**
     * Sums the cost terms for a path. Self-loops drop the length term and take the self-loop term
     * instead. All five terms, including the crossing queries, are computed for every path.
     */
    protected double computeCost(Edge edge, Chain path, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        double lengthCost = this.pathLengthCost(edge, path, sourceCandidate, targetCandidate);
        double bendCost = this.bendCost(edge, path, sourceCandidate, targetCandidate);
        double crossingCost = this.crossingCost(edge, path, sourceCandidate, targetCandidate);
        double selfLoopCost = this.selfLoopCost(edge, path, sourceCandidate, targetCandidate);
        double portCost = this.portCost(edge, path, sourceCandidate, targetCandidate);
        return edge.isSelfLoop()?bendCost + crossingCost + selfLoopCost + portCost:lengthCost + bendCost + crossingCost + portCost;
    }

    protected double portCost(Edge edge, Chain path, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        // Sum of the two candidates' own costs; each fixed self-loop candidate from
        // createNodeLabels adds 0.1.
        return sourceCandidate.getCost() + targetCandidate.getCost();
    }

    protected double bendCost(Edge edge, Chain path, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        // Counts interior corners as bends: a path of 6 corners has 4 bends and costs 4.0 at the
        // default penalty. A step of zero length still adds a corner, and that corner is counted.
        return this.bendPenalty * (double)(path.size() - 2);
    }

    protected double selfLoopCost(Edge edge, Chain path, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        // Charges bendPenalty + 1, which is 2.0 by default, when a self-loop leaves and enters
        // through the same side. At equal other costs this favours loops between different sides.
        return sourceCandidate.getDirection() == targetCandidate.getDirection() && edge.source() == edge.target()?this.bendPenalty + 1.0D:0.0D;
    }

    /**
     * Maps the Euclidean length onto 1 - 1/length: a length of 10 gives 0.9 and 100 gives 0.99.
     * For lengths above 1 the term stays between 0 and 1, so length differences weigh less than
     * one bend at the default penalty. A length of 0 gives 0.
     */
    protected double pathLengthCost(Edge edge, Chain path, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        double length = 0.0D;
        Corner previous = null;

        for(Corner point : (Iterable<Corner>) path) {
            if(previous != null) {
                length += Corner.distanceBetween(previous, point);
            }

            previous = point;
        }

        return length > 0.0D?1.0D - 1.0D / length:0.0D;
    }

    /**
     * Sums the charges of each leg against the event list of its sweep axis.
     */
    protected double crossingCost(Edge edge, Chain path, PortCandidate sourceCandidate, PortCandidate targetCandidate) {
        double cost = 0.0D;
        // Skips all queries when none of the three penalties can charge anything.
        if(this.getCrossingPenalty() == 0.0D && this.getOverlapPenalty() == 0.0D && this.getNodeCrossingPenalty() == 0.0D) {
            return cost;
        } else {
            Corner previous = null;

            for(Corner point : (Iterable<Corner>) path) {
                if(previous != null) {
                    // a new stamp per segment keeps each object from being counted twice
                    ++this.sweepStamp;
                    // A vertical leg is a query into xEvents at its x, over its y range.
                    if(Math.abs(point.getX() - previous.getX()) <= 0.001D) {
                        cost = this.accumulateCrossings(edge, cost, this.xEvents, point.getX(), Math.min(point.getY(), previous.getY()), Math.max(point.getY(), previous.getY()));
                    } else {
                        // A leg that is neither vertical nor horizontal within 0.001 aborts the
                        // costing with an IllegalStateException.
                        if(!(Math.abs(point.getY() - previous.getY()) <= 0.001D)) {
                            throw new IllegalStateException("Edge is not routed orthogonally!");
                        }

                        // A horizontal leg queries yEvents at its y, over its x range, the
                        // coordinates swapped as that list stores them.
                        cost = this.accumulateCrossings(edge, cost, this.yEvents, point.getY(), Math.min(point.getX(), previous.getX()), Math.max(point.getX(), previous.getX()));
                    }
                }

                previous = point;
            }

            return cost;
        }
    }

    // walks back from the sweep position until all objects that are still open there have been seen
    private double accumulateCrossings(Edge edge, double cost, List events, double position, double low, double high) {
        // The walk starts from the last event at or before the position. Opens exactly at the
        // position are included and closes there are not, so an object that starts or ends on the
        // position counts as open.
        int index = this.findInsertIndex(position, events) - 1;
        if(index >= 0) {
            OrthogonalEdgeRouter.Event event = (OrthogonalEdgeRouter.Event)events.get(index);

            OrthogonalEdgeRouter.Event previousEvent;
            // The starting event's openEventCount is the number of objects open there. Once that
            // many have been charged the loop stops, often well before the list start.
            for(int remaining = event.openEventCount; remaining != 0 && event != null; event = previousEvent) {
                // A close event met while walking back belongs to an object that ended before the
                // position. Stamping it makes the walk skip that object's open event further back.
                if(!event.open) {
                    event.object.eventIndex = this.sweepStamp;
                } else {
                    if(!event.open) {
                        throw new InternalError("Event Type undefined!");
                    }

                    // Only objects not stamped by this query are charged. An object split by
                    // normalizeSweep is charged at its latest open event; its split close then
                    // stamps it before the older open event is reached.
                    if(event.object.eventIndex != this.sweepStamp) {
                        cost += event.object.computeCrossing(edge, position, low, high, this);
                        --remaining;
                    }
                }

                if(index > 0) {
                    --index;
                    previousEvent = (OrthogonalEdgeRouter.Event)events.get(index);
                } else {
                    previousEvent = null;
                }
            }
        }

        return cost;
    }

    /**
     * Binary search for the first event that lies after the position or closes exactly at it, so
     * opens at the position fall before the result. Returns 0 for an empty list or when the first
     * event already lies after the position.
     */
    private int findInsertIndex(double position, List events) {
        int middle;
        if(events.isEmpty()) {
            return 0;
        } else if(((OrthogonalEdgeRouter.Event)events.get(0)).x > position) {
            return 0;
        } else {
            int low = 0;

            for(int high = events.size(); true; ) {
                middle = (low + high) / 2;
                OrthogonalEdgeRouter.Event event = (OrthogonalEdgeRouter.Event)events.get(middle);
                if(event.x < position) {
                    low = middle;
                } else if(event.x > position) {
                    high = middle;
                } else if(event.open) {
                    low = middle;
                } else {
                    high = middle;
                }

                int range = high - low;
                if(range <= 1) {
                    return high;
                }
            }
        }
    }

    /**
     * Binary search with Event.compareTo for the index just past the last event that compares less
     * than or equal. That is where a new event keeps the list sorted, after its equals. Returns 0
     * when every event compares greater, and the size when every event compares less.
     */
    private int findEventIndex(OrthogonalEdgeRouter.Event event, List events) {
        int middle;
        if(events.isEmpty()) {
            return 0;
        } else if(((OrthogonalEdgeRouter.Event)events.get(0)).compareTo(event) > 0) {
            return 0;
        } else if(((OrthogonalEdgeRouter.Event)events.get(events.size() - 1)).compareTo(event) < 0) {
            return events.size();
        } else {
            int low = 0;

            for(int high = events.size(); true; ) {
                middle = (low + high) / 2;
                if(((OrthogonalEdgeRouter.Event)events.get(middle)).compareTo(event) <= 0) {
                    low = middle;
                } else {
                    high = middle;
                }

                int range = high - low;
                if(range <= 1) {
                    return high;
                }
            }
        }
    }

    /**
     * True when the channel is at least a margin from both bounds. Without grid routing the
     * channel is the lower bound plus the margin, so this needs a gap of at least twice the
     * margin: with margin 10, a gap from 20 to 60 passes and one from 100 to 115 fails.
     */
    private boolean hasClearance(double lower, double upper, double channel) {
        return channel - lower >= this.margin && upper - channel >= this.margin;
    }

    /**
     * Requires at least one corner in the path; routeEdge adds the start corner before any step.
     */
    private double lastX(Chain path) {
        return ((Corner)path.last()).getX();
    }

    private double lastY(Chain path) {
        return ((Corner)path.last()).getY();
    }

    /**
     * Returns the offset from the box centre to the centre of the given side, as a fixed candidate
     * with the original direction and cost. With grid routing, the coordinate along that side is
     * shifted to the nearest grid line; otherwise it stays 0.
     */
    private PortCandidate offsetPort(PortCandidate candidate, NodeBox box, int side) {
        double offsetX = 0.0D;
        double offsetY = 0.0D;
        switch(side) {
        case 2:
            if(this.gridRouting) {
                offsetX = this.snapToGrid(box.getX() + 0.5D * box.getWidth(), true);
            }

            offsetY = box.getHeight() * 0.5D;
            break;
        case 4:
            offsetX = box.getWidth() * 0.5D;
            if(this.gridRouting) {
                offsetY = this.snapToGrid(box.getY() + 0.5D * box.getHeight(), false);
            }
            break;
        case 8:
            offsetX = -box.getWidth() * 0.5D;
            if(this.gridRouting) {
                offsetY = this.snapToGrid(box.getY() + 0.5D * box.getHeight(), false);
            }
            break;
        default:
            if(this.gridRouting) {
                offsetX = this.snapToGrid(box.getX() + 0.5D * box.getWidth(), true);
            }

            offsetY = -box.getHeight() * 0.5D;
        }

        return PortCandidate.createFixed(offsetX, offsetY, candidate.getDirection(), candidate.getCost());
    }

    /**
     * Returns the signed shift from value to its nearest grid line, not the line itself. With
     * origin 0 and spacing 10, 47 gives 3 and 43 gives -3. A value halfway between lines moves up,
     * so 45 gives 5. Returns 0 without grid routing or when the spacing is zero or less.
     */
    private double snapToGrid(double value, boolean horizontal) {
        if(!this.gridRouting) {
            return 0.0D;
        } else if(this.gridSpacing <= 0.0D) {
            return 0.0D;
        } else {
            double origin = horizontal?this.rotatedGridOrigin.getX():this.rotatedGridOrigin.getY();
            double down = Math.floor((value - origin) / this.gridSpacing) * this.gridSpacing + origin - value;
            double up = Math.ceil((value - origin) / this.gridSpacing) * this.gridSpacing + origin - value;
            return Math.abs(down) < Math.abs(up)?down:up;
        }
    }

    /**
     * Classifies where second lies relative to first, using the codes listed in routeEdge.
     * Touching edges count as overlapping. Overlapping x ranges give 0 or 1 by vertical order, and
     * overlapping y ranges give 2 or 3 by horizontal order. Boxes apart on both axes differ in
     * both x and y, so they always get one of 4 to 7. When both ranges overlap, the top edges
     * decide between 0 and 1.
     */
    private byte relativePosition(NodeBox first, NodeBox second) {
        byte position = 0;
        double x = first.getX();
        double y = first.getY();
        double width = first.getWidth();
        double height = first.getHeight();
        double x1 = second.getX();
        double y1 = second.getY();
        double width1 = second.getWidth();
        double height1 = second.getHeight();
        boolean leftOf = x < x1 && x + width < x1;
        boolean rightOf = x > x1 && x > x1 + width1;
        boolean above = y < y1 && y + height < y1;
        boolean below = y > y1 && y > y1 + height1;
        if(!leftOf && !rightOf) {
            if(y + height < y1) {
                position = 0;
            } else if(y > y1 + height1) {
                position = 1;
            } else if(y < y1) {
                position = 0;
            } else {
                position = 1;
            }
        } else if(!above && !below) {
            if(x + width < x1) {
                position = 2;
            } else if(x > x1 + width1) {
                position = 3;
            } else if(x < x1) {
                position = 2;
            } else {
                position = 3;
            }
        } else if(x < x1) {
            if(y < y1) {
                position = 4;
            } else if(y > y1) {
                position = 6;
            }
        } else if(x > x1) {
            if(y < y1) {
                position = 5;
            } else if(y > y1) {
                position = 7;
            }
        }

        return position;
    }

    /**
     * Maps a mask to one flag per side, clockwise from the top: 1 to index 0, 4 to 1, 2 to 2 and 8
     * to 3. Only the first side found in that order is kept, so 15 sets index 0 alone.
     */
    private static boolean[] maskToFlags(int mask) {
        boolean[] flags = new boolean[4];
        if((mask & 1) != 0) {
            flags[0] = true;
        } else if((mask & 4) != 0) {
            flags[1] = true;
        } else if((mask & 2) != 0) {
            flags[2] = true;
        } else if((mask & 8) != 0) {
            flags[3] = true;
        }

        return flags;
    }

    /**
     * Inverse of maskToFlags; again only the first set flag becomes a bit.
     */
    private static int flagsToMask(boolean[] flags) {
        int mask = 0;
        if(flags[0]) {
            mask |= 1;
        } else if(flags[1]) {
            mask |= 4;
        } else if(flags[2]) {
            mask |= 2;
        } else if(flags[3]) {
            mask |= 8;
        }

        return mask;
    }

    /**
     * Turns a one-side mask clockwise by one, two or three sides for angle 0, 1 or 2. For example,
     * right (4) at angle 2 moves from index 1 to index 0, which is top (1). A mask with several
     * sides keeps only its first side, 0 stays 0, and any other angle throws once a side is found.
     */
    private int rotateMask(int mask, byte angle) {
        boolean[] flags = maskToFlags(mask);

        // The break is needed: without it, the flag just set at a higher index would be turned a
        // second time.
        for(int index = 0; index < flags.length; ++index) {
            if(flags[index]) {
                int rotatedIndex;
                switch(angle) {
                case 0:
                    rotatedIndex = (index + 1) % flags.length;
                    break;
                case 1:
                    rotatedIndex = (index + 2) % flags.length;
                    break;
                case 2:
                    rotatedIndex = (index + 3) % flags.length;
                    break;
                default:
                    throw new IllegalArgumentException("Undefined angle given: " + angle);
                }

                flags[rotatedIndex] = true;
                flags[index] = false;
                break;
            }
        }

        mask = flagsToMask(flags);
        return mask;
    }

    /**
     * Moves value onto a grid line, up with ceil or down with floor, measured from the chosen axis
     * of the turned origin. With origin 0 and spacing 10, 43 becomes 50 rounding up and 40
     * rounding down. Without grid routing the value is returned unchanged.
     */
    private double snapToGridDirected(double value, boolean roundUp, boolean horizontal) {
        if(this.gridRouting) {
            if(roundUp) {
                return horizontal?Math.ceil((value - this.rotatedGridOrigin.getX()) / this.gridSpacing) * this.gridSpacing + this.rotatedGridOrigin.getX():Math.ceil((value - this.rotatedGridOrigin.getY()) / this.gridSpacing) * this.gridSpacing + this.rotatedGridOrigin.getY();
            } else {
                return horizontal?Math.floor((value - this.rotatedGridOrigin.getX()) / this.gridSpacing) * this.gridSpacing + this.rotatedGridOrigin.getX():Math.floor((value - this.rotatedGridOrigin.getY()) / this.gridSpacing) * this.gridSpacing + this.rotatedGridOrigin.getY();
            }
        } else {
            return value;
        }
    }

    /**
     * Appends a corner the given distance above the last one, at a smaller y. Snapping rounds
     * further up, and each other step method rounds in its own direction of travel. So a snapped
     * step with a positive distance never ends short of where it was aimed.
     */
    private void addUpStep(Chain path, double distance, boolean snap) {
        double x = this.lastX(path);
        double y = this.lastY(path);
        double newY;
        if(snap && this.gridRouting) {
            newY = this.snapToGridDirected(y - distance, false, false);
        } else {
            newY = y - distance;
        }

        path.add(new Corner(x, newY));
    }

    private void addLeftStep(Chain path, double distance, boolean snap) {
        double x = this.lastX(path);
        double y = this.lastY(path);
        double newX;
        if(snap && this.gridRouting) {
            newX = this.snapToGridDirected(x - distance, false, true);
        } else {
            newX = x - distance;
        }

        path.add(new Corner(newX, y));
    }

    private void addRightStep(Chain path, double distance, boolean snap) {
        double x = this.lastX(path);
        double y = this.lastY(path);
        double newX;
        if(snap && this.gridRouting) {
            newX = this.snapToGridDirected(x + distance, true, true);
        } else {
            newX = x + distance;
        }

        path.add(new Corner(newX, y));
    }

    private void addDownStep(Chain path, double distance, boolean snap) {
        double x = this.lastX(path);
        double y = this.lastY(path);
        double newY;
        if(snap && this.gridRouting) {
            newY = this.snapToGridDirected(y + distance, true, false);
        } else {
            newY = y + distance;
        }

        path.add(new Corner(x, newY));
    }

    /**
     * Adds one obstacle segment as an open event and a close event. Callers pass the end with the
     * smaller sweep coordinate first, so the open event sorts before the close event.
     * normalizeSweep sorts the list afterwards.
     */
    private void addSegmentEvents(List events, double startX, double startY, double endX, double endY) {
        OrthogonalEdgeRouter.EdgeObject segment = new OrthogonalEdgeRouter.EdgeObject(startX, startY, endX, endY);
        OrthogonalEdgeRouter.Event openEvent = new OrthogonalEdgeRouter.Event(true, startX, Math.min(startY, endY), Math.max(startY, endY), segment);
        OrthogonalEdgeRouter.Event closeEvent = new OrthogonalEdgeRouter.Event(false, endX, Math.min(startY, endY), Math.max(startY, endY), segment);
        events.add(openEvent);
        events.add(closeEvent);
    }

    // sorts the events and stores the number of open objects in each of them; objects that stay
    // open too long are closed and reopened so that backward scans stay short
    private void normalizeSweep(List events) {
        Collections.sort(events);
        Set active = new HashSet();
        int openCount = 0;
        int activeSpan = 0;
        // activeSpan is, over the objects open at the current event, the sum of their distances in
        // events back to their open events. It grows by openCount at each event and loses an
        // object's whole distance when that object closes.
        double previousX = -1.7976931348623157E308D;

        for(int index = 0; index < events.size(); ++index) {
            OrthogonalEdgeRouter.Event event = (OrthogonalEdgeRouter.Event)events.get(index);

            // Splits happen only at the first event of a new coordinate, so events that share a
            // coordinate are never separated, and the inserted events take that coordinate.
            if(event.x > previousX && activeSpan > this.maxActiveCount) {
                List split = new ArrayList();

                for(OrthogonalEdgeRouter.GraphicalObject object : (Set<OrthogonalEdgeRouter.GraphicalObject>) active) {
                    // An object opened more than maxSpan events back gets a close event inserted
                    // before the current event.
                    if(index - object.eventIndex > this.maxSpan) {
                        split.add(object);
                        OrthogonalEdgeRouter.Event closeEvent = object.createEvent(false, event.x);
                        --openCount;
                        closeEvent.openEventCount = openCount;
                        events.add(index, closeEvent);
                        activeSpan -= index - event.object.eventIndex;
                        ++index;
                    }
                }

                // The split objects are reopened at the same coordinate, and their open index is
                // reset, so their distance is counted from here on.
                for(int splitIndex = split.size() - 1; splitIndex >= 0; --splitIndex) {
                    OrthogonalEdgeRouter.GraphicalObject object = (OrthogonalEdgeRouter.GraphicalObject)split.get(splitIndex);
                    OrthogonalEdgeRouter.Event openEvent = object.createEvent(true, event.x);
                    ++openCount;
                    openEvent.openEventCount = openCount;
                    events.add(index, openEvent);
                    object.eventIndex = index;
                    ++index;
                    activeSpan += openCount;
                }
            }

            previousX = event.x;
            if(event.open) {
                active.add(event.object);
                event.object.eventIndex = index;
                ++openCount;
            } else {
                active.remove(event.object);
                activeSpan -= index - event.object.eventIndex;
                // Reset on close, because crossingCost later reuses this field as its stamp.
                event.object.eventIndex = 0;
                --openCount;
            }

            activeSpan += openCount;
            event.openEventCount = openCount;
        }
    }

    /**
     * Adds each leg of a chosen path to both lists, swapping the coordinates for yEvents as
     * buildSweepEvents does. The lists stay sorted and their open counts stay correct without a
     * full rebuild.
     */
    private void addPathToEvents(Chain path) {
        Corner previous = null;

        for(Corner point : (Iterable<Corner>) path) {
            if(previous != null) {
                this.addEdgeSegment(new Corner(point.y, point.x), new Corner(previous.y, previous.x), this.yEvents);
                this.addEdgeSegment(point, previous, this.xEvents);
            }

            previous = point;
        }
    }

    /**
     * Inserts one segment into a list that is already sorted and updates the open counts of the
     * events it spans. Both indexes are found before inserting. The close event goes in first; its
     * index is never below the open index, so inserting it does not shift where the open event
     * belongs. The close event takes the count of the event before it, and every event between the
     * two indexes gains one.
     */
    private void addEdgeSegment(Corner first, Corner second, List events) {
        Corner start;
        Corner end;
        if(first.getX() <= second.getX()) {
            start = first;
            end = second;
        } else {
            start = second;
            end = first;
        }

        OrthogonalEdgeRouter.EdgeObject segment = new OrthogonalEdgeRouter.EdgeObject(start.getX(), start.getY(), end.getX(), end.getY());
        OrthogonalEdgeRouter.Event openEvent = new OrthogonalEdgeRouter.Event(true, start.getX(), start.getY(), end.getY(), segment);
        OrthogonalEdgeRouter.Event closeEvent = new OrthogonalEdgeRouter.Event(false, end.getX(), end.getY(), start.getY(), segment);
        int closeIndex = this.findEventIndex(closeEvent, events);
        int openIndex = this.findEventIndex(openEvent, events);
        int count;
        if(events.size() > closeIndex - 1 && closeIndex > 0) {
            count = ((OrthogonalEdgeRouter.Event)events.get(closeIndex - 1)).openEventCount;
        } else {
            count = 0;
        }

        closeEvent.openEventCount = count;

        for(int index = openIndex; index < closeIndex; ++index) {
            ((OrthogonalEdgeRouter.Event)events.get(index)).openEventCount += 1;
        }

        if(events.size() > openIndex - 1 && openIndex > 0) {
            count = ((OrthogonalEdgeRouter.Event)events.get(openIndex - 1)).openEventCount;
        } else {
            count = 0;
        }

        openEvent.openEventCount = count + 1;
        events.add(closeIndex, closeEvent);
        events.add(openIndex, openEvent);
    }

    /**
     * Consistency check for an event list. It throws InternalError when events are out of x order,
     * or when a stored open count differs from a running count of opens minus closes.
     */
    private void verifyEvents(List events) {
        for(int index = 1; index < events.size(); ++index) {
            OrthogonalEdgeRouter.Event previous = (OrthogonalEdgeRouter.Event)events.get(index - 1);
            OrthogonalEdgeRouter.Event current = (OrthogonalEdgeRouter.Event)events.get(index);
            if(previous.x > current.x) {
                throw new InternalError("Ah!");
            }

            if(previous.compareTo(current) > 0) {
            }
        }

        int openCount = 0;

        for(int index = 0; index < events.size(); ++index) {
            OrthogonalEdgeRouter.Event event = (OrthogonalEdgeRouter.Event)events.get(index);
            if(event.open) {
                ++openCount;
            } else {
                --openCount;
            }

            if(event.openEventCount != openCount) {
                throw new InternalError("Uh!");
            }
        }
    }

    /**
     * Whether this run routes the edge: it must be affected (every edge is when there is no
     * affected-edge map), and without rerouting its present path must not be orthogonal already.
     * The edges that are not routed keep their paths and are obstacles.
     */
    private boolean isRouted(LayoutGraph graph, Edge edge) {
        return (this.affectedEdges == null || this.affectedEdges.getBool(edge))
            && (this.reroutingEnabled || !this.isOrthogonalPath(graph.getPathVector(edge)));
    }

    /**
     * Which edges are routed: 0 all edges (or those in the affected-edge map), 2 the edges of the
     * SELECTED_EDGES map, 4 the edges at a node of the SELECTED_NODES map.
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return this.mode;
    }

    /**
     * Whether each routed path becomes an obstacle, so that the edges routed after it avoid
     * crossing it. On by default.
     */
    public void setLocalCrossingMinimization(boolean localCrossingMinimization) {
        this.localCrossingMinimization = localCrossingMinimization;
    }

    /**
     * Whether an edge whose present path is orthogonal already is routed anew. On by default;
     * when off, such an edge keeps its path.
     */
    public void setReroutingEnabled(boolean reroutingEnabled) {
        this.reroutingEnabled = reroutingEnabled;
    }

    /**
     * Where a leg runs in a gap between two boxes that is too narrow for the margin, as a share of
     * half the gap measured from the box the leg leaves: 1 (the default) is the centre of the
     * gap, smaller values keep the leg nearer that box.
     */
    public void setCenterToSpaceRatio(double centerToSpaceRatio) {
        this.centerToSpaceRatio = centerToSpaceRatio;
    }

    /**
     * Read at the start of the next doLayout; modes 2 and 4 can replace the map found under this
     * key.
     */
    public void setAffectedEdgesKey(Object affectedEdgesKey) {
        this.affectedEdgesKey = affectedEdgesKey;
    }

    public Object getAffectedEdgesKey() {
        return this.affectedEdgesKey;
    }

    /**
     * Also changes the inset of the self-loop candidates and the clearance that hasClearance
     * requires.
     */
    public void setMargin(double margin) {
        this.margin = margin;
    }

    public double getMargin() {
        return this.margin;
    }

    /**
     * Values below 2 throw an IllegalArgumentException; 2 itself is accepted.
     */
    public void setGridSpacing(double gridSpacing) {
        if(gridSpacing < 2.0D) {
            throw new IllegalArgumentException("Grid width must be greater than 2");
        } else {
            this.gridSpacing = gridSpacing;
        }
    }

    public double getGridSpacing() {
        return this.gridSpacing;
    }

    /**
     * Read by routeEdge at its next call; the Corner reference is stored as given.
     */
    public void setGridOrigin(Corner gridOrigin) {
        this.gridOrigin = gridOrigin;
    }

    public Corner getGridOrigin() {
        return this.gridOrigin;
    }

    public void setGridRouting(boolean gridRouting) {
        this.gridRouting = gridRouting;
    }

    public boolean getGridRouting() {
        return this.gridRouting;
    }

    public void setCrossingPenalty(double crossingPenalty) {
        this.crossingPenalty = crossingPenalty;
    }

    public double getCrossingPenalty() {
        return this.crossingPenalty;
    }

    public double getNodeCrossingPenalty() {
        return this.nodeCrossingPenalty;
    }

    public void setNodeCrossingPenalty(double nodeCrossingPenalty) {
        this.nodeCrossingPenalty = nodeCrossingPenalty;
    }

    public void setBendPenalty(double bendPenalty) {
        this.bendPenalty = bendPenalty;
    }

    public double getBendPenalty() {
        return this.bendPenalty;
    }

    public double getOverlapPenalty() {
        return this.overlapPenalty;
    }

    public void setOverlapPenalty(double overlapPenalty) {
        this.overlapPenalty = overlapPenalty;
    }

    static {
        AFFECTED_EDGES_KEY = "y.layout.router.OrthogonalPatternEdgeRouter.AFFECTED_EDGES";
    }

    /**
     * One end of an obstacle along a sweep axis. x is the sweep coordinate and yBegin to yEnd is
     * the span across it, stored in ascending order whatever order the constructor receives.
     */
    static class Event implements Comparable {
        final boolean open;
        final double x;
        final double yBegin;
        final double yEnd;
        /**
         * Number of objects open just after this event in list order. normalizeSweep and
         * addEdgeSegment maintain it, and accumulateCrossings reads it to end its backward walk.
         */
        int openEventCount;
        final OrthogonalEdgeRouter.GraphicalObject object;

        Event(boolean open, OrthogonalEdgeRouter.GraphicalObject object) {
            this(open, 0.0D, 0.0D, 0.0D, object);
        }

        Event(boolean open, double x, double yBegin, double yEnd, OrthogonalEdgeRouter.GraphicalObject object) {
            this.open = open;
            this.object = object;
            this.x = x;
            if(yBegin < yEnd) {
                this.yBegin = yBegin;
                this.yEnd = yEnd;
            } else {
                this.yBegin = yEnd;
                this.yEnd = yBegin;
            }
        }

        /**
         * Orders events by coordinate, with opens before closes at the same coordinate. Two opens,
         * or two closes, at one coordinate compare equal, and Collections.sort, being stable,
         * keeps their list order.
         */
        public int compareTo(Object other) {
            OrthogonalEdgeRouter.Event otherEvent = (OrthogonalEdgeRouter.Event)other;
            double delta = this.x - otherEvent.x;
            if(delta > 0.0D) {
                return 1;
            } else if(delta < 0.0D) {
                return -1;
            } else if(this.open) {
                return otherEvent.open?0:-1;
            } else {
                return otherEvent.open?1:0;
            }
        }

        public String toString() {
            return "Event{open=" + this.open + ", x=" + this.x + ", yBegin=" + this.yBegin + ", yEnd=" + this.yEnd + ", openEventCount=" + this.openEventCount + ", graphicalObject=" + this.object + '}';
        }
    }

    /**
     * A straight obstacle segment, stored with its ends in the sweep order of the list it belongs
     * to.
     */
    static class EdgeObject extends OrthogonalEdgeRouter.GraphicalObject {
        private final double x1;
        private final double y1;
        private final double x2;
        private final double y2;

        EdgeObject(double x1, double y1, double x2, double y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public String toString() {
            return "EdgeObject{}";
        }

        /**
         * Lets normalizeSweep close and reopen a split segment at x while keeping its span.
         */
        OrthogonalEdgeRouter.Event createEvent(boolean open, double x) {
            return new OrthogonalEdgeRouter.Event(open, x, Math.min(this.y1, this.y2), Math.max(this.y1, this.y2), this);
        }

        /**
         * Charges a leg at the given sweep position that spans low to high. A segment across the
         * leg costs the crossing penalty if its coordinate at that position falls within the span.
         * A segment parallel to the leg costs the overlap penalty if the two spans meet. An
         * obstacle from (0, 50) to (100, 50) charges a vertical leg at x = 30 running from 20 to
         * 80 the crossing penalty, 5.0 by default.
         */
        double computeCrossing(Edge edge, double position, double low, double high, OrthogonalEdgeRouter router) {
            if(high < this.y1 && high < this.y2) {
                return 0.0D;
            } else if(low > this.y1 && low > this.y2) {
                return 0.0D;
            } else {
                double penalty = router.getCrossingPenalty();
                if(this.x2 != this.x1) {
                    double slope = (this.y2 - this.y1) / (this.x2 - this.x1);
                    double crossingY = this.y1 + slope * (position - this.x1);
                    return crossingY <= high && crossingY >= low?penalty:0.0D;
                }

                double overlap = router.getOverlapPenalty();
                if(this.y2 > this.y1) {
                    return low <= this.y2 && high >= this.y1?overlap:0.0D;
                }

                return low <= this.y1 && high >= this.y2?overlap:0.0D;
            }
        }
    }

    /**
     * A node box along one sweep axis. For yEvents, buildSweepEvents passes the coordinates
     * swapped, so left and right then hold the box's top and bottom.
     */
    static class NodeObject extends OrthogonalEdgeRouter.GraphicalObject {
        private final Node node;
        private final double left;
        private final double top;
        private final double right;
        private final double bottom;

        NodeObject(Node node, double left, double top, double width, double height) {
            this.node = node;
            this.left = left;
            this.top = top;
            this.right = width + left;
            this.bottom = height + top;
        }

        /**
         * Charges the node crossing penalty when the position lies within the box's extent along
         * the sweep axis and the leg's span meets the other extent, edges included. The edge's own
         * source and target are never charged.
         */
        double computeCrossing(Edge edge, double position, double low, double high, OrthogonalEdgeRouter router) {
            Graph graph = edge.getGraph();
            DataMap groupMap = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
            DataMap nodeIdMap = graph.getDataMap(GroupingKeys.NODE_ID_KEY);
            DataMap parentIdMap = graph.getDataMap(GroupingKeys.PARENT_ID_KEY);
            // edges that start or end inside a group node may cross its border freely
            if(nodeIdMap != null && parentIdMap != null && groupMap != null && groupMap.getBool(this.node)) {
                Object groupId = nodeIdMap.get(this.node);
                Object sourceParent = parentIdMap.get(edge.source());
                Object targetParent = parentIdMap.get(edge.target());
                // Only the direct parent recorded in the PARENT_ID map is compared with the
                // group's id.
                if(sourceParent != null && sourceParent.equals(groupId) || targetParent != null && targetParent.equals(groupId)) {
                    return 0.0D;
                }
            }

            return this.node != edge.source() && this.node != edge.target()?(position >= this.left && position <= this.right && low <= this.bottom && high >= this.top?router.getNodeCrossingPenalty():0.0D):0.0D;
        }

        /**
         * Lets normalizeSweep close and reopen a split box at x while keeping its span.
         */
        OrthogonalEdgeRouter.Event createEvent(boolean open, double x) {
            return new OrthogonalEdgeRouter.Event(open, x, this.top, this.bottom, this);
        }

        public String toString() {
            return "NodeObject{node=" + this.node + '}';
        }
    }

    /**
     * Common base of the obstacles that events open and close.
     */
    abstract static class GraphicalObject {
        /**
         * Used by two phases. During normalizeSweep it holds the list index of the object's open
         * event and is reset to 0 on close. During crossingCost it holds the stamp of the last
         * query that met the object's close event.
         */
        int eventIndex;

        abstract double computeCrossing(Edge edge, double position, double low, double high, OrthogonalEdgeRouter router);

        abstract OrthogonalEdgeRouter.Event createEvent(boolean open, double x);
    }
}
