/*
 * Groups several Drawable objects so they act as one: paint draws each child in the order added,
 * and getBounds joins every child's bounds into one rectangle.
 */
package graph.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import dalrarel.hull.GeometryUtils;

/**
 * Provides a way to combine multiple Drawable instances.
 */
public class CompositeDrawable implements Drawable
{
    private List children = new ArrayList(5);

    /**
     * Add a drawable.
     */
    public void addChild(Drawable drawable)
    {
        children.add(drawable);
    }

    /**
     * Remove a drawable.
     */
    public boolean removeChild(Drawable drawable)
    {
        return children.remove(drawable);
    }

    /**
     * Get the bounds of the drawable.
     */
    public Rectangle getBounds()
    {
        // With no children the result has width and height of -1, an empty rectangle rather than
        // one at the origin.
        if (children.size() == 0) {
            return new Rectangle(0, 0, -1, -1);
        }

        // The first child's rectangle is the starting value; each later child's bounds are passed
        // to GeometryUtils.union with result as both input and third argument.
        Rectangle result = ((Drawable) children.get(0)).getBounds();
        for (int i = 1; i < children.size(); i++) {
            GeometryUtils.union(result, ((Drawable) children.get(i)).getBounds(), result);
        }
        return result;
    }

    public void paint(Graphics2D g)
    {
        for (int i = 0; i < children.size(); i++) {
            ((Drawable) children.get(i)).paint(g);
        }
    }
}
