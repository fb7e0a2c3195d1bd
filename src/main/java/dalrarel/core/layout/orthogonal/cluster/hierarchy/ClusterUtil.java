package dalrarel.core.layout.orthogonal.cluster.hierarchy;

/**
 * Questions about a group hierarchy.
 */
public class ClusterUtil {
    private ClusterUtil() {
    }

    /**
     * The innermost group that contains both nodes, a group counting as containing itself; the
     * root if no group does. For a plain node and itself this is the group around it.
     */
    public static HierarchyNode commonAncestor(ClusterNode a, ClusterNode b) {
        for (ClusterNode c = a; c != null; c = c.getParent()) {
            // Leaves are skipped, so a plain node is never its own ancestor. The root always
            // qualifies when b lies below it.
            if ((c.isRoot() || !c.isLeaf()) && b.isInside(c)) {
                return c;
            }
        }
        // Reached only when a and b share no root.
        return null;
    }
}
