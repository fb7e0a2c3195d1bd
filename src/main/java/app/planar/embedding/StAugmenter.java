/*
 * Turns an embedded planar graph with an edge-direction map into an st-graph by inserting directed
 * edges inside faces. augment first rejects disconnected graphs, then classifies every face by the
 * signed count of its large and small corners and makes the face whose sum is +2 the outer face.
 * Faces are then saturated from a work chain: each face is split on an LSS corner pattern and both
 * halves are pushed back. The outer face is then joined on LSL patterns, the global source and
 * sink are chosen from edge directions, and the st-graph, planarity and terminal invariants are
 * checked. Inserted edges get direction 1, their reverses get 2, and the previous/next edge marks
 * of the joined nodes are updated so that later corner tests see the new edges.
 */
package app.planar.embedding;

import java.util.Vector;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.graph.util.Logger;
import dalrarel.graphalgo.BccComputer;
import dalrarel.layout.orthogonal.Face;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * Augments an embedded planar graph with edges so that it becomes an st-graph.
 */
public class StAugmenter {

    /**
     * Corner and node status codes; the _ALT names carry the same values as the plain ones, so the
     * two sets compare equal.
     */
    public final static int STATUS_SOURCE = 0;
    public final static int STATUS_INTERNAL = 1;
    public final static int STATUS_SINK = 2;
    public final static int STATUS_INTERNAL_ALT = 1;
    public final static int STATUS_SOURCE_ALT = 0;
    public final static int STATUS_SINK_ALT = 2;
    /**
     * Set by augmentOuterFace and then overwritten by assignGlobalTerminals whenever a node
     * qualifies.
     */
    private Node globalSource = null;
    private Node globalSink = null;
    private Graph graph;
    private Graph2DView view;
    /**
     * Every edge inserted by saturateFace and augmentOuterFace, in insertion order; reverses are
     * not added.
     */
    private EdgeList augmentingEdges;
    private EdgeTypeMap edgeDirections;
    /**
     * Guards the getters; augment sets it before checkInvariants, so it stays true even if the
     * checks throw.
     */
    private boolean augmented;

    public StAugmenter(final Graph2DView view, EdgeTypeMap edgeDirections) {
        this.edgeDirections = edgeDirections;
        this.view = view;
        this.graph = view.getGraph();
        augmentingEdges = new EdgeList();
        augmented = false;
    }

    /**
     * Throws until augment has run.
     */
    public EdgeList getAugmentedEdges() {
        if (augmented) {
            return augmentingEdges;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    public Node getGlobalSource() {
        if (augmented) {
            return globalSource;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    public Node getGlobalSink() {
        if (augmented) {
            return globalSink;
        } else {
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
        }
    }

    public void augment() {
        Chain chain = new Chain();
        Logger.log(this, 0, "STARTING ST-AUGMENTATION");
        // Only connected graphs are handled; anything else throws before any edge is inserted.
        if (!BccComputer.isConnected(graph)) {
            throw new RuntimeException("graph is not connected: cannot handle this yet!");
        }
        else {
            // classifyFaces runs before the chain is filled, so the outer face passed to
            // saturateFace is the one whose corner sum is +2.
            classifyFaces();
            for (FaceCursor fc = view.faces(); fc.ok(); fc.next())
                chain.add(fc.face());
            // The outer face is re-read on every round, because saturating it can move the outer
            // face to one of its halves.
            while (!chain.isEmpty())
                saturateFace(chain, view.getOuterFace());
        }
        augmentOuterFace();
        assignGlobalTerminals();

        augmented = true;
        checkInvariants();
    }

    private void augmentOuterFace() {
        EdgeList firstEdges = new EdgeList();
        EdgeList secondEdges = new EdgeList();
        EdgeList reverseEdges = new EdgeList();

        Logger.log(this, 0, "AUGMENTING OUTER FACE");

        // Each round rescans the current outer face, because every insertion splits it and moves
        // the outer face to one side of the new edge.
        boolean flag = true;
        while (flag == true) {
            Edge inedge, outedge;
            Node currentNode;

            // corner nodes and their incoming edges, in the order of the outer face
            Vector nodeVector = new Vector();
            Vector edgeVector = new Vector();
            String lSymbolSequence = "";
            // node status map
            NodeMap nodestatus = graph.createNodeMap();

            // ring of edges
            Face face = view.getOuterFace();
            EdgeCursor ec = face.edges();

            // The walk starts at the face's first edge and stops once the next edge wraps round to
            // it; each step looks at the node between an edge and the edge after it.
            Edge firstEdge = ec.edge();
            while (ec.ok()) {
                inedge = ec.edge();
                currentNode = inedge.target();
                int dirInedge = edgeDirections.getDirection(inedge);
                ec.cyclicNext();
                outedge = ec.edge();
                int dirOutedge = edgeDirections.getDirection(outedge);

                Logger.log(this, 1, "currentNode: " + currentNode);
                Logger.log(this, 1, "  inedge: " + inedge + " direction: " + dirInedge);
                Logger.log(this, 1, "  outedge: " + outedge + "  direction: " + dirOutedge);

                // if the edge directions differ, the node is a corner of the face
                if (dirInedge != dirOutedge) {
                    // mark the corners as large or small
                    if (dirInedge == 1)
                    {
                        // After a direction-1 in-edge, the corner is large when the out-edge is
                        // its source's next-edge mark; otherwise it is small.
                        if (outedge == edgeDirections.getNextEdge(outedge.source())) { // current corner is large

                            lSymbolSequence = lSymbolSequence.concat("L");
                            Logger.log(this, 2, "  1.1 angle is large");
                        } else {
                            lSymbolSequence = lSymbolSequence.concat("S");
                            Logger.log(this, 2, "  1.2 angle is small");
                        }
                    } else
                    {
                        // After an in-edge of any other direction, the corner is large when the
                        // out-edge is its source's previous-edge mark.
                        if (outedge == edgeDirections.getPreviousEdge(outedge.source())) {// current corner is large

                            lSymbolSequence = lSymbolSequence.concat("L");
                            Logger.log(this, 2, "  2.1 angle is large");
                        } else {
                            lSymbolSequence = lSymbolSequence.concat("S");
                            Logger.log(this, 2, "  2.2 angle is small");
                        }
                    }

                    // check node type
                    int outgoing = 0;
                    int incoming = 0;

                    // Only out-edges are scanned, and their direction alone decides the count: 1
                    // counts as outgoing, 2 as incoming, and 0 is ignored.
                    EdgeCursor checkEc = currentNode.outEdges();
                    while (checkEc.ok()) {
                        int edgeDirection = edgeDirections.getDirection(checkEc.edge());
                        if (edgeDirection == 1)
                            outgoing++;
                        else if (edgeDirection == 2)
                            incoming++;

                        checkEc.next();
                    }

                    // compute node status and save it in the node map
                    if ((outgoing == 0) && (incoming > 0)) {
                        Logger.log(this, 0, currentNode + " is SINK");
                        nodestatus.setInt(currentNode, STATUS_SINK);
                    } else if ((outgoing > 0) && (incoming == 0)) {
                        Logger.log(this, 0, currentNode + " is SOURCE");
                        nodestatus.setInt(currentNode, STATUS_SOURCE);
                    } else {
                        Logger.log(this, 0, currentNode + " is INTERNAL NODE");
                        nodestatus.setInt(currentNode, STATUS_INTERNAL);
                    }
                    nodeVector.addElement(currentNode);
                    edgeVector.addElement(inedge);
                } else {
                    Logger.log(this, 0, currentNode + " is an INTERNAL NODE");
                }

                // if next edge is first edge, then stop processing
                if (outedge == firstEdge)
                    break;
            }

            // copy first two entries to the end for easy lookup
            nodeVector.addElement(nodeVector.elementAt(0));
            edgeVector.addElement(edgeVector.elementAt(0));

            nodeVector.addElement(nodeVector.elementAt(1));
            edgeVector.addElement(edgeVector.elementAt(1));

            // The symbol string also gets its first two letters appended, so a pattern that wraps
            // past the end is found at an index whose +2 entry exists in the vectors. Example:
            // LSLS becomes LSLSLS, and LSL is found at 0, joining corners 0 and 2.
            lSymbolSequence = lSymbolSequence.concat(lSymbolSequence.substring(0, 2));
            Logger.log(this, 0, "*** lSymbolSequence: " + lSymbolSequence);

            // look for 'LSL' in 'lSymbolSequence'
            int startindex = lSymbolSequence.indexOf("LSL");
            // With no LSL left the ring is finished: the directions of all edges inserted in this
            // call are written again, the view is refreshed and the status map is disposed.
            if (startindex == -1) {
                // no 'LSL' found --> stop processing this ring
                EdgeCursor cursorFirst = firstEdges.edges();
                for (; cursorFirst.ok(); cursorFirst.next())
                    edgeDirections.setDirection(cursorFirst.edge(), 1);

                EdgeCursor cursorSecond = secondEdges.edges();
                for (; cursorSecond.ok(); cursorSecond.next())
                    edgeDirections.setDirection(cursorSecond.edge(), 1);

                EdgeCursor cursorReverse = reverseEdges.edges();
                for (; cursorReverse.ok(); cursorReverse.next())
                    edgeDirections.setDirection(cursorReverse.edge(), 2);

                view.update();
                graph.disposeNodeMap(nodestatus);
                break;
            } else {
                Logger.log(this, 0, "startindex: " + startindex);

                // retrieve nodes and edges for the potential augmenting edge
                Node sNode01 = (Node) nodeVector.elementAt(startindex);
                Node sNode02 = (Node) nodeVector.elementAt(startindex + 2);

                Edge sEdge01 = (Edge) edgeVector.elementAt(startindex);
                Edge sEdge02 = (Edge) edgeVector.elementAt(startindex + 2);

                // connect sNode01 with sNode02
                // depending on state of startNode
                Edge insertedEdge;
                // A SOURCE corner at sNode01 gets an edge from sNode01 to sNode02 and makes
                // sNode01 the global source; otherwise the edge runs from sNode02 into sNode01,
                // which becomes the global sink.
                if (nodestatus.getInt(sNode01) == STATUS_SOURCE) {
                    insertedEdge = graph.createEdge(sNode01, sNode02);
                    view.addEdge(insertedEdge);
                    view.splitFace(view.getOuterFace(), insertedEdge, sEdge01, sEdge02);
                    edgeDirections.setDirection(insertedEdge, 1);
                    edgeDirections.setDirection(view.getReverse(insertedEdge), 2);
                    // The outer face moves to the face on the inserted edge's side, so the next
                    // round scans the new outer ring.
                    view.setOuterFace(view.getFace(insertedEdge));

                    // sNode01's large corner is a source corner, whose mark is its previous edge
                    // (as in saturateFace)
                    edgeDirections.setPreviousEdge(sNode01, insertedEdge);
                    edgeDirections.setNextEdge(sNode02, view.getReverse(insertedEdge));

                    reverseEdges.add(view.getReverse(insertedEdge));

                    augmentingEdges.add(insertedEdge);
                    firstEdges.add(insertedEdge);

                    // save found source-node
                    globalSource = sNode01;
                    Logger.log(this, 0, "connected " + sNode01 + " with " + sNode02);

                    nodestatus.setInt(sNode02, STATUS_INTERNAL);
                } else {
                    insertedEdge = graph.createEdge(sNode02, sNode01);
                    view.addEdge(insertedEdge);
                    view.splitFace(view.getOuterFace(), insertedEdge, sEdge01, sEdge02);
                    edgeDirections.setDirection(insertedEdge, 1);
                    edgeDirections.setDirection(view.getReverse(insertedEdge), 2);
                    // Here the outer face follows the reverse edge, since the new edge points into
                    // sNode01.
                    view.setOuterFace(view.getFace(view.getReverse(insertedEdge)));

                    // sNode01's large corner is a sink corner, whose mark is its next edge
                    edgeDirections.setPreviousEdge(sNode02, insertedEdge);
                    // The new edge becomes sNode02's previous-edge mark, and its reverse becomes
                    // sNode01's next-edge mark.
                    edgeDirections.setNextEdge(sNode01, view.getReverse(insertedEdge));

                    reverseEdges.add(view.getReverse(insertedEdge));

                    augmentingEdges.add(insertedEdge);
                    secondEdges.add(insertedEdge);

                    // save found sink-node
                    globalSink = sNode01;
                    Logger.log(this, 0, "connected " + sNode02 + " with " + sNode01);

                    nodestatus.setInt(sNode01, STATUS_INTERNAL);
                }
                // for next round
            }
        }
    }

    // SOURCE Node: no incoming edges, but at least one outgoing edge
    // SINK Node: at least one incoming edge, but no outgoing edges
    private void assignGlobalTerminals() {
        // Each node whose out-edges carry direction 2 but never 1 becomes globalSink, and each
        // with direction 1 but never 2 becomes globalSource. With several such nodes the last one
        // visited wins, and when none qualifies the value from augmentOuterFace stays.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            int numOutgoing = 0;
            int numIncoming = 0;
            Node node = nc.node();
            EdgeCursor ec = node.outEdges();
            while (ec.ok()) {
                int dir = edgeDirections.getDirection(ec.edge());
                if (dir == 1)
                    numOutgoing++;
                else if (dir == 2)
                    numIncoming++;
                ec.next();
            }
            if (numOutgoing == 0 && numIncoming > 0)
                globalSink = node;
            else if (numOutgoing > 0 && numIncoming == 0)
                globalSource = node;
        }
    }

    private void classifyFaces() {
        FaceCursor fc = view.faces();
        while (fc.ok()) {
            // Example: an internal face with corners S, S, L, S sums to -2, and an outer face with
            // two large corners sums to +2; any other sum throws below.
            int sumOfCorners = 0;
            int lCorners = 0;
            int sCorners = 0;
            int[] cornerTypes = null;
            // ring of edges
            EdgeCursor ec = fc.face().edges();

            Edge inedge, outedge;
            Node currentNode;
            Edge firstEdge = ec.edge();

            // corner nodes and their incoming edges, in face order
            Node[] nodeVector = new Node[ec.size() + 2];
            Edge[] edgeVector = new Edge[ec.size() + 2];
            cornerTypes = new int[ec.size() + 2];

            int count = 0;
            String lSymbolSequence = "";
            while (ec.ok()) {
                inedge = ec.edge();
                currentNode = inedge.target();
                int dirInedge = edgeDirections.getDirection(inedge);
                ec.cyclicNext();
                outedge = ec.edge();
                int dirOutedge = edgeDirections.getDirection(outedge);

                // if the edge directions differ, the node is a corner of the face
                if (dirInedge != dirOutedge) {
                    if (dirInedge == 1)
                    {
                        if (outedge == edgeDirections.getNextEdge(outedge.source())) { // current corner is large
                            lSymbolSequence = lSymbolSequence.concat("L");
                            sumOfCorners++;
                            lCorners++;
                        } else {
                            lSymbolSequence = lSymbolSequence.concat("S");
                            sumOfCorners--;
                            sCorners++;
                        }
                        // sink corner
                        cornerTypes[count] = STATUS_SINK;
                    } else
                    {
                        if (outedge == edgeDirections.getPreviousEdge(outedge.source())) {// current corner is large
                            lSymbolSequence = lSymbolSequence.concat("L");
                            sumOfCorners++;
                            lCorners++;
                        } else {
                            lSymbolSequence = lSymbolSequence.concat("S");
                            sumOfCorners--;
                            sCorners++;
                        }
                        // source corner
                        cornerTypes[count] = STATUS_SOURCE;
                    }
                    nodeVector[count] = currentNode;
                    edgeVector[count] = inedge;
                    count++;
                }

                // if next edge is first edge, then stop processing
                if (outedge == firstEdge)
                    break;
            }
            if (sumOfCorners == -2) {
                Logger.log(this, 0, "Face " + fc.face() + " is internal !");
            } else if (sumOfCorners == 2) {
                Logger.log(this, 0, "Face " + fc.face() + " is external !");
                // If several faces sum to +2, the last one visited becomes the outer face.
                view.setOuterFace(fc.face());
            } else
                throw new RuntimeException("sum of angles (" + sumOfCorners + ") (L: " + lCorners + " S: " + sCorners + ") wrong in face: " + fc.face());
            fc.next();
        }
    }

    private void checkInvariants() {
        // Runs after the terminals are chosen; each failed condition throws with its own message.
        if (!edgeDirections.isStGraph())
            throw new RuntimeException("No st-graph !");
        if (!view.isPlanar())
            throw new RuntimeException("Not planar !");
        if (globalSource == null)
            throw new RuntimeException("No global source defined !");
        if (globalSink == null)
            throw new RuntimeException("No global sink defined !");
    }

    private void saturateFace(Chain chain, Face external) {
        int sumOfCorners = 0;
        int lCorners = 0;
        int sCorners = 0;
        int downCorners = 0;
        int upCorners = 0;
        Node[] nodeVector = null;
        Edge[] edgeVector = null;
        int[] cornerTypes = null;
        // Removes one face from the chain; the caller loops until the chain is empty, and this
        // method pushes both halves back after each split.
        Face face = (Face) chain.pop();

        // ring of edges
        EdgeCursor ec = face.edges();
        Edge inedge, outedge;
        Node currentNode;
        Edge firstEdge = ec.edge();

        // corner nodes and their incoming edges, in face order
        nodeVector = new Node[ec.size() + 2];
        edgeVector = new Edge[ec.size() + 2];
        cornerTypes = new int[ec.size() + 2];

        int count = 0;
        String lSymbolSequence = "";
        Logger.log(this, 0, "\nSATURATE FACE: " + face);
        while (ec.ok()) {
            inedge = ec.edge();
            currentNode = inedge.target();
            int dirInedge = edgeDirections.getDirection(inedge);
            ec.cyclicNext();
            outedge = ec.edge();
            int dirOutedge = edgeDirections.getDirection(outedge);

            // if the edge directions differ, the node is a corner of the face
            if (dirInedge != dirOutedge) {
                if (dirInedge == 1)
                {
                    if (outedge == edgeDirections.getNextEdge(outedge.source())) { // current corner is large
                        lSymbolSequence = lSymbolSequence.concat("L");
                        sumOfCorners++;
                        lCorners++;
                    } else {
                        lSymbolSequence = lSymbolSequence.concat("S");
                        sumOfCorners--;
                        sCorners++;
                    }
                    // sink corner
                    cornerTypes[count] = STATUS_SINK_ALT;
                    downCorners++;
                } else
                {
                    if (outedge == edgeDirections.getPreviousEdge(outedge.source())) {// current corner is large
                        lSymbolSequence = lSymbolSequence.concat("L");
                        sumOfCorners++;
                        lCorners++;
                    } else {
                        lSymbolSequence = lSymbolSequence.concat("S");
                        sumOfCorners--;
                        sCorners++;
                    }
                    // source corner
                    cornerTypes[count] = STATUS_SOURCE_ALT;
                    upCorners++;
                }
                nodeVector[count] = currentNode;
                edgeVector[count] = inedge;
                count++;
            }

            // if next edge is first edge, then stop processing
            if (outedge == firstEdge)
                break;
        }

        // Only the magnitude is checked, so a sum of -2 or +2 passes; the face passed as external
        // is exempt.
        sumOfCorners = Math.abs(sumOfCorners);
        if (sumOfCorners != 2 && face != external) {
            throw new RuntimeException("sum of angles (" + sumOfCorners + ") (L: " + lCorners + " S: " + sCorners + ") wrong in face: " + face);
        }

        // a face with exactly one source and one sink needs no further edges
        if (downCorners == 1 && upCorners == 1) {
            // Such a face already has a single source corner and a single sink corner, so it is
            // neither split nor queued again.
            Logger.log(this, 0, "only one source and one sink -> face saturation not necessary!");
            return;
        }

        // copy first two entries to the end for easy lookup
        nodeVector[count] = nodeVector[0];
        edgeVector[count] = edgeVector[0];
        cornerTypes[count] = cornerTypes[0];
        count++;
        nodeVector[count] = nodeVector[1];
        edgeVector[count] = edgeVector[1];
        cornerTypes[count] = cornerTypes[1];

        // Example: SLSS becomes SLSSSL, LSS is found at index 1, and corner 1 is joined to corner
        // 3.
        lSymbolSequence = lSymbolSequence.concat(lSymbolSequence.substring(0, 2));

        // look for 'LSS' in 'lSymbolSequence'
        int startindex = lSymbolSequence.indexOf("LSS");
        // Only the outer face may lack an LSS pattern, and it is then left unsplit.
        if (startindex == -1) {
            if (face != external)
                throw new RuntimeException("LSS not found in " + face + " Sequence is " + lSymbolSequence);
        } else {
            Edge insertedEdge;
            Face[] newFaces;

            int endindex = startindex + 2;

            EdgeList firstEdges = new EdgeList();
            EdgeList secondEdges = new EdgeList();

            // retrieve nodes and edges for the potential augmenting edge
            Node startNode = nodeVector[startindex];
            Node endNode = nodeVector[endindex];

            Edge startEdge = edgeVector[startindex];
            Edge endEdge = edgeVector[endindex];

            int dirStart = cornerTypes[startindex];

            // connect startNode with endNode
            // depending on state of startNode
            if (dirStart == STATUS_SOURCE_ALT) {
                // At a source corner the new edge runs from the end node into the start node, and
                // its reverse becomes the start node's previous-edge mark.
                insertedEdge = graph.createEdge(endNode, startNode);
                view.addEdge(insertedEdge);
                newFaces = view.splitFace(face, insertedEdge, startEdge, endEdge);
                // fix for outerface
                edgeDirections.setPreviousEdge(startNode, view.getReverse(insertedEdge));
                // When the outer face is split, the outer face moves to the side of the reverse
                // edge.
                if (face == external) {
                    view.setOuterFace(view.getFace(view.getReverse(insertedEdge)));
                }
            }
            else {
                // At a sink corner the new edge runs from the start node to the end node and
                // becomes the start node's next-edge mark.
                insertedEdge = graph.createEdge(startNode, endNode);
                view.addEdge(insertedEdge);
                newFaces = view.splitFace(face, insertedEdge, startEdge, endEdge);
                // fix for outerface
                edgeDirections.setNextEdge(startNode, insertedEdge);
                // When the outer face is split here, the outer face moves to the side of the new
                // edge itself.
                if (face == external) {
                    view.setOuterFace(view.getFace(insertedEdge));
                }
            }

            // Direction 1 on the new edge and 2 on its reverse match the pairing that unhideEdges
            // uses for mirrors.
            edgeDirections.setDirection(insertedEdge, 1);
            edgeDirections.setDirection(view.getReverse(insertedEdge), 2);
            Logger.log(this, 0, "  inserted edge " + insertedEdge + " direction " + edgeDirections.getDirection(insertedEdge));
            Logger.log(this, 0, "  reverse edge  " + view.getReverse(insertedEdge) + " direction " + edgeDirections.getDirection(view.getReverse(insertedEdge)));

            // both new faces are queued for saturation
            chain.add(newFaces[0]);
            chain.add(newFaces[1]);

            augmentingEdges.add(insertedEdge);

            firstEdges.add(insertedEdge);
            secondEdges.add(view.getReverse(insertedEdge));


            EdgeCursor cursorFirst = firstEdges.edges();
            for (; cursorFirst.ok(); cursorFirst.next()) {
                edgeDirections.setDirection(cursorFirst.edge(), 1);
            }


            EdgeCursor cursorSecond = secondEdges.edges();
            for (; cursorSecond.ok(); cursorSecond.next()) {
                edgeDirections.setDirection(cursorSecond.edge(), 2);
            }
        }
    }
};
