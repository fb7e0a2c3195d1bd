package graph.animation;

import java.awt.geom.AffineTransform;

/**
 * <p>
 * Stores the state of a single view.
 * </p>
 */
public class ViewState
{

    private OverviewPanel owner;
    /**
     * Null until setTransform is called.
     */
    private AffineTransform transform;
    /**
     * Both flags start false, and only their setters change them.
     */
    private boolean dirty;
    private boolean enabled;

    /**
     * Get the transformation associated with the view.
     */
    public AffineTransform getTransform()
    {
        return transform;
    }

    /**
     * Set the transformation for the view.
     */
    public void setTransform(AffineTransform transform)
    {
        this.transform = transform;
    }

    public OverviewPanel getOwner()
    {
        return owner;
    }

    public void setOwner(OverviewPanel owner)
    {
        this.owner = owner;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Indicates if the view is dirty.
     */
    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * Indicates if the view is enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
