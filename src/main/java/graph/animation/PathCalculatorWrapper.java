/*
 * Wraps another path calculator: it delegates the path computation, then runs PathUtils.finish on
 * the same path and edge state before passing back the inner calculator's result byte.
 */
package graph.animation;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class PathCalculatorWrapper implements ConfigurableEdgeState.PathCalculator
{
  private ConfigurableEdgeState.PathCalculator innerCalculator;
  
  public PathCalculatorWrapper(ConfigurableEdgeState.PathCalculator innerCalculator) {
    this.innerCalculator = innerCalculator;
  }
  
  public ConfigurableEdgeState.PathCalculator getInnerCalculator() {
    return innerCalculator;
  }
  
  public void setInnerCalculator(ConfigurableEdgeState.PathCalculator innerCalculator) {
    this.innerCalculator = innerCalculator;
  }
  
  /**
   * finish runs only after the inner calculator returns, so it sees the completed path; with no
   * inner calculator set, an IllegalStateException is thrown instead.
   */
  public byte calculatePath(EdgeRealizer edgeState, PathContext context, GeneralPath path, Point2D start, Point2D end) {
    if (innerCalculator != null) {
      byte result = innerCalculator.calculatePath(edgeState, context, path, start, end);
      PathUtils.finish(edgeState, path);
      return result;
    } else {
      throw new IllegalStateException("Inner PathCalculator is null.");
    }
  }

}
