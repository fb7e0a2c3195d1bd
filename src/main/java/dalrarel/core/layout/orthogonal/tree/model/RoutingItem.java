package dalrarel.core.layout.orthogonal.tree.model;

/**
 * An item of the routing tree, as a {@link NodeVisitor} sees it.
 */
public interface RoutingItem {
}
