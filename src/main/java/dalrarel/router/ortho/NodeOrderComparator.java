/*
 * Sorts edges ascending by a score of zero or below, built from the port constraints at both ends,
 * so edges with more constrained ends come first. An edge whose source is not identical to
 * startSide is read with its target as the start-side end, even when startSide is neither
 * endpoint. setStartSide lets one instance be reused for another node.
 */
package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

/**
 * Orders edges by the port constraints at both of their ends, weighting the end at the start side higher.
 **/
class NodeOrderComparator implements Comparator {

  private LayoutGraph graph;
  private Node startSide;
  /**
   * penalty for a strong port constraint
   **/
  private static final int OVERLAP_PENALTY = -8;
  /**
   * penalty for a port constraint on one of the four sides
   **/
  private static final int LABEL_PENALTY = -4;
  /**
   * no penalty at all
   **/
  private static final int NO_PENALTY = 0;

  public NodeOrderComparator(LayoutGraph graph, Node startSide) {
    this.graph = graph;
    this.startSide = startSide;
  }

  public int compare(Object o1, Object o2) {
    int r1 = NO_PENALTY;
    int r2 = NO_PENALTY;
    Edge e1 = (Edge) o1;
    Edge e2 = (Edge) o2;
    PortConstraint sp1;
    PortConstraint tp1;
    PortConstraint sp2;
    PortConstraint tp2;
    if (startSide == e1.source()) {
      sp1 = PortConstraint.getSourceConstraint(graph, e1);
      tp1 = PortConstraint.getTargetConstraint(graph, e1);
    } else {
      tp1 = PortConstraint.getSourceConstraint(graph, e1);
      sp1 = PortConstraint.getTargetConstraint(graph, e1);
    }
    if (startSide == e2.source()) {
      sp2 = PortConstraint.getSourceConstraint(graph, e2);
      tp2 = PortConstraint.getTargetConstraint(graph, e2);
    } else {
      tp2 = PortConstraint.getSourceConstraint(graph, e2);
      sp2 = PortConstraint.getTargetConstraint(graph, e2);
    }
    if ((sp1 != null) && sp1.isStrong()) {
      r1 += OVERLAP_PENALTY;
    }
    r1 += labelOffset(sp1);
    // Scaling comes after the start-side penalties and before the far end's, so the start end
    // scores 0 to -36 and the far end 0 to -12. For example, a strong start constraint with
    // direction 1 gives (-8 - 4) * 3 = -36, and the same constraint only at the far end gives -12.
    // A start-side direction constraint alone (-4 * 3 = -12) ties a strong far-end constraint with
    // a direction.
    r1 *= 3;
    if ((tp1 != null) && tp1.isStrong()) {
      r1 += OVERLAP_PENALTY;
    }
    r1 += labelOffset(tp1);
    if ((sp2 != null) && sp2.isStrong()) {
      r2 += OVERLAP_PENALTY;
    }
    r2 += labelOffset(sp2);
    r2 *= 3;
    if ((tp2 != null) && tp2.isStrong()) {
      r2 += OVERLAP_PENALTY;
    }
    r2 += labelOffset(tp2);
    if (r1 < r2) {
      return -1;
    } else if (r1 > r2) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Adds LABEL_PENALTY only for direction values 1, 2, 4 and 8; a null constraint and every other
   * value cost nothing.
   */
  private int labelOffset(PortConstraint pc) {
    int retval = NO_PENALTY;
    if (pc != null) {
      switch (pc.getDirection()) {
      case 1:
      case 2:
      case 4:
      case 8:
        retval += LABEL_PENALTY;
        break;
      }
    }
    return retval;
  }

  public void setStartSide(Node startSide) {
    this.startSide = startSide;
  }

}
