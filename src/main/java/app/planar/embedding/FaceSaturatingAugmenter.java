/*
 * Runs a planarization-based orthogonal layout on a view's graph and saturates the result toward
 * an st-graph, using an external edge-direction map in which 0 marks an unoriented edge and 1 and
 * 2 are swapped on an edge's mirror. layout drives the whole pass: it planarizes along a node
 * order, optionally orients unoriented edges by that order, and inserts sweep edges between
 * consecutive queue nodes. It then orders each node's out-edges from the left and right bend lists
 * and records previous/next edge marks in the direction map. The getters for inserted edges and
 * end nodes work only after layout has set the ready flag, and setEdgeDirections must be called
 * before layout on a non-empty graph.
 */
package app.planar.embedding;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.Graph;
import dalrarel.graph.util.DataMapAdapter;
import dalrarel.graph.util.EdgeMapAdapter;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.OrthogonalLayouter;
import dalrarel.layout.orthogonal.Planarization;
import dalrarel.layout.orthogonal.Planarizer;

/** 
 * Extends {@link OrthogonalLayouter} so that the planarized graph
 * is augmented with sweep edges and becomes an st-graph.
 */
public class FaceSaturatingAugmenter extends OrthogonalLayouter implements PlanarAugmenter {

    // when set, sweep edges are only inserted where they do not run
    // against the direction of existing edges
    private boolean filterInversions = true;

    /**
     * Sweep edges created by insertSweepEdges, each given direction 1; the list is created once in
     * the constructor.
     */
    private EdgeList insertedEdges;
    /**
     * Edges that carried direction 0 when collectSourceEdges ran; it stays null until then, and
     * getSourceEdgeCursor then returns null.
     */
    private EdgeList sourceEdges;
    /**
     * Initialised false here, but the constructor switches it on; when true, layout ends with
     * checkSourcesAndSinks.
     */
    private boolean verifyInvariants = false;
    /**
     * When true, which is the constructor default, layout orients every direction-0 edge by node
     * order before sweep edges are inserted; when false, such edges keep direction 0 through
     * routing.
     */
    private boolean markSources = false;

    /**
     * Shared direction map: the edgeTypes adapter reads it, and collectSourceEdges,
     * insertSweepEdges, unhideEdges and routeEdges write it, so callers see the final directions
     * after layout.
     */
    private EdgeTypeMap edgeDirections = null;
    /**
     * Rebuilt on each layout as a live view of edgeDirections, so later direction changes show
     * through to the planarizer and to routeEdges.
     */
    private DataMap edgeTypes;
    /**
     * Read on every cost lookup, so replacing it through setPinnedEdges also changes the costs;
     * layout hands the current map to the planarizer again.
     */
    protected DataMap pinnedEdges = null;

    public FaceSaturatingAugmenter() {
        super();

        insertedEdges = new EdgeList();

        setVerifyInvariants(true);

        setMarkSources(true);

        // by default no edge is pinned
        pinnedEdges = new DataMapAdapter() {
            // The default map answers false for every key, so no edge is pinned until
            // setPinnedEdges replaces it.
            public boolean getBool(Object key) {
                return false;
            }
        };

        // pinned edges get a high cost
        costModel = new EdgeMapAdapter() {
            public int getInt(Object key) {
                // A pinned edge weighs as much as 1000 ordinary edges in the cost model given to
                // the Planarization; every other edge costs 1.
                return pinnedEdges.getBool(key) ? 1000 : 1;
            }
        };

        // The planarizer gets the default pinned map here; layout passes the current map again, so
        // a later setPinnedEdges still reaches it.
        planarizer = new Planarizer();
        ((Planarizer) planarizer).setPinnedEdges(pinnedEdges);
    }

    public void setVerifyInvariants(boolean verify) {
        verifyInvariants = verify;
    }

    public boolean isVerifyInvariants() {
        return verifyInvariants;
    }

    public void setMarkSources(boolean markSources) {
        this.markSources = markSources;

    }

    public boolean isMarkSources() {
        return markSources;
    }

    /**
     * Throws until layout has finished; on an empty graph the list stays empty.
     */
    public EdgeList getInsertedEdges() {
        if (ready)
            return insertedEdges;
        else
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");

    }

    /**
     * Same ready guard as getInsertedEdges.
     */
    public Node getStartNode() {
        if (ready)
            return startNode;
        else
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }

    public Node getEndNode() {
        if (ready)
            return endNode;
        else
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }


    public Graph getGraph() {
        return graph;
    }

    /**
     * Returns null unless a layout with markSources on has run collectSourceEdges.
     */
    public EdgeCursor getSourceEdgeCursor() {
        if (sourceEdges != null)
            return sourceEdges.edges();
        else
            return null;
    }

    public void setEdgeDirections(EdgeTypeMap edgeDirectionMap) {
        edgeDirections = edgeDirectionMap;
    }

    public void setPinnedEdges(EdgeMap pinnedEdges) {
        this.pinnedEdges = pinnedEdges;
    }

    public void layout(Graph2DView view) {

        context = view;
        graph = view.getGraph();

        // A graph with no nodes or no edges needs no planarization: it is marked ready with an
        // empty hidden-edge list and returns before afterLayout is called.
        if (graph.nodeCount() == 0 || graph.edgeCount() == 0) {
            hiddenEdges = new EdgeList();
            ready = true;
            return;
        }

        //create type map
        edgeTypes = new DataMapAdapter() {
            // Delegates to edgeDirections on every call, so it fails with a null reference if
            // setEdgeDirections was never called.
            public int getInt(Object edge) {
                return edgeDirections.getDirection((Edge) edge);
            }
        };

        // Resets the inherited first edge and source node so that routeEdges can pick a fresh
        // firstEdge at the source node for this run.
        firstEdge = null;
        sourceNode = null;
        planarizer.setGraph(graph);
        ((Planarizer) planarizer).setEdgeTypes(edgeTypes);

        planarizer.setRandomized(isRandomized());

        ((Planarizer) planarizer).setPinnedEdges(pinnedEdges);

        // nodeOrder is indexed by node index; checkSourcesAndSinks later treats its values as
        // positions from 1 to nodeCount.
        int[] nodeOrder = new int[graph.nodeCount()];
        Planarization planarization = new Planarization(graph, costModel);
        NodeQueue nodeQueue = createPlanarization(nodeOrder, planarization);

        planarization.planarize(nodeQueue, nodeOrder);

        // edges hidden by the planarization
        hiddenEdges = planarization.getHiddenEdges();

        // temporarily store leftmost & rightmost bending edge for each node
        NodeMap leftIn = graph.createNodeMap();
        NodeMap rightIn = graph.createNodeMap();
        partitionIncidentEdges(leftIn, rightIn, nodeQueue);

        // Runs before routeEdges, which reads edge types through the adapter, so edges that had
        // direction 0 count there as 1 or 2.
        if (markSources) {
            collectSourceEdges(nodeOrder);
        }
        // Sweep edges saturate the graph into an st-graph; checkSourcesAndSinks depends on them.
        insertSweepEdges(leftIn, rightIn, nodeQueue, nodeOrder);

        routeEdges(new EdgeList(planarization.getLeftEdges().iterator()),
                new EdgeList(planarization.getRightEdges().iterator()),
                leftIn, rightIn, nodeOrder);

        graph.disposeNodeMap(leftIn);
        graph.disposeNodeMap(rightIn);

        // init grid embedding algorithm
        view.calcFaces();
        // firstEdge was chosen in routeEdges as the first edge added at sourceNode, so the face it
        // lies on becomes the outer face.
        view.setOuterFace(view.getFace(firstEdge));

        if (verifyInvariants) {
            checkSourcesAndSinks(nodeOrder);
        }

        // afterLayout runs with ready already true, so the guarded getters work inside it.
        ready = true;
        afterLayout();
    }

    /**
     * Creates a reverse edge for each edge and gives it the swapped direction: 1 becomes 2, 2
     * becomes 1, and 0 stays 0; any other value leaves the mirror unset.
     */
    protected void unhideEdges() {

        // copy each edge's direction to its mirror edge, reversed
        EdgeCursor ec = (new EdgeList(graph.edges())).edges();
        // The list is built before any mirror is created, so the set of edges visited is fixed
        // when the loop starts.
        for (; ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge mirror = context.createReverseEdge(e);
            switch (edgeDirections.getDirection(e)) {
                case 0:
                    edgeDirections.setDirection(mirror, 0);
                    break;
                case 1:
                    edgeDirections.setDirection(mirror, 2);
                    break;
                case 2:
                    edgeDirections.setDirection(mirror, 1);
                    break;
            }
        }
    }

    @Override
    protected void routeEdges(EdgeList leftBend, EdgeList rightBend, NodeMap leftIn, NodeMap rightIn, int[] nodeOrder) {
        // temporarily store leftmost & rightmost bending edge for each node
        NodeMap leftOut = graph.createNodeMap();
        NodeMap rightOut = graph.createNodeMap();

        // leftOut and rightOut end up holding per-node edge lists taken from the planarization's
        // left and right edges, which the loop below casts and sorts.
        indexEdgeEnds(leftBend, leftOut);
        indexEdgeEnds(rightBend, rightOut);

        // Mirrors are created, with swapped directions, before the loop below looks up reverse
        // edges through context.getReverse.
        unhideEdges();

        // Both sorters compare bends by nodeOrder; the node they sort around is set on each
        // iteration.
        leftSorter.setIndices(nodeOrder);
        rightSorter.setIndices(nodeOrder);

        // For each node v, builds an edge list in the order leftIn entry, sorted left bends,
        // rightIn entry, sorted right bends. Each edge is turned so that v is its source, and v's
        // out-edges are then sorted to match that list.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            EdgeList edgeList = new EdgeList();

            Edge prevEdge = null;
            Edge nextEdge = null;

            // set once the previous edge has been taken from the right bends
            boolean found = false;

            // sort the bends at v
            EdgeList[] array = new EdgeList[2];
            array[0] = (EdgeList) leftOut.get(v);
            if (array[0] != null) {
                leftSorter.setNode(v);
                array[0].sort(leftSorter);
            }
            array[1] = (EdgeList) rightOut.get(v);
            if (array[1] != null) {
                rightSorter.setNode(v);
                array[1].sort(rightSorter);
            }

            // add the node's entry from leftIn
            Edge dummy = (Edge) leftIn.get(v);
            // The leftIn edge becomes v's previous edge whenever its type is 1, whichever end of
            // it v is.
            if (dummy != null) {
                if (dummy.source() == v)
                    edgeList.add(dummy);
                else
                    edgeList.add(context.getReverse(dummy));
                if (edgeTypes.getInt(dummy) == 1) {
                    prevEdge = dummy;
                }
            }
            // add the sorted left bends
            if (null != array[0]) {
                EdgeCursor ec2 = array[0].edges();
                for (; ec2.ok(); ec2.next()) {
                    dummy = ec2.edge();

                    if (dummy.source() == v) {
                        edgeList.add(dummy);
                    } else {
                        edgeList.add(context.getReverse(dummy));
                    }

                    // Only left bends, the rightIn entry and right bends can set firstEdge; the
                    // leftIn entry is never chosen.
                    if (v == sourceNode && firstEdge == null)
                        firstEdge = (Edge) edgeList.last();

                    // Among left bends, the first type-1 edge entering v becomes prevEdge only if
                    // the leftIn entry did not set it, and the first type-1 edge leaving v becomes
                    // nextEdge.
                    if (edgeTypes.getInt(dummy) == 1) {
                        if (v == dummy.target() && prevEdge == null) {
                            prevEdge = dummy;
                        }
                        if (v == dummy.source() && nextEdge == null) {
                            nextEdge = dummy;
                        }
                    }
                }
            }

            // add the node's entry from rightIn
            dummy = (Edge) rightIn.get(v);
            if (dummy != null) {
                if (dummy.source() == v) {
                    edgeList.add(dummy);
                    if (edgeTypes.getInt(dummy) == 1 && nextEdge == null) {
                        nextEdge = dummy;
                    }

                } else {
                    edgeList.add(context.getReverse(dummy));

                    // A type-2 edge entering v runs out of v when reversed, so its mirror, which
                    // unhideEdges gave direction 1, becomes nextEdge.
                    if (edgeTypes.getInt(dummy) == 2 && nextEdge == null) {
                        nextEdge = context.getReverse(dummy);
                    }
                }
                if (v == sourceNode && firstEdge == null)
                    firstEdge = (Edge) edgeList.last();
            }

            // add the sorted right bends
            if (null != array[1]) {
                for (EdgeCursor ec2 = array[1].edges(); ec2.ok(); ec2.next()) {
                    dummy = ec2.edge();

                    if (dummy.source() == v)
                        edgeList.add(dummy);
                    else
                        edgeList.add(context.getReverse(dummy));

                    if (v == sourceNode && firstEdge == null)
                        firstEdge = (Edge) edgeList.last();

                    if (edgeTypes.getInt(dummy) == 1) {
                        if (nextEdge == null && v == dummy.source()) {
                            nextEdge = dummy;
                        }
                        // The first type-1 edge entering v among the right bends replaces any
                        // prevEdge found earlier; found stops later right bends from replacing it
                        // again.
                        if (v == dummy.target() && !found) {
                            prevEdge = dummy;
                            found = true;
                        }
                    }
                }
            }

            // store previous/next edge of v
            if (null != prevEdge) {
                // The stored previous edge is the reverse of the chosen edge.
                prevEdge = context.getReverse(prevEdge);
            }

            edgeDirections.setPreviousEdge(v, prevEdge);
            edgeDirections.setNextEdge(v, nextEdge);

            // v's out-edges end up in the order of edgeList.
            edgeSorter.setEdgeList(edgeList);
            v.sortOutEdges(edgeSorter);
        }

        graph.disposeNodeMap(leftOut);
        graph.disposeNodeMap(rightOut);
    }


    private void insertSweepEdges(NodeMap leftIn, NodeMap rightIn, NodeQueue nodeQueue, int[] nodeOrder) {

        // insert arcs for 'sweep' path
        boolean[] in = new boolean[graph.nodeCount()];
        boolean[] out = new boolean[graph.nodeCount()];

        // Without filtering, every node qualifies on both sides.
        for (int i = 0; i < graph.nodeCount(); ++i) {
            in[i] = true;
            out[i] = true;
        }

        //if filterInversions is set, nodes are filtered
        //to avoid inserting edges against direction of existing edges.
        if (filterInversions) {
            // After this pass, in[i] stays true only if no edge reaches node i from an earlier
            // node in nodeOrder, and out[i] stays true only if no edge leaves node i toward a
            // later one.
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                // Edges between nodes of equal order fall into the else branch, so their source
                // loses in and their target loses out.
                if (nodeOrder[edge.source().index()] < nodeOrder[edge.target().index()]) {
                    in[edge.target().index()] = false;
                    out[edge.source().index()] = false;
                } else {
                    in[edge.source().index()] = false;
                    out[edge.target().index()] = false;
                }
            }
        }

        // Walks consecutive pairs of the queue; the queue is non-empty here because layout returns
        // early on an empty graph.
        NodeCursor nc = nodeQueue.nodes();
        Node pre = nc.node();
        nc.next();
        while (nc.ok()) {
            Node v = nc.node();

            // Example: queue a, b, c with orders 1, 2, 3 and one edge a->c makes out[a] and in[c]
            // false. Pair (a,b) gets an edge because in[b] is true, and pair (b,c) because out[b]
            // is true, each only if that node has no leftIn entry yet.
            if (null == leftIn.get(v) && (out[pre.index()] || in[v.index()])) {
                Edge k = graph.createEdge(pre, v);
                context.addEdge(k);
                // The new edge becomes v's leftIn entry and pre's rightIn entry, replacing pre's
                // earlier rightIn edge, so routing places it between the bend lists.
                leftIn.set(v, k);
                rightIn.set(pre, k);
                edgeDirections.setDirection(k, 1);
                insertedEdges.add(k);
            }
            pre = v;
            nc.next();
        }
    }

    /**
     * nodeOrder is read as 1-based: only the node at position 1 may lack incoming edges, and only
     * the node at position nodeCount may lack outgoing ones. Any other node without them throws,
     * and a one-node graph is skipped.
     */
    public void checkSourcesAndSinks(int[] nodeOrder) {
        int numNodes = graph.nodeCount();
        NodeCursor nodes = graph.nodes();
        if (nodes.size() == 1)
            return;

        for (; nodes.ok(); nodes.next()) {
            Node node = nodes.node();
            if (nodeOrder[node.index()] != 1 && node.inDegree() == 0) {
                throw new RuntimeException("Node " + node + " is an invalid source!");
            }
            if (nodeOrder[node.index()] != numNodes && node.outDegree() == 0) {
                throw new RuntimeException("Node " + node + " is an invalid sink!");
            }
        }
    }

    /**
     * Rebuilds sourceEdges on each call. Example: a direction-0 edge u->w with order(u)=2 and
     * order(w)=5 gets direction 1; with order(u)=5 it gets 2, and equal orders also give 2.
     */
    private void collectSourceEdges(int[] nodeOrder) {
        sourceEdges = new EdgeList();
        for (EdgeCursor ec1 = graph.edges(); ec1.ok(); ec1.next()) {
            Edge e = (Edge) ec1.edge();
            if (edgeDirections.getDirection(e) == 0) {
                sourceEdges.add(e);
                if (nodeOrder[e.source().index()] < nodeOrder[e.target().index()]) {
                    edgeDirections.setDirection(e, 1);
                } else {
                    edgeDirections.setDirection(e, 2);
                }


            }
        }
    }

 

    /**
     * Empty hook, called at the end of layout after ready is set; the empty-graph path returns
     * before reaching it.
     */
    public void afterLayout() {

    }
}
