package dalrarel.layout;

import java.awt.Rectangle;

/**
 * Gives the layout of the nodes, edges and labels of a graph whose items are arbitrary objects
 * (see {@link dalrarel.core.base.GraphModel}).
 */
public interface LayoutDataProvider
{
  /**
   * The box of the given node object.
   */
  public NodeBox getNodeLayoutOf(Object node);

  /**
   * The path of the given edge object.
   */
  public EdgeLayout getEdgeLayoutOf(Object edge);

  /**
   * The labels of the given node object.
   */
  public NodeLabelLayout[] getNodeLabelsOf(Object node);

  /**
   * The labels of the given edge object.
   */
  public EdgeLabelLayout[] getEdgeLabelsOf(Object edge);

  /**
   * The bounds of the whole layout.
   */
  public Rectangle getBoundingBox();
}
