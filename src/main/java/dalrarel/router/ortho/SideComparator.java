/*
 * Sorts edges ascending by a cost of zero or below, so edges touching the node set come first,
 * then those with tighter port candidates. nodeCost adds a node-set offset to two bundleCost
 * terms, one for the candidate collection fetched with true and one for the collection fetched
 * with false.
 */
package dalrarel.router.ortho;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortCandidate;

class SideComparator implements Comparator {

  private LayoutGraph graph;
  private DataMap nodeSet;

  private static final int STRONG_OFFSET = -128;
  private static final int WEAK_OFFSET = -64;

  private static final int BASE_NEGATIVE = -16;
  private static final int MINOR_OFFSET = -4;
  private static final int STEP = -1;

  private static final int ZERO = 0;

  public SideComparator(LayoutGraph graph, DataMap nodeSet) {
    this.graph = graph;
    this.nodeSet = nodeSet;
  }

  /**
   * Edges whose source (or else target) belongs to the node set come first,
   * then edges with the most restrictive port candidates.
   **/
  public int compare(Object o1, Object o2) {
    // Costs lie between -160 and 0, so the subtraction cannot overflow. An edge whose source is in
    // the set (-128 to -160) sorts before one with only its target in the set (-64 to -96), which
    // sorts before one with neither (0 to -32).
    return nodeCost((Edge) o1) - nodeCost((Edge) o2);
  }

  private int nodeCost(Edge edge) {
    int result = ZERO;
    if (nodeSet.getBool(edge.source())) {
      result += STRONG_OFFSET;
    } else if (nodeSet.getBool(edge.target())){
        result += WEAK_OFFSET;
    }
    result += bundleCost(PortCandidates.getPortCandidates(graph, edge, true));
    result += bundleCost(PortCandidates.getPortCandidates(graph, edge, false));
    return result;
  }

  /**
   * Returns the lowest candidate cost, capped at 0, so a null or empty bundle yields 0. Each
   * candidate starts at -16 if fixed, else -4, and gains 1 for each of the directions 1, 2, 4 and
   * 8 it allows. A fixed candidate with one direction scores -15, and a free candidate allowing
   * all four scores 0.
   */
  private int bundleCost(Collection bundle) {
    int result = ZERO;
    if (bundle != null) {
      if (!bundle.isEmpty()) {
        for (Iterator it = bundle.iterator(); it.hasNext();) {
          PortCandidate pc = (PortCandidate) it.next();
          int cost;
          if (pc.isFixed()) {
            cost = BASE_NEGATIVE;
          } else {
            cost = MINOR_OFFSET;
          }
          if (pc.isInDirection(1)) {
            cost++;
          }
          if (pc.isInDirection(2)) {
            cost++;
          }
          if (pc.isInDirection(8)) {
            cost++;
          }
          if (pc.isInDirection(4)) {
            cost++;
          }
          
          result = Math.min(cost, result);
        }
      }
    }
    return result;
  }

}
