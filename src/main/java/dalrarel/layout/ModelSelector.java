package dalrarel.layout;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.hull.Corner;

/**
 * Picks, among the candidates of a label model, the one that fits a given label position best.
 */
public class ModelSelector
{
  /**
   * Holds only a static method, so no instances.
   */
  private ModelSelector()
  {
  }

  /**
   * The candidate whose upper left corner lies nearest to the given point; the first of them on
   * ties, and null for an empty chain.
   */
  public static ModelResult select(Chain candidates, Corner location)
  {
    ModelResult best = null;
    double bestDist = Double.MAX_VALUE;
    for (Cursor2 c = candidates.cursor(); c.ok(); c.next())
    {
      ModelResult candidate = (ModelResult) c.current();
      double d = Corner.distance(candidate.getX(), candidate.getY(), location.x, location.y);
      // Strict < keeps the earliest of equal distances. A NaN or infinite distance never beats the
      // start value, so null also comes back when every distance is of that kind.
      if (d < bestDist)
      {
        bestDist = d;
        best = candidate;
      }
    }
    return best;
  }
}
