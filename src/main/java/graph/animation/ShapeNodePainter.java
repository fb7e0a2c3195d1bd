/*
 * Paints a node's bounding box, fill before outline, each only when its setup call returns true;
 * hit tests use the same box.
 */
package graph.animation;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Paints a node as its box: filled, then outlined.
 */
public class ShapeNodePainter extends AbstractNodePainter implements NodeStyles.ShapeProvider {
    protected void paintNode(NodeInfo node, Graphics2D gfx, boolean sloppy) {
        // Saved so that paint and stroke set by the setup calls do not leak into later drawing.
        Paint oldPaint = gfx.getPaint();
        Stroke oldStroke = gfx.getStroke();
        Rectangle2D.Double box = node.getBoundingBox();
        if (setupFill(node, gfx)) {
            gfx.fill(box);
        }
        if (setupLine(node, gfx)) {
            gfx.draw(box);
        }
        gfx.setStroke(oldStroke);
        gfx.setPaint(oldPaint);
    }

    public boolean contains(NodeInfo node, double x, double y) {
        return node.getBoundingBox().contains(x, y);
    }
}
