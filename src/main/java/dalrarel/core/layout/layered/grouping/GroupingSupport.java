package dalrarel.core.layout.layered.grouping;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.grouping.GroupingKeys;

/**
 * Tells the group nodes of a graph apart, from the flags of the graph's
 * {@link GroupingKeys#GROUP_FLAG_KEY} map. Layerers find an instance of it in the graph map
 * "groupingSupport", with the graph itself as the key.
 */
public class GroupingSupport {
    private final DataMap groupFlags;

    public GroupingSupport(Graph graph) {
        // Read once, here. A flag map added to the graph later is not seen.
        this.groupFlags = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
    }

    /** Whether the node is a group node; without a flag map no node is. */
    public boolean isGroupNode(Node n) {
        // A node without a flag in an existing map counts as no group node, as read by getBool.
        return groupFlags != null && groupFlags.getBool(n);
    }
}
