package graph.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * The node realizer a {@link RealizedGraph} uses unless told otherwise: a rectangle filled with
 * the fill color (darker while selected) and outlined with the line color.
 */
public class DefaultNodeInfo extends NodeInfo {
    public DefaultNodeInfo() {
    }

    public DefaultNodeInfo(NodeInfo other) {
        super(other);
    }

    public NodeInfo createCopy() {
        return new DefaultNodeInfo(this);
    }

    protected void paint(Graphics2D g) {
        paintBox(this, g);
    }

    /**
     * Paints the box of the given node the way this realizer does.
     */
    static void paintBox(NodeInfo node, Graphics2D g) {
        Rectangle2D.Double box = node.getBoundingBox();
        Color oldColor = g.getColor();
        // Color and stroke are saved here and restored at the end, so the caller's graphics state
        // is unchanged afterwards.
        Stroke oldStroke = g.getStroke();
        Color fill = node.getFillColor();
        // A null fill color skips the fill and a null line color skips the outline; with both null
        // nothing is drawn.
        if (fill != null) {
            g.setColor(node.isSelected() ? fill.darker() : fill);
            g.fill(box);
        }
        if (node.getLineColor() != null) {
            g.setColor(node.getLineColor());
            g.setStroke(node.getLineType());
            g.draw(box);
        }
        g.setStroke(oldStroke);
        g.setColor(oldColor);
    }
}
