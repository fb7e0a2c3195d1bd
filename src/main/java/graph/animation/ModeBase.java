package graph.animation;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * The mode that resizes a selected node by one of its hot spots: the corners of its box and the
 * middles of its sides. A press on a hot spot starts the resize, the drag moves the grabbed corner
 * or side (the opposite ones stay), and the release ends it and gives the events back to the
 * parent mode. A press elsewhere gives them back at once. Each new box goes through
 * {@link #handleBoundsChanged(NodeInfo, double, double, double, double)}.
 */
public class ModeBase extends GraphViewBase {
    /**
     * The four sides are separate bits, so a corner is the OR of two of them (TOP | LEFT is 5),
     * and a side hot spot has one bit.
     */
    static final byte LEFT = 1;
    static final byte RIGHT = 2;
    static final byte TOP = 4;
    static final byte BOTTOM = 8;
    /** The hot spots of a node, clockwise from the top left corner. */
    static final byte[] HOT_SPOTS = {TOP | LEFT, TOP, TOP | RIGHT, RIGHT, BOTTOM | RIGHT, BOTTOM, BOTTOM | LEFT, LEFT};

    private NodeInfo resized;
    private byte hotSpot;
    private Rectangle2D.Double startBox;

    public ModeBase() {
    }

    public ModeBase(ViewSettings viewSettings) {
        super(viewSettings);
    }

    /**
     * The location of the hot spot of the node.
     */
    static Point2D.Double hotSpotLocation(NodeInfo r, byte spot) {
        // A spot with neither LEFT nor RIGHT sits at the horizontal centre, and likewise for y,
        // which places the middles of the sides.
        double x = (spot & LEFT) != 0 ? r.getX() : (spot & RIGHT) != 0 ? r.getX() + r.getWidth() : r.getCenterX();
        double y = (spot & TOP) != 0 ? r.getY() : (spot & BOTTOM) != 0 ? r.getY() + r.getHeight() : r.getCenterY();
        return new Point2D.Double(x, y);
    }

    /**
     * The hot spot of the node whose square of the given half side holds the point, or 0.
     */
    static byte hotSpotAt(NodeInfo r, double x, double y, double radius) {
        // On a node small enough for the squares to overlap, the first spot in HOT_SPOTS order
        // wins, so a corner is found before the side next to it.
        for (int i = 0; i < HOT_SPOTS.length; i++) {
            Point2D.Double p = hotSpotLocation(r, HOT_SPOTS[i]);
            if (Math.abs(p.x - x) <= radius && Math.abs(p.y - y) <= radius) {
                return HOT_SPOTS[i];
            }
        }
        return 0;
    }

    /**
     * The visible selected node with a hot spot at the graph point of the view, the topmost one;
     * or null.
     */
    static NodeInfo hotSpotNode(OverviewPanel view, double x, double y) {
        RealizedGraph graph = view.getGraph();
        // The radius is in pixels, so it is divided by the zoom to get graph units: at zoom 2, 3
        // pixels are 1.5 units.
        double radius = OverviewCanvas.HOT_SPOT_RADIUS / view.getZoom();
        NodeInfo hit = null;
        for (NodeCursor nc = graph.getSelectedNodes(); nc.ok(); nc.next()) {
            NodeInfo r = graph.realizerOf(nc.node());
            // A later hit overwrites an earlier one, so the last matching node in cursor order is
            // returned.
            if (r.isVisible() && hotSpotAt(r, x, y, radius) != 0) {
                hit = r;
            }
        }
        return hit;
    }

    /**
     * Starts the resize on a hot spot. The graph is told that the node changes before its realizer
     * is taken, since a listener may give the node a new one.
     */
    public void mousePressedLeft(double x, double y) {
        NodeInfo hit = hotSpotNode(view, x, y);
        if (hit == null) {
            resized = null;
            reactivateParent();
            return;
        }
        // The radius is the same as in hotSpotNode, so a node found there always gives a non-zero
        // spot.
        hotSpot = hotSpotAt(hit, x, y, OverviewCanvas.HOT_SPOT_RADIUS / view.getZoom());
        setEditing(true);
        getGraph2D().notifyNodesChanged(new NodeQueue(hit.getNode()).nodes());
        resized = getGraph2D().realizerOf(hit.getNode());
        // getBoundingBox returns a new rectangle, so each drag is measured from the box at the
        // press, not from the previous drag.
        startBox = resized.getBoundingBox();
    }

    public void mouseDraggedLeft(double x, double y) {
        if (resized != null) {
            resizeTo(getGridX(x), getGridY(y));
        }
    }

    public void mouseReleasedLeft(double x, double y) {
        if (resized != null) {
            resizeTo(getGridX(x), getGridY(y));
            // With the node cleared, drags and releases before the next press do nothing.
            resized = null;
            setEditing(false);
            reactivateParent();
        }
    }

    /**
     * Moves the grabbed sides to the point; a side is not moved past the opposite one.
     */
    private void resizeTo(double px, double py) {
        double x1 = startBox.getMinX();
        double y1 = startBox.getMinY();
        double x2 = startBox.getMaxX();
        double y2 = startBox.getMaxY();
        // A side spot carries one bit, so only that axis changes; a corner changes both. Example:
        // for a box from 10 to 50 in x, dragging the left spot to 70 gives x1 = 50 and a width of
        // 0, never a negative width.
        if ((hotSpot & LEFT) != 0) {
            x1 = Math.min(px, x2);
        } else if ((hotSpot & RIGHT) != 0) {
            x2 = Math.max(px, x1);
        }
        if ((hotSpot & TOP) != 0) {
            y1 = Math.min(py, y2);
        } else if ((hotSpot & BOTTOM) != 0) {
            y2 = Math.max(py, y1);
        }
        handleBoundsChanged(resized, x1, y1, x2 - x1, y2 - y1);
        getGraph2D().updateHandlers();
    }

    /**
     * Gives the node the new box.
     */
    protected void handleBoundsChanged(NodeInfo nr, double x, double y, double width, double height) {
        nr.setFrame(x, y, width, height);
    }
}
