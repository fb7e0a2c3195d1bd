package graph.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that paints itself into a graphics context, for example an overlay of a
 * {@link RealizedGraph}.
 */
public interface Drawable {
    /**
     * The area that {@link #paint(Graphics2D)} covers.
     */
    Rectangle getBounds();

    /**
     * Paints this object.
     */
    void paint(Graphics2D g);
}
