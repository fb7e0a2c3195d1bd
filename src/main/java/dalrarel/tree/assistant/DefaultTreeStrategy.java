package dalrarel.tree.assistant;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.EdgeLabelLayout;

/**
 * The strategy that a {@link DelegatingTreeLayouter} uses for a node without one: the subtrees of
 * the children lie side by side in a row below the node, packed along their contours, with the
 * node centered above its first and last child.
 */
public class DefaultTreeStrategy extends EdgeRouterBase {
  private final Kind childKind;
  private double levelDistance = 40;
  private double siblingDistance = 20;
  private int bendStyle = ConfigurableTreeLayouter.BEND_DEFAULT;
  private double labelSpacing = ConfigurableTreeLayouter.defaultLabelSpacing;
  private double labelRatio = ConfigurableTreeLayouter.defaultLabelRatio;
  private boolean labelingEnabled;

  /**
   * @param orientation the direction in which the children lie
   * @param childKind the kind given to the children
   */
  public DefaultTreeStrategy(Kind orientation, Kind childKind) {
    super(orientation);
    // A null child kind falls back to Kind.DEFAULT, so computeKind never reads a null.
    this.childKind = childKind == null ? Kind.DEFAULT : childKind;
  }

  /**
   * Sets the distance between the node and the row of its children.
   */
  public void setLevelDistance(double levelDistance) {
    this.levelDistance = levelDistance;
  }

  /**
   * Sets the distance between the subtrees of neighbouring children.
   */
  public void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
  }

  /**
   * Sets {@link ConfigurableTreeLayouter#BEND_DEFAULT} for straight edges or
   * {@link ConfigurableTreeLayouter#BEND_ALTERNATE} for edges with two bends between the levels.
   */
  public void setBendStyle(int bendStyle) {
    this.bendStyle = bendStyle;
  }

  /**
   * Sets the room kept for edge labels between the levels, as a share of the level distance
   * added to the height of the highest label.
   */
  public void setLabelSpacing(double labelSpacing) {
    this.labelSpacing = labelSpacing;
  }

  /**
   * Sets where between the node and its children the bends of the edges lie, as a share of the
   * distance from the node.
   */
  public void setLabelRatio(double labelRatio) {
    this.labelRatio = labelRatio;
  }

  /**
   * Sets whether room is kept between the levels for the labels of the edges.
   */
  public void setLabelingEnabled(boolean labelingEnabled) {
    this.labelingEnabled = labelingEnabled;
  }

  protected byte computeKind(Node n) {
    // Every child gets the same kind, whatever node is asked.
    return childKind.getValue();
  }

  protected RoutingNode layoutNode(Node n, byte kind) {
    RoutingNode shape = getNodeShape(n);
    // A leaf keeps just its own shape: no row and no edges to route.
    if (n.outDegree() == 0) {
      return shape;
    }
    double gap = levelDistance;
    // Example: level distance 40, label spacing 0.5 and a highest label of 12 give a gap of 40 +
    // 12 + 20 = 72.
    if (labelingEnabled) {
      double h = 0;
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        EdgeLabelLayout[] labels = graph.getEdgeLabels(e);
        // A null label array counts as no labels.
        for (int i = 0; labels != null && i < labels.length; i++) {
          h = Math.max(h, labels[i].getSize().getHeight());
        }
      }
      gap += h + labelSpacing * levelDistance;
    }
    // Taken before placeRow, so the bend height is measured from the node's shape as it was before
    // the row was placed.
    double bottom = shape.getMaxY();
    placeRow(shape, n, gap, siblingDistance);
    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (bendStyle == ConfigurableTreeLayouter.BEND_ALTERNATE) {
        // Example: bottom 100, gap 72 and ratio 0.5 put the bends at y 136.
        routeEdge(e, bottom + gap * labelRatio);
      } else {
        // Straight edges drop any bends they had.
        graph.getEdgeLayout(e).clear();
      }
      // Added after routing, so the shape holds the final path.
      shape.addEdge(graph, e);
    }
    return shape;
  }
}
