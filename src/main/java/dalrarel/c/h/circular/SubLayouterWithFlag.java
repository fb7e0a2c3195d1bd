package dalrarel.c.h.circular;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.graphalgo.Sequencer;

/**
 * Lays out one partition of {@link CircularLayouter} on a circle and takes care of the nodes
 * that connect to other partitions: balanced, they are spread evenly around the circle; not
 * balanced (flat), they follow each other, so that the edges to other partitions leave from one
 * side. This applies to the sequence of the default sequencer; a sequencer that was set, or the
 * angular order, stays as it is.
 */
class SubLayouterWithFlag extends CircularLayouter2 {
    private boolean balanced;

    private CircularGraph.PartitionInfo partitionInfo;

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    public void setPartitionInfo(CircularGraph.PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }

    public Sequencer getSequencer() {
        final Sequencer sequencer = super.getSequencer();
        // Without partition info, or with a sequencer other than the default one, the order stays
        // untouched.
        if (partitionInfo == null || !(sequencer instanceof DefaultSequencer)) {
            return sequencer;
        }
        return new Sequencer() {
            public NodeCursor sequence(Graph graph) {
                // The wrapper reads balanced and the partition info when it sequences, not when
                // getSequencer is called.
                return arrange(sequencer.sequence(graph));
            }
        };
    }

    private NodeCursor arrange(NodeCursor sequence) {
        NodeQueue connectors = new NodeQueue();
        NodeQueue others = new NodeQueue();
        // Rewinding first makes the whole sequence count, even from a cursor that has been moved.
        for (sequence.toFirst(); sequence.ok(); sequence.next()) {
            Node v = sequence.node();
            if (partitionInfo.isConnector(v)) {
                connectors.add(v);
            } else {
                others.add(v);
            }
        }
        // The flat order keeps connectors in sequence order and then the rest. With no connectors
        // the order stays as it is.
        if (!balanced || connectors.isEmpty()) {
            connectors.appendAll(others);
            return connectors.nodes();
        }
        // Connector j goes to place j * n / c, the other nodes fill the places between.
        int n = connectors.size() + others.size();
        int c = connectors.size();
        NodeQueue result = new NodeQueue();
        int j = 0;
        for (int place = 0; place < n; place++) {
            // Integer division floors the place: with n = 6 and c = 2, connectors land at places 0
            // and 3. The places rise strictly and stay below n, so every connector is placed and
            // others never runs dry.
            if (j < c && place == j * n / c) {
                result.add(connectors.pop());
                j++;
            } else {
                result.add(others.pop());
            }
        }
        return result.nodes();
    }
}
