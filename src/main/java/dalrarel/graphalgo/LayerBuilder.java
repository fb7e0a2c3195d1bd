package dalrarel.graphalgo;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Splits the nodes of a graph into layers by breadth first search from a set of start nodes.
 */
public class LayerBuilder {

	/**
	 * Only static methods; no instances.
	 */
	private LayerBuilder() {
	}

	/**
	 * Same as {@link #layers(Graph, NodeQueue, boolean, NodeMap)} with edge directions
	 * ignored and without a layer map.
	 */
	public static NodeQueue[] layers(Graph g, NodeQueue starts) {
		return layers(g, starts, false, null);
	}

	/**
	 * Returns the layers of a breadth first search from the start nodes: layer 0 holds the start
	 * nodes, layer k the nodes whose shortest path from a start node has k edges. Nodes that no
	 * start node reaches are in no layer. If <I>layerOut</I> is not null, it receives the layer
	 * of every node, -1 for the nodes in no layer. If <I>directed</I> is true, edges are followed
	 * from source to target only.
	 */
	public static NodeQueue[] layers(Graph g, NodeQueue starts, boolean directed,
			NodeMap layerOut) {
		int[] layer = new int[g.nodeCount()];
		java.util.Arrays.fill(layer, -1);
		Chain result = new Chain();
		NodeQueue current = new NodeQueue();
		for (NodeCursor nc = starts.nodes(); nc.ok(); nc.next()) {
			// A start node listed twice is added to layer 0 once.
			if (layer[nc.node().index()] < 0) {
				layer[nc.node().index()] = 0;
				current.add(nc.node());
			}
		}
		while (!current.isEmpty()) {
			result.add(current);
			NodeQueue next = new NodeQueue();
			// The current layer was just added, so nodes found from layer k-1 get k. For example,
			// from layer 0 the size is 1.
			int k = result.size();
			for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
				Node v = nc.node();
				for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
					// Nodes are marked when found, not when visited, so each node lands in exactly
					// one layer.
					if (layer[e.target().index()] < 0) {
						layer[e.target().index()] = k;
						next.add(e.target());
					}
				}
				if (!directed) {
					// Undirected: in-edges are followed backwards to their sources.
					for (Edge e = v.firstInEdge(); e != null; e = e.nextIn()) {
						if (layer[e.source().index()] < 0) {
							layer[e.source().index()] = k;
							next.add(e.source());
						}
					}
				}
			}
			current = next;
		}
		if (layerOut != null) {
			for (NodeCursor nc = g.nodes(); nc.ok(); nc.next())
				layerOut.setInt(nc.node(), layer[nc.node().index()]);
		}
		// No start nodes give an empty array.
		return (NodeQueue[]) result.toArray(new NodeQueue[result.size()]);
	}
}
