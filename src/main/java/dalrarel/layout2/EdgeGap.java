/*
 * Assigns each node in a set of node queues a spacing value toward its successor in the same
 * queue, written into the supplied node map. adjustSpacing chooses the value from the two heights
 * and the node degrees, using the offsets set beforehand. adjustSpacingWithLimits runs it first,
 * then lowers values for narrow neighbours whose single edges meet at a common endpoint. Nodes
 * with a value in the limits map are treated as chain links, so edges through them are traced to
 * the edge at the nearest node without a value. The last node of each queue gets no value here.
 */
package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;

class EdgeGap {
    /**
     * Spacing used when both neighbours are taller than 1.
     */
    double lowerOffset;
    /**
     * Spacing used when both heights are below 1, and for mixed pairs that neither zero-spacing
     * case catches.
     */
    double upperOffset;

    public EdgeGap() {
    }

    public void setLowerOffset(double d) {
        lowerOffset = d;
    }

    public void setUpperOffset(double d) {
        upperOffset = d;
    }

    public void adjustSpacing(LayoutGraph graph, NodeQueue[] nq, NodeMap spacing) {
        for (int k = 0; k < nq.length; ++k) {
            NodeCursor nc = nq[k].nodes();
            if (nc.ok()) {
                Node node = nc.node();
                // A height of exactly 1 passes neither strict comparison, so such pairs fall to
                // the degree checks or the final upperOffset branch.
                double height = graph.getHeight2(node);
                nc.next();
                while (nc.ok()) {
                    Node node2 = nc.node();
                    double height2 = graph.getHeight2(node2);

                    if ((height2 > 1) && (height > 1)) {
                        spacing.setDouble(node, lowerOffset);
                    } else if ((height2 < 1) && (height < 1)) {
                        spacing.setDouble(node, upperOffset);
                    } else if ((height < 1) && (node.degree() == 0)) {
                        spacing.setDouble(node, 0.0);
                    } else if ((height2 < 1) && (node2.degree() == 0)) {
                        spacing.setDouble(node, 0.0);
                    } else {
                        spacing.setDouble(node, upperOffset);
                    }
                    node = node2;
                    height = height2;

                    nc.next();
                }
            }
        }
    }

    public void adjustSpacingWithLimits(LayoutGraph graph, NodeQueue[] nq, DataMap limits, NodeMap spacing) {
        adjustSpacing(graph, nq, spacing);

        // Map every edge of a chain through marked nodes to the chain's end edge at an unmarked node
        Edge[] leftEdges = new Edge[graph.edgeCount()];
        Edge[] rightEdges = new Edge[graph.edgeCount()];
        {
            NodeCursor nc = graph.nodes();
            while (nc.ok()) {
                Node node = nc.node();

                if (limits.get(node) == null) {
                    for (Edge e = node.firstInEdge(); e != null; e = e.nextIn()) {
                        Edge ec = e;
                        Node target = ec.source();
                        // Walks backward through each marked source by its first in-edge. Every
                        // edge on that chain is recorded against e, the in-edge of the unmarked
                        // node.
                        while (limits.get(target) != null) {
                            rightEdges[ec.index()] = e;
                            ec = target.firstInEdge();
                            target = ec.source();
                        }
                    }
                    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                        Edge ec = e;
                        Node source = ec.target();
                        // The same walk goes forward through first out-edges, so leftEdges ties
                        // each chain edge to the out-edge e of the unmarked node.
                        while (limits.get(source) != null) {
                            leftEdges[ec.index()] = e;
                            ec = source.firstOutEdge();
                            source = ec.target();
                        }
                    }
                }
                nc.next();
            }
        }

        for (int k = 0; k < nq.length; ++k) {
            NodeCursor nc = nq[k].nodes();
            if (nc.ok()) {
                Node node = nc.node();
                double width = graph.getWidth2(node);
                nc.next();
                while (nc.ok()) {
                    Node node2 = nc.node();
                    double width2 = graph.getWidth2(node2);

                    // Only pairs whose widths are both at most 1 can have their spacing lowered.
                    if ((width2 <= 1) && (width <= 1)) {
                        boolean checkLeft = false;
                        if ((node2.inDegree() == 1) && (node.inDegree() == 1)) {
                            Edge e1 = node.firstInEdge();
                            Edge e2 = node2.firstInEdge();
                            // When both nodes are marked, their in-edges are swapped for the
                            // chain's edge at the unmarked start node, so the shared-source test
                            // compares the chain origins.
                            if ((limits.get(node2) != null) && (limits.get(node) != null)) {
                                e1 = leftEdges[e1.index()];
                                e2 = leftEdges[e2.index()];
                            }
                            if (e1.source() == e2.source()) {
                                // Two edges share the same source
                                Corner point = graph.getSourcePoint(e1);
                                Corner point2 = graph.getSourcePoint(e2);
                                // This is the distance between the edge ends minus half of each
                                // width. For example, source x values 10 and 30 with widths 1 and
                                // 1 give 20 - 1 = 19, which replaces a stored spacing of 25.
                                double dist = Math.abs(point.x - point2.x) - (width2 + width) * .5;
                                double space = spacing.getDouble(node);
                                if (space > dist) {
                                    spacing.setDouble(node, dist);
                                }
                                checkLeft = true;
                            }
                        }

                        if ((node2.outDegree() == 1) && (node.outDegree() == 1)) {
                            Edge e1 = node.firstOutEdge();
                            Edge e2 = node2.firstOutEdge();
                            if ((limits.get(node2) != null) && (limits.get(node) != null)) {
                                e1 = rightEdges[e1.index()];
                                e2 = rightEdges[e2.index()];
                            }
                            if (e1.target() == e2.target()) {
                                // Two edges share the same target
                                Corner point = graph.getTargetPoint(e1);
                                Corner point2 = graph.getTargetPoint(e2);
                                double dist = Math.abs(point.x - point2.x) - (width + width2) * .5;
                                double space = spacing.getDouble(node);
                                // After a shared-source match, dist is raised to at least the
                                // current spacing, so the next test cannot lower it. The target
                                // check only narrows pairs that did not match at their sources.
                                if (checkLeft) {
                                    dist = Math.max(dist, space);
                                }
                                if (dist < space) {
                                    spacing.setDouble(node, dist);
                                }
                            }
                        }

                    }

                    node = node2;
                    width = width2;

                    nc.next();
                }
            }
        }
    }
}
