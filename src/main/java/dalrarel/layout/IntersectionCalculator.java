package dalrarel.layout;

import dalrarel.hull.Corner;

/**
 * Interface of an algorithm which computes intersection points
 * between node shapes and edges.
 */
public interface IntersectionCalculator
{
  /**
   * Both keys are plain strings, so any equal string object matches them in a lookup.
   */
  static Object sourceKeyValue() { return "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY"; }

  /**
   * The two constants below take their values from these methods when the interface is
   * initialized.
   */
  static Object targetKeyValue() { return "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY"; }
  /**
   * Data provider key for the intersection calculator used at the source of an edge.
   */
  Object SOURCE = sourceKeyValue();

  /**
   * Data provider key for the intersection calculator used at the target of an edge.
   */
  Object TARGET = targetKeyValue();


  /**
   * Determines the intersection between the boundary of a node's
   * shape and the straight line that connects the specified points.
   * @param node the node whose bounds are used
   * @param inP the x-coordinate of the first point.
   * @param outP the y-coordinate of the first point.
   * @param inQ the x-coordinate of the second point.
   * @param outQ the y-coordinate of the second point.
   * @return the intersection point between the straight line and
   * the geometry of the node.
   */
  Corner intersect(NodeBox node, double inP, double outP, double inQ, double outQ);

}
