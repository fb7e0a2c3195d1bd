package graph.animation;

import java.awt.Graphics2D;

/**
 * A drawable that also paints a background; the overlays of animations paint it under the
 * drawable.
 */
public abstract class DrawableBase implements Drawable {
    /**
     * Paints what lies under the drawable.
     */
    public abstract void paintBackground(Graphics2D g);
}
