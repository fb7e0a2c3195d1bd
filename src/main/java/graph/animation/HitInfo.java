package graph.animation;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * What lies at a point of a {@link RealizedGraph}. The kinds of items to test are given as
 * codes; for each kind the item painted last, that is on top, wins, and all node labels at the
 * point are kept. Hidden items are never hit.
 */
public class HitInfo {
    /** Test the nodes. */
    public static final int NODE = 0;
    /** Test the edges. */
    public static final int EDGE = 1;
    /** Test the bends. */
    public static final int BEND = 2;
    /** Test the edge labels. */
    public static final int PORT = 3;
    /** Test the drawn lines of the edges, apart from the bend handles. */
    public static final int EDGE_VIEW = 4;
    /** Test the node labels. */
    public static final int NODE_LABEL = 5;

    private Node hitNode;
    private Edge hitEdge;
    private BendPoint hitBend;
    private EdgeLabel hitPort;
    private EdgeView hitEdgeView;
    private final Chain hitLabels = new Chain();

    /**
     * Tests the items of the given kinds at the graph point (x, y) of the graph of the view.
     */
    public HitInfo(OverviewPanel view, double x, double y, boolean onlySelected, int... kinds) {
        this(view.getGraph(), x, y, onlySelected, kinds);
    }

    /**
     * Tests the items of the given kinds at (x, y). With onlySelected, only selected items count.
     */
    public HitInfo(RealizedGraph graph, double x, double y, boolean onlySelected, int... kinds) {
        // Kinds are tested in the given order, each into its own result. A repeated kind is just
        // tested again, and codes other than the six are ignored.
        for (int k = 0; k < kinds.length; k++) {
            switch (kinds[k]) {
                case NODE:
                    // A later hit overwrites an earlier one, so the node last in cursor order
                    // wins.
                    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                        NodeInfo r = graph.realizerOf(nc.node());
                        if (r.isVisible() && (!onlySelected || r.isSelected()) && r.contains(x, y)) {
                            hitNode = nc.node();
                        }
                    }
                    break;
                case EDGE:
                    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                        EdgeRealizer r = graph.edgeRealizerOf(ec.edge());
                        if (r.isVisible() && (!onlySelected || r.isSelected()) && r.contains(x, y)) {
                            hitEdge = ec.edge();
                        }
                    }
                    break;
                case BEND:
                    // A bend counts as hidden when the realizer of its edge is. Selection, though,
                    // is that of the bend itself.
                    for (BendCursor bc = graph.edgeCursor(); bc.ok(); bc.next()) {
                        BendPoint b = bc.bend();
                        if (b.getRealizer().isVisible() && (!onlySelected || b.isSelected()) && b.contains(x, y)) {
                            hitBend = b;
                        }
                    }
                    break;
                case PORT:
                    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                        EdgeRealizer r = graph.edgeRealizerOf(ec.edge());
                        // The visibility test sits in the loop condition, so no label of a hidden
                        // edge is tested.
                        for (int i = 0; r.isVisible() && i < r.labelCount(); i++) {
                            EdgeLabel l = r.getLabel(i);
                            if (l.isVisible() && (!onlySelected || l.isSelected()) && l.contains(x, y)) {
                                hitPort = l;
                            }
                        }
                    }
                    break;
                case EDGE_VIEW:
                    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                        EdgeRealizer r = graph.edgeRealizerOf(ec.edge());
                        // Points on a bend are left out, so that a bend handle and the line of its
                        // edge are never both hit.
                        if (r.isVisible() && (!onlySelected || r.isSelected()) && r.contains(x, y)
                                && !onBend(r, x, y)) {
                            // A new view is made for each hit, and only the last one is kept.
                            hitEdgeView = new EdgeView(r);
                        }
                    }
                    break;
                case NODE_LABEL:
                    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                        NodeInfo r = graph.realizerOf(nc.node());
                        for (int i = 0; r.isVisible() && i < r.labelCount(); i++) {
                            NodeLabel l = r.getLabel(i);
                            if (l.isVisible() && (!onlySelected || l.isSelected()) && l.contains(x, y)) {
                                // Unlike the other kinds, every label hit is kept, in node order
                                // and then label order.
                                hitLabels.add(l);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** The node hit, or null. */
    public Node getHitNode() {
        return hitNode;
    }

    /** The edge hit, or null. */
    public Edge getHitEdge() {
        return hitEdge;
    }

    /** The bend hit, or null. */
    public BendPoint getHitBend() {
        return hitBend;
    }

    /** The edge hit on its drawn line, apart from its bends, or null. */
    public EdgeView getHitEdgeView() {
        return hitEdgeView;
    }

    /** The edge label hit, or null. */
    public EdgeLabel getHitPort() {
        return hitPort;
    }

    /**
     * The node labels hit, in node order.
     */
    public Cursor2 bendCursor() {
        // Empty, not null, when no node label was hit or the kind was not asked for.
        return hitLabels.cursor();
    }

    /**
     * Any bend of the edge counts here, whether selected or not.
     */
    private static boolean onBend(EdgeRealizer r, double x, double y) {
        for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
            if (bc.bend().contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
