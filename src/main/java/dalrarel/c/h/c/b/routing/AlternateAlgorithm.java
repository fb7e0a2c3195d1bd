package dalrarel.c.h.c.b.routing;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;

/**
 * Like {@link BasicAlgorithm}, but the forest is found depth first, so it keeps longer paths.
 */
class AlternateAlgorithm extends BasicAlgorithm {

    /**
     * The search is iterative with an explicit stack, so a long path does not mean deep recursion.
     */
    void grow(Node root, boolean[] reached, boolean[] kept) {
        // a stack of the edge cursors of the nodes on the present path
        List stack = new ArrayList();
        stack.add(root.edges());
        while (!stack.isEmpty()) {
            EdgeCursor ec = (EdgeCursor) stack.get(stack.size() - 1);
            if (!ec.ok()) {
                stack.remove(stack.size() - 1);
                continue;
            }
            Edge e = ec.edge();
            // The cursor advances before the next node is pushed, so when this node is back on top
            // it resumes with its next edge.
            ec.next();
            Node v = e.source();
            // This takes the end that is not yet reached. When both ends are reached, w is the
            // target and the edge is skipped; a self-loop is always skipped.
            Node w = reached[v.index()] ? e.target() : v;
            if (!reached[w.index()]) {
                reached[w.index()] = true;
                kept[e.index()] = true;
                stack.add(w.edges());
            }
        }
    }
}
