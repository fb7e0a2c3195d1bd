package graph.animation;

/**
 * Provides access to a view together with its tool and controller.
 */
public interface ViewSettings
{
    /**
     * Get the view these settings belong to.
     */
    public Handler getView();

    /**
     * Update the active tool for the view to the one specified.
     */
    public void setTool(RealizerVisitor tool);

    /**
     * Get the controller being used for this view.
     */
    public Controller getController();

    /**
     * Adds a listener that is told, through {@link RealizerVisitor#visit(Handler)}, when another
     * view becomes the current one.
     */
    public void addViewListener(RealizerVisitor listener);
}
