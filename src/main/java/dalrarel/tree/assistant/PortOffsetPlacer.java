package dalrarel.tree.assistant;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;

/**
 * Default port offset placer.
 * <p>
 * This placer either places ports with a zero offset
 * or derives the offsets from the port constraints of the edges.
 * </p>
 *
 */
public class PortOffsetPlacer implements PortPlacer {
	
	/**
	 * This mode instructs this placer to give all ports a zero offset.
   * @see #setMode(byte)
   */
  public static final byte MODE_NONE = 0;
  
  /**
   * This mode instructs this placer to derive the offsets from the port constraints.
   * @see #setMode(byte)
   */
  public static final byte MODE_OFFSET = 1;
  
  private byte mode;
  
  
  /**
   * Constructs the default port placer.
   */
  public PortOffsetPlacer(){
  	this(MODE_NONE);
  }
  
  /**
   * Constructs a new port placer instance with the given mode.
   */
  public PortOffsetPlacer(final byte mode){
  	this.mode = mode;
  }

  /**
   * This method positions the ports of the edges at the given node.
   */
  public void placePorts(final LayoutGraph graph, final Node layout){
    // The self loop is placed before the ordered edges and is not counted in idx.
    if(layout.getSelfLoop() != null){
      placePort(graph, layout, layout.getSelfLoop());
    }
    int idx = 0;
    // idx is the position of the edge in the node's edge list, starting at 0.
    for (Edge edge = layout.firstOutEdge(); edge != null; edge = edge.nextOutEdge(), idx++){
      placeEdgeLabel(graph, layout, edge, idx);
    }
  }

  /**
   * Sets the port offset of the edge <code>e</code> at the node <code>c</code>.
   */
  protected void placePort(final LayoutGraph graph, final Node c, final Edge e){
    final EdgeLayout el = graph.getEdgeLayout(e);
    switch(mode){
      case MODE_OFFSET:{
        final PortConstraint pc = findNodeInfo(graph, e);
        // A strong constraint keeps the port where it is, so no offset is set for this port.
        if ( !(pc != null && pc.isStrong())){
          if (pc == null || pc.isUnset()){
            el.setTargetPoint(Corner.ZERO);
          } else{
            final NodeBox box = graph.getNodeLayout(c);
            if (pc.isAtNorth()){
              // Offsets are measured from the node center; for a box 40 high a top port sits at
              // (0, -20).
              el.setTargetPoint(new Corner(0, -0.5 * box.getHeight()));
            } else if (pc.isAtEast()){
              el.setTargetPoint(new Corner(0.5 * box.getWidth(), 0));
            } else if (pc.isAtSouth()){
              el.setTargetPoint(new Corner(0, 0.5 * box.getHeight()));
            } else{
              // Any set constraint that is not top, right or bottom is treated as left.
              el.setTargetPoint(new Corner(-0.5 * box.getWidth(), 0));
            }
          }
        }
        break;
      }
      // Any unknown mode value falls through to a zero offset.
      default:
      case MODE_NONE: el.setTargetPoint(Corner.ZERO); break;
    }
  }

  /**
   * Sets the port offset of the edge <code>e</code> at the node <code>n</code>.
   */
  protected void placeEdgeLabel(final LayoutGraph graph, final Node n, final Edge e, final int idx){
    final EdgeLayout el = graph.getEdgeLayout(e);
    switch(mode){
      case MODE_OFFSET:{
        final PortConstraint pc = findEdgeInfo(graph, e, idx);
        if ( !(pc != null && pc.isStrong())){
          // A missing or unset constraint gives the port a zero offset at the node center.
          if (pc == null || pc.isUnset()){
            el.setSourcePoint(Corner.ZERO);
          } else{
            final NodeBox box = graph.getNodeLayout(n);
            if (pc.isAtNorth()){
              el.setSourcePoint(new Corner(0, -0.5 * box.getHeight()));
            } else if (pc.isAtEast()){
              el.setSourcePoint(new Corner(0.5 * box.getWidth(), 0));
            } else if (pc.isAtSouth()){
              el.setSourcePoint(new Corner(0, 0.5 * box.getHeight()));
            } else{
              el.setSourcePoint(new Corner(-0.5 * box.getWidth(), 0));
            }
          }
        }
        break;
      }
      default:
      case MODE_NONE: el.setSourcePoint(Corner.ZERO); break;
    }
  }

  /**
   * @return the port constraint of the edge; the index is not used
   */
  protected PortConstraint findEdgeInfo(final LayoutGraph graph, final Edge e, final int idx){
    // The index is ignored here; subclasses can use it to choose a port by position.
    return PortConstraint.getSourceConstraint(graph, e);
  }

  /**
   * @return the port constraint of the edge
   */
  protected PortConstraint findNodeInfo(final LayoutGraph graph, final Edge e){
 	return PortConstraint.getTargetConstraint(graph, e);
  }

  /**
   * Returns the port placing mode that is used.
   * @return a byte value that is one of the <code>MODE_XXX</code> constants of this class. 
   */
  public byte getMode(){
    return mode;
  }

  /**
   * Sets the port placing mode that will be used.
   * <p>
   * The valid values are:
   * <ul>
   * <li>{@link #MODE_NONE}</li>
   * <li>{@link #MODE_OFFSET}</li>
   * </ul>
   * </p>
   */
  public void setMode(final byte mode){
    this.mode = mode;
  }
}
