package dalrarel.router.ortho;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

/**
 * A comparator, which compares the preferences of specified edges.
 * The preferences depend on the port constraints of the edges at the node.
 */
class EdgeRankComparator implements Comparator {
	
	/**
	 * Lower values sort first. Blocking adds -8 and a side value of 1, 2, 4 or 8 adds -4, so a
	 * blocking single side constraint scores -12 and comes first.
	 */
	private static final int SELF_PENALTY = -8;
	private static final int CROSS_PENALTY = -4;
	private static final int NO_PENALTY = 0;
	
	
	private LayoutGraph graph; 
	private Node node;

	public EdgeRankComparator(LayoutGraph graph, Node node) {
		this.graph = graph;
		this.node = node;
	}

	/**
	 * Compares its two edges by the port constraints they have at the
	 * comparator's node. Edges with a blocking constraint or a constraint
	 * on the sides 1, 2, 4 or 8 come before the other edges.
	 */
	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;
		PortConstraint cSet1, cSet2;
		boolean isSource;

		// If the node is the source, the source constraint is used. Otherwise the target
		// constraint is used, even when the node is not an end of the edge.
		if (node == e1.source()) {
			isSource = true;
			cSet1 =PortConstraint.getSourceConstraint(graph, e1);
		} else {
			isSource = false;
			cSet1 = PortConstraint.getTargetConstraint(graph, e1);
		}

		if (node == e2.source()) {
			isSource = true;
			cSet2 = PortConstraint.getSourceConstraint(graph, e2);
		} else {
			isSource = false;
			cSet2 = PortConstraint.getTargetConstraint(graph, e2);
		}

		int value1 = 0;
		int value2 = 0;

		if (cSet1!=null && cSet1.isStrong()){
			value1 += SELF_PENALTY;
		}
		value1 += penaltyFor(cSet1);

		if (cSet2!=null && cSet2.isStrong()){
			value2 += SELF_PENALTY;
		}
		value2 += penaltyFor(cSet2);

		// The order is ascending, so edges with larger penalties come before unconstrained ones.
		if (value1 < value2) {
			return -1;
		}
		if (value1 > value2) {
			return 1;
		}

		return 0;
	}

	/**
	 * Computes a penalty for a given PortConstraint, so
	 * that the sides 1, 2, 4 and 8 get higher ranks than all
	 * other sides values.
	 */
	private int penaltyFor(PortConstraint cSet){
		int value = 0;
		if (cSet != null){
			// Only the values 1, 2, 4 and 8 with one bit set are penalized. Combined values such
			// as 3 add nothing.
			switch (cSet.getDirection()){
				case 1:
				case 2:
				case 4:
				case 8:
					value += CROSS_PENALTY;
						break;
				default:
					value += NO_PENALTY;
					break;
				
			}
		}
		return value;
	}
	
	/**
	 * Sets the node for which this comparator is made.
	 * @param n the node for which this comparator is made.
	 */
	public void setNode(Node n){
		this.node = n;
	}

}
