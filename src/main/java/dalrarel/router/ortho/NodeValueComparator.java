package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * Orders edges by the offset stored for their node opposite to the key node.
 **/
class NodeValueComparator implements Comparator {

  private Node key;
  private DataMap valueMap;

  public NodeValueComparator(Node key, DataMap valueMap) {
    this.key = key;
    this.valueMap = valueMap;
  }

  public int compare(Object o1, Object o2) {
    Edge e1 = (Edge)o1;
    Edge e2 = (Edge)o2;
    Node n1 = e1.opposite(key);
    Node n2 = e2.opposite(key);
    // The opposite node of every compared edge needs a NodeInfo entry whose value is a
    // OrthogonalEdgeRouter2.BendRef. The casts and dereferences below rely on this.
    OrthogonalEdgeRouter2.NodeInfo ni1 = (OrthogonalEdgeRouter2.NodeInfo)valueMap.get(n1);
    OrthogonalEdgeRouter2.NodeInfo ni2 = (OrthogonalEdgeRouter2.NodeInfo)valueMap.get(n2);
    double v1 = ((OrthogonalEdgeRouter2.BendRef)ni1.getValue()).offset;
    double v2 = ((OrthogonalEdgeRouter2.BendRef)ni2.getValue()).offset;
    // Sorts by ascending offset. A NaN offset compares equal to any value.
    if (v1 < v2) {
      return -1;
    } else if (v1 > v2) {
      return 1;
    } else {
      return 0;
    }
  }

}
