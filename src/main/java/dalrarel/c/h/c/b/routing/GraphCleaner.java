/*
 * Removes the graph nodes of every non-root routing node, visiting the node map inside one change
 * bracket of the context. A leaf, or a node without outer edges, is removed at once. Any other
 * node first has its outer edges rebuilt from the cyclic order around it, and has its edge order
 * rearranged so that the successors of those outer edges come first.
 */
package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.NodeTraversal;
import dalrarel.core.layout.orthogonal.tree.model.NodeVisitor;
import dalrarel.core.layout.orthogonal.tree.model.RoutingItem;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;

public class GraphCleaner
{

    private LayoutContext context;
    private Graph graph;
    private NodeMap nodeMap;

    public GraphCleaner(LayoutContext context)
    {
        this.context = context;
        this.graph = this.context.getGraph();
        this.nodeMap = this.context.getNodeMap();
    }

    public static void execute(LayoutContext context)
    {
        new GraphCleaner(context).process();
    }

    public void process()
    {
        context.beginChanges();
        NodeTraversal.traverse(new NodeHandler(), nodeMap);
        context.endChanges();
    }

    /** Collects the edges starting at the node in the order around it */
    public void reconnectAround(Node node)
    {
        EdgeList list = context.getOuterEdges(node);
        EdgeList edges = new EdgeList();

        // Needs a non-empty outer list; the visitor checks the size before calling this.
        Edge oe = (Edge)list.first();
        Edge pe = context.getNextAround(oe);
        edges.add(oe);

        // The walk stops on returning to the first outer edge, which is stored once at the start.
        while (oe != pe)
        {
            // An edge into the node is swapped for its reverse and checked again without
            // advancing, so only edges that start at the node are collected.
            if (pe.target() == node)
            {
                pe = context.getReverse(pe);
                continue;
            }
            if (pe.source() == node)
            {
                edges.add(pe);
            }
            pe = context.getNextAround(pe);
        }
        context.setOuterEdges(node,edges);

    }

    /** Puts the successors of the outer edges first in the node's edge order */
    public void mergeNode(Node node)
    {

        EdgeList list = context.getOuterEdges(node);
        EdgeList rev = context.getEdgeOrder(node);
        EdgeList result = new EdgeList();

        EdgeCursor ec = list.edges();
        while (ec.ok())
        {
            Edge oe = ec.edge();
            // The successor is turned to start at the node. For example, outer edges a, b with
            // successors x, y and order y, z, x give the order x, y, z.
            Edge ne = context.getNext(oe);

            if (node == ne.target())
                ne = context.getReverse(ne);
            result.add(ne);
            rev.remove(ne);
            ec.next();
        }

        result.appendAll(rev);
        context.setEdgeOrder(node, result);
    }

    private class NodeHandler implements NodeVisitor
    {

        public void visit(RoutingItem item)
        {

            RoutingNode nd = (RoutingNode) item;
            Node node = nd.getNode();

            // The root is skipped, so its graph node remains.
            if (nd.isRoot()) {
                    return;
            }

            EdgeList list = context.getOuterEdges(node);
            if (nd.isLeaf()|| list.size() == 0)
            {
                context.removeNode(node);
                return;
            }

            reconnectAround(node);
            mergeNode(node);

            context.removeNode(node);
        }
    }

}
