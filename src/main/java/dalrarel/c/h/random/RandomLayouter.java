package dalrarel.c.h.random;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

/**
 * The RandomLayouter is a simple layout algorithm that places the graph nodes
 * randomly, without any constraints. The algorithm uses the setBounds method
 * for specifying the placement area. For this task a java.awt.Rectangle is
 * used.
 */
public class RandomLayouter extends AbstractLayouter {
  /**
   * the default bounds for this layout algorithm
   */
  private Rectangle bounds = new Rectangle(0, 0, 500, 500);

  /**
   * seed value for the random number generator
   */
  private long seed;

  /**
   * Creates the RandomLayouter
   */
  public RandomLayouter() {
    setComponentLayouterEnabled(false);
    // Seeded from the clock, so instances whose seed is never set give different layouts from run
    // to run.
    this.seed = System.currentTimeMillis();
  }

  /**
   * Sets the current bounds for this layouter
   * @param bounds a Rectangle which defines the layout area
   */
  public void setBounds(Rectangle bounds) {
    this.bounds = bounds;
  }

  /**
   * Gets the current bounds that this layouter is configured to use
   * @return the Rectangle that defines the layout area
   */
  public Rectangle getBounds() {
    return bounds;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * Layouts the graph as described in the documentation of this class.
   * @param graph the graph to be layouted
   */
  public void doLayoutCore(LayoutGraph graph) {
    // reset all edges
    EdgeLayoutUtils.resetAllEdges(graph);

    // calculate the bounds inside which the nodes will be placed
    double maxWidth = 0.0;
    double maxHeight = 0.0;

    NodeCursor nodeCursor = graph.nodes();
    while (nodeCursor.ok()) {
      maxWidth = Math.max(maxWidth, graph.getWidth2(nodeCursor.node()));
      maxHeight = Math.max(maxHeight, graph.getHeight2(nodeCursor.node()));
      nodeCursor.next();
    }

    Rectangle2D area = new Rectangle2D.Double();

    // The area is inset by half the largest node width and height on each side, so every center
    // drawn inside it keeps even the largest node within bounds. Example: bounds 0,0,500,500 and a
    // widest node of 40 give x from 20 with width 460, so centers fall in [20, 480).
    area.setFrame((double)bounds.x + maxWidth / 2.0, (double)bounds.y + maxHeight / 2.0,
                  (double)bounds.width - maxWidth, (double)bounds.height - maxHeight);


    // A fresh generator from the stored seed on every run. The same seed and the same node order
    // always give the same placement.
    Random random = new Random(seed);
    // assign random coordinates to the nodes in the desired area
    nodeCursor = graph.nodes();
    while (nodeCursor.ok()) {
      // nextDouble is in [0, 1), so a center covers [x, x + width) of the inset area.
      Corner point = new Corner(random.nextDouble() * area.getWidth() + area.getX(),
                                       random.nextDouble() * area.getHeight() + area.getY());
      graph.setCenter(nodeCursor.node(), point);
      nodeCursor.next();
    }
  }

  /**
   * Gets the current seed value for the random number generator
   * @return the seed value for the random number generator
   */
  public long getSeed() {
    return this.seed;
  }

  /**
   * Sets the seed value for the random number generator.
   * @param seed the seed value for the random number generator
   */
  public void setSeed(long seed) {
    this.seed = seed;
  }
}
