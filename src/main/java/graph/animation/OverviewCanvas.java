package graph.animation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.Autoscroll;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import dalrarel.core.base.Cursor2;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeCursor;

/**
 * The drawing component inside an {@link OverviewPanel}: it paints the graph of the panel at the
 * panel's zoom and view point and receives the mouse events. Its parent is the panel. It fires
 * the property changes "Zoom", "ViewPoint" and "Bounds" of the panel.
 */
public class OverviewCanvas extends JComponent implements Autoscroll {
    /** Width of the band along the border in which dragging scrolls the view, in pixels. */
    static final int AUTOSCROLL_INSET = 20;
    /** Half the side of the hot spots of selected nodes, in pixels. */
    static final double HOT_SPOT_RADIUS = 3;
    /** Below this zoom, nodes are painted with less detail. */
    static final double SLOPPY_ZOOM = 0.3;

    private final OverviewPanel panel;

    OverviewCanvas(OverviewPanel panel) {
        this.panel = panel;
        setOpaque(true);
        setBackground(Color.white);
    }

    public double getZoom() {
        return panel.getZoom();
    }

    public Point2D getCenter() {
        return panel.getCenter();
    }

    public double toWorldX(double x) {
        return panel.toWorldX(x);
    }

    public double toWorldY(double y) {
        return panel.toWorldY(y);
    }

    /**
     * Fires a property change of the panel.
     */
    void fireViewChange(String name, Object oldValue, Object newValue) {
        firePropertyChange(name, oldValue, newValue);
    }

    /**
     * Paints the background, the edges, the nodes, the hot spots of the selected nodes, the
     * overlays of the graph and the overlay of the panel; the background renderer of the panel
     * paints before and after the graph.
     */
    protected void paintComponent(Graphics g) {
        // The copy keeps the scale and translation out of the caller's graphics, and it is
        // disposed in finally even if painting throws.
        Graphics2D gfx = (Graphics2D) g.create();
        try {
            if (isOpaque()) {
                gfx.setColor(getBackground());
                // The background is filled before the transform, so it covers the whole component
                // in pixels.
                gfx.fillRect(0, 0, getWidth(), getHeight());
            }
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double zoom = panel.getZoom();
            Point2D vp = panel.getViewPoint2D();
            // Scaling comes before translating, so the translation is in graph units and a graph
            // point p lands at (p - viewpoint) * zoom. With zoom 2 and view point (100, 50), the
            // point (110, 60) lands at pixel (20, 20).
            gfx.scale(zoom, zoom);
            gfx.translate(-vp.getX(), -vp.getY());
            paintGraph(gfx, zoom);
        } finally {
            gfx.dispose();
        }
    }

    private void paintGraph(Graphics2D gfx, double zoom) {
        RealizedGraph graph = panel.getGraph();
        PaintHook hook = panel.getBackgroundRenderer();
        if (hook != null) {
            hook.paintBackground(gfx, graph);
        }
        Rectangle clip = gfx.getClipBounds();
        // Edges are painted before nodes, so the nodes cover them, and edges are not culled by the
        // clip.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            graph.edgeRealizerOf(ec.edge()).draw(gfx);
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            NodeInfo r = graph.realizerOf(nc.node());
            // The test uses the node box only, so a node whose box lies outside the clip is
            // skipped together with its labels. A null clip paints every node.
            if (clip != null && !clip.intersects(r.getBoundingBox())) {
                continue;
            }
            // Example: at zoom 0.25 the nodes are drawn sloppy and without labels.
            if (zoom < SLOPPY_ZOOM) {
                r.drawSloppy(gfx);
            } else {
                r.draw(gfx);
            }
        }
        // The radius in graph units keeps the squares at a half side of 3 pixels on screen: at
        // zoom 0.5 it is 6 units.
        paintHotSpots(gfx, graph, HOT_SPOT_RADIUS / zoom);
        // Every overlay must be a Drawable, or the cast fails.
        for (Cursor2 c = graph.getOverlays(); c.ok(); c.next()) {
            ((Drawable) c.current()).paint(gfx);
        }
        if (hook != null) {
            hook.paintForeground(gfx, graph);
        }
        // The panel overlay is painted last, above the foreground hook.
        if (panel.getOverlay() != null) {
            panel.getOverlay().paint(gfx);
        }
    }

    /**
     * Paints the eight hot spots of each selected visible node: its corners and the middle of its
     * sides. The resize mode grabs a node there.
     */
    private void paintHotSpots(Graphics2D gfx, RealizedGraph graph, double radius) {
        Color old = gfx.getColor();
        for (NodeCursor nc = graph.getSelectedNodes(); nc.ok(); nc.next()) {
            NodeInfo r = graph.realizerOf(nc.node());
            if (!r.isVisible()) {
                continue;
            }
            for (int i = 0; i < ModeBase.HOT_SPOTS.length; i++) {
                // These are the same locations and pixel half side that ModeBase uses to grab, so
                // a painted square marks where a press starts a resize.
                Point2D.Double p = ModeBase.hotSpotLocation(r, ModeBase.HOT_SPOTS[i]);
                Rectangle2D.Double spot = new Rectangle2D.Double(p.x - radius, p.y - radius, 2 * radius, 2 * radius);
                gfx.setColor(Color.white);
                gfx.fill(spot);
                gfx.setColor(Color.black);
                gfx.draw(spot);
            }
        }
        // The colour is restored because gfx is still used by the rest of paintGraph.
        gfx.setColor(old);
    }

    public Insets getAutoscrollInsets() {
        return new Insets(AUTOSCROLL_INSET, AUTOSCROLL_INSET, AUTOSCROLL_INSET, AUTOSCROLL_INSET);
    }

    /**
     * Scrolls the view one step towards the border band that the point lies in.
     */
    public void autoscroll(Point cursorLocn) {
        double dx = 0;
        double dy = 0;
        // Example: for width 400, x 5 gives dx -15 pixels and x 395 gives 15. A point in a corner
        // band scrolls along both axes.
        if (cursorLocn.x < AUTOSCROLL_INSET) {
            dx = cursorLocn.x - AUTOSCROLL_INSET;
        } else if (cursorLocn.x > getWidth() - AUTOSCROLL_INSET) {
            dx = cursorLocn.x - (getWidth() - AUTOSCROLL_INSET);
        }
        if (cursorLocn.y < AUTOSCROLL_INSET) {
            dy = cursorLocn.y - AUTOSCROLL_INSET;
        } else if (cursorLocn.y > getHeight() - AUTOSCROLL_INSET) {
            dy = cursorLocn.y - (getHeight() - AUTOSCROLL_INSET);
        }
        if (dx != 0 || dy != 0) {
            Point2D vp = panel.getViewPoint2D();
            // The step is in pixels and is divided by the zoom to get graph units: 15 pixels at
            // zoom 2 move the view point by 7.5.
            panel.setViewPoint(vp.getX() + dx / panel.getZoom(), vp.getY() + dy / panel.getZoom());
            panel.updateView();
        }
    }
}
