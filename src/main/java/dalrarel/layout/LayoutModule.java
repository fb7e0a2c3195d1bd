package dalrarel.layout;

/**
 * The stage interface: a layouter that prepares the graph for a next layouter, runs it, and then
 * works on its result. {@link AbstractEdgeRouter} is the base class of the stages.
 */
public interface LayoutModule extends EdgeLayouter
{
  /**
   * Sets the layouter that this stage runs.
   */
  public void setNext(EdgeLayouter next);

  /**
   * The layouter that this stage runs, or null.
   */
  public EdgeLayouter getNext();
}
