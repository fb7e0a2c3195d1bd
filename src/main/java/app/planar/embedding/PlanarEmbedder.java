/*
 * Drives a multi-step planar embedding of the graph held by a Graph2DView: the caller wires in the
 * view and the edge and node maps through setters, calls embed, and later calls finish to clean
 * the view up. embed computes a face structure, partitions and augments the graph, saturates
 * faces, inserts the outer edges one by one, picks first-in and first-out edges per node, commits
 * the embedding, routes the inner edges and can reroute edges that had no direction. While embed
 * runs, an EdgeFlagUpdater registered on the view keeps several edge maps in step with edge splits
 * and merges. Run times of three phases and two edge counts are kept in fields for the getters.
 */
package app.planar.embedding;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.planar.EdgeRouter;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.core.layout.planar.FaceStructure;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Marker;
import dalrarel.graph.util.Logger;
import dalrarel.core.util.Stopwatch;

/**
 * Computes a planar st-embedding of the graph.
 */
public class PlanarEmbedder implements Marker {
    /*
     *Graph information data structure
     */
    private Graph2DView info;
    /*
     *Edge directions and first in/out edges of the nodes
     */
    private EdgeTypeMap edgeFlags = null;
    /*
     *Edge flags used for face saturation
     */
    private EdgeMap partition = null;
    /*
     *Edge flags passed to the partitioner, the augmenter and the edge inserter
     */
    private EdgeMap stNodes = null;
    /*
     *Edge flags passed to the edge inserter
     */
    private EdgeMap markSet = null;
    /*
     *Edge flags kept up to date by the flag updater
     */
    private EdgeMap dummyEdges = null;
    /*
     *Edge filter used for face saturation
     */
    private NodeMap partitionOrder = null;
    /*
     *Edge flags kept up to date by the flag updater
     */
    private EdgeMap groups = null;
    // OTHER SETTINGS
    /*
     *Feature flag for edge rerouting (default: off)
     */
    private boolean rerouteEnabled = false;
    /*
     *Limit for reroute algorithms (-1: no limit)
     */
    private int rerouteLimit = -1;
    /*
     *Feature flag for randomizing layout process (default: off)
     */
    private boolean randomize = false;
    /*
     *Batch size of the augmenter
     */
    private int batchSize = 50;
    /*
     *Stopwatch for the run-time of the steps
     */
    private Stopwatch stopwatch = new Stopwatch();
    /*
     *Step 1 time (Augment)
     */
    private int timeStep1 = 0;
    /*
     *Step 2 time (insert and route edges)
     */
    private int timeStep2 = 0;
    /*
     *Step 3 time (reroute edges)
     */
    private int timeStep3 = 0;
    /*
     *Number of outer edges
     */
    private int outerEdgeCount = 0;
    /*
     *Number of inner edges
     */
    private int edgeCount = 0;
    /*
     *Enables the consistency checks
     */
    private boolean checksEnabled = false;
    // DEFAULT IMPLEMENTATION
    public PlanarEmbedder() {
    }

    /**
     * Must be called before embed; embed throws a RuntimeException when no view is set.
     */
    public void setInfo(Graph2DView param) {
        info = param;
    }

    public void setRerouteEnabled(boolean yes) {
        rerouteEnabled = yes;
    }

    /**
     * Passed unchanged to the router's reroute call; printSettings logs -1 as no bound.
     */
    public void setRerouteLimit(int max) {
        rerouteLimit = max;
    }

    public int getRerouteLimit() {
        return rerouteLimit;
    }

    /**
     * Forwarded to the augmenter when embed builds it.
     */
    public void setRandomize(boolean yes) {
        randomize = yes;
    }

    public boolean isRandomize() {
        return randomize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Used by embed as the augmenter's maximum number of iterations.
     */
    public void setBatchSize(int size) {
        batchSize = size;
    }

    /**
     * Needed before embed, which calls initialize on this map without a null test.
     */
    public void setEdgeFlags(EdgeTypeMap map) {
        edgeFlags = map;
    }

    /**
     * The same map is handed to the partitioner, the augmenter, the edge inserter and the flag
     * updater.
     */
    public void setStNodes(EdgeMap st) {
        stNodes = st;
    }

    /**
     * Used only by the face saturator.
     */
    public void setPartitionOrder(NodeMap part) {
        partitionOrder = part;
    }

    public void setPartition(EdgeMap type) {
        partition = type;
    }

    /**
     * Only bound into the flag updater during embed.
     */
    public void setDummyEdges(EdgeMap dummy) {
        dummyEdges = dummy;
    }

    /**
     * Only passed on to the edge inserter.
     */
    public void setMarkSet(EdgeMap mark) {
        markSet = mark;
    }

    /**
     * Only bound into the flag updater during embed.
     */
    public void setGroups(EdgeMap fst) {
        groups = fst;
    }

    /**
     * Stopwatch reading for the augmentation phase of the last embed, cast to int; stays 0 before
     * any embed with edges.
     */
    public int getTimeStep1() {
        return timeStep1;
    }

    /**
     * Covers everything from outer edge insertion through direction assignment, commit and routing
     * of inner edges.
     */
    public int getTimeStep2() {
        return timeStep2;
    }

    /**
     * Measured even when rerouting is off, in which case it covers only the flag test.
     */
    public int getTimeStep3() {
        return timeStep3;
    }

    /**
     * Size of the outer list before insertion empties it.
     */
    public int getOuterEdgeCount() {
        return outerEdgeCount;
    }

    /**
     * Number of inner edges handed to the router.
     */
    public int getEdgeCount() {
        return edgeCount;
    }

    /**
     * Runs the steps in a fixed order, each one depending on the state the previous one left in
     * the view and the maps.
     */
    public void embed() {
        //print some information
        printSettings();

        // This test runs after printSettings, so the settings are logged even when it throws.
        if (info == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
        }

        //initialize edge directions
        edgeFlags.initialize(
            info);

        //map to mark edge directions of a planar embedding
        EdgeMap edgeDirection = info.getGraph()
                                          .createEdgeMap();
        //flags inner (0) and outer edges
        DataMap flags = edgeFlags.getCircleFlags();

        // EMBED GRAPH
        //create embedding
        FaceStructure emb = new FaceStructure(info);
        // The embedding computed here is committed later, after all edges are inserted and
        // directed, or right away for an edgeless graph.
        emb.embed();
        //List of edges without direction
        EdgeList processed = new EdgeList();
        //add only edges without direction
        EdgeCursor ec = info.getGraph().edges();

        // Collects the edges whose direction is still 0 after initialize; this list is what
        // rerouting works on at the end.
        while (ec.ok()) {
            Edge act = ec.edge();

            if (edgeFlags.getDirection(
                    act) == 0) {
                processed.add(act);
            }

            ec.next();
        }

        // With no edges the embedding is committed at once and the first face of the view becomes
        // the outer face; none of the later steps run, and the timing and count fields keep their
        // earlier values.
        if (info.getGraph().edgeCount() == 0) {
            //graph without edges
            emb.commit();
            info.setOuterFace(info.faces()
                      .face());

            return;
        }

        // PARTITION GRAPH
        Partitioner partitioner = new Partitioner(info.getGraph(), flags, stNodes);
        partitioner.partition();

        //Augment graph
        stopwatch.start();

        // The randomize and batch options are set through the concrete type, while directions and
        // pinned edges go through PlanarAugmenter.
        PlanarAugmenter augmenter = new FaceSaturatingAugmenter();
        ((FaceSaturatingAugmenter) augmenter).setRandomized(randomize);
        ((FaceSaturatingAugmenter) augmenter).setMaxIterations(batchSize);
        augmenter.setEdgeDirections(edgeFlags);
        augmenter.setPinnedEdges(stNodes);
        augmenter.layout(info);

        // Step 1 time covers only the augmentation.
        timeStep1 = (int) stopwatch.getTime();

        // When checks are on, after augmentation every edge must have a direction and edgeFlags
        // must report an st-graph.
        checkPreconditions(true, true);
        //collect inner and outer edges
        EdgeList inner = new EdgeList();
        EdgeList outer = new EdgeList();
        EdgeCursor eec1 = augmenter.getGraph()
                                   .edges();

        // Sorts the augmented graph's edges by circle flag: 0 goes to inner, any other value to
        // outer.
        while (eec1.ok()) {
            Edge actt = eec1.edge();

            if (flags.getInt(
                    actt) == 0) {
                inner.add(actt);
            } else {
                outer.add(actt);
            }

            eec1.next();
        }

        //partition with inner and outer edges
        partitioner.rebuild(info, inner, outer);
        partitioner.reset();

        // EMBED GRAPH I
        //saturate faces
        FaceSaturator saturator = new FaceSaturator(partitionOrder,
                edgeFlags, partition);
        // Saturation runs only after the partition was rebuilt from the inner and outer lists.
        saturator.saturate(info);
        //mark all inserted edges and their reverse edges
        EdgeList inserted = augmenter.getInsertedEdges();
        EdgeCursor iec = inserted.edges();

        // Marks every edge the augmenter inserted, and its reverse, as true; assignDirections
        // skips marked edges when it chooses first-out and first-in edges.
        while (iec.ok()) {
            edgeDirection.setBool(iec.edge(), true);
            edgeDirection.setBool(info.getReverse(
                    iec.edge()), true);
            iec.next();
        }

        //keep the edge flag maps up to date when edges change
        EdgeFlagUpdater updater = new EdgeFlagUpdater(info, stNodes,
                dummyEdges, edgeDirection, partition, groups);
        // Registered before edge insertion so the maps follow any split or merge it causes; it is
        // removed as the last step of embed.
        info.addListener(updater);

        Node source = augmenter.getStartNode();
        Node sink = augmenter.getEndNode();

        //embed graph
        stopwatch.start();

        EdgeInserter inserter = new EdgeInserter(info, edgeFlags, sink, source);

        inserter.setStNodes(stNodes);
        inserter.setMarkSet(markSet);
        //remember number of outer edges
        outerEdgeCount = outer.size();

        //insert all outer edges
        while (!outer.isEmpty()) {
            //insert edge and update information (e.g. remove processed edge from outer)
            inserter.insert((Edge) outer.pop(), outer, inserted);
            //consistency check
            checkPreconditions(true, true);
        }

        //direct all edges
        assignDirections(inserted, edgeDirection, sink, source);
        //consistency check
        checkPreconditions(true, false);

        //finish the embedding
        emb.commit();
        // Runs after commit, so it resets directions on the committed embedding before the
        // saturation flags are cleared and edges are routed.
        initDirections(augmenter.getSourceEdgeCursor());
        //reset the saturation flags
        saturator.resetFlags(info);
        // ROUTE Edges
        EdgeRouter router = new EdgeRouter(info);
        // Only inner edges are routed here; outer edges were placed by the inserter.
        router.route(inner);

        checkPreconditions(false, false);
        //statistic data
        edgeCount = inner.size();

        // REROUTE EDGES
        timeStep2 = (int) stopwatch.getTime();
        stopwatch.start();

        // processed holds the edges that had direction 0 right after initialize, before
        // augmentation.
        if (rerouteEnabled) {
            //reroute edges without direction
            router.reroute(rerouteLimit, processed);
        }

        timeStep3 = (int) stopwatch.getTime();
        info.update();

        //dispose the edge direction map
        info.getGraph()
            .disposeEdgeMap(edgeDirection);

        //remove updater
        info.removeListener(updater);
    }

    /**
     * For each node, picks a first-out edge among direction-1 edges and a first-in edge among
     * direction-2 edges that are not marked in edgeDirection, then orients the circle edges and
     * clears all marks. If circleList is empty, only info.update runs.
     */
    private void assignDirections(EdgeList circleList,
        EdgeMap edgeDirection, Node sink, Node source) {
        Graph graph = info.getGraph();

        if (!circleList.isEmpty()) {
            //assign first-in/first-out edges
            Edge currentCircle;
            NodeCursor nc = graph.nodes();

            while (nc.ok()) {
                Node currNode = nc.node();

                //------------------------------------
                //find first out edge
                if ((currNode == sink) || (currNode == source)) {
                    currentCircle = edgeFlags.getNextEdge(currNode);
                } else {
                    //currNode is a real node
                    EdgeCursor ec = currNode.outEdges();

                    // Moves to the first direction-2 edge, then cyclically to the next direction-1
                    // edge, the start of a run of outgoing edges. Example: directions 1,2,2,1,1
                    // around a node stop the first scan at the second edge and the second scan at
                    // the fourth. A real node must have edges of both directions for these scans
                    // to end.
                    while (edgeFlags.getDirection(
                            ec.edge()) != 2) {
                        ec.next();
                    }

                    while (edgeFlags.getDirection(
                            ec.edge()) != 1) {
                        ec.cyclicNext();
                    }

                    currentCircle = ec.edge();
                }

                if (currentCircle != null) {
                    // Cleared first, so the node keeps no first out edge when every edge of the
                    // run is marked.
                    edgeFlags.setNextEdge(currNode, null);

                    EdgeCursor ec = currNode.outEdgesFrom(currentCircle);

                    // Walks the run of direction-1 edges from its start and takes the first
                    // unmarked one; the walk ends at an edge of another direction or after a full
                    // turn.
                    do {
                        Edge act2 = ec.edge();

                        if (edgeFlags.getDirection(
                                act2) == 1) {
                            //check direction 
                            if (!edgeDirection.getBool(
                                    act2)) {
                                //set first out edge
                                edgeFlags.setNextEdge(currNode, act2);

                                break;
                            } else {
                                ec.cyclicNext();
                            }
                        } else {
                            break;
                        }
                    } while (ec.edge() != currentCircle);
                }

                //------------------------------------
                //find first in edge
                if ((currNode == sink) || (currNode == source)) {
                    currentCircle = edgeFlags.getPreviousEdge(currNode);
                } else {
                    // Same scan with the two directions swapped: the start is the first
                    // direction-2 edge after a direction-1 edge.
                    EdgeCursor ec = currNode.outEdges();

                    while (edgeFlags.getDirection(
                            ec.edge()) != 1) {
                        ec.next();
                    }

                    while (edgeFlags.getDirection(
                            ec.edge()) != 2) {
                        ec.cyclicNext();
                    }

                    currentCircle = ec.edge();
                }

                if (currentCircle != null) {
                    // Cleared first, so the node keeps no first in edge when every edge of the run
                    // is marked.
                    edgeFlags.setPreviousEdge(currNode, null);

                    EdgeCursor ec = currNode.outEdgesFrom(currentCircle);

                    do {
                        Edge act2 = ec.edge();

                        if (edgeFlags.getDirection(
                                act2) == 2) {
                            //check direction 
                            if (!edgeDirection.getBool(
                                    act2)) {
                                //set first in edge
                                edgeFlags.setPreviousEdge(currNode, act2);

                                break;
                            } else {
                                ec.cyclicNext();
                            }
                        } else {
                            break;
                        }
                    } while (ec.edge() != currentCircle);
                }

                //------------------------------------
                nc.next();
            }

            //------------------------------------
            //direct all edges of the circle
            info.orientEdges(circleList);

            // Clears every mark, so inserted edges are no longer flagged after this point.
            EdgeCursor ec = graph.edges();

            while (ec.ok()) {
                edgeDirection.setBool(ec.edge(), false);
                ec.next();
            }
        }

        //------------------------------------
        info.update();
    }

    /**
     * Sets each circle edge from the cursor, and its child edges with their reverses, to direction
     * 0, then for every node replaces the stored first-in and first-out edges with the first
     * direction-2 and direction-1 edge found cyclically from the stored one.
     */
    private void initDirections(EdgeCursor initCircleEdges) {
        //reset the direction of all circle edges
        while (initCircleEdges.ok()) {
            Edge act = initCircleEdges.edge();
            edgeFlags.setDirection(act, 0);

            //reset the direction of all edges below the circle edge
            EdgeCursor ec2 = info.getChildEdges(act);

            while (ec2.ok()) {
                edgeFlags.setDirection(ec2.edge(), 0);
                edgeFlags.setDirection(
                    info.getReverse(ec2.edge()), 0);
                ec2.next();
            }

            initCircleEdges.next();
        }

        NodeCursor rncc = info.getGraph()
                              .nodes();

        while (rncc.ok()) {
            Node rnode = rncc.node();

            //find first in
            Edge edg = edgeFlags.getPreviousEdge(rnode);
            Edge fin = null;

            // With no stored previous edge, fin stays null and the node ends with no first in
            // edge.
            if (edg != null) {
                EdgeCursor ecc = rnode.outEdgesFrom(edg);

                // Stops at the first direction-2 edge or after one full turn. Example: a stored
                // edge now at direction 0 followed by a direction-2 edge makes that second edge
                // the first in edge; with no direction-2 edge the result is null.
                do {
                    Edge tmpe = ecc.edge();

                    if (edgeFlags.getDirection(tmpe) == 2) {
                        fin = tmpe;
                    }

                    ecc.cyclicNext();
                } while ((ecc.edge() != edg) && (fin == null));
            }

            edgeFlags.setPreviousEdge(rnode, fin);

            //find first out
            Edge edg2 = edgeFlags.getNextEdge(rnode);
            Edge fout = null;

            // Same search for the first out edge, looking for direction 1 from the stored next
            // edge.
            if (edg2 != null) {
                EdgeCursor ecc2 = rnode.outEdgesFrom(edg2);

                do {
                    Edge tmpe2 = ecc2.edge();

                    if (edgeFlags.getDirection(tmpe2) == 1) {
                        fout = tmpe2;
                    }

                    ecc2.cyclicNext();
                } while ((ecc2.edge() != edg2) && (fout == null));
            }

            edgeFlags.setNextEdge(rnode, fout);

            rncc.next();
        }
    }

    /**
     * Meant to follow embed; clean-up runs before the view is reset.
     */
    public void finish() {
        info.cleanUp();
        info.reset();
    }

    // ERROR HANDLING
    protected void checkPreconditions(boolean checkDirection, boolean checkSt) {
        // While checksEnabled is false every check below is skipped.
        if (!checksEnabled) {
            return;
        }

        if (!info.isPlanar()) {
            throw new RuntimeException("Not Planar!");
        }

        if (!info.hasOuterFace()) {
            throw new RuntimeException("Outer Face not set !");
        }

        if (checkDirection) {
            checkEdgeDirections();
        }

        // The st test runs last, after planarity, the outer face and, when asked, edge directions.
        if (checkSt && !edgeFlags.isStGraph()) {
            throw new RuntimeException("Not an st graph !");
        }
    }

    /**
     * Throws on the first edge that still has direction 0, naming that edge in the message.
     */
    protected void checkEdgeDirections() {
        EdgeCursor ecc = info.getGraph()
                             .edges();

        while (ecc.ok()) {
            Edge act = ecc.edge();

            if (edgeFlags.getDirection(
                    act) == 0) {
                throw new RuntimeException("Edge has no direction (" + act +
                    ") !");
            }

            ecc.next();
        }
    }

    // DEBUG OUTPUT
    private void printResults() {
        Logger.log(this, 0,
            "  result is planar? " + info.isPlanar());
        Logger.log(this, 0,
            "Outer face: " + info.getOuterFace());
        Logger.log(this, 0,
            "**********************************");
        Logger.log(this, 0,
            "***** PLANAR EMBEDDING DONE! *****");
        Logger.log(this, 0,
            "**********************************\n");
    }

    /**
     * Banners go out at log level 0 and the settings at level 3.
     */
    private void printSettings() {
        Logger.log(this, 0,
            "***************************************");
        Logger.log(this, 0,
            "********   PLANAR EMBEDDING    ********");
        Logger.log(this, 0,
            "***************************************");
        Logger.log(this, 3, "\nSETTINGS:");
        Logger.log(this, 3,
            "  edge rerouting enabled    : " + rerouteEnabled);

        // -1 is the value that stands for an unbounded number of reroute iterations.
        if (rerouteLimit == -1) {
            Logger.log(this, 3, "  no reroute iterations bound");
        } else {
            Logger.log(this, 3,
                "  reroute iterations        : " + rerouteLimit);
        }

        Logger.log(this, 3,
            "  allow randomization       : " + randomize + "\n");
    }

    private void printEdgeDirections() {
        Logger.debug(0, "*** SHOWING EDGE DIRECTIONS ***");

        EdgeCursor ac2 = info.getGraph()
                             .edges();

        while (ac2.ok()) {
            Logger.debug(0,
                " Edge: " + ac2.edge() + " direction: " +
                edgeFlags.getDirection(ac2.edge()));
            ac2.next();
        }
    }

    /**
     * Logs every face, the outer face, each node's edge cycle with its stored first in and first
     * out edges, and finally all edge directions.
     */
    protected void printDebugInfo() {
        Logger.debug(0,
            "\n******************* DEBUG INFORMATION *******************");
        Logger.debug(0, "SHOWING FACES");

        FaceCursor fc = info.faces();

        while (fc.ok()) {
            Logger.debug(0,
                "  Face: " + fc.face());
            fc.next();
        }

        Logger.debug(0,
            "  outer face: " + info.getOuterFace());

        NodeCursor nc2 = info.getGraph()
                             .nodes();

        Logger.debug(0,
            "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");

        while (nc2.ok()) {
            Node n = nc2.node();
            Logger.debug(0,
                "  currentNode: " + n);

            EdgeCursor ec3 = n.outEdges();

            while (ec3.ok()) {
                Logger.debug(0,
                    "    outedge: " + ec3.edge());
                ec3.next();
            }

            Logger.debug(0,
                "  first in : " + edgeFlags.getPreviousEdge(n));
            Logger.debug(0,
                "  first out: " + edgeFlags.getNextEdge(n));
            nc2.next();
        }

        Logger.debug(0, "EDGE DIRECTIONS");
        printEdgeDirections();
        Logger.debug(0,
            "**********************************************************");
    }
}
