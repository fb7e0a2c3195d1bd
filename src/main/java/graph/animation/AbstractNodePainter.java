package graph.animation;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * Base of the painters of {@link NodeStyles} configurations. A subclass paints in
 * {@link #paintNode(NodeInfo, Graphics2D, boolean)} and takes its colors and stroke from the
 * realizer through the getters here; a selected node gets darker fill colors.
 */
public abstract class AbstractNodePainter implements NodeStyles.Painter {
    public void paint(NodeInfo node, Graphics2D g) {
        paintNode(node, g, false);
    }

    public void paintSloppy(NodeInfo node, Graphics2D g) {
        paintNode(node, g, true);
    }

    /**
     * Paints the node; sloppy asks for less detail.
     */
    protected abstract void paintNode(NodeInfo node, Graphics2D gfx, boolean sloppy);

    protected Color getFillColor(NodeInfo node, boolean selected) {
        return darkerIf(node.getFillColor(), selected);
    }

    protected Color getFillColor2(NodeInfo node, boolean selected) {
        return darkerIf(node.getFillColor2(), selected);
    }

    private static Color darkerIf(Color c, boolean selected) {
        return c != null && selected ? c.darker() : c;
    }

    /**
     * The fill color, or a gradient from the fill color at the upper left to the second fill
     * color at the lower right when the node has a second fill color; null when it has no fill
     * color.
     */
    protected Paint getFillPaint(NodeInfo node, boolean selected) {
        Color c1 = getFillColor(node, selected);
        Color c2 = getFillColor2(node, selected);
        if (c1 == null || c2 == null) {
            return c1;
        }
        return new GradientPaint((float) node.getX(), (float) node.getY(), c1,
                (float) (node.getX() + node.getWidth()), (float) (node.getY() + node.getHeight()), c2);
    }

    protected Color getLineColor(NodeInfo node, boolean selected) {
        return node.getLineColor();
    }

    protected Stroke getLineStroke(NodeInfo node, boolean selected) {
        return node.getLineType();
    }

    /**
     * Sets the fill paint on the graphics; false when the node is not filled.
     */
    protected boolean setupFill(NodeInfo node, Graphics2D gfx) {
        Paint p = getFillPaint(node, node.isSelected());
        if (p == null) {
            return false;
        }
        gfx.setPaint(p);
        return true;
    }

    /**
     * Sets the line color and stroke on the graphics; false when the node has no outline.
     */
    protected boolean setupLine(NodeInfo node, Graphics2D gfx) {
        Color c = getLineColor(node, node.isSelected());
        Stroke s = getLineStroke(node, node.isSelected());
        if (c == null || s == null) {
            return false;
        }
        gfx.setColor(c);
        gfx.setStroke(s);
        return true;
    }
}
