package graph.animation;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

/**
 * A main view of a graph beside a small overview of the same graph. The overview marks the part
 * of the graph the main view shows; the mouse wheel zooms the overview when its client property
 * "Overview.AllowZooming" is {@link Boolean#TRUE}.
 */
public class GraphComponent extends JPanel {
    /** The main view. */
    final OverviewPanel view;
    /** The overview. */
    final OverviewPanel overview;

    /**
     * Puts the view in the centre and an overview of its graph at the right.
     */
    public GraphComponent(OverviewPanel view) {
        this.view = view;
        this.overview = new OverviewPanel(view.getGraph());
        overview.setScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        overview.getCanvasComponent().setPreferredSize(new Dimension(150, 150));
        overview.setOverlay(new Drawable() {
            public Rectangle getBounds() {
                return GraphComponent.this.view.getVisibleRect();
            }

            public void paint(Graphics2D g) {
                Color oldColor = g.getColor();
                Stroke oldStroke = g.getStroke();
                g.setColor(Color.red);
                g.setStroke(new BasicStroke((float) (1 / overview.getZoom())));
                g.draw(getBounds());
                g.setStroke(oldStroke);
                g.setColor(oldColor);
            }
        });
        setLayout(new BorderLayout());
        add(view, BorderLayout.CENTER);
        add(overview, BorderLayout.EAST);
        new OverviewZoomListener(this);
    }

    /**
     * The canvas of the overview.
     */
    public OverviewCanvas getOverviewCanvas() {
        return overview.getCanvasComponent();
    }

    /**
     * Repaints the given one of the two views and the other one, whose frame or content follows.
     */
    public void updateView(OverviewPanel changed) {
        changed.updateView();
        (changed == view ? overview : view).updateView();
    }
}
