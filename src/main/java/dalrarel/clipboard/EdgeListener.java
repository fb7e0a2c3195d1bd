package dalrarel.clipboard;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * Told when an edge of a hierarchy gets other end nodes.
 */
public interface EdgeListener {
  /**
   * The edge has been reconnected; early is true for the call made right after the change, and
   * the old end nodes are given.
   */
  void onEdgeUpdated(Edge edge, boolean early, Node oldSource, Node oldTarget);
}
