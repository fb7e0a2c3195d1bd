package graph.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * The base of the main editing mode. A click selects the node, bend or edge under the mouse (with
 * the modifier held, it adds to or takes from the selection); a click on empty space unselects
 * everything, or, when nothing is selected, creates a node there. A press on a hot spot of a
 * selected node hands the gesture to the hot spot mode; a drag from a node hands it to the
 * create-edge mode when {@link #isCreateEdgeGesture(MouseEvent, MouseEvent)} says so and to the
 * move-selection mode otherwise; a drag from a bend moves the selection; a drag from empty space
 * hands it to the selection-box mode.
 * <p>
 * An input mode that is handed an edge gesture creates the edge: from the pressed node, it draws
 * the edge to the mouse; a release on a node ends the edge there, and a release where
 * {@link #acceptBend(Node, Node, double, double)} accepts a bend adds a bend there and goes on. A
 * release elsewhere or a right press drops the edge.
 * </p>
 */
public abstract class InputModeBase extends GraphViewBase {
    /** The node the latest press hit, or null. */
    protected Node pressedNode;

    /**
     * The child modes are made on first use and then reused for later gestures.
     */
    private GraphViewBase hotSpotMode;
    private GraphViewBase createEdgeMode;
    private GraphViewBase selectionBoxMode;
    private GraphViewBase moveSelectionMode;
    private boolean dragged;

    /** The source of the edge being created, or null. */
    private Node edgeSource;
    /**
     * The bends placed so far, as snapped points. They are cleared when an edge ends and when a
     * drag hands this mode a source.
     */
    private final ArrayList edgeBends = new ArrayList();
    private double edgeEndX;
    private double edgeEndY;
    /**
     * Whether edgeDrawable is on the overlay; it keeps each add paired with exactly one remove.
     */
    private boolean edgeShown;
    private final Drawable edgeDrawable = new Drawable() {
        public Rectangle getBounds() {
            return edgePath().getBounds();
        }

        public void paint(Graphics2D g) {
            Color oldColor = g.getColor();
            Stroke oldStroke = g.getStroke();
            g.setColor(Color.black);
            // The width is 1 / zoom in graph units, so the preview stays one pixel wide. At zoom 2
            // the stroke is 0.5.
            g.setStroke(new BasicStroke((float) (1 / view.getZoom())));
            g.draw(edgePath());
            // Color and stroke are put back so that later overlays do not inherit them.
            g.setStroke(oldStroke);
            g.setColor(oldColor);
        }
    };

    /** The mode that resizes a node by a hot spot. */
    protected abstract GraphViewBase createHotSpotMode();

    /** The mode that creates an edge. */
    protected abstract GraphViewBase createCreateEdgeMode();

    /** The mode that selects by a rectangle. */
    protected abstract GraphViewBase createSelectionBoxMode();

    /** The mode that moves the selection. */
    protected abstract GraphViewBase createMoveSelectionMode();

    private GraphViewBase hotSpotMode() {
        if (hotSpotMode == null) {
            hotSpotMode = createHotSpotMode();
        }
        return hotSpotMode;
    }

    private GraphViewBase createEdgeMode() {
        if (createEdgeMode == null) {
            createEdgeMode = createCreateEdgeMode();
        }
        return createEdgeMode;
    }

    private GraphViewBase selectionBoxMode() {
        if (selectionBoxMode == null) {
            selectionBoxMode = createSelectionBoxMode();
        }
        return selectionBoxMode;
    }

    private GraphViewBase moveSelectionMode() {
        if (moveSelectionMode == null) {
            moveSelectionMode = createMoveSelectionMode();
        }
        return moveSelectionMode;
    }

    /**
     * Whether the drag that started with the first event is an edge creation gesture: by default,
     * whether the press was on a node that is not selected.
     */
    protected boolean isCreateEdgeGesture(MouseEvent event, MouseEvent firstEventInSequence) {
        // The default ignores both events and decides by the pressed node alone.
        return pressedNode != null && !getGraph2D().isNodeSelected(pressedNode);
    }

    /**
     * Whether the edge being created from the source gets a bend at (x, y), where the given node
     * lies (null for none): by default, when no node lies there.
     */
    protected boolean acceptBend(Node source, Node node, double x, double y) {
        return node == null;
    }

    // ------------------------------------------------------------------------------------------
    // gestures of the main mode
    // ------------------------------------------------------------------------------------------

    public void mousePressedLeft(double x, double y) {
        // While an edge is created, the release does the work. A press then neither resets the
        // drag flag nor hits anything.
        if (edgeSource != null) {
            return;
        }
        dragged = false;
        // The hot spot test comes before the node test, so that a press on a handle resizes rather
        // than moves or starts an edge.
        if (ModeBase.hotSpotNode(view, x, y) != null) {
            setChild(hotSpotMode(), lastPressEvent, null);
            return;
        }
        // Only nodes are tested at the press. Bends are tested when a drag starts, and edges when
        // a click ends.
        pressedNode = new HitInfo(view, x, y, false, HitInfo.NODE).getHitNode();
    }

    public void mousePressedRight(double x, double y) {
        if (edgeSource != null) {
            endEdge();
        }
    }

    public void mouseDraggedLeft(double x, double y) {
        if (edgeSource != null) {
            moveEdgeEnd(x, y);
            return;
        }
        // Only the first drag event picks a child mode. The flag also stays set so that the
        // release is not taken as a click.
        if (dragged) {
            return;
        }
        dragged = true;
        RealizedGraph graph = getGraph2D();
        // The press point decides what is dragged, not the current mouse point.
        double px = translateX(lastPressEvent.getX());
        double py = translateY(lastPressEvent.getY());
        if (pressedNode != null) {
            if (isCreateEdgeGesture(lastDragEvent, lastPressEvent)) {
                GraphViewBase mode = createEdgeMode();
                // The source and bends are handed over only when the edge mode is an
                // InputModeBase; any other mode gets only the events.
                if (mode instanceof InputModeBase) {
                    ((InputModeBase) mode).edgeSource = pressedNode;
                    ((InputModeBase) mode).edgeBends.clear();
                }
                setChild(mode, lastPressEvent, lastDragEvent);
                return;
            }
            // An unselected node is selected first, so that the move-selection mode moves it.
            if (!graph.isNodeSelected(pressedNode)) {
                select(pressedNode, null, null);
            }
            setChild(moveSelectionMode(), lastPressEvent, lastDragEvent);
            return;
        }
        BendPoint bend = new HitInfo(view, px, py, false, HitInfo.BEND).getHitBend();
        if (bend != null) {
            if (!bend.isSelected()) {
                select(null, bend, null);
            }
            setChild(moveSelectionMode(), lastPressEvent, lastDragEvent);
            return;
        }
        setChild(selectionBoxMode(), lastPressEvent, lastDragEvent);
    }

    public void mouseReleasedLeft(double x, double y) {
        // While an edge is created, a release is an edge step and never a click.
        if (edgeSource != null) {
            edgeReleased(x, y);
        } else if (!dragged) {
            clicked(x, y);
        }
    }

    public void mouseMoved(double x, double y) {
        if (edgeSource != null) {
            moveEdgeEnd(x, y);
        }
    }

    /**
     * A click: selects what lies at the point, or unselects all, or creates a node.
     */
    private void clicked(double x, double y) {
        RealizedGraph graph = getGraph2D();
        HitInfo hit = getHitInfo(x, y);
        // The pre and post events bracket the whole change, so listeners see a single change.
        graph.firePreEvent();
        if (hit.getHitNode() != null) {
            select(hit.getHitNode(), null, null);
        } else if (hit.getHitBend() != null) {
            select(null, hit.getHitBend(), null);
        } else if (hit.getHitEdge() != null) {
            select(null, null, hit.getHitEdge());
        } else if (graph.isClear()) {
            graph.createNodeAt(getGridX(x), getGridY(y));
        } else {
            graph.unselectAll();
        }
        graph.firePostEvent();
        graph.updateHandlers();
    }

    /**
     * Selects the given node, bend or edge. With the modifier held at the press, the rest of the
     * selection stays and the item is toggled; without, the item alone is selected.
     */
    private void select(Node node, BendPoint bend, Edge edge) {
        RealizedGraph graph = getGraph2D();
        // The modifier is read from the press, not from the release.
        boolean toggle = isModifierPressed(lastPressEvent);
        if (!toggle) {
            graph.unselectAll();
        }
        if (node != null) {
            // Without the modifier the item ends up selected, since the selection was just
            // cleared; with it, the item is flipped.
            graph.setNodeSelected(node, !toggle || !graph.isNodeSelected(node));
        } else if (bend != null) {
            bend.setSelected(!toggle || !bend.isSelected());
        } else {
            graph.setEdgeSelected(edge, !toggle || !graph.isEdgeSelected(edge));
        }
        graph.updateHandlers();
    }

    // ------------------------------------------------------------------------------------------
    // edge creation
    // ------------------------------------------------------------------------------------------

    private void moveEdgeEnd(double x, double y) {
        // The overlay is added on the first move only, so there is no preview before the mouse
        // moves.
        if (!edgeShown) {
            getGraph2D().addOverlay(edgeDrawable);
            edgeShown = true;
        }
        edgeEndX = x;
        edgeEndY = y;
        view.updateView();
    }

    /**
     * A release while an edge is created: a bend, the end of the edge, or the end of the gesture.
     */
    private void edgeReleased(double x, double y) {
        RealizedGraph graph = getGraph2D();
        Node node = new HitInfo(view, x, y, false, HitInfo.NODE).getHitNode();
        // acceptBend is asked before the node is looked at. An override that accepts on a node
        // puts a bend there instead of ending the edge.
        if (acceptBend(edgeSource, node, x, y)) {
            edgeBends.add(new Point2D.Double(getGridX(x), getGridY(y)));
            moveEdgeEnd(x, y);
            return;
        }
        // A release on the source itself makes an edge only when there is at least one bend. With
        // no bends, no edge is made.
        if (node != null && (node != edgeSource || !edgeBends.isEmpty())) {
            graph.firePreEvent();
            Edge edge = graph.createEdge(edgeSource, node);
            EdgeRealizer r = graph.edgeRealizerOf(edge);
            for (int i = 0; i < edgeBends.size(); i++) {
                Point2D.Double p = (Point2D.Double) edgeBends.get(i);
                r.appendBend(p.x, p.y);
            }
            graph.firePostEvent();
        }
        // Every release that does not add a bend ends the gesture, whether or not an edge was
        // made.
        endEdge();
    }

    private void endEdge() {
        if (edgeShown) {
            getGraph2D().removeOverlay(edgeDrawable);
            edgeShown = false;
        }
        edgeSource = null;
        edgeBends.clear();
        getGraph2D().updateHandlers();
        // Control goes back to the mode that handed over the gesture.
        reactivateParent();
    }

    /**
     * The line from the centre of the source through the bends to the mouse.
     */
    private GeneralPath edgePath() {
        // edgeSource is not null here, because the overlay is removed in endEdge before the source
        // is cleared.
        NodeInfo source = getGraph2D().realizerOf(edgeSource);
        GeneralPath path = new GeneralPath();
        path.moveTo((float) source.getCenterX(), (float) source.getCenterY());
        for (int i = 0; i < edgeBends.size(); i++) {
            Point2D.Double p = (Point2D.Double) edgeBends.get(i);
            path.lineTo((float) p.x, (float) p.y);
        }
        path.lineTo((float) edgeEndX, (float) edgeEndY);
        return path;
    }
}
