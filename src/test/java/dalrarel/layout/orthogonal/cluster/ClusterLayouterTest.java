package dalrarel.layout.orthogonal.cluster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.layout.DefaultGraph;
import dalrarel.layout.orthogonal.OrthogonalDrawings;

public class ClusterLayouterTest {

    /** A graph without groups is drawn orthogonally and keeps its nodes and edges. */
    @Test
    public void flatGraphGetsOrthogonalDrawing() {
        DefaultGraph g = OrthogonalDrawings.graph(6, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4},
                {4, 5}, {5, 0}, {0, 3}});
        new ClusterLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        assertEquals(6, g.nodeCount());
        assertEquals(7, g.edgeCount());
    }
}
