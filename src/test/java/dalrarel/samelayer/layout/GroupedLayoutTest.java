/*
 * Runs GroupedLayout on a graph of two connected components, a–b and c–d–e. Its delegate is an
 * anonymous GroupLayouter that counts its calls and puts each node into the layer equal to its
 * number of steps back to a source along first in-edges. The test expects one delegate call per
 * component and an unchanged graph. It also expects layers holding 2, 2 and 1 nodes, with a and c
 * adjacent in layer 0.
 */
package dalrarel.samelayer.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutGraph;

public class GroupedLayoutTest {

    /** Each connected component is layered on its own and placed beside the ones before. */
    @Test
    public void componentsAreLayeredSideBySide() {
        DefaultGraph g = new DefaultGraph();
        final LayerOrdererTest.Data data = new LayerOrdererTest.Data();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        Node e = g.createNode();
        g.createEdge(a, b);
        g.createEdge(c, d);
        g.createEdge(d, e);
        // A one-element array lets the anonymous class update a counter held in a final local.
        final int[] calls = {0};
        // the delegate puts sources into layer 0 and every other node one below its predecessor
        GroupLayouter layerer = new GroupLayouter() {
            public void layoutGroups(LayoutGraph graph, LayerList layers, LayoutDataProvider ldp) {
                calls[0]++;
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    int layer = 0;
                    // Each step follows the first in-edge back to its source, and the walk ends at
                    // a node with no in-edges. For e this goes e, d, c, so e lands in layer 2.
                    for (Node v = nc.node(); v.inDegree() > 0; v = v.firstInEdge().source()) {
                        layer++;
                    }
                    data.add(nc.node(), layer, layers);
                }
            }
        };
        LayerList layers = new LayerList();
        new GroupedLayout(layerer).layoutGroups(g, layers, data);

        assertEquals(2, calls[0]);
        assertEquals(5, g.nodeCount());
        assertEquals(3, g.edgeCount());
        assertEquals(3, layers.layerCount());
        assertEquals(2, layers.getLayer(0).getNodes().size());
        assertEquals(2, layers.getLayer(1).getNodes().size());
        assertEquals(1, layers.getLayer(2).getNodes().size());
        // Adjacent positions differ by exactly 1, whichever of a and c comes first.
        assertEquals(1, Math.abs(layers.getLayer(0).getNodes().indexOf(a)
                - layers.getLayer(0).getNodes().indexOf(c)));
        assertEquals(data.getNodeData(b).getLayer(), 1);
    }
}
