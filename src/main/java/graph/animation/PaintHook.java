package graph.animation;

import java.awt.Graphics2D;

/**
 * <p>
 * Lets the hosting view paint extra content before and after a graph.
 * </p>
 */
public interface PaintHook
{
    /**
     * Allows drawing to occur prior to graph updates being painted.
     * 
     * @param gfx the destination graphical context; draw upon this
     * @param owner the source graph being represented
     */
    public void paintBackground(Graphics2D gfx, RealizedGraph owner);

    /**
     * Allows drawing to occur after graph updates being painted.
     * 
     * @param gfx the destination graphical context; draw upon this
     * @param owner the source graph being represented
     */
    public void paintForeground(Graphics2D gfx, RealizedGraph owner);
}
