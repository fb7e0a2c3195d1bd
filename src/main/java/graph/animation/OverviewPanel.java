package graph.animation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.MouseInputListener;

/**
 * The component that shows a {@link RealizedGraph} and lets the user edit it. It draws the graph
 * on an {@link OverviewCanvas} at a zoom factor and a view point (the graph point shown at the
 * top left corner of the canvas), with scroll bars over the world rectangle, the area of the graph
 * the view can scroll over. The mouse events of the canvas go to the view mode, or to the sub-mode
 * that the view mode has handed the gesture to. The panel registers itself as a handler of its
 * graph, so it repaints when the graph tells its views to. The panel is its own
 * {@link ViewSettings}: the view of its settings is the panel itself.
 */
public class OverviewPanel extends JComponent implements Handler, ViewSettings {
    /** Space kept around the graph by {@link #fitContent(boolean)}, in graph units. */
    static final int FIT_MARGIN = 10;
    /**
     * The focus animation takes this many timer ticks. At 25 ms a tick, a fitContent(true) runs
     * for about a quarter of a second.
     */
    private static final int FOCUS_STEPS = 10;

    private final RealizedGraph graph;
    private final OverviewCanvas canvas;
    private final JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL);
    private final JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
    private int verticalPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
    private int horizontalPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
    private double zoom = 1;
    private double viewX;
    private double viewY;
    private final Rectangle2D.Double worldRect = new Rectangle2D.Double();
    /** The graph point at scroll bar value 0, as of the last update of the bars. */
    private double scrollOriginX;
    private double scrollOriginY;
    /**
     * Set while updateScrollBars writes the bar values, so that the bar listener does not turn
     * those writes back into setViewPoint calls. Such calls would update the bars again from
     * inside their own update.
     */
    private boolean syncingBars;
    private Drawable overlay;
    private PaintHook backgroundRenderer;
    private GraphViewBase viewMode;
    private Timer focusTimer;

    /**
     * Creates a view of the given graph at zoom 1 with the graph origin at the top left corner.
     */
    public OverviewPanel(RealizedGraph graph) {
        this.graph = graph;
        canvas = new OverviewCanvas(this);
        canvas.setPreferredSize(new Dimension(400, 300));
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        add(verticalBar, BorderLayout.EAST);
        add(horizontalBar, BorderLayout.SOUTH);
        AdjustmentListener barListener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // A bar value counts pixels from the scroll origin. For example, with an origin of
                // -50, a value of 200 and a zoom of 2, the view point becomes 50.
                if (!syncingBars) {
                    setViewPoint(scrollOriginX + horizontalBar.getValue() / zoom,
                        scrollOriginY + verticalBar.getValue() / zoom);
                }
            }
        };
        verticalBar.addAdjustmentListener(barListener);
        horizontalBar.addAdjustmentListener(barListener);
        MouseDispatcher dispatcher = new MouseDispatcher();
        canvas.addMouseListener(dispatcher);
        canvas.addMouseMotionListener(dispatcher);
        graph.addHandler(this);
        // The canvas has no size yet, so the bars span the graph bounds alone until the first
        // setBounds.
        updateWorldRect();
    }

    public RealizedGraph getGraph() {
        return graph;
    }

    /**
     * The component the graph is drawn on and that receives the mouse events.
     */
    public OverviewCanvas getCanvasComponent() {
        return canvas;
    }

    /**
     * The size of the drawing area, in pixels.
     */
    public Dimension getCanvasSize() {
        return canvas.getSize();
    }

    /**
     * Lays out the canvas and the scroll bars right away, so that a panel that is not shown, for
     * example one painted into an image, has its drawing area as soon as it has a size.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // The layout runs before the bars are updated, so that updateScrollBars reads the new
        // canvas size.
        doLayout();
        updateScrollBars();
    }

    // ------------------------------------------------------------------------------------------
    // coordinates
    // ------------------------------------------------------------------------------------------

    public double getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom factor; the graph point in the centre of the view stays there. Fires "Zoom".
     */
    public void setZoom(double zoom) {
        // An unchanged zoom fires no "Zoom" event and does not move the view. The zoom divides
        // every conversion to graph coordinates, so it must not be 0.
        if (zoom == this.zoom) {
            return;
        }
        // The centre is read before the zoom changes, because getCenter depends on the zoom.
        Point2D center = getCenter();
        Double old = Double.valueOf(this.zoom);
        this.zoom = zoom;
        placeCenter(center.getX(), center.getY());
        canvas.fireViewChange("Zoom", old, Double.valueOf(zoom));
        canvas.repaint();
    }

    /**
     * The component that fires the "Zoom" property change of this view.
     */
    public JComponent getZoomPropertySource() {
        return canvas;
    }

    /**
     * The graph point shown at the top left corner of the canvas, rounded down to whole units.
     */
    public Point getViewPoint() {
        // Math.floor rounds negative coordinates down: -0.5 gives -1, where a plain cast would
        // give 0.
        return new Point((int) Math.floor(viewX), (int) Math.floor(viewY));
    }

    /**
     * The graph point shown at the top left corner of the canvas.
     */
    public Point2D getViewPoint2D() {
        return new Point2D.Double(viewX, viewY);
    }

    /**
     * Scrolls the view so that the given graph point is at the top left corner of the canvas.
     * Fires "ViewPoint".
     */
    public void setViewPoint(double x, double y) {
        if (x == viewX && y == viewY) {
            return;
        }
        Point2D old = getViewPoint2D();
        viewX = x;
        viewY = y;
        canvas.fireViewChange("ViewPoint", old, getViewPoint2D());
        updateView();
    }

    /**
     * The graph point in the centre of the canvas.
     */
    public Point2D getCenter() {
        // With a 400 pixel wide canvas, a zoom of 2 and a viewX of 10, the centre x is 10 + 400 /
        // 4 = 110.
        return new Point2D.Double(viewX + canvas.getWidth() / (2 * zoom), viewY + canvas.getHeight() / (2 * zoom));
    }

    /**
     * Scrolls the view so that the given graph point is in the centre of the canvas.
     */
    public void setCenter(double x, double y) {
        Point2D old = getViewPoint2D();
        placeCenter(x, y);
        // "ViewPoint" fires only if the view point moved, but the canvas is repainted either way.
        if (old.getX() != viewX || old.getY() != viewY) {
            canvas.fireViewChange("ViewPoint", old, getViewPoint2D());
        }
        canvas.repaint();
    }

    /**
     * Moves the view point so that the graph point is in the centre, and again if showing or
     * hiding a scroll bar has changed the size of the canvas.
     */
    private void placeCenter(double x, double y) {
        // Placing the view point can show or hide a scroll bar, which resizes the canvas and moves
        // its centre. A second pass uses the new size. Stopping after two passes keeps a bar that
        // toggles back and forth from looping.
        for (int i = 0; i < 2; i++) {
            Dimension size = canvas.getSize();
            viewX = x - size.width / (2 * zoom);
            viewY = y - size.height / (2 * zoom);
            updateScrollBars();
            if (size.equals(canvas.getSize())) {
                break;
            }
        }
    }

    /**
     * The graph x coordinate at the given x position of the canvas.
     */
    public double toWorldX(double x) {
        return viewX + x / zoom;
    }

    /**
     * The graph y coordinate at the given y position of the canvas.
     */
    public double toWorldY(double y) {
        return viewY + y / zoom;
    }

    /**
     * The x position on the canvas of the given graph x coordinate.
     */
    int toViewX(double x) {
        // Canvas positions are rounded to the nearest pixel and graph coordinates are not rounded,
        // so a round trip through toWorldX can be off by up to half a pixel.
        return (int) Math.round((x - viewX) * zoom);
    }

    /**
     * The y position on the canvas of the given graph y coordinate.
     */
    int toViewY(double y) {
        return (int) Math.round((y - viewY) * zoom);
    }

    /**
     * The part of the graph the canvas shows, in graph coordinates (not in the coordinates of this
     * component).
     */
    public Rectangle getVisibleRect() {
        int x = (int) Math.floor(viewX);
        int y = (int) Math.floor(viewY);
        // The rectangle is widened to whole units so that units only partly shown at either edge
        // are included. With viewX 2.5, a width of 100 and a zoom of 4, x is 2, the right edge is
        // ceil(27.5) = 28 and the width is 26.
        return new Rectangle(x, y, (int) Math.ceil(viewX + canvas.getWidth() / zoom) - x,
            (int) Math.ceil(viewY + canvas.getHeight() / zoom) - y);
    }

    // ------------------------------------------------------------------------------------------
    // fitting
    // ------------------------------------------------------------------------------------------

    /**
     * Zooms and scrolls so that the rectangle (graph coordinates) fills the canvas: it is as large
     * as fits, centred.
     */
    public void fitRectangle(Rectangle r) {
        // The zoom is set first, because setCenter derives the view point from the zoom.
        setZoom(fitZoom(r));
        setCenter(r.getCenterX(), r.getCenterY());
    }

    /**
     * Zooms and scrolls so that the whole graph, with a small margin, fills the canvas. With
     * animate, the view moves there in steps while it is shown. An empty graph leaves the view
     * as it is.
     */
    public void fitContent(boolean animate) {
        updateWorldRect();
        Rectangle bounds = graph.getBounds();
        // Negative bounds width marks a graph with nothing in it.
        if (bounds.width < 0) {
            return;
        }
        bounds.grow(FIT_MARGIN, FIT_MARGIN);
        focusView(fitZoom(bounds), new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()), animate);
    }

    /**
     * The largest zoom at which the rectangle fits the canvas; the present zoom when the canvas or
     * the rectangle has no area.
     */
    private double fitZoom(Rectangle r) {
        Dimension size = getCanvasSize();
        if (r.width <= 0 || r.height <= 0 || size.width <= 0 || size.height <= 0) {
            return zoom;
        }
        // The smaller ratio is the axis that limits the fit. A 400x300 canvas and a 200x50
        // rectangle give min(2, 6) = 2.
        return Math.min(size.width / (double) r.width, size.height / (double) r.height);
    }

    /**
     * Sets the zoom and the centre of the view. With animate, and while the view is shown, it gets
     * there in steps, moving the centre and the zoom evenly.
     */
    public void focusView(final double newZoom, final Point2D newCenter, boolean animate) {
        // An earlier animation is stopped so that two timers do not drive the view at once.
        if (focusTimer != null) {
            focusTimer.stop();
            focusTimer = null;
        }
        // A view that is not shown jumps to its target at once, since the steps of an animation
        // would not be seen.
        if (!animate || !canvas.isShowing()) {
            setZoom(newZoom);
            setCenter(newCenter.getX(), newCenter.getY());
            updateView();
            return;
        }
        // Every tick interpolates from these start values, not from the present view. The last
        // tick has t = 1.0 exactly and lands on the target.
        final double startZoom = zoom;
        final Point2D startCenter = getCenter();
        // A Swing Timer fires on the event dispatch thread, so the ticks may change the view and
        // repaint directly.
        focusTimer = new Timer(25, null);
        focusTimer.addActionListener(new ActionListener() {
            private int step;

            public void actionPerformed(ActionEvent e) {
                step++;
                double t = step / (double) FOCUS_STEPS;
                setZoom(startZoom + t * (newZoom - startZoom));
                setCenter(startCenter.getX() + t * (newCenter.getX() - startCenter.getX()),
                    startCenter.getY() + t * (newCenter.getY() - startCenter.getY()));
                if (step >= FOCUS_STEPS) {
                    ((Timer) e.getSource()).stop();
                }
            }
        });
        focusTimer.start();
    }

    /**
     * Whether a preferred zoom has been set; a view here has none.
     */
    public boolean hasPreferredZoom() {
        return false;
    }

    /**
     * The zoom set as the preferred one, or 0.
     */
    public double getPreferredZoom() {
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // world rectangle and scroll bars
    // ------------------------------------------------------------------------------------------

    /**
     * Sets the world rectangle, the area of the graph the scroll bars span (together with the
     * visible area). Fires "Bounds".
     */
    public void setViewBounds(double x, double y, double width, double height) {
        // A copy of the old value is kept, because setRect changes worldRect in place and the
        // event would otherwise carry the new value twice.
        Rectangle2D old = (Rectangle2D) worldRect.clone();
        worldRect.setRect(x, y, width, height);
        canvas.fireViewChange("Bounds", old, worldRect.clone());
        updateScrollBars();
    }

    /**
     * Makes the world rectangle the bounds of the graph.
     */
    public void updateWorldRect() {
        Rectangle bounds = graph.getBounds();
        if (bounds.width < 0) {
            // An empty graph gives an empty rectangle at the origin. barVisible then never shows
            // an as-needed bar.
            worldRect.setRect(0, 0, 0, 0);
        } else {
            worldRect.setRect(bounds);
        }
        updateScrollBars();
    }

    /**
     * Brings the scroll bars up to date and repaints the canvas.
     */
    public void updateView() {
        updateScrollBars();
        canvas.repaint();
    }

    public int getVerticalScrollBarPolicy() {
        return verticalPolicy;
    }

    public int getHorizontalScrollBarPolicy() {
        return horizontalPolicy;
    }

    /**
     * Sets when the scroll bars are shown, with the constants of {@link ScrollPaneConstants}
     * (as needed, never, always).
     */
    public void setScrollBarPolicy(int verticalPolicy, int horizontalPolicy) {
        this.verticalPolicy = verticalPolicy;
        this.horizontalPolicy = horizontalPolicy;
        updateScrollBars();
    }

    /**
     * Sets the scroll bars to the union of the world rectangle and the visible area, and shows or
     * hides them by their policies; a bar shown as needed is shown when the world rectangle
     * reaches beyond the visible area along it.
     */
    private void updateScrollBars() {
        boolean hVisible = barVisible(horizontalPolicy, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS, worldRect.getMinX(), worldRect.getMaxX(),
            viewX, viewX + canvas.getWidth() / zoom);
        boolean vVisible = barVisible(verticalPolicy, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, worldRect.getMinY(), worldRect.getMaxY(),
            viewY, viewY + canvas.getHeight() / zoom);
        // The layout runs only when a bar is shown or hidden. It resizes the canvas, so the canvas
        // size is read after it.
        if (hVisible != horizontalBar.isVisible() || vVisible != verticalBar.isVisible()) {
            horizontalBar.setVisible(hVisible);
            verticalBar.setVisible(vVisible);
            doLayout();
        }
        syncingBars = true;
        try {
            // The origin is the smaller of the world edge and the view point, so a view scrolled
            // left of or above the world still gets a bar value of 0 or more. With a world minX of
            // 0, a viewX of -30 and a zoom of 2, the origin is -30 and the value is 0.
            scrollOriginX = Math.min(worldRect.getMinX(), viewX);
            scrollOriginY = Math.min(worldRect.getMinY(), viewY);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // The maximum also covers the end of the view, so value plus extent never exceeds it.
            // Otherwise JScrollBar would clamp the value and move the view. With an origin of 0, a
            // viewX of 100, a zoom of 1, a width of 400 and a world maxX of 300, the value is 100
            // and the maximum is max(300, 500) = 500.
            horizontalBar.setValues((int) Math.round((viewX - scrollOriginX) * zoom), width, 0,
                Math.max((int) Math.ceil((worldRect.getMaxX() - scrollOriginX) * zoom),
                    (int) Math.round((viewX - scrollOriginX) * zoom) + width));
            verticalBar.setValues((int) Math.round((viewY - scrollOriginY) * zoom), height, 0,
                Math.max((int) Math.ceil((worldRect.getMaxY() - scrollOriginY) * zoom),
                    (int) Math.round((viewY - scrollOriginY) * zoom) + height));
        } finally {
            // The flag is reset in finally, so an exception does not leave the bar listener
            // ignoring the user.
            syncingBars = false;
        }
    }

    private static boolean barVisible(int policy, int never, int always, double worldMin, double worldMax,
        double viewMin, double viewMax) {
        if (policy == never) {
            return false;
        }
        if (policy == always) {
            return true;
        }
        // A world rectangle with no extent along the axis never shows an as-needed bar.
        return worldMax > worldMin && (worldMin < viewMin || worldMax > viewMax);
    }

    // ------------------------------------------------------------------------------------------
    // grid, overlays, popups
    // ------------------------------------------------------------------------------------------

    /**
     * The spacing of the grid, in graph units.
     */
    public double getGridSize() {
        return 10;
    }

    /**
     * The drawable painted on top of the graph, or null.
     */
    public Drawable getOverlay() {
        return overlay;
    }

    public void setOverlay(Drawable overlay) {
        this.overlay = overlay;
        canvas.repaint();
    }

    /**
     * The hook that paints before and after the graph, or null.
     */
    public PaintHook getBackgroundRenderer() {
        return backgroundRenderer;
    }

    public void setBackgroundRenderer(PaintHook backgroundRenderer) {
        this.backgroundRenderer = backgroundRenderer;
        canvas.repaint();
    }

    /**
     * Shows the menu at the given graph point.
     */
    public void showPopup(JPopupMenu menu, double x, double y) {
        // The menu is placed in canvas pixels, so the graph point passes through the zoom and the
        // view point.
        menu.show(canvas, toViewX(x), toViewY(y));
    }

    // ------------------------------------------------------------------------------------------
    // modes
    // ------------------------------------------------------------------------------------------

    /**
     * The mode that receives the mouse events of the canvas, or null.
     */
    public GraphViewBase getViewMode() {
        return viewMode;
    }

    /**
     * Makes the given mode the one that receives the mouse events of the canvas; null removes the
     * present one.
     */
    public void setViewMode(GraphViewBase mode) {
        viewMode = mode;
        if (mode != null) {
            mode.setView(this);
        }
    }

    /**
     * The mode that gets the next mouse event: the view mode, or the sub-mode it handed the
     * present gesture to.
     */
    GraphViewBase getActiveMode() {
        GraphViewBase mode = viewMode;
        // The chain of children is followed to the deepest one, which is the mode holding the
        // present gesture.
        while (mode != null && mode.getChild() != null) {
            mode = mode.getChild();
        }
        return mode;
    }

    /**
     * Ends the edit in progress: the gesture of the active mode is closed as one change of the
     * graph.
     */
    public void finishEdit() {
        GraphViewBase mode = getActiveMode();
        if (mode != null && mode.isEditing()) {
            mode.setEditing(false);
        }
        updateView();
    }

    // ------------------------------------------------------------------------------------------
    // ViewSettings
    // ------------------------------------------------------------------------------------------

    /**
     * The panel itself.
     */
    public Handler getView() {
        return this;
    }

    /**
     * A single panel never hands over to another view, so the listener is never told.
     */
    public void addViewListener(RealizerVisitor listener) {
    }

    // ------------------------------------------------------------------------------------------
    // Handler
    // ------------------------------------------------------------------------------------------

    /**
     * Takes the bounds of the graph as the world rectangle and repaints.
     */
    public void update() {
        updateWorldRect();
        canvas.repaint();
    }

    /**
     * Adds the area to the world rectangle and repaints it.
     */
    public void boundsChanged(double x, double y, double width, double height) {
        // An empty world rectangle is replaced rather than joined. Rectangle2D.add would pull its
        // corner, the origin, into the union.
        if (worldRect.isEmpty()) {
            worldRect.setRect(x, y, width, height);
        } else {
            worldRect.add(new Rectangle2D.Double(x, y, width, height));
        }
        updateScrollBars();
        int left = toViewX(x);
        int top = toViewY(y);
        // The area grows by one pixel on each side to cover the rounding in toViewX and toViewY.
        canvas.repaint(left - 1, top - 1, toViewX(x + width) - left + 2, toViewY(y + height) - top + 2);
    }

    /**
     * Sends the mouse events of the canvas to the active mode.
     */
    private class MouseDispatcher implements MouseInputListener {
        /**
         * The active mode is looked up for every event, so a sub-mode taken over in the middle of
         * a gesture receives the next event.
         */
        public void mouseClicked(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mouseClicked(e);
            }
        }

        public void mousePressed(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mousePressed(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mouseReleased(e);
            }
        }

        public void mouseEntered(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mouseEntered(e);
            }
        }

        public void mouseExited(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mouseExited(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mouseDragged(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            GraphViewBase mode = getActiveMode();
            if (mode != null) {
                mode.mouseMoved(e);
            }
        }
    }
}
