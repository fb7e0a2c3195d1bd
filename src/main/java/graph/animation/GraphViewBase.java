package graph.animation;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * The base of the modes that turn the mouse events of an {@link OverviewPanel} into edits of its
 * graph. The event methods record the event and call the hooks for the left and the right button
 * with the mouse position in graph coordinates; subclasses override the hooks they need.
 * <p>
 * A mode can hand a gesture to a sub-mode ({@link #setChild(GraphViewBase, MouseEvent, MouseEvent)});
 * the view then sends its mouse events to the sub-mode until that calls
 * {@link #reactivateParent()}.
 * </p>
 * <p>
 * Between {@link #setEditing(boolean) setEditing(true)} and {@code setEditing(false)} the graph is
 * told, by a pre and a post event, that its changes form one edit.
 * </p>
 */
public abstract class GraphViewBase implements MouseListener, MouseMotionListener {
    /** The view whose events this mode handles. */
    protected OverviewPanel view;
    /** The latest press event. */
    protected MouseEvent lastPressEvent;
    /** The latest drag event of the present gesture, or null. */
    protected MouseEvent lastDragEvent;

    private GraphViewBase parent;
    private GraphViewBase child;
    private boolean editing;
    private boolean grabFocusEnabled = true;

    public GraphViewBase() {
    }

    /**
     * Creates a mode for the view of the given settings.
     */
    public GraphViewBase(ViewSettings viewSettings) {
        if (viewSettings.getView() instanceof OverviewPanel) {
            view = (OverviewPanel) viewSettings.getView();
        }
    }

    /**
     * Makes this mode work on the given view.
     */
    public void setView(OverviewPanel view) {
        this.view = view;
    }

    /**
     * The graph of the view.
     */
    public RealizedGraph getGraph2D() {
        return view.getGraph();
    }

    // ------------------------------------------------------------------------------------------
    // sub-modes
    // ------------------------------------------------------------------------------------------

    /**
     * The sub-mode that has the present gesture, or null.
     */
    GraphViewBase getChild() {
        return child;
    }

    /**
     * Hands the present gesture to the sub-mode: it works on this view, gets the press event and,
     * if not null, the latest event of the gesture, and then all events until it calls
     * {@link #reactivateParent()}.
     */
    protected void setChild(GraphViewBase mode, MouseEvent pressEvent, MouseEvent currentEvent) {
        child = mode;
        mode.parent = this;
        mode.setView(view);
        if (pressEvent != null) {
            mode.mousePressed(pressEvent);
        }
        if (currentEvent != null) {
            if (currentEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
                mode.mouseDragged(currentEvent);
            } else if (currentEvent.getID() == MouseEvent.MOUSE_RELEASED) {
                mode.mouseReleased(currentEvent);
            }
        }
    }

    /**
     * Gives the events back to the mode this one is the sub-mode of; a mode without one keeps
     * them.
     */
    public void reactivateParent() {
        if (parent != null) {
            parent.child = null;
            parent = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // state
    // ------------------------------------------------------------------------------------------

    public boolean isEditing() {
        return editing;
    }

    /**
     * Starts or ends an edit: its changes of the graph are bracketed by a pre and a post event.
     */
    public void setEditing(boolean editing) {
        if (editing == this.editing) {
            return;
        }
        this.editing = editing;
        if (editing) {
            getGraph2D().firePreEvent();
        } else {
            getGraph2D().firePostEvent();
        }
    }

    /**
     * Sets whether a press gives the canvas the keyboard focus.
     */
    public void setGrabFocusEnabled(boolean grabFocusEnabled) {
        this.grabFocusEnabled = grabFocusEnabled;
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    /**
     * The graph x coordinate of a canvas x position.
     */
    public double translateX(int x) {
        return view.toWorldX(x);
    }

    /**
     * The graph y coordinate of a canvas y position.
     */
    public double translateY(int y) {
        return view.toWorldY(y);
    }

    /**
     * The x coordinate on the grid nearest to x when the view snaps to its grid; the views here
     * do not snap, so x.
     */
    public double getGridX(double x) {
        return x;
    }

    /**
     * The y coordinate on the grid nearest to y when the view snaps to its grid; the views here
     * do not snap, so y.
     */
    public double getGridY(double y) {
        return y;
    }

    /**
     * Whether the modifier key (shift) was held during the event.
     */
    public boolean isModifierPressed(MouseEvent event) {
        return event.isShiftDown();
    }

    /**
     * What lies at the graph point: nodes, edges, bends, edge labels, edge views and node labels.
     */
    public HitInfo getHitInfo(double x, double y) {
        return new HitInfo(view, x, y, false, HitInfo.NODE, HitInfo.EDGE, HitInfo.BEND, HitInfo.PORT,
            HitInfo.EDGE_VIEW, HitInfo.NODE_LABEL);
    }

    // ------------------------------------------------------------------------------------------
    // events
    // ------------------------------------------------------------------------------------------

    public void mousePressed(MouseEvent e) {
        lastPressEvent = e;
        lastDragEvent = null;
        if (grabFocusEnabled && view != null) {
            view.getCanvasComponent().requestFocus();
        }
        if (SwingUtilities.isLeftMouseButton(e)) {
            mousePressedLeft(translateX(e.getX()), translateY(e.getY()));
        } else if (SwingUtilities.isRightMouseButton(e)) {
            mousePressedRight(translateX(e.getX()), translateY(e.getY()));
        }
    }

    public void mouseDragged(MouseEvent e) {
        lastDragEvent = e;
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseDraggedLeft(translateX(e.getX()), translateY(e.getY()));
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseReleasedLeft(translateX(e.getX()), translateY(e.getY()));
        }
    }

    public void mouseMoved(MouseEvent e) {
        mouseMoved(translateX(e.getX()), translateY(e.getY()));
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /** Called on a press of the left button at the graph point. */
    public void mousePressedLeft(double x, double y) {
    }

    /** Called on a press of the right button at the graph point. */
    public void mousePressedRight(double x, double y) {
    }

    /** Called on a drag with the left button to the graph point. */
    public void mouseDraggedLeft(double x, double y) {
    }

    /** Called on a release of the left button at the graph point. */
    public void mouseReleasedLeft(double x, double y) {
    }

    /** Called when the mouse moves to the graph point with no button held. */
    public void mouseMoved(double x, double y) {
    }
}
