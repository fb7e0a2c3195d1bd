package dalrarel.core.layout.tree.support;

import java.util.Comparator;
import java.util.HashMap;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * Order wishes for the children of the nodes of a tree: a node is to be placed before (left of) or
 * after (right of) a sibling. Wishes are kept as ranks; a node without a wish keeps rank 0, and
 * nodes of equal rank keep their order.
 */
public class TreeHelper {
  private HashMap ranks = new HashMap();

  /**
   * Places the node before the reference node: its rank becomes lower than the lowest rank given
   * so far relative to the reference.
   */
  public void placeBefore(Node reference, Node node) {
    // The new rank is one below the minimum of the reference's rank and every rank stored so far.
    // Repeated calls therefore move nodes further left. Example: reference rank 0 and stored ranks
    // {1, -2} give -3.
    ranks.put(node, Double.valueOf(lowest(reference) - 1));
  }

  /**
   * Places the node after the reference node and after the nodes placed after it before.
   */
  public void placeAfter(Node reference, Node node) {
    // This mirrors placeBefore. Example: reference rank 0 and stored ranks {1, -2} give 2.
    ranks.put(node, Double.valueOf(highest(reference) + 1));
  }

  private double rank(Node v) {
    Double r = (Double) ranks.get(v);
    // A node without a wish ranks 0, so it stays between the nodes placed before and after.
    return r == null ? 0 : r.doubleValue();
  }

  private double lowest(Node reference) {
    double min = rank(reference);
    for (Object o : ranks.values()) {
      min = Math.min(min, ((Double) o).doubleValue());
    }
    return min;
  }

  private double highest(Node reference) {
    double max = rank(reference);
    for (Object o : ranks.values()) {
      max = Math.max(max, ((Double) o).doubleValue());
    }
    return max;
  }

  /**
   * Orders edges by the rank of their targets.
   */
  public Comparator getComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        // Equal ranks compare as 0, which leaves their relative order to the sort that uses this
        // comparator.
        return Double.compare(rank(((Edge) o1).target()), rank(((Edge) o2).target()));
      }
    };
  }

  /**
   * Drops all wishes.
   */
  public void dispose() {
    ranks.clear();
  }
}
