package dalrarel.graph.layout.marking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Marker;

/**
 * A marker stage that orders the nodes of a view: in depth-first order from the first node of
 * each connected part, optionally sorted by degree (highest first) before the walk, shuffled (from
 * a fixed seed) before the walk, or reversed afterwards. Balanced orders take the neighbours of a
 * node alternately from both ends of its neighbour list. A layer limit cuts the order after that
 * many nodes per part (-1: no limit); the cut nodes follow in graph order. The pipeline fills its
 * grid in this order.
 */
public class OrderingStage implements Marker {
    private Graph2DView view;
    private int layerLimit = -1;
    private boolean reversed;
    private boolean balanced;
    private boolean randomized;
    private boolean sorted;
    private NodeQueue order;

    public void setLayerLimit(int layerLimit) {
        this.layerLimit = layerLimit;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    public void setRandomized(boolean randomized) {
        this.randomized = randomized;
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    /** The order of the last run, or null. */
    public NodeQueue getOrder() {
        return order;
    }

    public void setInfo(Graph2DView view) {
        this.view = view;
    }

    public void embed() {
        Graph graph = view.getGraph();
        ArrayList starts = new ArrayList(Arrays.asList(graph.getNodeArray()));
        if (randomized) {
            // The fixed seed gives the same shuffle on every run for the same node array.
            Collections.shuffle(starts, new Random(42));
        }
        if (sorted) {
            // The sort comes after the shuffle. Collections.sort is stable, so nodes of equal
            // degree keep their shuffled order.
            Collections.sort(starts, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Node) o2).degree() - ((Node) o1).degree();
                }
            });
        }
        // Indexed by Node.index(), which must lie below nodeCount.
        boolean[] seen = new boolean[graph.nodeCount()];
        ArrayList result = new ArrayList();
        ArrayList cut = new ArrayList();
        for (int i = 0; i < starts.size(); i++) {
            Node start = (Node) starts.get(i);
            if (seen[start.index()]) {
                continue;
            }
            // Counts the nodes of this part taken before the layer limit applies.
            int inPart = 0;
            ArrayList stack = new ArrayList();
            stack.add(start);
            while (!stack.isEmpty()) {
                Node v = (Node) stack.remove(stack.size() - 1);
                // A node can be pushed several times before it is reached, and only its first pop
                // counts.
                if (seen[v.index()]) {
                    continue;
                }
                seen[v.index()] = true;
                // A limit of 0 sends every node to the cut list.
                if (layerLimit < 0 || inPart < layerLimit) {
                    result.add(v);
                    inPart++;
                } else {
                    cut.add(v);
                }
                ArrayList next = new ArrayList();
                for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                    if (!seen[nc.node().index()]) {
                        next.add(nc.node());
                    }
                }
                for (int k = 0; k < next.size(); k++) {
                    // pushed last is walked first
                    int j = next.size() - 1 - k;
                    // Balanced picks for 5 neighbours push 2, 3, 1, 4, 0, so the walk visits 0, 4,
                    // 1, 3, 2: alternately from the front and the back. Each index is picked
                    // exactly once.
                    int pick = balanced ? (j % 2 == 0 ? j / 2 : next.size() - 1 - j / 2) : j;
                    stack.add(next.get(pick));
                }
            }
        }
        // Cut nodes go after all walked nodes, so a reversed order puts them first.
        result.addAll(cut);
        if (reversed) {
            Collections.reverse(result);
        }
        // Each run replaces the order of the one before.
        order = new NodeQueue(result.iterator());
    }

    /** Nothing to undo: the stage changes no graph. */
    public void finish() {
    }
}
