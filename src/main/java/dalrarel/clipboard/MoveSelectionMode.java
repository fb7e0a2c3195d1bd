package dalrarel.clipboard;

import java.util.ArrayList;

import graph.animation.BendCursor;
import graph.animation.BendPoint;
import graph.animation.EdgeRealizer;
import graph.animation.GraphViewBase;
import graph.animation.RealizedGraph;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.NodeQueue;

/**
 * The mode that moves the selection with the mouse: the selected nodes, the selected bends, and
 * the bends of the edges whose both ends are selected follow the drag. The move is one edit of
 * the graph; the release gives the events back to the parent mode.
 */
public class MoveSelectionMode extends GraphViewBase {
    private NodeQueue movedNodes;
    private final ArrayList movedBends = new ArrayList();
    private double lastX;
    private double lastY;

    /**
     * Starts the move. The graph is told which nodes and edges change before their bends are
     * taken, since a listener may give them new realizers.
     */
    public void mousePressedLeft(double x, double y) {
        RealizedGraph graph = getGraph2D();
        setEditing(true);
        // A copy of the selection at the press; the same nodes move for the whole drag even if the
        // selection changes.
        movedNodes = new NodeQueue(graph.getSelectedNodes());
        EdgeList changedEdges = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (movesBends(graph, ec.edge())) {
                changedEdges.add(ec.edge());
            }
        }
        // The nodes and edges are reported before their bends are collected, since the realizers
        // held after this are the ones whose bends move.
        graph.notifyNodesChanged(movedNodes.nodes());
        graph.notifyEdgesChanged(changedEdges.edges());
        movedBends.clear();
        for (EdgeCursor ec = changedEdges.edges(); ec.ok(); ec.next()) {
            boolean inner = isInner(graph, ec.edge());
            for (BendCursor bc = graph.edgeRealizerOf(ec.edge()).bends(); bc.ok(); bc.next()) {
                // An edge with both ends selected moves all its bends; any other edge moves only
                // its selected bends.
                if (inner || bc.bend().isSelected()) {
                    movedBends.add(bc.bend());
                }
            }
        }
        // Positions are snapped to the grid, so each step moves by whole grid steps. For example,
        // from 20 to 40 gives dx = 20.
        lastX = getGridX(x);
        lastY = getGridY(y);
    }

    /**
     * Whether both ends of the edge are selected.
     */
    private static boolean isInner(RealizedGraph graph, Edge edge) {
        return graph.isNodeSelected(edge.source()) && graph.isNodeSelected(edge.target());
    }

    /**
     * Whether the move takes bends of the edge along.
     */
    private static boolean movesBends(RealizedGraph graph, Edge edge) {
        EdgeRealizer r = graph.edgeRealizerOf(edge);
        if (r.bendCount() > 0 && isInner(graph, edge)) {
            return true;
        }
        for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
            if (bc.bend().isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void mouseDraggedLeft(double x, double y) {
        moveTo(getGridX(x), getGridY(y));
    }

    public void mouseReleasedLeft(double x, double y) {
        // The release position is applied before editing ends, so the last step is part of the
        // same edit.
        moveTo(getGridX(x), getGridY(y));
        setEditing(false);
        reactivateParent();
    }

    private void moveTo(double x, double y) {
        double dx = x - lastX;
        double dy = y - lastY;
        // A drag that stays on the same grid point moves nothing and does not refresh the
        // handlers.
        if (dx == 0 && dy == 0) {
            return;
        }
        RealizedGraph graph = getGraph2D();
        graph.moveNodes(movedNodes.nodes(), dx, dy);
        for (int i = 0; i < movedBends.size(); i++) {
            ((BendPoint) movedBends.get(i)).moveBy(dx, dy);
        }
        // Updated only after a real move, so the next step is measured from the last position
        // applied.
        lastX = x;
        lastY = y;
        graph.updateHandlers();
    }
}
