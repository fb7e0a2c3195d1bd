package dalrarel.core.graphalgo;

import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeCursor;

/**
 * Puts the nodes of a graph in a sequence, for example the order around a circle.
 */
public interface Sequencer {
    /**
     * The nodes of the graph, each once, in the sequence.
     */
    NodeCursor sequence(Graph graph);
}
