/*
 * Implements the label painting, layout and drawing interfaces by passing each call, with its
 * arguments unchanged, to one shared default renderer, so results and side effects are whatever
 * that renderer produces and this class adds no state or behaviour of its own.
 */
package graph.animation;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import dalrarel.hull.Corner;

/**
 * Forwards all label rendering calls to the default label renderer.
 */
public class LabelRendererDelegate implements Label.LabelPainter, Label.LabelLayout, Label.LabelDrawer {
    /**
     * One renderer instance is shared by every delegate; each method below returns or performs
     * exactly what it does.
     */
    private static final Label.DefaultLabelRenderer renderer = Label.DefaultLabelRenderer.INSTANCE;
    public void includeBounds(Label l, Rectangle2D rect) {
        renderer.includeBounds(l, rect);
    }

    public void paint(Label l, Graphics2D gfx) {
        renderer.paint(l, gfx);
    }

    public void paintContent(Label l, Graphics2D gfx, double x, double y, double width, double height) {
        renderer.paintContent(l, gfx, x, y, width, height);
    }

    public void paintBox(Label l, Graphics2D gfx, double x, double y, double width, double height) {
        renderer.paintBox(l, gfx, x, y, width, height);
    }

    public Corner getCorner(Label l) {
        return renderer.getCorner(l);
    }

    public Corner getAlternateCorner(Label l) {
        return renderer.getAlternateCorner(l);
    }

    public void measure(Label l, FontRenderContext frc) {
        renderer.measure(l, frc);
    }

    public boolean contains(Label l, double x, double y) {
        return renderer.contains(l, x, y);
    }
}
