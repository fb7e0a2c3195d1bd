/*
 * Lays out the routing tree depth first with an explicit stack, starting at the root. Leaves go
 * into the caller's queue. Each inner node is entered in the Pass and laid out by the inherited
 * routeNodes, and the nodes that call returns are pushed back onto the stack. The Pass is
 * prepared, initialized and started before the walk, and finished, restored and cleaned up after
 * it.
 */
package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.common.OrthogonalLayouter;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;
import dalrarel.core.util.PathTracker;

public class RoutingLayouter extends OrthogonalLayouter
{

    private Graph graph;
    private NodeMap nodeMap;
    private Pass pass;
    
    public RoutingLayouter(Graph graph, NodeMap nodeMap)
    {
        super();
        this.graph = graph;
        this.nodeMap = nodeMap;
    }
    
    public void routeNodes(NodeQueue scheduledNodes)
    {
        Pass pass = new Pass(graph, nodeMap);
        pass.prepare();
        pass.initialize();
        
        Chain stack = new Chain();
        NodeQueue queue = new NodeQueue();
        PathTracker tracker = new PathTracker(graph);
        
        pass.start();
        stack.addFirst(nodeMap.getRoot());
        
        //depth-first walk over the routing nodes; leaves are scheduled
        while (stack.isEmpty() == false)
        {
            RoutingNode qn = (RoutingNode) stack.pop();
            if (qn.isLeaf())
            {
                scheduledNodes.add(qn.getNode());
                continue;
            }
            
            pass.enter(qn);
            tracker.begin();
            queue.clear();
            setGraph(graph);
            super.routeNodes(queue);
            NodeCursor nc = queue.nodes();
            // Pushing from last to first puts the first queued node on top; for a queue a, b, c,
            // node a is popped next.
            nc.toLast();
            while (nc.ok())
            {
                stack.addFirst(nodeMap.getRoutingNode(nc.node()));
                nc.prev();
            }
            tracker.end();
            pass.leave(qn);
        }
         
        pass.finish();
        pass.restore();
        pass.cleanup();
    }
    
}
