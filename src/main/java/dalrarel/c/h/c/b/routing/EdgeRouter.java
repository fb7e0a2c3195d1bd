/*
 * Replaces edges of the layout graph by routed paths through the routing tree. For each edge in
 * the list, a self loop gets its reverse added to the node's edge order. Any other edge gets a
 * path from a Router, and each path edge is handled by the case that router.getEdgeType reports: 0
 * starts, 1 closes, 2 crosses another edge at a new node, 3 splits and 4 merges at a branch node.
 * The handlers share currentEdge, newEdge and pathList, so the later cases depend on case 0 having
 * set them earlier in the same path. With autoRoute, sections are applied to every case except 0,
 * and one Router serves all edges until finish() releases it.
 */
package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.common.Section;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;

public class EdgeRouter
{

    //from context
    private LayoutContext context;
    /**
     * Copied from the context once at construction; the handlers create, redirect and remove edges
     * and nodes directly on this graph.
     */
    private Graph graph;
    private NodeMap nodeMap;

    /**
     * Created lazily in routeEdges. With autoRoute it is kept across edges until finish();
     * otherwise it is released and set to null after each edge.
     */
    private Router router;

    /**
     * Growing end of the current path. Each split, merge or crossing redirects it to end at a
     * branch or crossing node, then replaces it with a fresh edge from that node to currentEdge's
     * target, returning the edge it replaced.
     */
    private Edge newEdge;
    private Edge tmpEdge;
    /**
     * The edge being routed, set once per iteration of routeEdges; the handlers read its source
     * and target, not those of the path edge.
     */
    private Edge currentEdge;

    //if set, routed edges get their sections assigned and one router is shared by all edges
    private boolean autoRoute = true;

    /**
     * Edges that stand in for currentEdge, in path order. createMiddleEdge starts it, the split,
     * merge and crossing cases append to it, and routeForward stores it as currentEdge's path.
     */
    private EdgeList pathList;

    /**
     * No Router is made here; routeEdges creates one on demand, and isRoutable sets one directly.
     */
    public EdgeRouter(LayoutContext context)
    {
        this.context = context;
        this.graph = this.context.getGraph();
        this.nodeMap = this.context.getNodeMap();
    }

    /**
     * Releases the router if one is still held. After routeEdges with autoRoute the router is
     * still held, so this must follow.
     */
    public void finish()
    {
        if (router != null)
            router.release();
    }

    public void setAutoRoute(boolean flag)
    {
        this.autoRoute = flag;
    }

    public boolean getAutoRoute()
    {
        return autoRoute;
    }

    /**
     * With autoRoute off, no sections are applied, and the router is released once the single edge
     * is done.
     */
    public static void routeSingle(LayoutContext context, Edge edge)
    {
        EdgeRouter router = new EdgeRouter(context);
        router.autoRoute = false;
        router.routeEdges(new EdgeList(edge));
        router.finish();
    }

    /**
     * Check if a hard edge is routable
     */
    public static boolean isRoutable(LayoutContext context, Edge edge)
    {
        // Routable when the cost of a fresh route does not exceed the edge count of the edge's
        // current path. For example, a 3-edge path accepts a cost of 2.5 but rejects 4.
        EdgeList tmpList = new EdgeList();
        EdgeList curList = context.getPath(edge);

        EdgeRouter router = new EdgeRouter(context);
        // Set directly because routeEdges is never called here; finish() releases it.
        router.router = new Router(context);
        router.autoRoute = false;

        // The route's edges go into tmpList, a scratch list that is dropped afterwards; only the
        // returned cost is used.
        double cost = router.router.computeRoute(edge, tmpList);
        router.finish();

        if (cost > curList.size())
            return false;
        return true;
    }

    public void routeEdges(EdgeList edges)
    {
        EdgeCursor ec = edges.edges();
        while (ec.ok())
        {
            // Without autoRoute the router was set to null at the end of the previous iteration,
            // so a new one is built for each edge.
            if (router == null)
                router = new Router(context);

            currentEdge = ec.edge();

            // Self loops need no path search; routeLoop only extends the node's edge order.
            if (currentEdge.isSelfLoop())
            {
                routeLoop(currentEdge);
            } else
            {
                // Each edge of the returned path is classified by the router in routeEdgeList,
                // using the source and target of the original edge.
                EdgeList list = router.findPath(currentEdge.source(),
                        currentEdge.target());
                routeEdgeList(list);
            }

            // Releasing per edge keeps one edge's routing state out of the next edge's search.
            if (!autoRoute)
            {
                router.release();
                router = null;
            }

            ec.next();
        }
    }

    /** Route loop */
    private void routeLoop(Edge edge)
    {
        Node node = edge.source();
        // The loop edge and its reverse are both appended to the node's order, so the loop appears
        // twice around the node.
        Edge loopEdge = context.createReverse(edge);

        EdgeList list = context.getEdgeOrder(node);
        list.add(edge);
        list.add(loopEdge);

        if (autoRoute)
        {
            // The section is created for whichever edge is first in the node's order, which is not
            // always the loop edge, and the loop is routed into it.
            Edge le = list.first();
            Section bend1 = context.createSection(le);
            setRoute(bend1, edge);
        }
    }

    private void routeEdgeList(EdgeList edges)
    {
        Object set = null;

        EdgeCursor ec = edges.edges();
        while (ec.ok())
        {
            Edge edge = ec.edge();

            Edge next = null;
            // The type codes 0 to 4 are fixed by the switch below; any other value aborts routing
            // with a RuntimeException.
            int type = router.getEdgeType(edge);
            switch (type)
            {
            case 0:
                next = createMiddleEdge(edge);
                break;
            case 1:
                next = routeForward(edge);
                break;
            case 2:
                next = routeCrossing(edge);
                break;
            case 3:
                next = routeSplit(edge);
                break;
            case 4:
                next = routeMerge(edge);
                break;
            default:
                throw new RuntimeException("Bad routing edge type!");
            }

            // Case 0 returns null, so it is skipped. For the other cases, the returned edge is
            // routed into the section of the path edge's source.
            if (autoRoute && type != 0)
            {
                //route new edge
                setRoute(router.getSection(edge.source()), next);
            }

            ec.next();
        }
    }

    private Edge createMiddleEdge(Edge edge)
    {
        // The new edge first spans the whole original edge. Later cases redirect its target and
        // continue from it.
        newEdge = graph.createEdge(currentEdge.source(), currentEdge.target());
        // The path edge ending at edge.target whose source is the original source; this is the
        // edge that the new edge replaces in that node's order.
        Edge oe = findEdgeBetween(currentEdge.source(), edge.target());

        //replace old edge with new edge
        context.replaceEdge(currentEdge.source(), oe, newEdge);

        // Storing the path node lets a later crossing insert replacement edges at this exact
        // position in the path.
        pathList = new EdgeList();
        ChainNode cgnode = pathList.add(newEdge);
        context.setPathNode(newEdge, cgnode);
        context.setOriginalEdge(newEdge, currentEdge);

        // Returns null so that routeEdgeList applies no sections for the start of a path.
        return null;
    }

    private Edge routeForward(Edge edge)
    {
        // The reverse enters the target side in place of the edge from currentEdge's target found
        // in the section of edge.source.
        tmpEdge = context.createReverse(newEdge);

        Edge oe = findEdgeBetween(currentEdge.target(), edge.source());
        context.replaceEdge(currentEdge.target(), oe, tmpEdge);
        // Closes the path: the list built since case 0 becomes currentEdge's path.
        context.setPath(currentEdge, pathList);

        return newEdge;
    }

    private Edge routeSplit(Edge edge)
    {
        //redirect the current edge to the branch node
        Node node = router.getBranchNode(edge);
        // Ends newEdge at the branch node; its reverse is then placed in the branch node's order
        // before the first edge found starting there.
        graph.changeEdge(newEdge, newEdge.source(), node);

        tmpEdge = context.createReverse(newEdge);

        Edge dummy = null;

        // Needs at least one edge around that starts at the branch node; otherwise the walk in
        // findIncoming never stops.
        Edge oe = findIncoming(node, tmpEdge);
        context.insertBefore(node, oe, tmpEdge);

        Edge ne = newEdge;

        // Continuation from the branch node to the original target, placed after the successor of
        // oe, turned around when that successor points into the node.
        newEdge = graph.createEdge(node, currentEdge.target());
        oe = context.getNext(oe);
        if (oe.source() != node)
            oe = context.getReverse(oe);
        context.insertAfter(node, oe, newEdge);

        // Links the finished segment to its continuation, so the path can be followed forward.
        context.setNext(ne, newEdge);

        //create a new path cgnode
        ChainNode cgnode = pathList.add(newEdge);
        context.setPathNode(newEdge, cgnode);
        context.setOriginalEdge(newEdge, currentEdge);

        return ne;
    }

    private Edge routeMerge(Edge edge)
    {
        //redirect the current edge to the branch node
        Node node = router.getBranchNode(edge);
        // Same redirection as in a split, but the reverse goes after the successor of the edge
        // into edge.target, and the continuation goes before that edge.
        graph.changeEdge(newEdge, newEdge.source(), node);

        tmpEdge = context.createReverse(newEdge);

        Edge oe = findEdgeBetween(node, edge.target());
        Edge ne = context.getNext(oe);
        if (ne.source() != node)
            ne = context.getReverse(ne);
        context.insertAfter(node, ne, tmpEdge);

        ne = newEdge;
        newEdge = graph.createEdge(node, currentEdge.target());
        context.insertBefore(node, oe, newEdge);

        //create a new path cgnode
        ChainNode cgnode = pathList.add(newEdge);
        context.setPathNode(newEdge, cgnode);
        context.setOriginalEdge(newEdge, currentEdge);
        // Unlike a split, the new continuation is linked to the old segment, not the other way
        // round.
        context.setNext(newEdge,ne);

        return ne;
    }

    private Edge routeCrossing(Edge edge)
    {
        // The crossed edge and its reverse; edge1 runs from tgtNode to srcNode before any swap.
        Edge edge1 = router.getCrossedEdge(edge);
        Edge edge2 = context.getReverse(edge1);

        Edge outCross = null;
        Edge inCross = null;
        Edge prevOut = null;
        Edge nextIn = null;

        Node srcNode = edge1.target();
        Node tgtNode = edge1.source();
        Node interNode = null;

        RoutingNode srcRoutingNode = nodeMap.getRoutingNode(srcNode);
        RoutingNode tgtRoutingNode = nodeMap.getRoutingNode(tgtNode);

        //make the source side the parent routing node
        boolean swapped = false;
        // When the target side is the parent, nodes, routing nodes and edges are all swapped so
        // that the source side is the parent. The swapped flag then picks the insertion order at
        // the crossing node at the end.
        if (tgtRoutingNode == srcRoutingNode.getParent())
        {
            //we have to turn the direction of the edges!
            swapped = true;
            Node tmpNode = srcNode;
            srcNode = tgtNode;
            tgtNode = tmpNode;

            RoutingNode tmpRoutingNode = srcRoutingNode;
            srcRoutingNode = tgtRoutingNode;
            tgtRoutingNode = tmpRoutingNode;

            Edge tmpEdge = edge2;
            edge2 =edge1;
            edge1 = tmpEdge;
        }

        //split the crossed edge at a new node
        Edge srcLink;
        Edge tgtLink;

        //the source routing node is the parent of the target routing node
        if (srcRoutingNode == tgtRoutingNode.getParent())
        {
            interNode = graph.createNode();
            context.addNode(interNode);
            srcRoutingNode.addChild(nodeMap.createChild(srcRoutingNode, interNode));

            // Only the direction without edge info is split. Here edge2 becomes srcLink and
            // outCross, both inserted before edge2's path node and then edge2 is removed; for
            // example, path a, edge2, b becomes a, srcLink, outCross, b.
            if (!context.hasEdgeInfo(edge2))
            {
                prevOut = context.getPrevious(edge2);
                nextIn = context.getNext(edge2);
                Edge origEdge = context.getOriginalEdge(edge2);
                EdgeList pathList = context.getPath(origEdge);
                context.markModified(origEdge);

                srcLink = graph.createEdge(srcNode, interNode);
                inCross = context.createReverse(srcLink);
                outCross = graph.createEdge(interNode, tgtNode);
                tgtLink = context.createReverse(outCross);

                context.setOriginalEdge(srcLink, origEdge);
                context.setOriginalEdge(outCross, origEdge);

                ChainNode pgnode = pathList.insertBefore(srcLink, context
                        .getPathNode(edge2));
                context.setPathNode(srcLink, pgnode);
                pgnode = pathList.insertBefore(outCross, context.getPathNode(edge2));
                context.setPathNode(outCross, pgnode);
                pathList.remove(edge2);

                context.setNext(srcLink, nextIn);
                // The predecessor is relinked only if it already has a successor.
                if (prevOut != null && context.getNext(prevOut) != null)
                    context.setNext(prevOut, outCross);

            } else
            {
                // Mirror case: edge1 carries the edge info, so it is split into tgtLink and
                // inCross at its own position in its original edge's path.
                prevOut = context.getPrevReverse(edge1);
                nextIn = context.getNext(edge1);
                Edge origEdge = context.getOriginalEdge(edge1);
                EdgeList pathList = context.getPath(origEdge);
                context.markModified(origEdge);

                inCross = graph.createEdge(interNode,srcNode);
                srcLink = context.createReverse(inCross);
                tgtLink = graph.createEdge(tgtNode, interNode);
                outCross = context.createReverse(tgtLink);

                context.setOriginalEdge(inCross, origEdge);
                context.setOriginalEdge(tgtLink, origEdge);

                ChainNode pgnode = pathList.insertBefore(tgtLink, context
                        .getPathNode(edge1));
                context.setPathNode(tgtLink, pgnode);
                pgnode = pathList.insertBefore(inCross, context.getPathNode(edge1));
                context.setPathNode(inCross, pgnode);
                pathList.remove(edge1);

                context.setNext(inCross, nextIn);
                if (prevOut != null && context.getNext(prevOut) != null)
                    context.setNext(prevOut, tgtLink);

            }

            // The new links replace the crossed halves in the end nodes' orders, and the crossing
            // node's order starts with inCross, then outCross; the insertions at the end depend on
            // that start.
            context.swapEdge(srcNode, edge2, srcLink);
            context.getEdgeOrder(interNode).add(inCross);
            context.exchangeEdge(tgtNode, edge1, tgtLink);
            context.getEdgeOrder(interNode).add(outCross);

            // Both crossed halves leave the graph; their places are now held by the link edges.
            placeEdge(edge2);
            placeEdge(edge1);
        } else
        //the new node belongs to the parent of the source routing node
        {
            interNode = graph.createNode();
            context.addNode(interNode);
            RoutingNode interRoutingNode = (RoutingNode) srcRoutingNode
                    .getParent();
            interRoutingNode.addChild(nodeMap.createChild(interRoutingNode, interNode));

            if (!context.hasEdgeInfo(edge2))
            {
                srcLink = graph.createEdge(srcNode, interNode);
                inCross = context.createReverse(srcLink);
                outCross = graph.createEdge(interNode, tgtNode);
                tgtLink = context.createReverse(outCross);

                //if there are no other edges involved
                Edge origEdge = context.getOriginalEdge(edge2);
                // A crossed edge without an original edge was not yet part of any path. It gets a
                // fresh two-edge path and becomes the original of both halves.
                if (origEdge == null)
                {
                    EdgeList pathList = new EdgeList();
                    context.setPath(edge2, pathList);
                    ChainNode pgnode = pathList.add(srcLink);
                    context.setPathNode(srcLink, pgnode);
                    pgnode = pathList.add(outCross);
                    context.setPathNode(outCross, pgnode);
                    context.setOriginalEdge(srcLink, edge2);
                    context.setOriginalEdge(outCross, edge2);
                    context.markModified(edge2);

                } else
                {
                    context.markModified(origEdge);
                    EdgeList pathList = context.getPath(origEdge);
                    Edge prevInX = context.getPrevious(edge2);
                    Edge nextOutX = context.getPrevReverse(edge2);

                    ChainNode pgnode = pathList.insertBefore(srcLink, context
                            .getPathNode(edge2));
                    context.setPathNode(srcLink, pgnode);
                    pgnode = pathList
                            .insertBefore(outCross, context.getPathNode(edge2));
                    context.setPathNode(outCross, pgnode);
                    pathList.remove(edge2);

                    context.setOriginalEdge(srcLink, origEdge);
                    context.setOriginalEdge(outCross, origEdge);

                    // Only links that pointed at the removed edge are moved to its replacement.
                    if (prevInX != null	&& context.getNext(prevInX) == edge2)
                        context.setNext(prevInX,outCross);

                    if (nextOutX != null && context.getNext(nextOutX) == edge2)
                        context.setNext(nextOutX,srcLink);
                }

            } else
            {
                tgtLink = graph.createEdge(tgtNode, interNode);
                outCross = context.createReverse(tgtLink);
                inCross = graph.createEdge(interNode,srcNode);
                srcLink = context.createReverse(inCross);

                //if there are no other edges involved
                Edge origEdge = context.getOriginalEdge(edge1);
                // Same handling for edge1 when it carries the edge info.
                if (origEdge == null)
                {
                    EdgeList pathList = new EdgeList();
                    context.setPath(edge1, pathList);
                    ChainNode pgnode = pathList.add(tgtLink);
                    context.setPathNode(tgtLink, pgnode);
                    pgnode = pathList.add(inCross);
                    context.setPathNode(inCross, pgnode);
                    context.setOriginalEdge(tgtLink, edge1);
                    context.setOriginalEdge(inCross, edge1);
                    context.markModified(edge1);

                } else
                {
                    context.markModified(origEdge);
                    EdgeList pathList = context.getPath(origEdge);
                    Edge prevInX = context.getPrevious(edge1);
                    Edge nextOutX = context.getPrevReverse(edge1);

                    ChainNode pgnode = pathList.insertBefore(tgtLink, context
                            .getPathNode(edge1));
                    context.setPathNode(tgtLink, pgnode);
                    pgnode = pathList.insertBefore(inCross, context.getPathNode(edge1));
                    context.setPathNode(inCross, pgnode);
                    pathList.remove(edge1);

                    context.setOriginalEdge(tgtLink, origEdge);
                    context.setOriginalEdge(inCross, origEdge);

                    if (prevInX != null && context.getNext(prevInX) == edge1)
                        context.setNext(prevInX,inCross);

                    if (nextOutX != null && context.getNext(nextOutX) == edge1)
                        context.setNext(nextOutX,tgtLink);
                }

            }

            context.exchangeEdge(srcNode, edge2, srcLink);
            context.getEdgeOrder(interNode).add(inCross);
            context.exchangeEdge(tgtNode, edge1, tgtLink);
            context.getEdgeOrder(interNode).add(outCross);

            placeEdge(edge2);
            placeEdge(edge1);
        }

        // The current edge is marked modified because its path gains a crossing node.
        context.markModified(currentEdge);

        //redirect the current edge to the new node
        graph.changeEdge(newEdge, newEdge.source(), interNode);

        Edge ne = newEdge;
        // Starting from the order inCross, outCross, the unswapped inserts give inCross, newEdge,
        // outCross, reverse, and the swapped inserts give inCross, reverse, outCross, newEdge.
        // Either way the two paths alternate, so they cross at the new node.
        Edge reverse = context.createReverse(ne);
        if (swapped)
            context.insertAfter(interNode, inCross, reverse);
        else
            context.insertAfter(interNode, outCross, reverse);

        newEdge = graph.createEdge(interNode, currentEdge.target());
        if (swapped)
            context.insertAfter(interNode, outCross, newEdge);
        else
            context.insertAfter(interNode, inCross, newEdge);

        context.setOriginalEdge(newEdge, currentEdge);

        //create a new path cgnode
        ChainNode cgnode = pathList.add(newEdge);
        context.setPathNode(newEdge, cgnode);

        // Returns the segment that ends at the crossing node, so that routeEdgeList can apply
        // sections to it.
        return ne;
    }

    /**
     * Walks around from the given edge until an edge starting at the anchor
     * node is found.
     */
    private Edge findIncoming(Node anchornode, Edge outgoing)
    {
        // Walks the cyclic order around the edges. The loop ends only when it finds an edge whose
        // source is the anchor node.
        Edge next  = context.getNextAround(outgoing);
        while (next.source() != anchornode)
        {
            //keep looking
            next  = context.getNextAround(next);
        }
        return next;
    }

    private Edge findEdgeBetween(Node src, Node tgt)
    {
        Edge result = null;
        // Searches the router's section at tgt for the first edge from src, and returns null when
        // there is none.
        Section section = router.getSection(tgt);
        EdgeCursor ec = section.edges();
        while (ec.ok())
        {
            if (ec.edge().source() == src)
            {
                result = ec.edge();
                break;
            }
            ec.next();
        }
        return result;
    }

    private void setRoute(Section sec, Edge edge)
    {
        Section[] secs;

        Node tgtNode = edge.target();

        // Blocked targets get their sections from a separate context method; in both cases the
        // router then applies the sections to the source section.
        if (context.isBlocked(tgtNode))
        {
            secs = context.createBlockedSections(sec, edge, tgtNode);
        } else
        {
            secs = context.createSections(sec, edge);
        }
        router.applySections(sec, secs);
    }

    //place edge
    private void placeEdge(Edge edge)
    {
        // The edge is removed from the graph whether or not the context marks it temporary.
        if (context.isTemporary(edge))
            graph.removeEdge(edge);
        else
            graph.removeEdge(edge);
    }

}
