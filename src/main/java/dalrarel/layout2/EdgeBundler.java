package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graphalgo.FlowSolver;
import dalrarel.layout.LayoutGraph;

/**
 * Computes the horizontal node positions of the rows by solving a constraint
 * graph. Every row node is linked to its left neighbor with a fixed distance,
 * and every edge between different representatives gets a dummy node whose
 * weighted edges pull the two end nodes into alignment.
 * In bundled mode, narrow nodes with a single incoming and outgoing edge share
 * the representative of their predecessor.
 */
public class EdgeBundler extends AbstractRowLayouter
{
  public int getDummyCost() {
    return dummyCost;
  }

  public void setDummyCost(final int dummyCost) {
    this.dummyCost = dummyCost;
  }

  /**
   * Sets up the constraint graph for the rows and applies the solved
   * coordinates to the layout graph.
   * @param rows the node rows from top to bottom
   * @param excluded not read; the excluded nodes are taken from the layouter
   */
  protected void placeNodes(final NodeQueue[] rows, 
                            final DataMap excluded) {
    layoutSequences(layoutGraph, rows);
    // Index of each node within its row.
    int[] originalCoordinate = new int[layoutGraph.nodeCount()];
    for (int i = 0; i < rows.length; i++) {
      int j = 0;
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next(), j++) {
        originalCoordinate[nc.node().index()] = j;
      }
    }

    EdgeList tmpEdges = new EdgeList();
    // One reference edge per pair of consecutive rows; the last node in row i that has an out-edge
    // supplies it. An empty rows array yields a negative array size here.
    Edge[] sequence = new Edge[rows.length - 1];
    for (int i = 0; i < rows.length - 1; i++) {
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next()) {
        if (nc.node().outDegree() > 0) {
          sequence[i] = nc.node().firstOutEdge();
        }
      }

      // insert temporary edges if necessary
      if (sequence[i] == null) {
        // A temporary edge from the first node of row i to the first node of row i+1 ensures every
        // row pair has a reference. It is removed at the end.
        tmpEdges.add(sequence[i] = layoutGraph.createEdge(rows[i].first(), rows[i+1].first()));
      }
    }
    EdgeMap overlaps = EdgeValuesFactory.createBoolEdgeMap(new boolean[layoutGraph.edgeCount()]);
    CostAssigner.markOverlaps(rows, overlaps, excludedNodes, originalCoordinate);

    final Graph conflictGraph = new Graph();
    final EdgeMap widths = conflictGraph.createEdgeMap();
    final EdgeMap lengths = conflictGraph.createEdgeMap();
    final EdgeMap enforceGap = conflictGraph.createEdgeMap();
    final NodeMap coords = conflictGraph.createNodeMap();

    Node[] dummies = new Node[layoutGraph.edgeCount()];
    Node[] nodes = new Node[layoutGraph.nodeCount()];

    for (int rowIdx = 0; rowIdx < rows.length; rowIdx++) {
      Node last = null;
      Node lastContact = null;
      int xCursor = 0;

      // setup the nodes that retain their original relations
      for (NodeCursor nc = rows[rowIdx].nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        int idx = v.index();
        // Short-circuit order matters: the narrow test on v guarantees one in-edge and one
        // out-edge before firstInEdge and firstOutEdge are dereferenced. A shared representative
        // is taken from the predecessor, which was assigned already because rows run top to
        // bottom.
        if (!bundled || !isNarrowNode(layoutGraph, v) ||
            !isNarrowNode(layoutGraph, v.firstInEdge().source()) ||
            !isNarrowNode(layoutGraph, v.firstOutEdge().target()) ||
            overlaps.getBool(v.firstInEdge())) {
          nodes[idx] = conflictGraph.createNode();
        } else {
          nodes[idx] = nodes[v.firstInEdge().source().index()];
        }

        if (last != null) {
          // hold these distances
          final Edge e = conflictGraph.createEdge(last, nodes[idx]);
          enforceGap.setBool(e, true);
          widths.setInt(e,0);
          // The distance is getCoordinate(lastContact) plus half of each width, scaled by
          // unitLength and truncated to int.
          int dx = (int)(unitLength * (getCoordinate(lastContact) +
              (layoutGraph.getWidth2(lastContact) +
               layoutGraph.getWidth2(v)) * 0.5));
          lengths.setInt(e, dx);
          xCursor += dx;
        }
        coords.setInt(nodes[idx], xCursor);
        last = nodes[idx];
        lastContact = nc.node();
      }
    }

    // translate the sequences to the grid
    if (!bundled) {
      for (int i = 0; i < rows.length - 1; i++) {
        Edge reference = sequence[i];

        double x0 = layoutGraph.getSourcePoint(reference).getX();
        double x1 = layoutGraph.getTargetPoint(reference).getX();

        // After the shift, the target's coordinate minus the source's equals unitLength *
        // (sourcePort.x − targetPort.x). Rows are processed top to bottom, so each row's shift
        // builds on the one above.
        int dx = coords.getInt(nodes[reference.source().index()]) -
                 coords.getInt(nodes[reference.target().index()]) +
                 (int)(unitLength * (x0 - x1));

        for (NodeCursor nc = rows[i+1].nodes(); nc.ok(); nc.next()) {
          final Node targetNode = nodes[nc.node().index()];
          shiftPosition(targetNode, coords, dx);
        }
      }
    }

    int[] edgeDummyCount = new int[layoutGraph.edgeCount()];
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      // Only an odd degree has a true middle edge. Because integer division truncates, k starts at
      // -deg/2 and reaches 0 at the middle: degree 5 gives k = -2 to 2, and the third edge is the
      // middle one.
      boolean strongSplit = (nc.node().outDegree() & 1) == 1;
      int k = -nc.node().outDegree() / 2;
      for (Edge reference = nc.node().firstOutEdge(); reference != null;
          reference = reference.nextOutEdge(), k++) {
        int idx = reference.index();
        // Edges whose ends share a representative keep cost 0, so they never get a dummy node.
        if (nodes[reference.source().index()] == nodes[reference.target().index()]) {
          // ignore local edges
          continue;
        }
        // general cost
        int cost = defaultCost;

        if (overlaps.getBool(reference)) {
          // marked edges keep the general cost
        } else {
          boolean isSourceNarrow = isNarrowNode(layoutGraph, reference.source());
          boolean isTargetNarrow = isNarrowNode(layoutGraph, reference.target());
          if (isSourceNarrow && isTargetNarrow) {
            // edges between two narrow nodes use the dummy cost
            cost = dummyCost;
          }
        }

        if (strongSplit && k == 0) {
          // extra weight for the middle outgoing edge of a node with odd out-degree
          cost += defaultCost * 4;
        }

        edgeDummyCount[idx] = cost;
      }

    }

    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      boolean strongSplit = (nc.node().inDegree() & 1) == 1;
      if (strongSplit) {
        int k = -nc.node().inDegree() / 2;
        for (Edge reference = nc.node().firstInEdge(); reference != null;
            reference = reference.nextIn(), k++) {
          if (nodes[reference.source().index()] == nodes[reference.target().index()]) {
            // ignore local edges
            continue;
          }

          if (k == 0) {
            // extra weight for the middle incoming edge of a node with odd in-degree
            edgeDummyCount[reference.index()] += defaultCost * 4;
          }
        }
      }
    }

    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
      Edge refEdge = ec.edge();
      final int idx = refEdge.index();

      // scale down by the degrees of the end nodes
      edgeDummyCount[idx] = (int)(edgeDummyCount[idx] * (1 - 0.1 * Math.min(8,
          + refEdge.source().outDegree() + refEdge.target().inDegree() - 2)));
      // halve the weight of marked edges
      if (overlaps.getBool(refEdge)) {
        // The compound assignment truncates back to int, so 45 becomes 22.
        edgeDummyCount[idx] *= 0.5d;
      }
    }

    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      for (Edge reference = nc.node().firstOutEdge(); reference != null;
          reference = reference.nextOutEdge()) {

        int idx = reference.index();

        int dummyCount = edgeDummyCount[idx];
        // Zero weights get no dummy, and dummies[idx] stays null.
        if (dummyCount > 0) {
          Node sourceRepresentation = nodes[reference.source().index()];
          Node targetRepresentation = nodes[reference.target().index()];
          Node newNode = conflictGraph.createNode();
          dummies[idx] = newNode;
          // Both constraint edges leave the dummy and carry the same weight, so the solver pulls
          // both representatives toward it.
          Edge e0 = conflictGraph.createEdge(newNode, sourceRepresentation);
          Edge e1 = conflictGraph.createEdge(newNode, targetRepresentation);
          widths.setInt(e0, dummyCount);
          widths.setInt(e1, dummyCount);
          // segment offset
          final double sourcePos = layoutGraph.getSourcePoint(reference).getX() * unitLength;
          final double targetPos = layoutGraph.getTargetPoint(reference).getX() * unitLength;

          // The dummy starts at the smaller of the two bounds, so both edges begin with
          // non-negative slack. For example, source 100, target 50 and dx 20 give a dummy at 30.
          if (sourcePos > targetPos) {
            int dx = (int)Math.rint(sourcePos - targetPos);
            lengths.setInt(e0, 0);
            lengths.setInt(e1, dx);
            coords.setInt(newNode, Math.min(coords.getInt(sourceRepresentation),
                coords.getInt(targetRepresentation) - dx));
          } else {
            int dx = (int)Math.rint(targetPos - sourcePos);
            lengths.setInt(e0, dx);
            lengths.setInt(e1, 0);
            coords.setInt(newNode, Math.min(coords.getInt(sourceRepresentation) - dx,
                coords.getInt(targetRepresentation)));
          }

          // tag the primary junctions
          if (coords.getInt(sourceRepresentation) - coords.getInt(newNode) == lengths.getInt(e0)) {
            enforceGap.setBool(e0, true);
          } else {
            enforceGap.setBool(e1, true);
          }
        }
      }
    }

    if (!bundled) {
      for (int i = 0; i < rows.length - 1; i++) {
        Node sourceRep = dummies[sequence[i].index()];
        // fix the gaps of the dummy edges of the row reference edges
        for (EdgeCursor ec = sourceRep.outEdges(); ec.ok(); ec.next()) {
          enforceGap.setBool(ec.edge(), true);
        }
      }
    }
    if (bundled) {
      // solve without the fixed-gap constraints
      FlowSolver.solve(conflictGraph,
          coords, widths,
          lengths);
    } else {
      // solve with the fixed-gap constraints
      FlowSolver.solve(conflictGraph, coords, widths,
          lengths, enforceGap, null, true);
    }

      // translate back to layout graph
      for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        // Coordinates are divided back into layout units and y is kept. Nodes sharing a
        // representative end up with the same x.
        layoutGraph.setCenter(v, (double)coords.getInt(nodes[v.index()]) / unitLength,
            layoutGraph.getCenterY(v));
      }

    // Removing the temporary edges restores the graph's original edge set.
    for (EdgeCursor ec = tmpEdges.edges(); ec.ok(); ec.next()) {
      layoutGraph.removeEdge(ec.edge());
    }
  }

  /**
   * The cost is the weighted slack: each edge adds (target coordinate − source coordinate −
   * length) × width. It is zero when every edge sits at its minimum length.
   */
  protected int bundleCost(final Graph conflictGraph, final NodeMap coords,
                           final EdgeMap widths, final EdgeMap lengths) {
    int cost = 0;
    for (EdgeCursor ec = conflictGraph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      cost += (coords.getInt(e.target()) - coords.getInt(e.source()) - lengths.getInt(e)) *
          widths.getInt(e);
    }
    return cost;
  }

  private static void shiftPosition(final Node node, final NodeMap coords, final int dx) {
    coords.setInt(node, coords.getInt(node) + dx);
  }

  /**
   * A node is narrow when its width is at most 1 and it has exactly one in-edge and one out-edge.
   */
  protected static boolean isNarrowNode(final LayoutGraph layoutGraph, final Node node) {
    if (layoutGraph.getWidth2(node) > 1.0d) {
      return false;
    }
    if (node.inDegree() == 1 && node.outDegree() == 1) {
      return true;
    }
    return false;
  }


  private int dummyCost = 0x7D00;
  private int defaultCost = 0x28;
  private static final int unitLength = 2520;
  private boolean bundled = false;
}
