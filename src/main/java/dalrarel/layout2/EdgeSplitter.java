package dalrarel.layout2;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;

class EdgeSplitter implements LayoutPhase {
    /**
     * Creates a new instance.
     */
    public EdgeSplitter() {
    }


    /**
     * Splits all edges by introducing virtual nodes.
     */
    public void splitAllEdges(LayoutGraph graph, NodeMap nodeLayer, NodeMap userData) {
        //Use a snapshot of the edges because the edge list is changed inside the loop
        ChainNode node = graph.createSnapshot().firstCell();
        // Every edge in the snapshot is visited, including those removed and replaced during the
        // loop.
        while (node != null) {
            insertDummyNodes(graph, (Edge) node.getInfo(), nodeLayer, userData);
            node = node.next();
        }
    }


    /**
     * Splits the given edge by a chain of dummy nodes, one for each layer between its source and target.
     * Returns the last dummy node, or null if the edge was not split.
     */
    public Node insertDummyNodes(LayoutGraph graph, Edge edgeToSplit, NodeMap nodeLayer, NodeMap userData) {
        Node source = edgeToSplit.source();
        Node target = edgeToSplit.target();
        Node dummy = null;

        //Layer distance between source and target
        int dummyNodeCount = nodeLayer.getInt(target) - nodeLayer.getInt(source);

        if (dummyNodeCount > 1) {
            //Get the dummy data table
            NodeMap dummyData = NodeTypes.getTypeMap(graph);

            //Create dummy nodes for this edge
            Node startNode = source;
            while (dummyNodeCount > 1) {
                //Create the dummy node
                dummy = graph.createNode();
                dummyData.set(dummy, NodeTypes.DUMMY);
                graph.setSize(dummy, 1.0, 1.0);
                graph.setLocation(dummy, new Corner(0, 0));

                //Connect the previous node to the new dummy
                Edge e = graph.createEdge(startNode, dummy);
                if (startNode == source) {
                    //The first edge shares the original port
                    graph.setSourcePoint(e, graph.getSourcePoint(edgeToSplit));
                }
                // Each dummy sits exactly one layer below the previous node in the chain.
                nodeLayer.setInt(dummy, nodeLayer.getInt(startNode) + 1);
                // The original edge stored on each dummy is how rebuildEdgePaths finds the chain,
                // so this map must stay empty for real nodes.
                userData.set(dummy, edgeToSplit);

                startNode = dummy;
                dummyNodeCount--;
            }

            //The last edge shares the original target port
            Edge e = graph.createEdge(startNode, target);
            // Only the outer ends keep the original ports. The inner edges use the default points
            // of the 1x1 dummies at the origin.
            graph.setTargetPoint(e, graph.getTargetPoint(edgeToSplit));

            //Remove the original edge
            graph.removeEdge(edgeToSplit);
        }

        return dummy;
    }

    /**
     * Restores the original edges with the paths through their dummy nodes and removes the dummy nodes.
     */
    public void rebuildEdgePaths(LayoutGraph graph, NodeMap nodeLayer, NodeMap userData) {
        //Collect the dummy edges starting from the edges
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            Node node = nodes.node();
            Edge e = (Edge) userData.get(node);
            // The original edge is absent until the first dummy of its chain is met. Once it is
            // reinserted, graph.contains is true and the chain's other dummies are skipped.
            if ((e != null) && (!graph.contains(e))) {
                //Look for the first dummy
                Node first = node;
                Node source = first.firstInEdge().source();
                // Each dummy has exactly one in-edge from insertDummyNodes, so walking back stops
                // at the real source.
                while (userData.get(source) != null) {
                    first = source;
                    source = first.firstInEdge().source();
                }

                //Restore the original edge
                graph.addEdge(e);

                //Collect bends
                Edge ec = first.firstInEdge();
                Chain path = new Chain();
                // Each edge ending at a dummy adds its absolute end points and bends. A target
                // point equal to the source point is dropped to avoid a duplicate.
                while (userData.get(ec.target()) != null) {
                    Corner bend = graph.getSourcePointAbs(ec);
                    path.add(bend);
                    path.appendAll(graph.getPointList(ec));
                    Corner last = graph.getTargetPointAbs(ec);
                    if (!last.equals(bend)) {
                        path.add(last);
                    }
                    ec = ec.target().firstOutEdge();
                }
                {
                    //Add the target and the last bend
                    Corner bend = graph.getSourcePointAbs(ec);
                    path.add(bend);
                    path.appendAll(graph.getPointList(ec));
                    Corner last = graph.getTargetPointAbs(ec);
                    if (!last.equals(bend)) {
                        path.add(last);
                    }
                }

                //Set path as new path
                graph.setBendsFromList(e, path);
            }

            nodes.next();
        }

        //Remove dummy nodes from graph
        nodes = graph.nodes();
        // This runs only after all paths are built, because building them reads the dummy edges.
        while (nodes.ok()) {
            if (userData.get(nodes.node()) != null) {
                graph.removeNode(nodes.node());
            }
            nodes.next();
        }
    }
}
