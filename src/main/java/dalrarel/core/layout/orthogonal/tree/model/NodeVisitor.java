package dalrarel.core.layout.orthogonal.tree.model;

/**
 * Visits the items of a routing tree, see {@link NodeTraversal}.
 */
public interface NodeVisitor {
    /**
     * Called once for each routing node, children before their parent.
     */
    public void visit(RoutingItem item);
}
