/*
 * Hands each thread one reusable set of geometry objects, a transform, a float and a double array,
 * a label and a panel, so drawing code can fill them in instead of allocating new ones on each
 * paint. Every field is final, so callers change only the contents of these objects, and anything
 * one drawing step writes can be overwritten by the next step on the same thread.
 */
package graph.animation;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides object reuse for basic geometry primitives needed to draw components.
 */
class DrawScratch
{
    /**
     * initialValue builds a separate DrawScratch the first time a thread calls get, so threads
     * never share these objects.
     */
    static final ThreadLocal threadLocal = new ThreadLocal()
    {
        public Object initialValue()
        {
            return new DrawScratch();
        }
    };

    public final AffineTransform transform = new AffineTransform();
    public final float[] matrix = new float[6];
    public final JLabel label = new JLabel();
    public final JPanel panel = new JPanel();
    public final Point2D.Double pointA = new Point2D.Double();
    public final Point2D.Double pointB = new Point2D.Double();
    public final Point2D.Double pointC = new Point2D.Double();
    public final Rectangle2D.Double rectA = new Rectangle2D.Double();
    public final Rectangle2D.Double rectB = new Rectangle2D.Double();
    public final Line2D.Double line = new Line2D.Double();
    public final Ellipse2D.Double ellipse = new Ellipse2D.Double();
    public final double[] coords = new double[2];

    /**
     * Repeated calls on one thread return the same object; calls on another thread return a
     * different one.
     */
    public static DrawScratch getInstance()
    {
        return (DrawScratch) threadLocal.get();
    }
}
