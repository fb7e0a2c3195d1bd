package dalrarel.layout.orthogonal;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * A marker stage that orders the graph of a view into layers: a depth-first walk along the edge
 * directions numbers the nodes, and the edges that run back against that order (the edges that
 * close cycles) are marked in the edge map. With layering on, the pipeline places the nodes in
 * layers.
 */
public class GroupLayerer implements Marker {
    private Graph2DView view;
    private EdgeMap edgeMap;
    private boolean enabled = true;
    private boolean layered = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The map that receives the marks (true) of the edges that run against the layers. */
    public void setEdgeMap(EdgeMap edgeMap) {
        this.edgeMap = edgeMap;
    }

    public void setLayered(boolean layered) {
        this.layered = layered;
    }

    public boolean isLayered() {
        return layered;
    }

    public void setInfo(Graph2DView view) {
        this.view = view;
    }

    public void embed() {
        // Without an edge map there is nowhere to put the marks, so the stage does nothing.
        if (!enabled || edgeMap == null) {
            return;
        }
        Graph graph = view.getGraph();
        int n = graph.nodeCount();
        // The state is indexed by node index, so node indices must lie in 0..n-1. Every node
        // starts at 0, meaning not yet reached.
        int[] state = new int[n];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (state[nc.node().index()] == 0) {
                visit(nc.node(), state);
            }
        }
    }

    /** Depth-first walk; state 1 is on the walk, 2 finished. Edges to a node on the walk close a cycle. */
    private void visit(Node root, int[] state) {
        // A stack of nodes, each paired with its own edge cursor, keeps the walk iterative, so a
        // long path needs no deep recursion.
        java.util.ArrayList stack = new java.util.ArrayList();
        java.util.ArrayList cursors = new java.util.ArrayList();
        state[root.index()] = 1;
        stack.add(root);
        cursors.add(root.outEdges());
        while (!stack.isEmpty()) {
            int top = stack.size() - 1;
            EdgeCursor ec = (EdgeCursor) cursors.get(top);
            if (!ec.ok()) {
                // A node is finished only once all of its out-edges have been walked.
                state[((Node) stack.get(top)).index()] = 2;
                stack.remove(top);
                cursors.remove(top);
                continue;
            }
            Edge e = ec.edge();
            // The cursor moves on before any child is pushed, so returning to this node resumes at
            // its next edge.
            ec.next();
            Node w = e.target();
            // Every walked edge is written, true or false, so marks from an earlier run are
            // overwritten. Edges to finished nodes are false, and a self-loop is true because its
            // source is still on the walk.
            edgeMap.setBool(e, state[w.index()] == 1);
            if (state[w.index()] == 0) {
                state[w.index()] = 1;
                stack.add(w);
                cursors.add(w.outEdges());
            }
        }
    }

    /** Nothing to undo: the stage changes no graph. */
    public void finish() {
    }
}
