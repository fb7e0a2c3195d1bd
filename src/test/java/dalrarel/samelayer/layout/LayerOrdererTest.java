/*
 * Tests LayerOrderer on two layers of three nodes whose given order has crossings, and provides
 * fixtures shared by this package. Data stores NodeData and PortInfo in hash maps and also appends
 * each added node to a LayerList. setOptions registers an unweighted LayerOptions with empty
 * hooks, plus a positioner provider that returns null. crossings counts crossing edge pairs from
 * the positions within the layers, so the test can compare the order before and after the run.
 */
package dalrarel.samelayer.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.graph.util.DataProvider;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutKeys;

public class LayerOrdererTest {

    /** Node and edge data kept in maps, for the tests of this package. */
    static class Data implements LayoutDataProvider {
        /**
         * Both maps are raw and keyed by Node and Edge objects.
         */
        final Map nodes = new HashMap();
        final Map edges = new HashMap();

        NodeData add(Node n, int layer, LayerList layers) {
            NodeData d = new NodeData(layer, NodeData.NORMAL);
            nodes.put(n, d);
            // Grows the list until index layer exists; adding to layer 3 of an empty list creates
            // layers 0 to 3.
            while (layers.layerCount() <= layer) {
                layers.addLayer();
            }
            layers.getLayer(layer).getNodes().add(n);
            return d;
        }

        public NodeData getNodeData(Node node) {
            return (NodeData) nodes.get(node);
        }

        public PortInfo getEdgeData(Edge edge) {
            // A PortInfo is created and stored on the first request, so later calls return the
            // same object and constraints written to it persist. getNodeData, by contrast, returns
            // null for a node never added.
            PortInfo info = (PortInfo) edges.get(edge);
            if (info == null) {
                info = new PortInfo();
                edges.put(edge, info);
            }
            return info;
        }
    }

    /** Options of an unweighted run. */
    static void setOptions(DefaultGraph g) {
        final LayerOptions options = new LayerOptions() {
            public boolean isWeighted() {
                return false;
            }

            public void refresh(Chain[] layers, int[] positions, boolean changed) {
            }

            public void setCenterLayer(int layer) {
            }

            public void sortWeighted(Chain layer, int index, float[] coords, int[] positions) {
            }

            public void apply(LayerList layers) {
            }
        };
        // The provider ignores its key and returns the same options object for any lookup.
        g.setProvider(LayoutKeys.OPTIONS_KEY, new DataProvider() {
            public Object get(Object key) {
                return options;
            }
        });
        g.setProvider(LayoutKeys.POSITIONER_KEY, new DataProvider() {
            public Object get(Object key) {
                return null;
            }
        });
    }

    private static int crossings(DefaultGraph g, LayerList layers) {
        int count = 0;
        for (EdgeCursor e1 = g.edges(); e1.ok(); e1.next()) {
            for (EdgeCursor e2 = g.edges(); e2.ok(); e2.next()) {
                Edge a = e1.edge(), b = e2.edge();
                // A negative product means the two edges have their ends in opposite order in the
                // two layers, which is a crossing. A shared end gives zero and is not counted.
                int s = position(layers, a.source()) - position(layers, b.source());
                int t = position(layers, a.target()) - position(layers, b.target());
                if (s * t < 0) {
                    count++;
                }
            }
        }
        // Each crossing pair is met twice, as (a, b) and as (b, a), so the sum is halved.
        return count / 2;
    }

    /**
     * Returns the position inside the node's layer, not the layer index, and -1 for a node in no
     * layer.
     */
    private static int position(LayerList layers, Node n) {
        for (int i = 0; i < layers.layerCount(); i++) {
            int p = layers.getLayer(i).getNodes().indexOf(n);
            if (p >= 0) {
                return p;
            }
        }
        return -1;
    }

    /** Two layers whose given order has crossings come out without any. */
    @Test
    public void crossingsAreRemoved() {
        DefaultGraph g = new DefaultGraph();
        Data data = new Data();
        LayerList layers = new LayerList();
        Node[] top = new Node[3];
        Node[] bottom = new Node[3];
        for (int i = 0; i < 3; i++) {
            top[i] = g.createNode();
            data.add(top[i], 0, layers);
        }
        for (int i = 0; i < 3; i++) {
            bottom[i] = g.createNode();
            data.add(bottom[i], 1, layers);
        }
        // a permutation: each top node i goes to bottom node 2 - i, plus one more edge
        for (int i = 0; i < 3; i++) {
            // Edges 0→2, 1→1 and 2→0 all cross one another, giving 3 crossings, and 0→1 crosses
            // 2→0, giving 4 in all. Reversing the bottom layer leaves none.
            g.createEdge(top[i], bottom[2 - i]);
        }
        g.createEdge(top[0], bottom[1]);
        assertTrue(crossings(g, layers) > 0);
        setOptions(g);

        new LayerOrderer().layout(g, layers, data, null);

        assertEquals(6, g.nodeCount());
        assertEquals(3, layers.getLayer(0).getNodes().size());
        assertEquals(3, layers.getLayer(1).getNodes().size());
        assertEquals(0, crossings(g, layers));
    }
}
