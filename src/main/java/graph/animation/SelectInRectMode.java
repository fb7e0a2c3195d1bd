/*
 * Selects graph elements whose geometry falls inside a rectangle. The changes are batched between
 * firePreEvent and firePostEvent, and the handlers are refreshed afterwards. Nodes and bends are
 * selected together, while edges are selected on their own when the graph already has a selected
 * edge.
 */
package graph.animation;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.clipboard.HierarchyCopy;

/**
 * The SelectMode subclass that handles the selecting of nodes/edges inside a rubberBand rectangle
 *
 */
public class SelectInRectMode extends SelectMode {

    public SelectInRectMode(ViewSettings viewContainer) {
        super(viewContainer);
    }

    public SelectInRectMode() {
        super();
    }

    protected void selectInRect(Rectangle rect, boolean nodesOnly) {
        RealizedGraph graph = getGraph2D();
        graph.firePreEvent();
        // Without nodesOnly, the old selection is cleared first. With it, elements are added to
        // the current selection: edges if any edge is already selected, otherwise nodes and bends.
        if (!nodesOnly) {
            graph.unselectAll();
            selectNodesInRect(rect);
        } else {
            if (graph.getSelectedEdges().ok()) {
                selectEdgesInRect(rect);
            } else {
                selectNodesInRect(rect);
            }
        }
        graph.firePostEvent();
        graph.updateHandlers();
    }

    /**
     * Only adds to the selection; nodes and bends outside rect keep their current state.
     */
    void selectNodesInRect(Rectangle2D rect) {
        RealizedGraph graph = getGraph2D();
        double x1 = rect.getX();
        double y1 = rect.getY();
        double w = rect.getWidth();
        double h = rect.getHeight();

        // select nodes
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node node = nc.node();
            if (isNodeInRect(node, rect)) {
                SelectionUtils.selectNode(graph, node);
            }
            nc.next();
        }
        //select bends
        BendCursor bends = graph.edgeCursor();
        while (bends.ok()) {
            BendPoint bend = bends.bend();
            if (isBendInRect(bend, rect)) {
                bend.setSelected(true);
            }
            bends.next();
        }
    }

    void selectEdgesInRect(Rectangle2D rect) {
        RealizedGraph graph = getGraph2D();
        // select edges
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            // Edges are only ever selected here, never unselected.
            if (isEdgeInRect(ec.edge(), rect)) {
                graph.setEdgeSelected(ec.edge(), true);
            }
            ec.next();
        }
    }

    protected boolean isNodeInRect(Node node, Rectangle2D rect2D) {
        RealizedGraph graph = getGraph2D();
        NodeInfo realizer = getGraph2D().realizerOf(node);
        HierarchyCopy hierarchy = HierarchyCopy.forGraph(graph);
        // Group nodes count only when their whole bounds lie inside the rectangle; other nodes, or
        // all nodes when the graph has no hierarchy, use the realizer's own isInBox test.
        if (hierarchy != null && hierarchy.isGroupNode(node)) {
            return rect2D.contains(realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight());
        } else {
            return realizer.isInBox(rect2D.getX(), rect2D.getY(), rect2D.getWidth(), rect2D.getHeight());
        }
    }

    protected boolean isEdgeInRect(Edge edge, Rectangle2D rect2D) {
        EdgeRealizer realizer = getGraph2D().edgeRealizerOf(edge);
        return realizer.isInRect(rect2D, false);
    }

    protected boolean isBendInRect(BendPoint bend, Rectangle2D rect) {
        return bend.isInBox(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
    }
}
