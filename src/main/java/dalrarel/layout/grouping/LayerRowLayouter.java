package dalrarel.layout.grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.Graph;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;

/**
 * Layouter implementation that extends
 * <code>ComponentLayouter</code> to lay out rows.
 * Every top level group node without edges crossing its boundary forms
 * a row with its descendants; all other nodes form the last row.<br>
 * Each row is laid out on its own and the group node of the row is resized
 * to the bounds calculated by the instance field {@link #nodeAligner}.
 * Afterwards the rows are moved to the location of their group node.
 */
public class LayerRowLayouter extends ComponentLayouter {
  private LayoutChecker graphHelper;
  private NodePlacer nodeAligner = new AlignedNodePlacer();
  
  public LayerRowLayouter(EdgeLayouter edgeLayouter) {
    super(edgeLayouter);
  }

  public LayerRowLayouter() { }
  
  /**
   * Does not provide preconditions and just uses the ComponentLayouter
   * to check the preconditions of the next layouter.
   */
  public boolean canLayout(LayoutGraph graph) {
    return super.canLayout(graph);
  }
  
  /**
   * Assigns a row index to every node and returns the number of rows.
   */
  protected int countRows(LayoutGraph graph, NodeMap rows) {
    // graphHelper is set in doLayout, so this method must only run from there.
    NodeQueue rootNodes = this.graphHelper.getDescendants(this.graphHelper.getRoot());
    rootNodes.reverse();
    for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
      // A value of -1 marks a node as unassigned. assignRows only sets unassigned nodes, so a node
      // keeps the first row it gets.
      rows.setInt(nodeCursor.node(), -1);
    }
    
    int rowCount = 0;
    for (NodeCursor nodeCursor = rootNodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
      Node node = nodeCursor.node();
      // Only groups with no edges crossing their boundary start their own row. The group node
      // itself is left for a later row.
      if (this.graphHelper.isGroupNode(node) && this.graphHelper.getEdgesGoingIn(node).isEmpty()
          && this.graphHelper.getEdgesGoingOut(node).isEmpty()) {
        int numberOfSubrows = assignRows(graph, node, rows, rowCount);
        // A group whose descendants were all assigned already uses up no row index.
        if (numberOfSubrows > 0) {
          rowCount++;
        }
      }
    }

    int numberOfSubrows = assignRows(graph, null, rows, rowCount);
    if (numberOfSubrows > 0) {
      rowCount++;
    }
    
    return rowCount;
  }
  
  int assignRows(Graph graph, Node node, NodeMap rows, int rowCount) {
    int numberOfSubrows = 0;
    NodeCursor nc = this.graphHelper.getChildren(node).nodes();
    
    for (; nc.ok(); nc.next()) {
      Node neighbour = nc.node();
      // Nested groups and their contents go into the same row as their enclosing group.
      if(rows.getInt(neighbour) < 0) {
        rows.setInt(neighbour, rowCount);
        numberOfSubrows++;      
        if(this.graphHelper.isGroupNode(neighbour)) {
          numberOfSubrows += assignRows(graph, neighbour, rows, rowCount);
        }      
      }
    }
    
    return numberOfSubrows;
  }
  
  /**
   * Lays out every row with the <code>ComponentLayouter</code> and then
   * places the rows at their group nodes.
   */
  public void doLayout(LayoutGraph graph) {
    if (graph.isEmpty())  {
      return;
    }
    
    double hsBorder = this.getGridSpacing();
    this.graphHelper = new LayoutChecker(graph);
    NodeMap rows = graph.createNodeMap();
    int rowCount = this.countRows(graph, rows);
    NodeQueue[] rowVec = new NodeQueue[rowCount];
    EdgeList[] epVec = new EdgeList[rowCount];
    EdgeInfo[] nbVec = new EdgeInfo[rowCount];
    Node[] nVec = new Node[rowCount];
    
    for (int i = 0; i < rowCount; ++i) {
      rowVec[i] = new NodeQueue();
      epVec[i] = new EdgeList();
    }
    
    // Every edge is stored under its source's row, and the whole graph is then emptied. Each row
    // can then be laid out alone by reinserting only its nodes and edges. Every node must have a
    // row index of 0 or more here, or the array access fails.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge activeEdge = ec.edge();
      epVec[rows.getInt(activeEdge.source())].add(activeEdge);
      graph.removeEdge(activeEdge);
    }
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      rowVec[rows.getInt(n)].add(n);
      graph.removeNode(nc.node());
    }
    
    
    for (int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
      // only add nodes of selected row and temporarily adjacent edges
      NodeCursor nc;
      EdgeCursor ec;
      for (nc = rowVec[rowIdx].nodes(); nc.ok(); nc.next()) {
        graph.addNode(nc.node());
      }
      for (ec = epVec[rowIdx].edges(); ec.ok(); ec.next()) {
        graph.addEdge(ec.edge());
      }
      
      super.doLayout(graph);
      
      // The row's group is the first parent found that belongs to a later row.
      for (nc = graph.nodes(); nc.ok(); nc.next()) {
        Node anchor = graphHelper.nextNode(nc.node());
        if (anchor != null && rows.getInt(anchor) > rowIdx) {
          nVec[rowIdx] = anchor;
          break;
        }
      }
      
      // size the group node of the row to the grid-aligned bounds of the row
      if (nVec[rowIdx] != null) {
        Rectangle r = graph.getBoundingBox();
        final Rectangle2D bounds = this.nodeAligner.calcBounds(graph, nVec[rowIdx], this.graphHelper.getChildren(nVec[rowIdx]));
        // The group's centre is snapped to the grid by growing the bounds on one side. For
        // example, with a spacing of 10 and centerX 43, xnew is -3; x moves by -6 and the width
        // grows by 6, so the centre lands on 40.
        double xnew = hsBorder <= 0 ? 0 : Math.round(bounds.getCenterX() / hsBorder)
            * hsBorder - bounds.getCenterX();
        double ynew = hsBorder <= 0 ? 0 : Math.round(bounds.getCenterY() / hsBorder)
            * hsBorder - bounds.getCenterY();
        
        if (xnew < 0) {
          bounds.setFrame(bounds.getX() + 2 * xnew, bounds.getY(), bounds.getWidth() - 2 * xnew, bounds.getHeight());
        } else {
          bounds.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth() + 2 * xnew, bounds.getHeight());
        }
        
        if (ynew < 0) {
          bounds.setFrame(bounds.getX(), bounds.getY() + 2 * ynew, bounds.getWidth(), bounds.getHeight() - 2 * ynew);
        } else {
          bounds.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() + 2 * ynew);
        }
        
        // The position comes from the adjusted bounds, but the size comes from the row's whole
        // bounding box.
        nbVec[rowIdx] = new EdgeInfo(bounds.getX(), bounds.getY(), r.width,
            r.height);
        graph.setSize(nVec[rowIdx], bounds.getWidth(), bounds.getHeight());
      }
      
      // remove temporarily adjacent edges again
      for (ec = epVec[rowIdx].edges(); ec.ok(); ec.next()) {
        graph.removeEdge(ec.edge());
      }
      
      for (nc = rowVec[rowIdx].nodes(); nc.ok(); nc.next()) {
        graph.removeNode(nc.node());
      }
    }
    
    // All nodes are reinserted before any edge, so the end nodes of every edge exist again.
    for (int i = 0; i < rowCount; ++i) {
      NodeCursor nc;
      for (nc = rowVec[i].nodes(); nc.ok(); nc.next()) {
        graph.addNode(nc.node());
      }
    }
    
    for (int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
      EdgeCursor ec;
      for (ec = epVec[rowIdx].edges(); ec.ok(); ec.next()) {
        graph.addEdge(ec.edge());
      }
    }
    
    //assign positions with slight adjustment to grid
    if (hsBorder <= 0) {
      //no grid: place each row at the location of its group node
      for (int i = rowCount - 2; i >= 0; --i) {
        int idx = i;
        Node anchor = nVec[idx];
        this.placeComponent(graph, rowVec[idx], epVec[idx], graph.getLocation(anchor), nbVec[idx]);
      }
    } else {
      //grid assign position
      for (int i = rowCount - 2; i >= 0; --i) {
        // snap the offset between row bounds and group node to the grid
        int idx = i;
        Node n = nVec[idx];
        // The offset between the group and the row bounds is rounded to the grid. For example, a
        // group at x 103, a row at x 20 and a spacing of 10 give xa = 80 and xb = 100.
        double xa = Math.round((graph.getX(n) - nbVec[idx].getX())
            / hsBorder)
            * hsBorder;
        double ya = Math.round((graph.getY(n) - nbVec[idx].getY())
            / hsBorder)
            * hsBorder;
        double xb = nbVec[idx].getX() + xa;
        double yb = nbVec[idx].getY() + ya;
        this.placeComponent(graph, rowVec[idx], epVec[idx], new Corner(xb, yb), nbVec[idx]);
      }
    }
    
    graphHelper.dispose();
    graph.disposeNodeMap(rows);
  }  
}
