package dalrarel.core.layout.orthogonal.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import dalrarel.c.h.c.b.routing.SubgraphLayouter;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.common.LayoutAlgorithm;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.routing.ClusterGraph;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.core.layout.orthogonal.stage.CoreStage;
import dalrarel.core.layout.orthogonal.stage.CrossingMinimizer;
import dalrarel.core.layout.orthogonal.stage.EdgeInfoMap;
import dalrarel.core.layout.orthogonal.stage.LayerStage;
import dalrarel.graph.layout.marking.OrderingStage;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.GroupLayerer;
import dalrarel.layout.orthogonal.Marker;

/**
 * The orthogonal layout pipeline: a mapping stage maps the input graph to the graph to lay out,
 * a marker embeds it in a planar view, a shape assigner gives its edges orthogonal shapes, a
 * crossing minimizer optimizes them, a layouter routes the edges in the routing graph, the core
 * stage configures the placement, and then the nodes are placed and the edges drawn; at last the
 * mapping stage maps the drawing back.
 * <p>
 * Stand-in: the real engine turns the orthogonal representation of the stages into coordinates
 * by compaction. This pipeline runs the stages as configured, restores the graph the marker
 * changed, and then draws the graph plainly: the nodes in the cells of a grid (rows are layers if
 * a layer stage is set or the marker layers the graph, else a square block per connected
 * component, in the order of an ordering stage if there is one; a clustered graph goes into one
 * row in which every group is an interval between its border nodes), and every edge in the free
 * channels between the rows and columns. An edge leaves its source through the bottom or top
 * side towards its target, runs in a horizontal channel next to the source's row, if needed
 * through a vertical channel between the columns and a horizontal channel next to the target's
 * row, and enters its target from the side facing the source. Each edge has its own port on a
 * node side and its own track in each channel, so that nodes never overlap, no edge passes
 * through a node, no two edges share a segment, and every edge is made of horizontal and vertical
 * segments. The shapes and the embedding of the stages do not steer this drawing.
 */
public class LayoutPipeline extends AbstractLayouter {
    /**
     * Side indices into the second dimension of the port table in routeEdges.
     */
    private static final int TOP = 0;
    private static final int BOTTOM = 1;

    private int gridSize = 25;
    private Marker marker;
    private ShapeAssigner markerCore;
    private ConfigStage configStage;
    private MappingStage mappingStage;
    private LayerStage layerStage;
    private CrossingMinimizer crossingMinimizer;
    private LayoutAlgorithm layouter;
    private boolean preprocessing = true;
    private boolean postprocessing = true;
    private boolean usesLabels;
    private boolean compaction = true;
    private boolean straightening = true;
    private boolean optimization = true;

    /** The grid size: the unit of all distances, in pixels. */
    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    /**
     * Puts a stage into its place by its kind: a marker, a shape assigner, a config stage, a
     * mapping stage, a layer stage, a crossing minimizer or a layouter; any other layout module
     * runs before the core.
     */
    public void addStage(Object stage) {
        // The order of the checks decides which role an object that implements several kinds gets;
        // it is put in one place only. Anything left over is cast to LayoutModule, so an object of
        // none of these kinds fails here.
        if (stage instanceof Marker) {
            setMarker((Marker) stage);
        } else if (stage instanceof ShapeAssigner) {
            setMarkerCore((ShapeAssigner) stage);
        } else if (stage instanceof ConfigStage) {
            setConfigStage((ConfigStage) stage);
        } else if (stage instanceof MappingStage) {
            setMappingStage((MappingStage) stage);
        } else if (stage instanceof LayerStage) {
            setLayerStage((LayerStage) stage);
        } else if (stage instanceof CrossingMinimizer) {
            setCrossingMinimizer((CrossingMinimizer) stage);
        } else if (stage instanceof LayoutAlgorithm) {
            setLayouter((LayoutAlgorithm) stage);
        } else {
            appendStage((LayoutModule) stage);
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /** The shape assigner, which works after the marker. */
    public void setMarkerCore(ShapeAssigner markerCore) {
        this.markerCore = markerCore;
    }

    public void setConfigStage(ConfigStage configStage) {
        this.configStage = configStage;
    }

    public void setMappingStage(MappingStage mappingStage) {
        this.mappingStage = mappingStage;
    }

    public void setLayerStage(LayerStage layerStage) {
        this.layerStage = layerStage;
    }

    public void setCrossingMinimizer(CrossingMinimizer crossingMinimizer) {
        this.crossingMinimizer = crossingMinimizer;
    }

    /** The layouter that routes the edges in the routing graph. */
    public void setLayouter(LayoutAlgorithm layouter) {
        this.layouter = layouter;
    }

    /** Whether the grid is made compact: a graph without layers fills a square. */
    public void setPreprocessing(boolean preprocessing) {
        this.preprocessing = preprocessing;
    }

    /** Whether needless bends are taken out of the drawn edges. */
    public void setPostprocessing(boolean postprocessing) {
        this.postprocessing = postprocessing;
    }

    /** Whether labels take room; the plain drawing keeps no room for them. */
    public void setUsesLabels(boolean usesLabels) {
        this.usesLabels = usesLabels;
    }

    /** Whether the channels between nodes are kept narrow. */
    public void setCompactionEnabled(boolean compaction) {
        this.compaction = compaction;
    }

    /** Whether edges are straightened: needless bends are taken out. */
    public void setStraighteningEnabled(boolean straightening) {
        this.straightening = straightening;
    }

    /** Whether the order of the nodes within the layers is optimized. */
    public void setOptimizationEnabled(boolean optimization) {
        this.optimization = optimization;
    }

    protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph) {
        Graph2DView view;
        if (mappingStage != null) {
            mappingStage.setGraphView(new Graph2DView(graph));
            mappingStage.setLocalIndex(0);
            mappingStage.applySplit();
            view = mappingStage.getResult();
        } else {
            view = new Graph2DView(graph);
        }
        ShapeGraph shapes = null;
        if (marker != null) {
            // The view is embedded before the shape graph is made on it and before the crossing
            // minimizer runs.
            marker.setInfo(view);
            marker.embed();
        }
        if (markerCore != null) {
            shapes = new ShapeGraph(view);
            markerCore.setShapeGraph(shapes);
            markerCore.assignShapes();
        }
        if (crossingMinimizer != null) {
            crossingMinimizer.setGraphView(view);
            crossingMinimizer.layoutEdges();
        }
        // finish() runs after the shape and crossing stages, which need the embedded view.
        if (marker != null) {
            marker.finish();
        }
        // Only a view made here is released. A mapping stage's view stays with the stage until
        // undo().
        if (mappingStage == null) {
            view.release();
        }
        if (layouter != null) {
            // Only a SubgraphLayouter gets the view; its context later tells the drawing whether
            // the graph is clustered.
            if (layouter instanceof SubgraphLayouter) {
                ((SubgraphLayouter) layouter).setGraph2D(view);
            }
            layouter.doLayout();
            layouter.finish();
        }
        EdgeInfoMap edgeInfo = null;
        // A config stage that is not a CoreStage adds spacing and alignment only, with no edge
        // insets.
        if (configStage instanceof CoreStage) {
            CoreStage core = (CoreStage) configStage;
            core.init(graph, view, shapes, gridSize);
            core.adjustInsets();
            edgeInfo = core.getEdgeInfo();
        }
        // An empty graph is not drawn, but a mapping stage is still undone.
        if (graph.nodeCount() > 0) {
            new Drawing(graph, edgeInfo).draw();
        }
        if (mappingStage != null) {
            // Undone last, so that the coordinates just set are mapped back.
            mappingStage.undo();
        }
    }

    /** Whether the nodes are placed in layers. */
    private boolean isLayered() {
        return layerStage != null || (marker instanceof GroupLayerer && ((GroupLayerer) marker).isLayered());
    }

    /**
     * The plain drawing of the graph: nodes in grid cells, edges in channels (see the class
     * comment).
     */
    private class Drawing {
        private final LayoutGraph graph;
        private final EdgeInfoMap edgeInfo;
        private final int n;
        private int[] row;
        private int[] col;
        private int rows;
        private int cols;
        // per edge index: channels and tracks
        private int[] h1;
        private int[] h2;
        private int[] vc;
        private int[] t1;
        private int[] t2;
        private int[] tv;
        private int[] hCount;
        private int[] vCount;
        private int[] hInset;
        private double[] colLeft;
        private double[] colWidth;
        private double[] rowTop;
        private double[] rowHeight;
        private double[] hTop;
        private double[] hHeight;
        private double[] vLeft;
        private double[] vWidth;
        private double trackGap;

        Drawing(LayoutGraph graph, EdgeInfoMap edgeInfo) {
            this.graph = graph;
            this.edgeInfo = edgeInfo;
            this.n = graph.nodeCount();
        }

        void draw() {
            // The order matters: tracks need the cells, measuring needs the track counts, and
            // routing reads the node coordinates set by placement.
            assignCells();
            assignTracks();
            measure();
            placeNodes();
            routeEdges();
        }

        // CELLS

        private void assignCells() {
            row = new int[n];
            col = new int[n];
            NodeQueue groupOrder = groupOrder();
            if (groupOrder != null) {
                // one row, in which every group is an interval framed by its border nodes
                int c = 0;
                for (NodeCursor nc = groupOrder.nodes(); nc.ok(); nc.next()) {
                    col[nc.node().index()] = c++;
                }
                rows = 1;
                cols = c;
                return;
            }
            ArrayList components = components();
            int offset = 0;
            rows = 0;
            for (int i = 0; i < components.size(); i++) {
                NodeQueue component = (NodeQueue) components.get(i);
                // Components lie side by side. For example, with widths 3 and 2 the second
                // component starts at column 3 and cols is 5. The row count is the largest of the
                // components.
                ArrayList layers = isLayered() ? layers(component) : blocks(component);
                int width = 0;
                for (int r = 0; r < layers.size(); r++) {
                    ArrayList layer = (ArrayList) layers.get(r);
                    for (int c = 0; c < layer.size(); c++) {
                        Node v = (Node) layer.get(c);
                        row[v.index()] = r;
                        col[v.index()] = offset + c;
                    }
                    width = Math.max(width, layer.size());
                }
                offset += width;
                rows = Math.max(rows, layers.size());
            }
            cols = offset;
        }

        /**
         * For a clustered graph, whose group nodes are split into border nodes (see
         * {@link ClusterGraph}), the order of all nodes along one row that keeps every group
         * together: the first half of its border nodes, its members (and inner groups), then the
         * other half of its border nodes. Null for other graphs.
         */
        private NodeQueue groupOrder() {
            if (!(layouter instanceof SubgraphLayouter)
                    || !(((SubgraphLayouter) layouter).getContext() instanceof ClusterGraph)) {
                return null;
            }
            ClusterGraph clusters = (ClusterGraph) ((SubgraphLayouter) layouter).getContext();
            NodeQueue order = new NodeQueue();
            HashSet placed = new HashSet();
            // The root has no border nodes. Nodes the hierarchy does not reach follow at the end
            // in graph order.
            appendGroup(clusters, clusters.getHierarchy().getRoot(), order, placed);
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                // add() is false for a node already placed, so each node appears once.
                if (placed.add(nc.node())) {
                    order.add(nc.node());
                }
            }
            return order;
        }

        private void appendGroup(ClusterGraph clusters, ClusterNode group, NodeQueue order, HashSet placed) {
            ArrayList border = new ArrayList();
            if (!group.isRoot()) {
                // Border nodes are the ends of the edges registered for the group's node, without
                // repeats, in the order met.
                for (EdgeCursor ec = clusters.getNodeEdges(group.getNode()).edges(); ec.ok(); ec.next()) {
                    if (!border.contains(ec.edge().source())) {
                        border.add(ec.edge().source());
                    }
                    if (!border.contains(ec.edge().target())) {
                        border.add(ec.edge().target());
                    }
                }
            }
            // Rounds up. With 5 border nodes, 3 come before the members and 2 after; a single one
            // comes before.
            int half = (border.size() + 1) / 2;
            for (int i = 0; i < half; i++) {
                place((Node) border.get(i), order, placed);
            }
            for (Cursor2 c = group.children(); c.ok(); c.next()) {
                ClusterNode child = (ClusterNode) c.current();
                if (child.isLeaf()) {
                    place(child.getNode(), order, placed);
                } else {
                    appendGroup(clusters, child, order, placed);
                }
            }
            for (int i = half; i < border.size(); i++) {
                place((Node) border.get(i), order, placed);
            }
        }

        private void place(Node v, NodeQueue order, HashSet placed) {
            // Skips null and nodes of another graph, and never places a node twice.
            if (v != null && v.getGraph() == graph && placed.add(v)) {
                order.add(v);
            }
        }

        /** The connected components, each in breadth-first order (or the order of an ordering stage). */
        private ArrayList components() {
            Node[] order;
            // The ordering stage's order is used only if it holds exactly one entry per node.
            if (marker instanceof OrderingStage && ((OrderingStage) marker).getOrder() != null
                    && ((OrderingStage) marker).getOrder().size() == n) {
                order = (Node[]) ((OrderingStage) marker).getOrder().toArray(new Node[n]);
            } else {
                order = graph.getNodeArray();
            }
            boolean[] seen = new boolean[n];
            ArrayList result = new ArrayList();
            for (int i = 0; i < order.length; i++) {
                if (seen[order[i].index()]) {
                    continue;
                }
                NodeQueue component = new NodeQueue();
                seen[order[i].index()] = true;
                component.add(order[i]);
                // Cells are appended while this loop walks them, which makes it a breadth-first
                // walk. Edge direction is ignored.
                for (dalrarel.core.base.ChainNode cell = component.firstCell(); cell != null; cell = cell.next()) {
                    Node v = (Node) cell.getInfo();
                    for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                        Node w = nc.node();
                        if (!seen[w.index()]) {
                            seen[w.index()] = true;
                            component.add(w);
                        }
                    }
                }
                result.add(component);
            }
            return result;
        }

        /** Rows of a square block, filled in the order of the component. */
        private ArrayList blocks(NodeQueue component) {
            // For example, 10 nodes give width 4 and rows of 4, 4 and 2. Without preprocessing,
            // each component is one row.
            int width = preprocessing ? (int) Math.ceil(Math.sqrt(component.size())) : component.size();
            ArrayList layers = new ArrayList();
            ArrayList layer = null;
            for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
                if (layer == null || layer.size() >= width) {
                    layer = new ArrayList();
                    layers.add(layer);
                }
                layer.add(nc.node());
            }
            return layers;
        }

        /**
         * Layers by distance: the nodes that no edge enters (or the first node, if every node has
         * one) lie in the first layer, and every other node one layer below its nearest
         * neighbour in a breadth-first walk from there. Then the nodes of each layer are sorted by
         * the mean position of their neighbours in the layer above.
         */
        private ArrayList layers(NodeQueue component) {
            final int[] layer = new int[n];
            Arrays.fill(layer, -1);
            NodeQueue queue = new NodeQueue();
            for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
                // A self-loop gives its node an incoming edge, so such a node is no start.
                if (nc.node().inDegree() == 0) {
                    layer[nc.node().index()] = 0;
                    queue.add(nc.node());
                }
            }
            // Reached when every node of the component has an incoming edge, as in a cycle.
            if (queue.isEmpty()) {
                layer[component.first().index()] = 0;
                queue.add(component.first());
            }
            // Starts at 1, so layer 0 always exists.
            int depth = 1;
            while (!queue.isEmpty()) {
                Node v = queue.pop();
                for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                    Node w = nc.node();
                    // The walk ignores edge direction, so an edge may point upward or join two
                    // nodes of one layer.
                    if (layer[w.index()] < 0) {
                        layer[w.index()] = layer[v.index()] + 1;
                        depth = Math.max(depth, layer[w.index()] + 1);
                        queue.add(w);
                    }
                }
            }
            ArrayList layers = new ArrayList();
            for (int i = 0; i < depth; i++) {
                layers.add(new ArrayList());
            }
            for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
                ((ArrayList) layers.get(layer[nc.node().index()])).add(nc.node());
            }
            if (optimization) {
                final double[] place = new double[n];
                for (int r = 0; r < layers.size(); r++) {
                    ArrayList current = (ArrayList) layers.get(r);
                    for (int c = 0; c < current.size(); c++) {
                        Node v = (Node) current.get(c);
                        double sum = 0;
                        int count = 0;
                        for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                            // Only neighbours in the layer just above count. Their place values
                            // are the sorted positions set below.
                            if (r > 0 && layer[nc.node().index()] == r - 1) {
                                sum += place[nc.node().index()];
                                count++;
                            }
                        }
                        // For example, neighbours at positions 0 and 3 give 1.5. A node without
                        // neighbours above keeps its own index.
                        place[v.index()] = count > 0 ? sum / count : c;
                    }
                    Object[] sorted = current.toArray();
                    // Arrays.sort on objects is stable, so nodes with equal values keep their
                    // order.
                    Arrays.sort(sorted, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return Double.compare(place[((Node) o1).index()], place[((Node) o2).index()]);
                        }
                    });
                    current.clear();
                    for (int c = 0; c < sorted.length; c++) {
                        current.add(sorted[c]);
                        // Positions are reset to 0..size-1 for the next layer to use.
                        place[((Node) sorted[c]).index()] = c;
                    }
                }
            }
            return layers;
        }

        // CHANNELS

        private void assignTracks() {
            int m = graph.edgeCount();
            h1 = new int[m];
            h2 = new int[m];
            vc = new int[m];
            t1 = new int[m];
            t2 = new int[m];
            tv = new int[m];
            // There is one more horizontal channel than rows, and one more vertical channel than
            // columns.
            hCount = new int[rows + 1];
            vCount = new int[cols + 1];
            hInset = new int[rows + 1];
            // short edges first, so that they get the tracks next to the rows and longer edges
            // run around them
            Object[] sorted = graph.getEdgeArray();
            Arrays.sort(sorted, new Comparator() {
                public int compare(Object o1, Object o2) {
                    // Ties keep the order of the edge array, since the sort is stable.
                    return span((Edge) o1) - span((Edge) o2);
                }
            });
            for (int k = 0; k < sorted.length; k++) {
                Edge e = (Edge) sorted[k];
                int i = e.index();
                int ru = row[e.source().index()];
                int rv = row[e.target().index()];
                int cu = col[e.source().index()];
                int cv = col[e.target().index()];
                // Source above target: for example, rows 0 and 2 give channel 1 below the source
                // and channel 2 above the target.
                if (ru < rv) {
                    h1[i] = ru + 1;
                    h2[i] = rv;
                } else if (ru > rv) {
                    // Source below target: the edge leaves upward and enters the target from
                    // below.
                    h1[i] = ru;
                    h2[i] = rv + 1;
                } else {
                    // A same-row edge runs in the single channel below the row.
                    h1[i] = ru + 1;
                    h2[i] = ru + 1;
                }
                // The channel left of the target's column if the target is at or right of the
                // source, else the one right of it. For example, columns 0 to 2 give 2, and
                // columns 3 to 1 give 2.
                vc[i] = cu <= cv ? cv : cv + 1;
                // Tracks are numbered in sort order. A lower index lies nearer the top of the
                // channel (see trackY).
                t1[i] = hCount[h1[i]]++;
                if (h2[i] != h1[i]) {
                    t2[i] = hCount[h2[i]]++;
                    // Only edges that change channel take a vertical track; vc is set for all
                    // edges.
                    tv[i] = vCount[vc[i]]++;
                } else {
                    // A same-row edge uses one track for both ends.
                    t2[i] = t1[i];
                }
                if (edgeInfo != null) {
                    // The largest inset in a channel wins. Insets are in grid units.
                    hInset[h1[i]] = Math.max(hInset[h1[i]], edgeInfo.getSourceInset(e));
                    hInset[h2[i]] = Math.max(hInset[h2[i]], edgeInfo.getTargetInset(e));
                }
            }
        }

        private int span(Edge e) {
            return Math.abs(col[e.source().index()] - col[e.target().index()])
                    + Math.abs(row[e.source().index()] - row[e.target().index()]);
        }

        private void measure() {
            int spacing = gridSize;
            int margin = 0;
            if (configStage != null) {
                // The config spacing is given in grid units; the result is never less than one
                // grid size.
                spacing = Math.max(spacing, configStage.getSpacing() * gridSize);
            }
            if (configStage instanceof CoreStage) {
                spacing = Math.max(spacing, ((CoreStage) configStage).getNodeSpacing());
            }
            DataMap margins = graph.getDataMap(CoreStage.CORE_STAGE_KEY);
            if (margins != null) {
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    margin = Math.max(margin, margins.getInt(nc.node()));
                }
            }
            boolean narrow = compaction && configStage instanceof CoreStage && ((CoreStage) configStage).isCompactEdges();
            // The gap is at least 2 and at least the largest margin. For example, grid size 25
            // gives 6.25 when narrow and 12.5 otherwise.
            trackGap = Math.max(Math.max(2.0, margin), gridSize / (narrow ? 4.0 : 2.0));

            colWidth = new double[cols];
            rowHeight = new double[rows];
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                colWidth[col[v.index()]] = Math.max(colWidth[col[v.index()]], graph.getWidth2(v));
                rowHeight[row[v.index()]] = Math.max(rowHeight[row[v.index()]], graph.getHeight2(v));
            }
            hHeight = new double[rows + 1];
            hTop = new double[rows + 1];
            rowTop = new double[rows];
            double y = 0;
            for (int k = 0; k <= rows; k++) {
                // For example, 3 tracks with gap 12.5 and inset 1 at grid size 25 need 4*12.5 +
                // 2*25 = 100. An empty channel needs 0, insets included.
                double need = hCount[k] == 0 ? 0 : (hCount[k] + 1) * trackGap + 2 * hInset[k] * gridSize;
                // The outer channels take only what their tracks need; the inner ones are at least
                // the spacing apart.
                hHeight[k] = (k == 0 || k == rows) ? need : Math.max(spacing, need);
                hTop[k] = y;
                y += hHeight[k];
                if (k < rows) {
                    rowTop[k] = y;
                    y += rowHeight[k];
                }
            }
            vWidth = new double[cols + 1];
            vLeft = new double[cols + 1];
            colLeft = new double[cols];
            double x = 0;
            for (int k = 0; k <= cols; k++) {
                double need = vCount[k] == 0 ? 0 : (vCount[k] + 1) * trackGap;
                vWidth[k] = (k == 0 || k == cols) ? need : Math.max(spacing, need);
                vLeft[k] = x;
                x += vWidth[k];
                if (k < cols) {
                    colLeft[k] = x;
                    x += colWidth[k];
                }
            }
        }

        private void placeNodes() {
            // the nodes of a clustered graph are aligned at the top, so that the border nodes of
            // a group (which have no extent) lie level with the tops of its members
            short alignment = groupOrder() != null ? 0 : configStage == null ? 2 : configStage.getAlignment();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                int r = row[v.index()];
                int c = col[v.index()];
                double h = graph.getHeight2(v);
                double x = colLeft[c] + colWidth[c] / 2;
                double y;
                if (alignment == 0) {
                    y = rowTop[r] + h / 2;
                } else if (alignment == 1) {
                    y = rowTop[r] + rowHeight[r] - h / 2;
                } else {
                    y = rowTop[r] + rowHeight[r] / 2;
                }
                graph.setCenter(v, x, y);
            }
        }

        private double trackY(int channel, int track) {
            double inset = hInset[channel] * gridSize;
            // Tracks are spread evenly between the insets. For example, height 100 with inset 25
            // and 3 tracks puts them at 37.5, 50 and 62.5 below the channel top.
            return hTop[channel] + inset + (track + 1) * (hHeight[channel] - 2 * inset) / (hCount[channel] + 1);
        }

        private double trackX(int channel, int track) {
            return vLeft[channel] + (track + 1) * vWidth[channel] / (vCount[channel] + 1);
        }

        // EDGES

        private void routeEdges() {
            int m = graph.edgeCount();
            // ports: per node and side the ends of edges, sorted along the side
            ArrayList[][] ports = new ArrayList[n][2];
            // Each edge has two ends: 2i is its source end and 2i+1 its target end. The key is the
            // column position an end heads toward, so ports along a side follow the direction of
            // their edges.
            final double[] key = new double[2 * m];
            Edge[] edges = graph.getEdgeArray();
            for (int k = 0; k < edges.length; k++) {
                Edge e = edges[k];
                int i = e.index();
                int ru = row[e.source().index()];
                int rv = row[e.target().index()];
                // A same-row edge leaves and enters through the bottom, matching the channel below
                // the row.
                int sourceSide = ru > rv ? TOP : BOTTOM;
                int targetSide = ru < rv ? TOP : BOTTOM;
                boolean straight = h1[i] == h2[i];
                // vc - 0.5 is the position between columns vc-1 and vc, where the vertical channel
                // lies.
                double toward = straight ? col[e.target().index()] : vc[i] - 0.5;
                double from = straight ? col[e.source().index()] : vc[i] - 0.5;
                // Both ends of a self-loop share one side; the keys put the source port right of
                // the target port.
                if (e.isSelfLoop()) {
                    toward = col[e.source().index()] + 0.25;
                    from = col[e.source().index()] - 0.25;
                }
                key[2 * i] = toward;
                key[2 * i + 1] = from;
                add(ports, e.source(), sourceSide, 2 * i);
                add(ports, e.target(), targetSide, 2 * i + 1);
            }
            double[] portX = new double[2 * m];
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                for (int side = 0; side < 2; side++) {
                    ArrayList list = ports[v.index()][side];
                    if (list == null) {
                        continue;
                    }
                    Object[] ends = list.toArray();
                    Arrays.sort(ends, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            int a = ((Integer) o1).intValue();
                            int b = ((Integer) o2).intValue();
                            int c = Double.compare(key[a], key[b]);
                            // Ties fall back to the end index, so the order is fully determined.
                            return c != 0 ? c : a - b;
                        }
                    });
                    double left = graph.getX(v);
                    double width = graph.getWidth2(v);
                    for (int p = 0; p < ends.length; p++) {
                        // Ports are spread evenly. For example, 3 ends on width 60 lie at 15, 30
                        // and 45 from the left.
                        portX[((Integer) ends[p]).intValue()] = snap(left + (p + 1) * width / (ends.length + 1));
                    }
                }
            }
            for (int k = 0; k < edges.length; k++) {
                Edge e = edges[k];
                int i = e.index();
                Node u = e.source();
                Node v = e.target();
                int ru = row[u.index()];
                int rv = row[v.index()];
                double sx = portX[2 * i];
                double tx = portX[2 * i + 1];
                // Top side at getY, bottom side at getY plus the height.
                double sy = ru > rv ? graph.getY(u) : graph.getY(u) + graph.getHeight2(u);
                double ty = ru < rv ? graph.getY(v) : graph.getY(v) + graph.getHeight2(v);
                ArrayList points = new ArrayList();
                points.add(new Corner(sx, sy));
                // The path runs from the port to the source-side track, across to the vertical
                // channel, to the target-side track, then over to the target port and into the
                // node.
                double y1 = trackY(h1[i], t1[i]);
                points.add(new Corner(sx, y1));
                if (h1[i] != h2[i]) {
                    double x = trackX(vc[i], tv[i]);
                    double y2 = trackY(h2[i], t2[i]);
                    points.add(new Corner(x, y1));
                    points.add(new Corner(x, y2));
                    points.add(new Corner(tx, y2));
                } else {
                    points.add(new Corner(tx, y1));
                }
                points.add(new Corner(tx, ty));
                // Either flag turns on the simplification.
                if (postprocessing || straightening) {
                    simplify(points);
                }
                apply(e, points);
            }
        }

        /**
         * Rounds a port position to eighths, so that turning it into an offset from the node
         * center and back gives the same value and the segment at the port stays straight.
         */
        private double snap(double x) {
            // Eighths are exact in binary. For example, 10.33 becomes 10.375.
            return Math.round(x * 8) / 8.0;
        }

        private void add(ArrayList[][] ports, Node v, int side, int end) {
            if (ports[v.index()][side] == null) {
                ports[v.index()][side] = new ArrayList();
            }
            ports[v.index()][side].add(Integer.valueOf(end));
        }

        /** Drops points that repeat their predecessor or lie between two neighbours on one line. */
        private void simplify(ArrayList points) {
            // Walks backwards so that a removal does not shift points not yet visited. The first
            // and last points are never removed.
            for (int i = points.size() - 2; i >= 1; i--) {
                Corner a = (Corner) points.get(i - 1);
                Corner b = (Corner) points.get(i);
                Corner c = (Corner) points.get(i + 1);
                boolean same = a.getX() == b.getX() && a.getY() == b.getY();
                // Exact comparison works because the points of one line share coordinates taken
                // from the same values.
                boolean line = (a.getX() == b.getX() && b.getX() == c.getX())
                        || (a.getY() == b.getY() && b.getY() == c.getY());
                if (same || line) {
                    points.remove(i);
                }
            }
        }

        /**
         * Sets the end points and bends of the edge. At an end node without extent the end point
         * is also kept as a bend, so that paths joined at such a node stay connected.
         */
        private void apply(Edge e, ArrayList points) {
            Corner first = (Corner) points.get(0);
            Corner last = (Corner) points.get(points.size() - 1);
            Chain bends = new Chain();
            if (isPoint(e.source())) {
                bends.add(first);
            }
            for (int i = 1; i < points.size() - 1; i++) {
                bends.add(points.get(i));
            }
            if (isPoint(e.target())) {
                bends.add(last);
            }
            graph.setEndpoints(e, first, last);
            graph.setPath(e, bends);
        }

        private boolean isPoint(Node v) {
            // Nodes of zero size, such as the dummy and border nodes.
            return graph.getWidth2(v) == 0 && graph.getHeight2(v) == 0;
        }
    }
}
