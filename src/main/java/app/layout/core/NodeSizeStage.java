package app.layout.core;

import java.util.HashMap;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;

/**
 * A stage that keeps the node sizes: the next layouter may change them for its own use, and
 * afterwards every node gets its size back, around its new center.
 */
public class NodeSizeStage extends AbstractEdgeRouter {
    public boolean canLayout(LayoutGraph graph) {
        return canLayoutNext(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // Nodes the next layouter adds have no entry here and keep their new size.
        HashMap sizes = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            sizes.put(v, new double[] {graph.getWidth2(v), graph.getHeight2(v)});
        }
        doLayoutNext(graph);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            double[] size = (double[]) sizes.get(v);
            // Only nodes whose size changed are touched.
            if (size != null && (size[0] != graph.getWidth2(v) || size[1] != graph.getHeight2(v))) {
                // The center is read before resizing and set again afterwards, so the node shrinks
                // or grows around it.
                Corner center = graph.getCenter(v);
                graph.setSize(v, size[0], size[1]);
                graph.setCenter(v, center);
            }
        }
    }
}
