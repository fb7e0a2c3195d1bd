/*
 * Places the subtree results of a node's children in one row or column next to the node's own
 * result and routes the edges between them. layoutNode fetches the parent's result, stacks the
 * child results along one axis with the configured gap, and shifts the parent by the alignment
 * rule. It then merges everything, routes each child edge with alignLabelBox and adds connector
 * points for the first incoming edge with adjustLabel. computeKind returns -2 under MODE_HIDDEN, a
 * kind on which adjustLabel returns at once. getOrderComparator supplies an edge order by target
 * coordinate along the same axis the children are stacked on.
 */
package dalrarel.tree.assistant;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import dalrarel.hull.Corner;
import dalrarel.hull.IntervalSet;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;
import dalrarel.tree.assistant.DelegatingTreeLayouter.SubtreeResult;

/**
 * Places the subtrees of a node's children in one row or column next to the node.
 * This class implements the <code>LayoutStrategy</code> interface.
 * 
 * The following control parameters can be configured:
 * placement - the side and axis along which the children are arranged.
 * alignment - how the children are aligned relative to the parent.
 * vertical gap and horizontal gap - the spacing between parent and children and between siblings.
 * orientation - how the edges to the children are routed.
 *
 **/

public class LabelLayout extends AbstractLayoutDelegate implements LayoutStrategy, Cloneable {

  // placement values
  public static final byte PLACE_RIGHT = 0;
  
  /**
   * The placement values 0 to 3 are also the nodeKind cases in adjustLabel. PLACE_RIGHT and
   * PLACE_LEFT stack the children along x; PLACE_ABOVE and PLACE_BELOW stack them along y.
   */
  public static final byte PLACE_ABOVE = 1;
  
  public static final byte PLACE_LEFT = 2;
  
  public static final byte PLACE_BELOW = 3;
  
  // alignment values
  public static final byte ALIGN_START = 0;
  
  /**
   * Shifts the parent so its minimum on the stacking axis equals the children's minimum.
   */
  public static final byte ALIGN_CENTER = 1;
  
  /**
   * Has no case of its own in layoutNode, so it takes the default branch, which centres the parent
   * on the children's full extent.
   */
  public static final byte ALIGN_END = 2;

  /**
   * Centres the parent on the middle child's connector, or on the mean of the two middle
   * connectors when the child count is even.
   */
  public static final byte ALIGN_JUSTIFY = 3;
  
  /**
   * Aligns the parent's maximum on the stacking axis with the children's maximum.
   */
  public static final byte ALIGN_BLOCK = 4;
  
  /**
   * Puts the parent's minimum one gap beyond the children's maximum.
   */
  public static final byte ALIGN_FIRST = 5;
  
  // edge routing modes
  public static final byte MODE_FIRST = 1;
  
  public static final byte MODE_SECOND = 2;
  
  /**
   * Indicates that the edges to the children are neither reset nor routed.
   **/  
  public static final byte MODE_HIDDEN = 3;

  /**
   * Has no case in alignLabelBox, so the edge layout is cleared and added to the child result with
   * no points.
   */
  public static final byte MODE_FREE = 4;
  
  /**
   * For LEFT and RIGHT placement, half of this gap separates each of parent and children from the
   * shared reference in y. For ABOVE and BELOW placement it is the spacing between siblings.
   * adjustLabel uses half and a quarter of it as clearances; horizontalGap plays the same roles
   * with the axes swapped.
   */
  private double verticalGap;

  private double horizontalGap;

  /**
   * These initial values never survive construction, because every constructor ends in the
   * five-argument one, which assigns all three.
   */
  private byte placement = PLACE_RIGHT;
  
  private byte alignment = ALIGN_CENTER;
  
  private byte orientation = MODE_FIRST;
  
  /**
   * Both comparators are static, so a sign set on either applies to every LabelLayout that returns
   * it. horizontalOrder was built with true and so compares centre y; verticalOrder compares
   * centre x.
   */
  private static final Comparator horizontalOrder = new CoordinateComparator(true);

  private static final Comparator verticalOrder = new CoordinateComparator(false);
  
  /**
   * Creates a new instance with a vertical gap of 40 and a horizontal gap of 40.
   **/
  public LabelLayout() {
    this(PLACE_RIGHT, ALIGN_END, MODE_FIRST, 40d, 40d);
  }

  /**
   * Creates a new instance with a user defined vertical and horizontal gap and the specified
   * placement.
   **/
  public LabelLayout(byte placement, double verticalGap, double horizontalGap) {
    this(placement, ALIGN_END, MODE_FIRST, verticalGap, horizontalGap);    
  }

  /**
   * Creates a new instance with a user defined vertical and horizontal gap and the specified
   * placement and alignment.
   **/  
  public LabelLayout(byte placement, byte alignment, double verticalGap, double horizontalGap) {
    this(placement, alignment, MODE_FIRST, verticalGap, horizontalGap);
  }
  
  /**
   * Creates a new instance with a user defined vertical and horizontal gap and the specified
   * placement, alignment and routing mode.
   **/
  public LabelLayout(byte placement, byte alignment, byte orientation, double verticalGap, double horizontalGap) {
    this.placement = placement;
    this.alignment = alignment;
    this.orientation = orientation;
    this.verticalGap = verticalGap;
    this.horizontalGap = horizontalGap;
  }
  
  /**
   * Arranges the results of the children of the given node around the node's own result.
   * @param parent the node whose children are laid out. 
   * @param nodeKind the kind of the node, used to route its incoming edge.
   * @return a <code>SubtreeResult</code> object containing the node and its children. 
   **/
  protected SubtreeResult layoutNode(Node parent, byte nodeKind) {
    SubtreeResult parentPath = null;
    NodeBox parentBox = graph.getNodeLayout(parent);
    // The parent's own result is the object that children are positioned against, merged into and
    // returned.
    parentPath = getRightResult(parent);
    // A leaf skips all arrangement and only has its incoming edge handled.
    if (parent.outDegree() != 0) {
      SubtreeResult firstChild = null;
      // Read before the parent's cross-axis shift below. That shift changes only y here (only x in
      // the other branch), and the alignment switch reads only the unshifted axis of these bounds,
      // so the values it uses are unaffected.
      Rectangle2D parentBounds = parentPath.getBounds();
      if(placement == PLACE_LEFT || placement == PLACE_RIGHT){
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        SubtreeResult childBox = null;
        // Parent and children are shifted in y against this same set with opposite signs, each
        // offset by half the vertical gap, so they end up on opposite sides of it.
        IntervalSet graphBounds = new IntervalSet(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
        double centerLine = 0.0d;
        boolean simpleLayout = (placement == PLACE_RIGHT);
        IntervalSet previousIntervals = null;
        int index = 0;
        // Index of the middle child, or of the first of the two middle ones. For example, 3
        // children give 1; 4 children give 1 and the value is averaged with index 2; 1 child gives
        // 0.
        int last = parent.outDegree() % 2 == 1 ? ((parent.outDegree()-1) / 2) : (parent.outDegree() / 2)-1;
        boolean isEven = (parent.outDegree()%2 == 0);
    
        // Right placement moves the parent by its border-2 distance and the children by their
        // border-0 distance; left placement swaps these roles and the signs.
        if(simpleLayout){
          parentPath.translate(0, parentPath.getBorder(2).distance(graphBounds) - verticalGap * 0.5d);
        } else {
          parentPath.translate(0, -graphBounds.distance(parentPath.getBorder(0)) + verticalGap * 0.5d);
        }
        
        // Children are visited in out-edge order, which fixes their sequence along x.
        for (Edge e = parent.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node child = e.target();
          childBox = getLeftResult(child);
          if(simpleLayout){
            childBox.translate(0, -graphBounds.distance(childBox.getBorder(0)) + verticalGap * 0.5d);
          } else {
            childBox.translate(0, childBox.getBorder(2).distance(graphBounds) - verticalGap * 0.5d);
          }
          // Points the child's connector to y 0, the line that MODE_FIRST routes the edge along in
          // alignLabelBox.
          childBox.setConnector(childBox.getConnectorX(), childBox.getConnectorY(), childBox.getConnectorX(), 0);
          // The first child keeps its x. Each later child moves in x so its border 3 lies one
          // horizontal gap from the merged border 1 of all earlier children, and its own border 1
          // is then merged in.
          if(previousIntervals == null){
            previousIntervals = childBox.getBorder(1);
          } else {
            childBox.translate(-previousIntervals.distance(childBox.getBorder(3)) + horizontalGap, 0);
            previousIntervals.merge(childBox.getBorder(1));
          }
          minX = Math.min(minX, childBox.getConnectorX());
          maxX = Math.max(maxX, childBox.getConnectorX());
          // firstChild is the first child's result and absorbs every later one, so after the loop
          // it spans all the children.
          if (firstChild == null) {
            firstChild = childBox;
          } else {
            firstChild.merge( childBox);
          }
          // Example with 4 children whose connectors sit at x 10, 60, 110 and 160: index 1 sets
          // 60, and index 2 makes it (60 + 110) / 2 = 85.
          if(isEven){
            if(index == last){
              centerLine = childBox.getConnectorX();
            } else if(index == last+1){
              centerLine = (centerLine + childBox.getConnectorX()) * 0.5d;            
            }
          } else {
            if(index == last){
              centerLine = childBox.getConnectorX();
            }            
          }
          
          // Drops the child edge's old route now; alignLabelBox builds the new one after every
          // child is placed.
          resetLabel(null, childBox, e);
          index++;
        }        
        double dx = 0.0d;
        double dy = 0.0d;
        // Only dx is set, because the parent's y was fixed before the loop. For ALIGN_START,
        // children starting at x 100, a parent right edge at 30 and a gap of 40 give dx = 30, so
        // the parent's right edge ends at 60, one gap before the children.
        switch (alignment) {
          case ALIGN_START:
            dx = firstChild.getMinX() - parentBounds.getMaxX() - horizontalGap;
            break;
          case ALIGN_CENTER:
            dx = firstChild.getMinX() - parentBounds.getX();
            break;
          case ALIGN_BLOCK:
            dx = firstChild.getMaxX() - parentBounds.getMaxX();
            break;
          case ALIGN_FIRST:
            dx = firstChild.getMaxX() - parentBounds.getMinX() + horizontalGap;
            break;
          case ALIGN_JUSTIFY:
            dx = centerLine - parentBounds.getCenterX();
            break;       
          default:
            // Covers ALIGN_END and any unknown value. Children spanning 0 to 200 and a parent
            // centred at 30 give dx = 70, which centres the parent at 100.
            dx = (firstChild.getMaxX() + firstChild.getMinX()) * 0.5d - parentBounds.getCenterX();
            break;  
        }
        
        parentPath.translate(dx, dy);
        // Only the parent was moved by the alignment, so the children stay where the loop placed
        // them.
        parentPath.merge( firstChild);
      } else {
        // Mirrors the branch above with the axes swapped. The parent and children are shifted in x
        // by half the horizontal gap, children are stacked along y with verticalGap between them,
        // connectors point to x 0, and the alignment moves the parent in y.
        SubtreeResult childBox = null;
        IntervalSet graphBounds = new IntervalSet(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
        double centerLine = 0.0d;
        boolean simpleLayout = (placement == PLACE_ABOVE);
        IntervalSet previousIntervals = null;
        int index = 0;
        int last = parent.outDegree() % 2 == 1 ? ((parent.outDegree()-1) / 2) : (parent.outDegree() / 2)-1;
        boolean isEven = (parent.outDegree()%2 == 0);
  
        if(simpleLayout){
          parentPath.translate(-graphBounds.distance(parentPath.getBorder(3)) + horizontalGap * 0.5d, 0);
        } else {
          parentPath.translate(parentPath.getBorder(1).distance(graphBounds) - horizontalGap * 0.5d, 0);
        }
        
        for (Edge e = parent.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node child = e.target();
          childBox = getLeftResult(child);
          if(simpleLayout){
            childBox.translate(childBox.getBorder(1).distance(graphBounds) - horizontalGap * 0.5d, 0);
          } else {
            childBox.translate(-graphBounds.distance(childBox.getBorder(3)) + horizontalGap * 0.5d, 0);
          }
          childBox.setConnector(childBox.getConnectorX(), childBox.getConnectorY(), 0, childBox.getConnectorY());
          if(previousIntervals == null){
            previousIntervals = childBox.getBorder(2);
          } else {
            childBox.translate(0, -previousIntervals.distance(childBox.getBorder(0)) + verticalGap);
            previousIntervals.merge(childBox.getBorder(2));
          }
          if (firstChild == null) {
            firstChild = childBox;
          } else {
            firstChild.merge( childBox);
          }
          if(isEven){
            if(index == last){
              centerLine = childBox.getConnectorY();
            } else if(index == last+1){
              centerLine = (centerLine + childBox.getConnectorY()) * 0.5d;            
            }
          } else {
            if(index == last){
              centerLine = childBox.getConnectorY();
            }            
          }          
          resetLabel(null, childBox, e);
          index++;
        }        
        double dx = 0.0d;
        double dy = 0.0d;
        // Same rules as the x case, applied to y with verticalGap as the spacing.
        switch (alignment) {
          case ALIGN_START:
            dy = firstChild.getMinY() - parentBounds.getMaxY() - verticalGap;
            break;
          case ALIGN_CENTER:
            dy = firstChild.getMinY() - parentBounds.getY();
            break;
          case ALIGN_BLOCK:
            dy = firstChild.getMaxY() - parentBounds.getMaxY();
            break;
          case ALIGN_FIRST:
            dy = firstChild.getMaxY() - parentBounds.getMinY() + verticalGap;
            break;
          case ALIGN_JUSTIFY:
            dy = centerLine - parentBounds.getCenterY();
            break;       
          default:
            dy = (firstChild.getMaxY() + firstChild.getMinY()) * 0.5d - parentBounds.getCenterY();
            break;  
        }
        
        parentPath.translate(dx, dy);
        parentPath.merge( firstChild);        
      }
      
            
      // Runs only after every child has been placed and merged.
      for (Edge e = parent.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        alignLabelBox(parentBox, getLeftResult(e.target()), e);     
        parentPath.addEdge(graph, e);
      }
    }
    
    // Only the first incoming edge is adjusted; a node without incoming edges skips this.
    if (parent.firstInEdge() != null) {
      EdgeLayout edgeLayout = graph.getEdgeLayout(parent.firstInEdge());
      adjustLabel(graph, parent, parentBox, parentPath, parent.firstInEdge(), edgeLayout, nodeKind);
    }

    return parentPath;
  }

  /**
   * Adds connector points to the given result that lead around the node box
   * to the side required by the port constraint of the incoming edge.
   **/
  protected void adjustLabel(LayoutGraph graph, Node parent, NodeBox parentBox, SubtreeResult parentResult, Edge inEdge, EdgeLayout labelBox,
                             byte nodeKind) {
    // For kinds -2 (what computeKind returns under MODE_HIDDEN) and -1, no points are added and
    // closeConnector is not called.
    if ((nodeKind == -2) || (nodeKind == -1)) {
      return;
    }

    // A missing constraint becomes PortConstraint.of(0), so the side tests below always have an
    // object to query.
    PortConstraint pc = PortConstraint.getTargetConstraint(graph, inEdge);
    if (pc == null) {
      pc = PortConstraint.of((byte) 0);
    }

    //expand the node box to reserve some space between node and connector
    double nodeRight = parentBox.getX() + (parentBox.getWidth());
    double nodeBottom = parentBox.getY() + (parentBox.getHeight());
    // Clearances kept around the node: with a verticalGap of 40, vh is 20 and vq is 10; hh and hq
    // are the same fractions of horizontalGap.
    final double vh = verticalGap * 0.5d;
    final double vq = verticalGap * 0.25d;    
    final double hh = horizontalGap * 0.5d;
    final double hq = horizontalGap * 0.25d;
    
    // The outer switch is on this layout's placement and the inner one on the nodeKind passed in.
    // Each branch adds points in order, starting from the side named by the constraint. Only the
    // first matching side counts, and an unmatched side or kind adds nothing, but closeConnector
    // still runs afterwards.
    switch(placement){
      case PLACE_RIGHT:{
        switch(nodeKind){
          case PLACE_RIGHT:{
            // East adds one point hh right of the node at the connector's y. South adds a point vq
            // below the node and then one hh left of it. West adds only the point hh to the left.
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(nodeRight + hh, parentResult.getConnectorY());
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vq);
              parentResult.addConnectorPoint(parentBox.getX() - hh, parentResult.getConnectorY());              
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hh, parentResult.getConnectorY());              
            }
          }
          break;
          case PLACE_ABOVE:{
            if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vq);              
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hh, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentResult.getMinY() - vh);
            }
          }
          break;
          case PLACE_LEFT:
          case PLACE_BELOW:{
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(nodeRight + hh, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentResult.getMinY() - vh);
            } else if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vq);              
            }
            // The left kind adds two more points hh left of the whole result, the second at the
            // result's maximum y.
            if(nodeKind == PLACE_LEFT){
              parentResult.addConnectorPoint(parentResult.getMinX() - hh, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getMinX() - hh, parentResult.getMaxY());
            }
          }
          break;
        }
      }
      break;
      case PLACE_ABOVE:{
        switch(nodeKind){
          case PLACE_RIGHT:
          case PLACE_BELOW:{
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(parentResult.getMaxX() + hh, parentResult.getConnectorY());
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vh);              
              parentResult.addConnectorPoint(parentResult.getMaxX() + hh, parentResult.getConnectorY());            
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hq, parentResult.getConnectorY());
            }
            // The below kind adds a run along the line vh above the result, ending at the result's
            // minimum x.
            if(nodeKind == PLACE_BELOW){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentResult.getMinY() - vh);
              parentResult.addConnectorPoint(parentResult.getMinX(), parentResult.getMinY() - vh);
            }
          }
          break;
          case PLACE_ABOVE:{
            if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vh);              
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hq, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
            }
          }
          break;
          case PLACE_LEFT:{
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(parentResult.getMaxX() + hh, parentResult.getConnectorY());            
            } else if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
              parentResult.addConnectorPoint(parentResult.getMaxX() + hh, parentResult.getConnectorY());            
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hq, parentResult.getConnectorY());
            }          
          }
          break;
        }
      }
      break;
      case PLACE_LEFT:{
        switch(nodeKind){
          case PLACE_RIGHT:
          case PLACE_BELOW:{
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(nodeRight + hh, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getConnectorX(),   parentResult.getMaxY() + vh);
            } else if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vq);
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vh);              
            }
            if(nodeKind == PLACE_RIGHT){
              parentResult.addConnectorPoint(parentResult.getMinX() - hh, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getMinX() - hh, parentResult.getMinY());
            }            
          }
          break;
          case PLACE_ABOVE:{
            if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vq);
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentResult.getMaxY() + vh);
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hh,               parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getConnectorX(),   parentResult.getMaxY() + vh);
            }
          }
          break;
          case PLACE_LEFT:{
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(nodeRight + hh, parentResult.getConnectorY());
            } else if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vq);
              parentResult.addConnectorPoint(parentBox.getX() - hh, parentResult.getConnectorY());            
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hh, parentResult.getConnectorY());
            }
          }
          break;
        }        
      }
      break;
      case PLACE_BELOW:{
        switch(nodeKind){
          case PLACE_RIGHT:
          case PLACE_ABOVE:{
            if(pc.isAtEast()){
                parentResult.addConnectorPoint(nodeRight + hq, parentResult.getConnectorY());              
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vh);              
              parentResult.addConnectorPoint(parentResult.getMinX() - hh, parentResult.getConnectorY());
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentBox.getX() - hh, parentResult.getConnectorY());
            }
            if(nodeKind == PLACE_ABOVE){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentResult.getMinY() - vh);
              parentResult.addConnectorPoint(parentResult.getMaxX(), parentResult.getMinY() - vh);
            }            
          } 
          break;
          case PLACE_LEFT:{
            if(pc.isAtEast()){
              parentResult.addConnectorPoint(nodeRight + hq, parentResult.getConnectorY()); 
            } else if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
              parentResult.addConnectorPoint(parentResult.getMinX() - hh, parentResult.getConnectorY());
            } else if(pc.isAtWest()){
              parentResult.addConnectorPoint(parentResult.getMinX() - hq, parentResult.getConnectorY());              
            }
          } 
          break;
          case PLACE_BELOW:{
            // This branch tests north, south and east; a west constraint adds no points here.
            if(pc.isAtNorth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);
            } else if(pc.isAtSouth()){
              parentResult.addConnectorPoint(parentResult.getConnectorX(), nodeBottom + vh);
            } else if(pc.isAtEast()){
              parentResult.addConnectorPoint(nodeRight + hq, parentResult.getConnectorY());
              parentResult.addConnectorPoint(parentResult.getConnectorX(), parentBox.getY() - vh);              
            }
          } 
          break;
        }
      }
      break;
    }
    parentResult.closeConnector();
  }

  /**
   * Clears the layout of the given edge.
   **/
  protected void resetLabel(NodeBox childBox, SubtreeResult childPath, Edge e) {
    EdgeLayout sl = graph.getEdgeLayout(e);
    sl.clear();
  }

  /**
   * Routes the edge that connects the parent with a child according to the configured mode
   * and adds it to the child result.
   * @param parent the parent node box
   * @param childResult the child path
   * @param owner the edge that connects parent and child
   */
  protected void alignLabelBox(NodeBox parent, SubtreeResult childResult, Edge owner) {
    // MODE_HIDDEN leaves the edge layout as it is and adds nothing to the child result.
    if(orientation == MODE_HIDDEN){
      return;
    }
    EdgeLayout sl = graph.getEdgeLayout(owner);
    // Clearing first makes the points below replace any earlier route; MODE_FREE and unknown modes
    // leave the layout empty.
    sl.clear();
    switch(orientation){
      case MODE_FIRST:{
        // Adds two bends on the line y 0 (x 0 for ABOVE and BELOW), the line the child connectors
        // were pointed to in layoutNode. A source at x 30 and a child connector at x 150 give the
        // bends (30, 0) and (150, 0).
        Corner tail = graph.getSourcePointAbs(owner);
        if(placement == PLACE_LEFT || placement == PLACE_RIGHT){
          sl.addPoint(tail.x, 0);
          sl.addPoint(childResult.getConnectorX(), 0);
        } else {
         sl.addPoint(0, tail.y);         
         sl.addPoint(0, childResult.getConnectorY());
        }
      }      
      break;
      case MODE_SECOND:{
        Corner tail = graph.getSourcePointAbs(owner);
        // Adds one bend where the source's line meets the child connector's line. For ABOVE and
        // BELOW it takes the source x and the connector y; otherwise it takes the connector x and
        // the source y.
        if(placement == PLACE_ABOVE || placement == PLACE_BELOW){
          sl.addPoint(tail.x, childResult.getConnectorY());
        } else {
          sl.addPoint(childResult.getConnectorX(), tail.y);         
        }        
      }
      break;
    }    
    // Reached for every mode except MODE_HIDDEN, so even an empty layout is added.
    childResult.addLayout( sl);
  }

  public byte getPlacement() {
    return placement;
  }

  public void setPlacement(byte layout) {
    this.placement = layout;
  }
  
  public byte getAlignment() {
    return alignment;
  }

  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  /**
   * Under MODE_HIDDEN this returns -2, a kind on which adjustLabel returns at once; otherwise the
   * placement value 0 to 3 is the kind.
   */
  protected byte computeKind(Node parent) {
    if(orientation == MODE_HIDDEN){
      return -2;
    }
    return placement;
  }

  public byte getOrientation() {
    return orientation;
  }

  public void setOrientation(byte orientation) {
    this.orientation = orientation;
  }

  public double getVerticalGap() {
    return verticalGap;
  }

  public void setVerticalGap(double verticalGap) {
    this.verticalGap = verticalGap;
  }

  public double getHorizontalGap() {
    return horizontalGap;
  }

  public void setHorizontalGap(double horizontalGap) {
    this.horizontalGap = horizontalGap;
  }

  /**
   * Returns a comparator that sorts edges by a center coordinate of their target nodes,
   * chosen to match the axis along which the children are arranged.
   * The edges passed to <code>compare</code> must belong to a <code>LayoutGraph</code>.
   * @return a comparator instance that may be used.
   */
  public Comparator getOrderComparator() {
    // LEFT and RIGHT stack children along x and verticalOrder compares centre x, so sorting with
    // it follows the stacking order; ABOVE and BELOW get the centre-y order.
    if(placement == PLACE_LEFT || placement == PLACE_RIGHT){
      return verticalOrder;
    } else {
      return horizontalOrder;
    }
  }
  
  /**
   * Creates a clone object.
   * @return a clone object.
   **/
  public Object clone() {
    // super.clone copies this class's gaps and three modes, all primitives; the comparators are
    // static and shared rather than copied.
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.toString());
    }
  }


  /**
   * Compares two edges by a center coordinate of their target nodes.
   */
  static final class CoordinateComparator implements Comparator {

    /**
     * true selects centre y and false selects centre x.
     */
    private final boolean ascending;
    
    public int getSign() {
      return sign;
    }

    public void setSign(int sign) {
      this.sign = sign;
    }

    /**
     * A positive value keeps ascending order, a negative one reverses it, and 0 makes every pair
     * equal.
     */
    private int sign = 1;

    CoordinateComparator(boolean ascending) {
      this.ascending = ascending;
    }

    public int compare(final Object o1, final Object o2) {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      // Both edges are measured in the first edge's graph, so they must belong to the same
      // LayoutGraph.
      final LayoutGraph graph = (LayoutGraph) e1.getGraph();
      //difference of the coordinates of the two target nodes
      double r;
      // Target centres at y 50 and 20 give r = 30, so the result is sign * 1.
      if (ascending) {
        r = graph.getCenterY(e1.target()) - graph.getCenterY(e2.target());
      } else {
        r = graph.getCenterX(e1.target()) - graph.getCenterX(e2.target());
      }
      //use sign to enforce result ordering according to the parameter setting
      return sign * ((r > 0) ? 1 : ((r < 0) ? -1 : 0));
    }
  }
}
