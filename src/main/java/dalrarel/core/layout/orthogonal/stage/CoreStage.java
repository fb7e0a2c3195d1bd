package dalrarel.core.layout.orthogonal.stage;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.core.layout.orthogonal.pipeline.ConfigStage;
import dalrarel.graph.layout.orthogonal.bends.BendStage;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * The core stage of an orthogonal layout pipeline: it configures how nodes are placed and edges
 * routed, and before the placement it settles the insets of the edges ({@link #adjustInsets()}).
 */
public class CoreStage implements ConfigStage {
    /**
     * Data map key: per node (or for all nodes) an int, the least length in pixels of the first
     * and last segments of the edges at the node.
     */
    public static final Object CORE_STAGE_KEY = "dalrarel.core.layout.orthogonal.stage.CoreStage.CORE_STAGE_KEY";

    /** The graph of the run. */
    protected LayoutGraph graph;
    /** The grid size of the run. */
    protected int gridSize;
    /** The edge information of the run. */
    protected EdgeInfoMap edgeInfo;

    private boolean compactEdges;
    private int nodeSpacing;
    /**
     * One grid unit by default, so layers and nodes are never placed on the same grid line.
     */
    private int layerSpacing = 1;
    private short verticalAlignment = 2;
    private short portSide;
    private short edgeStyle;
    private int routingMode;
    private boolean simpleMode;
    private short placement;
    private boolean routingEnabled = true;
    private BendStage bendStage;

    /** Whether parallel edge segments are drawn closer together. */
    public void setCompactEdges(boolean compactEdges) {
        this.compactEdges = compactEdges;
    }

    public boolean isCompactEdges() {
        return compactEdges;
    }

    /** The least distance between nodes, in pixels. */
    public void setNodeSpacing(int nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public int getNodeSpacing() {
        return nodeSpacing;
    }

    /** The distance between layers and between nodes, in grid units. */
    public void setLayerSpacing(int layerSpacing) {
        this.layerSpacing = layerSpacing;
    }

    public int getSpacing() {
        return layerSpacing;
    }

    /** The alignment of the nodes within a row (see {@link ConfigStage#getAlignment()}). */
    public void setVerticalAlignment(short verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public short getAlignment() {
        return verticalAlignment;
    }

    /** The side of the nodes that edges leave from. */
    public void setPortSide(short portSide) {
        this.portSide = portSide;
    }

    /** The routing mode of the core. */
    public void setRoutingMode(int routingMode) {
        this.routingMode = routingMode;
    }

    public void setEdgeStyle(short edgeStyle) {
        this.edgeStyle = edgeStyle;
    }

    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    /** The placement of the nodes within their layers. */
    public void setPlacement(short placement) {
        this.placement = placement;
    }

    /** Whether the core routes the edges. */
    public void setRoutingEnabled(boolean routingEnabled) {
        this.routingEnabled = routingEnabled;
    }

    /** The stage that takes needless bends out of the routed edges, or null. */
    public void setBendStage(BendStage bendStage) {
        this.bendStage = bendStage;
    }

    /**
     * Prepares a run: the graph, its view, the shapes of its edges (or null) and the grid size.
     */
    public void init(LayoutGraph graph, Graph2DView view, ShapeGraph shapes, int gridSize) {
        this.graph = graph;
        this.gridSize = gridSize;
        // A fresh map on every init, so insets and partners from an earlier run never carry over.
        this.edgeInfo = new EdgeInfoMap(view, shapes);
    }

    /** The edge information of the run. */
    public EdgeInfoMap getEdgeInfo() {
        return edgeInfo;
    }

    /**
     * Settles the insets of the edges: no inset is negative, and an edge and its partner dart
     * agree on the insets at each node (the larger one counts).
     */
    public void adjustInsets() {
        // Needs init first: graph and edgeInfo stay null until then. Each pair of partners is
        // visited twice. The second visit only finds values that already agree, so the result does
        // not depend on the order of the edges.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge p = edgeInfo.getPartner(e);
            // The partner's target inset meets this edge's source node. For example, a source
            // inset of -3 and a partner target inset of 5 give 5 on both. Two negative insets give
            // 0. An edge that is its own partner only has its own inset clamped.
            int atSource = Math.max(0, Math.max(edgeInfo.getSourceInset(e), p == e ? 0 : edgeInfo.getTargetInset(p)));
            int atTarget = Math.max(0, Math.max(edgeInfo.getTargetInset(e), p == e ? 0 : edgeInfo.getSourceInset(p)));
            edgeInfo.setSourceInset(e, atSource);
            edgeInfo.setTargetInset(e, atTarget);
            // A self-partnered edge is skipped here so that its source and target insets are not
            // written over with each other's values.
            if (p != e) {
                edgeInfo.setTargetInset(p, atSource);
                edgeInfo.setSourceInset(p, atTarget);
            }
        }
    }
}
