package graph.animation;

/**
 * Provides access to a view.
 */
public interface ViewSettings
{
    /**
     * Get the view these settings belong to.
     */
    public Handler getView();

    /**
     * Adds a listener that is told, through {@link RealizerVisitor#visit(Handler)}, when another
     * view becomes the current one.
     */
    public void addViewListener(RealizerVisitor listener);
}
