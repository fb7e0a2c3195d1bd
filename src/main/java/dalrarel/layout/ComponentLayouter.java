package dalrarel.layout;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.layout.grouping.LayoutChecker;

/**
 * A layout stage that lets the next layouter lay out each connected component of the graph on
 * its own, and then arranges the components side by side in rows, so that they do not overlap.
 * The arrangement takes the proportions of the available size if one is set, else it is about
 * square.
 */
public class ComponentLayouter extends AbstractEdgeRouter {
  /**
   * 0 means no grid; see toGrid.
   */
  private double gridSize = 0;
  private double gridDistance = 20;
  private double availableWidth = 0;
  private double availableHeight = 0;
  /**
   * 0 packs the components in rows; bits 32 and 64 are read in arrange.
   */
  private byte style = 0;

  public ComponentLayouter() {
  }

  public ComponentLayouter(EdgeLayouter next) {
    super(next);
  }

  /**
   * Sets the grid to which the components are moved; 0 means no grid.
   */
  public void setGridSize(double gridSize) {
    this.gridSize = gridSize;
  }

  /**
   * The grid to which the components are moved; 0 means no grid.
   */
  public double getGridSpacing() {
    return gridSize;
  }

  /**
   * Sets the distance between neighbouring components.
   */
  public void setGridDistance(double gridDistance) {
    this.gridDistance = gridDistance;
  }

  /**
   * Sets the size of the area for the layout; the rows of components take its proportions.
   */
  public void setAvailableSize(double width, double height) {
    this.availableWidth = width;
    this.availableHeight = height;
  }

  /**
   * Sets how the components are arranged. 0 packs them in rows. A style with bit 32 leaves each
   * component where the next layouter put it; with bit 64 as well, it does so only while no two
   * components overlap, else they are packed in rows.
   */
  public void setStyle(byte style) {
    this.style = style;
  }

  public boolean canLayout(LayoutGraph graph) {
    return run(graph, false);
  }

  public void doLayout(LayoutGraph graph) {
    run(graph, true);
  }

  /**
   * Runs the next layouter (or asks whether it can lay out the graph) for every component on its
   * own, and arranges the components after a layout.
   */
  private boolean run(LayoutGraph graph, boolean layout) {
    NodeMap componentOf = graph.createNodeMap();
    int count = findComponents(graph, componentOf);
    // With one component, or none in an empty graph, the whole graph goes to the next layouter,
    // and nothing is split or arranged.
    if (count <= 1) {
      graph.disposeNodeMap(componentOf);
      if (layout) {
        doLayoutNext(graph);
        return true;
      }
      return canLayoutNext(graph);
    }

    Node[] allNodes = graph.getNodeArray();
    Edge[] allEdges = graph.getEdgeArray();
    NodeQueue[] nodes = new NodeQueue[count];
    EdgeList[] edges = new EdgeList[count];
    for (int i = 0; i < count; i++) {
      nodes[i] = new NodeQueue();
      edges[i] = new EdgeList();
    }
    for (int i = 0; i < allNodes.length; i++) {
      // The component numbers 0 to count - 1 index the queues and lists.
      nodes[componentOf.getInt(allNodes[i])].add(allNodes[i]);
    }
    for (int i = 0; i < allEdges.length; i++) {
      // Each edge is filed under the component of its source node.
      edges[componentOf.getInt(allEdges[i].source())].add(allEdges[i]);
    }
    graph.disposeNodeMap(componentOf);

    // The graph is emptied, and each component is put back alone while the next layouter works.
    for (int i = 0; i < allEdges.length; i++) {
      graph.removeEdge(allEdges[i]);
    }
    for (int i = 0; i < allNodes.length; i++) {
      graph.removeNode(allNodes[i]);
    }
    boolean result = true;
    EdgeInfo[] bounds = new EdgeInfo[count];
    try {
      // The loop stops at the first component the next layouter refuses, and result stays false.
      for (int c = 0; c < count && result; c++) {
        for (NodeCursor nc = nodes[c].nodes(); nc.ok(); nc.next()) {
          // The nodes go back before the edges, since an edge joins two nodes of the graph.
          graph.addNode(nc.node());
        }
        for (EdgeCursor ec = edges[c].edges(); ec.ok(); ec.next()) {
          graph.addEdge(ec.edge());
        }
        if (layout) {
          doLayoutNext(graph);
          // The bounds are taken while only this component is in the graph, so they cover its
          // items alone.
          Rectangle2D r = EdgeLayoutUtils.boundsOfNodesAndEdges(graph, graph.nodes(), graph.edges());
          bounds[c] = new EdgeInfo(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        } else {
          result = canLayoutNext(graph);
        }
        // The component is taken out again, so the next one is laid out by itself.
        for (EdgeCursor ec = edges[c].edges(); ec.ok(); ec.next()) {
          graph.removeEdge(ec.edge());
        }
        for (NodeCursor nc = nodes[c].nodes(); nc.ok(); nc.next()) {
          graph.removeNode(nc.node());
        }
      }
    } finally {
      // The items come back in their old order, so that their indices are the same as before.
      for (int i = 0; i < allNodes.length; i++) {
        // The test skips items still in the graph, e.g. the component in work when the next
        // layouter throws.
        if (allNodes[i].getGraph() == null) {
          graph.addNode(allNodes[i]);
        }
      }
      for (int i = 0; i < allEdges.length; i++) {
        if (allEdges[i].getGraph() == null) {
          graph.addEdge(allEdges[i]);
        }
      }
    }
    // Components are moved only after a layout; canLayout leaves all positions as they were.
    if (layout) {
      arrange(graph, nodes, edges, bounds);
    }
    return result;
  }

  /**
   * Numbers the connected components 0, 1, ..., in the order of their first nodes, and returns
   * their count. A group node (see {@link LayoutChecker}) is connected to the nodes it contains.
   */
  private static int findComponents(LayoutGraph graph, NodeMap componentOf) {
    LayoutChecker groups = new LayoutChecker(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      componentOf.setInt(nc.node(), -1);
    }
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // The node is already numbered as part of an earlier component.
      if (componentOf.getInt(nc.node()) >= 0) {
        continue;
      }
      NodeQueue open = new NodeQueue(nc.node());
      componentOf.setInt(nc.node(), count);
      while (!open.isEmpty()) {
        Node v = open.pop();
        // The nodes groups gives for v, the neighbours of v and groups.nextNode(v) all count as
        // connected to v.
        NodeQueue near = groups.getChildren(v);
        near.appendAll(v.neighbors());
        if (groups.nextNode(v) != null) {
          near.add(groups.nextNode(v));
        }
        for (NodeCursor nb = near.nodes(); nb.ok(); nb.next()) {
          // Nodes are numbered when queued, so each node enters the queue at most once.
          if (componentOf.getInt(nb.node()) < 0) {
            componentOf.setInt(nb.node(), count);
            open.add(nb.node());
          }
        }
      }
      count++;
    }
    return count;
  }

  /**
   * Packs the components in rows (see {@link EdgeLayoutUtils#packRectangles}), starting at the
   * upper left corner of all of them.
   */
  private void arrange(LayoutGraph graph, NodeQueue[] nodes, EdgeList[] edges, EdgeInfo[] bounds) {
    // Style 32 always keeps the layout as the next layouter made it. Style 96 keeps it only while
    // no two component bounds intersect.
    if ((style & 32) != 0 && ((style & 64) == 0 || !overlap(bounds))) {
      return;
    }
    // The upper left corner of all components together; packing starts there.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    Rectangle2D[] cells = new Rectangle2D[bounds.length];
    for (int c = 0; c < bounds.length; c++) {
      minX = Math.min(minX, bounds[c].x);
      minY = Math.min(minY, bounds[c].y);
      // Each cell is the component plus the gap, rounded up to the grid, e.g. width 35 + 20 = 55
      // gives 60 with grid 10. The cells start at 0 and packRectangles sets their places.
      cells[c] = new Rectangle2D.Double(0, 0, toGrid(bounds[c].width + gridDistance),
          toGrid(bounds[c].height + gridDistance));
    }
    // The ratio is width over height of the available size, e.g. 800 by 400 gives 2. It is 1 if
    // either value is not set or not positive.
    double ratio = availableWidth > 0 && availableHeight > 0 ? availableWidth / availableHeight : 1;
    EdgeLayoutUtils.packRectangles(cells, null, ratio);
    // With a grid, the cells are whole grid steps wide and high, so every cell starts on the grid.
    minX = toGrid(minX);
    minY = toGrid(minY);
    for (int c = 0; c < bounds.length; c++) {
      placeComponent(graph, nodes[c], edges[c],
          new Corner(minX + cells[c].getX(), minY + cells[c].getY()), bounds[c]);
    }
  }

  private static boolean overlap(EdgeInfo[] bounds) {
    for (int i = 0; i < bounds.length; i++) {
      for (int j = i + 1; j < bounds.length; j++) {
        if (EdgeInfo.intersects(bounds[i], bounds[j])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The value rounded up to the grid, or the value itself without a grid.
   */
  private double toGrid(double value) {
    // E.g. 55 with grid 10 gives 60, and 60 stays 60. A grid size of 0 or less means no grid.
    return gridSize > 0 ? Math.ceil(value / gridSize) * gridSize : value;
  }

  /**
   * Moves the nodes and the bends of the edges of a component, so that the upper left corner of
   * its bounds comes to the given place.
   */
  protected void placeComponent(LayoutGraph graph, NodeQueue nodes, EdgeList edges, Corner place,
      EdgeInfo bounds) {
    // E.g. bounds at (100, 50) and place (0, 0) move everything by (-100, -50).
    double dx = place.x - bounds.x;
    double dy = place.y - bounds.y;
    EdgeLayoutUtils.moveNodes(graph, nodes.nodes(), dx, dy);
    EdgeLayoutUtils.moveBendsOfEdges(graph, edges.edges(), dx, dy);
  }
}
