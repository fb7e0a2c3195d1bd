package dalrarel.core.layout.orthogonal.cluster.hierarchy;

import dalrarel.core.base.Cursor2;

/**
 * A node of the group hierarchy of a graph (see {@link HierarchyInfo}).
 */
public interface HierarchyNode {
    /** Whether this is the root, which stands for the whole graph. */
    boolean isRoot();

    /** Whether this node has no children: it stands for a node that is no group. */
    boolean isLeaf();

    /** The children, in the order they were added. */
    Cursor2 children();
}
