package dalrarel.layout.orthogonal;

import java.util.ArrayList;
import java.util.Comparator;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.EdgePath;
import dalrarel.core.layout.ItemMap;
import dalrarel.layout.NodeRectangle;
import dalrarel.graph.util.Logger;

/**
 * Orthogonal Layouter Implementation
 */
public class OrthogonalLayouter implements Layouter {
    /**
     * The comparators are reused across nodes; setNode and setIndices must be called before each
     * sort.
     */
    protected IndexComparator edgeSorter;
    protected ReverseAngleComparator leftSorter;
    protected AngleComparator rightSorter;

    protected Graph2DView context;
    protected Graph graph;
    protected boolean ready = false;
    protected Planarizer planarizer;
    protected EdgeMap costModel;
    // special edges
    protected Edge firstEdge = null;

    protected Node sourceNode = null;
    protected EdgeList hiddenEdges;
    //first and last node
    protected Node startNode = null;
    protected Node endNode = null;

    private int maxIterations = 50;
    private boolean randomized;

    /**
     * Creates an orthogonal layouter.
     */
    public OrthogonalLayouter() {
        leftSorter = new ReverseAngleComparator();
        rightSorter = new AngleComparator();
        edgeSorter = new IndexComparator();

        planarizer = new Planarizer();
        // Every edge costs 1, so the planarization is driven purely by edge count.
        costModel = new dalrarel.graph.util.EdgeMapAdapter() {
            public int getInt(Object edge) {
                return 1;
            }
        };
    }

    /**
     * Specifies whether the node order is randomized.
     * @param randomized if `true' the node order is randomized
     */
    public void setRandomized(boolean randomized) {
        this.randomized = randomized;
    }

    /**
     * Determines whether the node order is randomized.
     * @return `true' if the node order is randomized
     */
    public boolean isRandomized() {
        return randomized;
    }

    /**
     * Sets the maximum number of iterations taken to find
     * a planarization without hidden edges for the input graph.
     * @param maxIterations the maximum number of iterations where each iteration creates a new planarization
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    /**
     * Determines the maximum number of iterations
     * used when finding a planarization of the input graph.
     * @return the maximum number of iterations where each iteration creates a new planarization
     */
    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * Returns the edges that were removed when planarizing the input graph.
     * @return an edge list containing the hidden edges
     */
    public EdgeList getHiddenEdges() {
        // Valid only once layout has run; ready is never reset, so later calls see the results of
        // the most recent run.
        if (ready)
            return hiddenEdges;
        else
            throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
    }

    /**
     * Returns the first node of the computed node order.
     * @return the first node of the node order
     */
    public Node getStartNode() {
        if (ready)
            return startNode;
        else
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }

    /**
     * Returns the last node of the computed node order.
     * @return the last node of the node order
     */
    public Node getEndNode() {
        if (ready)
            return endNode;
        else
            throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }

    /**
     * Computes a node order and a planarization for the graph of the given context,
     * then orders the edges around each node according to the node order.
     * Graphs without nodes or edges only get an empty list of hidden edges.
     */
    public void layout(Graph2DView context) {
        this.context = context;
        graph = context.getGraph();
        // With no nodes or no edges there is nothing to planarize; the result is an empty hidden
        // list and the outer face is left untouched.
        if (graph.nodeCount() == 0 || graph.edgeCount() == 0) {
            hiddenEdges = new EdgeList();
            ready = true;
            return;
        }

        firstEdge = null;
        sourceNode = null;
        planarizer.setGraph(graph);
        planarizer.setRandomized(randomized);
        // this orders the nodes considering the heuristics
        int rank[] = new int[graph.nodeCount()];
        Planarization planarization = new Planarization(graph, costModel);
        NodeQueue nodes = createPlanarization(rank, planarization);
        planarization.planarize(nodes, rank);
        hiddenEdges = planarization.getHiddenEdges();

        // Node maps used as filters, holding the single edge to the previous or next node in the
        // order.
        NodeMap incLeft = graph.createNodeMap();
        NodeMap incRight = graph.createNodeMap();
        partitionIncidentEdges(incLeft, incRight, nodes);

        routeEdges(new EdgeList(planarization.getLeftEdges().iterator()), new EdgeList(planarization.getRightEdges().iterator()), incLeft, incRight, rank);

        graph.disposeNodeMap(incLeft);
        graph.disposeNodeMap(incRight);
        context.calcFaces();
        // A first edge picked during routing wins; otherwise the graph's first edge decides the
        // outer face.
        if (firstEdge == null)
            firstEdge = graph.firstEdge();
        context.setOuterFace(context.getFace(firstEdge));

        ready = true;

        afterLayout();
    }

    protected NodeQueue createPlanarization(int[] rank, Planarization planarization) {
        NodeQueue result = new NodeQueue();
        if (randomized) {
            NodeQueue tmp = null;
            // do randomized permutations;
            int hiddenCount = Integer.MAX_VALUE;
            // Stops early once an order hides no edges; maxIterations 0 leaves tmp null and the
            // rank loop below then fails.
            for (int iter = 0; iter < maxIterations && hiddenCount > 0; iter++) {
                // create permutation:
                planarizer.orderNodes(result);
                int r = 1;
                NodeCursor pc = result.nodes();
                while (pc.ok()) {
                    rank[pc.node().index()] = r++;
                    pc.next();
                }
                planarization.planarize(result, rank);

                hiddenEdges = planarization.getHiddenEdges();
                // keep the order with the fewest hidden edges
                if (hiddenCount > hiddenEdges.size()) {
                    hiddenCount = hiddenEdges.size();
                    tmp = new NodeQueue();
                    pc = result.nodes();
                    while (pc.ok()) {
                        tmp.add(pc.node());
                        pc.next();
                    }
                }

                // planarize takes the hidden edges out of the graph, and puts those of the
                // previous try back first, so every try plans on the whole graph.
            }
            result = tmp;
        } else {
            planarizer.orderNodes(result);
        }
        int r = 1;
        NodeCursor pc = result.nodes();
        while (pc.ok()) {
            rank[pc.node().index()] = r++;
            pc.next();
        }


        pc = result.nodes();
        // Assumes a nonempty order; layout rules out graphs without nodes before this point.
        pc.toFirst();
        startNode = pc.node();
        pc.toLast();
        endNode = pc.node();
        pc = result.nodes();
        while (pc.ok()) {
            Node n = pc.node();
            // The first node in order with an outgoing edge; it anchors the choice of firstEdge in
            // routeEdges.
            if (n.outDegree() != 0) {
                sourceNode = n;
                break;
            }
            pc.next();
        }
        return result;
    }


    protected void partitionIncidentEdges(NodeMap leftIncident, NodeMap rightIncident, NodeQueue nodes) {
        NodeCursor nc = nodes.nodes();
        while (nc.ok()) {
            Node current = nc.node();
            // Cleared first so a node with no neighbour in the order reads null, not a value from
            // an earlier run.
            leftIncident.set(current, null);
            rightIncident.set(current, null);
            nc.next();
        }
        nc = nodes.nodes();
        while (nc.ok()) {
            Node current = nc.node();
            ChainNode cn = nodes.findCell(current);
            EdgeCursor ec = current.edges();
            while (ec.ok()) {
                Edge currEdge = ec.edge();
                // Only an edge to the direct neighbour in the order qualifies; if there are
                // several, the last one seen is kept. To the previous node it is the edge that node
                // kept, so that both ends agree on it.
                if (current != nodes.first() && currEdge.opposite(current) == nodes.prev(cn).getInfo())
                    leftIncident.set(current, rightIncident.get(nodes.prev(cn).getInfo()));
                else if (current != nodes.last() && currEdge.opposite(current) == nodes.next(cn).getInfo())
                    rightIncident.set(current, currEdge);
                ec.next();
            }

            nc.next();
        }
    }
    /**
     * Records each edge under both of its end nodes, building per-node lists on first use.
     */
    protected void indexEdgeEnds(EdgeList el, NodeMap ends) {
        EdgeCursor ec = el.edges();
        while (ec.ok()) {
            Edge curr = ec.edge();
            Node src = curr.source();
            Node tar = curr.target();

            if (ends.get(src) == null) {
                EdgeList ell = new EdgeList();
                ell.add(curr);
                ends.set(src, ell);
            } else
                ((EdgeList) ends.get(src)).add(curr);

            if (ends.get(tar) == null) {
                EdgeList ell = new EdgeList();
                ell.add(curr);
                ends.set(tar, ell);
            } else
                ((EdgeList) ends.get(tar)).add(curr);

            ec.next();
        }
    }

    protected void unhideEdges() {
        // Copies the edges first because createReverseEdge adds edges, which would disturb a live
        // cursor.
        EdgeCursor ec = new EdgeList(graph.edges()).edges();
        while (ec.ok()) {
            context.createReverseEdge(ec.edge());
            ec.next();
        }
    }

    public void afterLayout() {
    }

    protected void printVertexOrder(int[] rank) {
        Logger.log(0, "VERTEX ORDER");
        NodeCursor pc = graph.nodes();
        while (pc.ok()) {
            Node n = pc.node();
            Logger.log(0, "Node: " + n + " index: " + rank[n.index()]);
            pc.next();
        }
    }

    protected void printEdgePartition(ArrayList left, ArrayList right) {
        Logger.log(0, "EDGE PARTITION RESULT");
        Logger.log(0, "SET ONE");
        for (int i = 0; i < left.size(); i++)
            Logger.log(0, " edge: " + left.get(i));
        Logger.log(0, "SET TWO");
        for (int i = 0; i < right.size(); i++)
            Logger.log(0, " edge: " + right.get(i));

        Logger.log(0, "HIDDEN EDGES");
        EdgeCursor ec = hiddenEdges.edges();
        while (ec.ok()) {
            Logger.log(0, " edge: " + ec.edge());
            ec.next();

        }
    }

    /** assign some pseudo positions for debug
     */
    protected void assignPositions(EdgeList incLeft, EdgeList incRight, int[] rank) {

        ItemMap positions = new ItemMap();

        NodeCursor pc = graph.nodes();
        while (pc.ok()) {
            Node n = pc.node();
            NodeRectangle rect = new NodeRectangle();
            rect.setSize(20.0, 20.0);
            rect.setLocation(rank[n.index()] * 40, 0.0);
            positions.setNodeLayout(n, rect);

            pc.next();

        }

        EdgeCursor ec = incLeft.edges();

        while (ec.ok()){
            EdgePath points = new EdgePath();

            int distance = rank[ec.edge().target().index()] - rank[ec.edge().source().index()];

            // Debug placement: 40 units per rank, with the bend raised in proportion to the rank
            // span. Example: ranks 2 to 5 place the bend at x 100 plus the edge's rank-based
            // offset, y -60.
            points.addPoint(rank[ec.edge().index()] * 40 + distance * 20 + 10, -distance * 20);
            positions.setEdgeLayout(ec.edge(), points);
            ec.next();
        }

        ec = incRight.edges();

        while (ec.ok()){
            EdgePath points = new EdgePath();

            int distance = rank[ec.edge().target().index()] - rank[ec.edge().source().index()];
            points.addPoint(rank[ec.edge().source().index()] * 40 + distance * 20 + 10, +distance * 20);

            positions.setEdgeLayout(ec.edge(), points);
            ec.next();
        }
    }

    protected void printIncidentEdges(NodeMap left, NodeMap right, EdgeMap md, EdgeMap ms) {
        Logger.log(0, "INCIDENT EDGES");
        NodeCursor pc = graph.nodes();
        while (pc.ok()) {
            Node n = pc.node();
            Logger.log(0, " Node: " + n + " ->: " + (Edge) ms.get(n));
            Logger.log(0, " Node: " + n + " <-: " + (Edge) md.get(n));

            EdgeList tmp = (EdgeList) left.get(n);
            if (tmp != null) {
                EdgeCursor ec = tmp.edges();
                while (ec.ok()) {
                    Logger.log(0, "  MIS1: Node: " + n + " Edge: " + ec.edge());
                    ec.next();
                }
            }

            tmp = (EdgeList) right.get(n);
            if (tmp != null) {
                EdgeCursor ec = tmp.edges();
                while (ec.ok()) {
                    Logger.log(0, "  MIS2: Node: " + n + " Edge: " + ec.edge());
                    ec.next();
                }
            }
            pc.next();
        }
    }

    /**
     * Builds each node's cyclic order: the edge to the previous node, sorted left edges, the edge
     * to the next node, then sorted right edges, each turned to point out of the node.
     */
    protected void routeEdges(EdgeList incLeft, EdgeList incRight, NodeMap left, NodeMap right, int[] rank) {
        NodeMap efLeft = graph.createNodeMap();
        NodeMap efRight = graph.createNodeMap();

        indexEdgeEnds(incLeft, efLeft);
        indexEdgeEnds(incRight, efRight);

        // Reverse edges must exist before getReverse is used below.
        unhideEdges();

        leftSorter.setIndices(rank);
        rightSorter.setIndices(rank);

        NodeCursor pc = graph.nodes();
        while (pc.ok()) {
            Node n = pc.node();
            EdgeList finalList = new EdgeList();

            //first collect all existing edges @ this node
            EdgeList tmp = (EdgeList) efLeft.get(n);

            if (tmp != null) {
                leftSorter.setNode(n);
                tmp.sort(leftSorter);
            }
            EdgeList tmp2 = (EdgeList) efRight.get(n);
            if (tmp2 != null) {
                rightSorter.setNode(n);
                tmp2.sort(rightSorter);
            }

            Edge e = (Edge) left.get(n);

            if (e != null) {
                if (e.source() == n)
                    finalList.add(e);
                else
                    finalList.add(context.getReverse(e));
            }


            if (tmp != null) {
                EdgeCursor ec = tmp.edges();

                while (ec.ok()) {
                    Edge cEdge = ec.edge();
                    if (cEdge.source() == n)
                        finalList.add(cEdge);
                    else
                        finalList.add(context.getReverse(cEdge));

                    if (n == sourceNode && firstEdge == null)
                        firstEdge = (Edge) finalList.last();
                    ec.next();

                }

            }

            //edge in the center
            e = (Edge) right.get(n);

            if (e != null) {
                if (e.source() == n)
                    finalList.add(e);
                else
                    finalList.add(context.getReverse(e));

                if (n == sourceNode && firstEdge == null)
                    firstEdge = (Edge) finalList.last();
            }

            if (tmp2 != null) {
                EdgeCursor ec = tmp2.edges();
                while (ec.ok()) {
                    Edge cEdge = ec.edge();
                    if (cEdge.source() == n)
                        finalList.add(cEdge);
                    else
                        finalList.add(context.getReverse(cEdge));

                    if (n == sourceNode && firstEdge == null)
                        firstEdge = (Edge) finalList.last();
                    ec.next();

                }
            }


            edgeSorter.setEdgeList(finalList);
            // Orders the node's edges by their position in finalList; an edge not in the list has
            // index -1 and sorts first.
            n.sortOutEdges(edgeSorter);

            pc.next();
        }


        graph.disposeNodeMap(efLeft);
        graph.disposeNodeMap(efRight);

    }

    public static class IndexComparator implements Comparator {
        EdgeList edgeList;


        public void setEdgeList(EdgeList edgeList) {
            this.edgeList = edgeList;
        }

        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;

            // Subtracting two list positions cannot overflow.
            return edgeList.indexOf(e1) - edgeList.indexOf(e2);
        }
    }

    /**
     * Edges reaching the same side of the node in the order sort by ascending rank distance; edges
     * on opposite sides sort in reverse, putting later nodes before earlier ones. Example with
     * centre 5: neighbours 7 and 3 sort 7 first. Parallel edges sort by index, ascending towards
     * later nodes and descending towards earlier ones, so that both of their ends nest them alike.
     */
    public static class AngleComparator implements Comparator {
        Node node;
        int[] indices;


        public void setNode(Node node) {
            this.node = node;
        }

        public void setIndices(int[] indices) {
            this.indices = indices;
        }

        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            int center = indices[node.index()];
            int r1 = indices[e1.opposite(node).index()] - center;
            int r2 = indices[e2.opposite(node).index()] - center;

            if ((r1 > 0 && r2 > 0) || (r1 < 0 && r2 < 0)) {
                if (r1 > r2)
                    return 1;
                else if (r1 < r2)
                    return -1;
                else
                    return r1 > 0 ? e1.index() - e2.index() : e2.index() - e1.index();
            } else {
                if (r1 > r2)
                    return -1;
                else if (r1 < r2)
                    return 1;
                else
                    return 0;
            }
        }
    }

    /**
     * Mirror of AngleComparator with every result negated, except the order of parallel edges,
     * which is the same.
     */
    public static class ReverseAngleComparator implements Comparator {
        Node node;
        int[] indices;


        public void setIndices(int[] indices) {
            this.indices = indices;
        }

        public void setNode(Node node) {
            this.node = node;
        }

        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            int center = indices[node.index()];
            int r1 = indices[e1.opposite(node).index()] - center;
            int r2 = indices[e2.opposite(node).index()] - center;
            if ((r1 > 0 && r2 > 0) || (r1 < 0 && r2 < 0)) {
                if (r1 > r2)
                    return -1;
                else if (r1 < r2)
                    return 1;
                else
                    return r1 > 0 ? e1.index() - e2.index() : e2.index() - e1.index();
            } else {
                if (r1 > r2)
                    return 1;
                else if (r1 < r2)
                    return -1;
                else
                    return 0;
            }
        }
    }


}
