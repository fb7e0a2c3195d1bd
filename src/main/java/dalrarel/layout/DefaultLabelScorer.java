package dalrarel.layout;

/**
 * Scores a candidate by its overlap marks: 1 for a candidate that meets no node and no edge, 0.5
 * for one that meets either, 0 for one that meets both.
 */
public class DefaultLabelScorer implements LabelScorer
{
  public double score(ModelResult result)
  {
    // Each mark is capped at 1, so the score lies in 0 to 1 for marks of 0 or more. E.g. node 3
    // and edge 0 give 1 - 0.5 * 1 = 0.5.
    double node = Math.min(1.0, result.nodeOverlap());
    double edge = Math.min(1.0, result.edgeOverlap());
    return 1.0 - 0.5 * (node + edge);
  }
}
