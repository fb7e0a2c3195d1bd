/*
 * Wraps a following edge layouter so that labels keep their position relative to their owners
 * across the layout. Before the wrapped layouter runs, ensureBends records each edge label's
 * location as an offset from the center of the edge's source node, and each node label's location
 * as an offset from its own node's center. These offsets are kept in maps registered on the graph
 * under the PORT_OFFSETS and NODE_PORT_OFFSETS keys. After the layout, applyBends turns the
 * offsets back into label parameters against the new node positions, and restoreBends then removes
 * only the maps this class created, so the three steps must run in that order.
 */
package dalrarel.layout;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

public class BendLayouter implements LayoutModule {
    private EdgeLayouter layouter;
    private DataMap edgeBendProvider;
    /**
     * Offset map created by ensureBends for a single doLayout call; it stays null when the graph
     * already carried a PORT_OFFSETS map or edge offsets are not computed, so restoreBends leaves
     * such a caller-supplied map in place.
     */
    private EdgeMap edgeBends;
    private DataMap nodePortProvider;
    /**
     * Same role as edgeBends, for node label offsets under NODE_PORT_OFFSETS.
     */
    private NodeMap nodeBends;
    /**
     * By default node label offsets are neither recorded nor re-applied, while edge label offsets
     * are both recorded and re-applied.
     */
    private boolean computeNodeLabels = false;
    private boolean computeEdgeBends = true;
    private boolean applyPortBends = false;
    private boolean applyEdgeBends = true;

    public void setNext(EdgeLayouter l) {
        this.layouter = l;
    }

    public EdgeLayouter getNext() {
        return this.layouter;
    }

    public void doLayout(LayoutGraph graph) {
        // Without a next layouter the call does nothing, matching canLayout, which reports false
        // in that case.
        if (this.layouter != null) {
            // ensureBends is entered when either compute flag is set; each of its two halves
            // checks its own flag again.
            if (this.isComputeEdgeBends() || this.isComputeNodeLabels()) {
                this.ensureBends(graph);
            }

            this.layouter.doLayout(graph);
            // applyBends must run before restoreBends, because it reads the offsets through the
            // maps registered on the graph, which restoreBends unregisters.
            this.applyBends(graph);
            this.restoreBends(graph);
        }

    }

    public boolean canLayout(LayoutGraph graph) {
        return this.layouter != null?this.layouter.canLayout(graph):false;
    }

    private boolean hasEdgeBendProvider() {
        return this.edgeBendProvider != null;
    }

    /** Stores the port positions, relative to the node centers, before the layout runs. */
    private void ensureBends(LayoutGraph graph) {
        // An already registered PORT_OFFSETS map takes precedence: nothing is computed here and
        // its existing values are applied after the layout.
        if (graph.getDataMap(LabelLayoutKeys.PORT_OFFSETS) == null && this.isComputeEdgeBends()) {
            this.edgeBends = graph.createEdgeMap();
            graph.setProvider(LabelLayoutKeys.PORT_OFFSETS, this.edgeBends);
            EdgeCursor edgeCursor = graph.edges();

            while(edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                NodeBox sourceBox = graph.getNodeLayoutOf(edge.source());
                NodeBox targetBox = graph.getNodeLayoutOf(edge.target());
                EdgeLayout edgeLayout = graph.getEdgeLayoutOf(edge);
                EdgeLabelLayout[] ports = graph.getEdgeLabelsOf(edge);
                PortOffset[] offsets = new PortOffset[ports.length];

                for(int i = 0; i < ports.length; ++i) {
                    OrientedBox constraint = ports[i].getBox();
                    offsets[i] = new PortOffset(constraint.getWidth(), constraint.getHeight(), ports[i].getPlacement());
                    Corner requestedBend = ports[i].getModel().computeEndpoint(ports[i].getSize(), edgeLayout, sourceBox, targetBox, ports[i].getParameter());
                    // The offset is the label endpoint minus the source node center. Example: a
                    // source box at (10, 20) of size 40 x 30 has center (30, 35); a label endpoint
                    // at (50, 35) is stored as offset (20, 0).
                    offsets[i].setLocation(requestedBend.x - (sourceBox.getX() + sourceBox.getWidth() * 0.5D), requestedBend.y - (sourceBox.getY() + sourceBox.getHeight() * 0.5D));
                }

                this.edgeBends.set(edge, offsets);
                edgeCursor.next();
            }
        }

        if (graph.getDataMap(LabelLayoutKeys.NODE_PORT_OFFSETS) == null && this.isComputeNodeLabels()) {
            this.nodeBends = graph.createNodeMap();
            graph.setProvider(LabelLayoutKeys.NODE_PORT_OFFSETS, this.nodeBends);
            NodeCursor nodeCursor = graph.nodes();

            while(nodeCursor.ok()) {
                Node node = nodeCursor.node();
                NodeBox nodeBox = graph.getNodeLayoutOf(node);
                NodeLabelLayout[] ports = graph.getNodeLabelsOf(node);
                PortOffset[] offsets = new PortOffset[ports.length];

                for(int i = 0; i < ports.length; ++i) {
                    OrientedBox constraint = ports[i].getBox();
                    offsets[i] = new PortOffset(constraint.getWidth(), constraint.getHeight());
                    Corner location = ports[i].getModel().computeEndpoint(ports[i].getSize(), nodeBox, ports[i].getParameter());
                    // Node labels use their own node's center as the reference, computed the same
                    // way as for edge labels.
                    offsets[i].setLocation(location.x - (nodeBox.getX() + nodeBox.getWidth() * 0.5D), location.y - (nodeBox.getY() + nodeBox.getHeight() * 0.5D));
                }

                this.nodeBends.set(node, offsets);
                nodeCursor.next();
            }
        }

    }

    private void restoreBends(LayoutGraph graph) {
        // Only maps created in ensureBends are unregistered and disposed; clearing the fields lets
        // the next doLayout start without leftover state.
        if (this.edgeBends != null) {
            graph.removeDataProvider(LabelLayoutKeys.PORT_OFFSETS);
            graph.disposeEdgeMap(this.edgeBends);
            this.edgeBends = null;
        }

        if (this.nodeBends != null) {
            graph.removeDataProvider(LabelLayoutKeys.NODE_PORT_OFFSETS);
            graph.disposeNodeMap(this.nodeBends);
            this.nodeBends = null;
        }

    }

    private void applyBends(LayoutGraph graph) {
        DataMap edgeBendProvider = graph.getDataMap(LabelLayoutKeys.PORT_OFFSETS);
        DataMap nodePortProvider = graph.getDataMap(LabelLayoutKeys.NODE_PORT_OFFSETS);
        // Either map may come from ensureBends or have been registered by the caller before
        // doLayout.
        if (edgeBendProvider != null || nodePortProvider != null) {
            if (this.applyEdgeBends || this.applyPortBends) {
                NodeCursor nodeCursor = graph.nodes();

                // The nested loops visit each node once and return as soon as the cursor passes
                // the last node.
                while(true) {
                    while(true) {
                        while(nodeCursor.ok()) {
                            Node node = nodeCursor.node();
                            if (nodePortProvider != null && this.applyPortBends) {
                                PortOffset[] nodeOffsets = (PortOffset[])nodePortProvider.get(node);
                                NodeLabelLayout[] nodePorts = graph.getNodeLabelsOf(node);
                                // Offsets are applied only when their count matches the current
                                // label count; otherwise the labels keep the parameters the
                                // wrapped layouter left.
                                if (nodeOffsets != null && nodePorts != null && nodeOffsets.length == nodePorts.length) {
                                    for(int i = 0; i < nodePorts.length; ++i) {
                                        this.applyPortBend(graph, node, nodePorts[i], nodeOffsets[i]);
                                    }
                                }
                            }

                            if (edgeBendProvider != null && this.applyEdgeBends) {
                                // Edges are reached as out-edges of their source node, the same
                                // node their offsets were measured from.
                                for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                                    PortOffset[] edgeOffsets = (PortOffset[])edgeBendProvider.get(edge);
                                    EdgeLabelLayout[] edgePorts = graph.getEdgeLabelsOf(edge);
                                    if (edgeOffsets != null && edgePorts != null && edgeOffsets.length == edgePorts.length) {
                                        for(int i = 0; i < edgePorts.length; ++i) {
                                            this.applyEdgeBend(graph, edge, edgePorts[i], edgeOffsets[i]);
                                        }
                                    }
                                }
                            }

                            nodeCursor.next();
                        }

                        return;
                    }
                }
            }
        }
    }

    private void applyEdgeBend(LayoutGraph graph, Edge edge, EdgeLabelLayout edgePort, PortOffset offset) {
        // The stored offset is placed at the source node's new center and the label model converts
        // that box into a parameter. Continuing the example, if the source box moves to (100, 0)
        // with the same size, its center becomes (120, 15) and an offset of (20, 0) lands at (140,
        // 15).
        edgePort.setParameter(edgePort.getModel().computeState(placeAtCenter(offset, graph.getNodeLayoutOf(edge.source())), graph.getEdgeLayoutOf(edge), graph.getNodeLayoutOf(edge.source()), graph.getNodeLayoutOf(edge.target())));
    }

    private void applyPortBend(LayoutGraph graph, Node node, NodeLabelLayout nodePort, PortOffset offset) {
        // Works like applyEdgeBend, with the label's own node as the reference both for placing
        // the offset and for the model.
        nodePort.setParameter(nodePort.getModel().computeState(placeAtCenter(offset, graph.getNodeLayoutOf(node)), graph.getNodeLayoutOf(node)));
    }

    /** The label box of the offset, moved from the offset's reference point to the box center. */
    private static EdgeInfo placeAtCenter(PortOffset offset, NodeBox box) {
        EdgeInfo b = offset.getBox();
        return new EdgeInfo(b.x + box.getX() + box.getWidth() * 0.5D, b.y + box.getY() + box.getHeight() * 0.5D, b.width, b.height);
    }

    public boolean isApplyEdgeBends() {
        return this.applyEdgeBends;
    }

    public void setApplyEdgeBends(boolean applyEdgeBends) {
        this.applyEdgeBends = applyEdgeBends;
    }

    public boolean isApplyPortBends() {
        return this.applyPortBends;
    }

    public void setApplyPortBends(boolean applyPortBends) {
        this.applyPortBends = applyPortBends;
    }

    public boolean isComputeNodeLabels() {
        return this.computeNodeLabels;
    }

    public void setComputeNodeLabels(boolean computePorts) {
        this.computeNodeLabels = computePorts;
    }

    public boolean isComputeEdgeBends() {
        return this.computeEdgeBends;
    }

    public void setComputeEdgeBends(boolean computeEdgeBends) {
        this.computeEdgeBends = computeEdgeBends;
    }
}
