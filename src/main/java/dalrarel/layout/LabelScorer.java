package dalrarel.layout;

/**
 * Rates label candidates: the higher the score, the better the candidate.
 */
public interface LabelScorer
{
  /**
   * Scores only count against each other; DefaultLabelScorer, e.g., gives 0 to 1.
   */
  public double score(ModelResult result);
}
