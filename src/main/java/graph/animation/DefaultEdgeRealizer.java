package graph.animation;

import java.awt.Graphics2D;

/**
 * The edge realizer a {@link RealizedGraph} uses unless told otherwise: straight segments from
 * the source through the bends to the target.
 */
public class DefaultEdgeRealizer extends EdgeRealizer {
    public DefaultEdgeRealizer() {
    }

    public DefaultEdgeRealizer(EdgeRealizer other) {
        super(other);
    }

    public EdgeRealizer createCopy(EdgeRealizer r) {
        return new DefaultEdgeRealizer(r);
    }

    protected void paint(Graphics2D g) {
        // The path shape is painted first, so whatever super.paint adds lies on top of it.
        paintShape(g);
        super.paint(g);
    }
}
