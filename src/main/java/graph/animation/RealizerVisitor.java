package graph.animation;

/**
 * Visitor for handlers.
 */
public interface RealizerVisitor{
    /**
     * Visit a handler.
     *
     * @param handle the handler
     */
    public void visit(Handler handle);
}
