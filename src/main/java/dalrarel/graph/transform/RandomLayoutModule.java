package dalrarel.graph.transform;

import dalrarel.c.h.random.RandomLayouter;
import dalrarel.clipboard.UndoTransaction;

/**
 * This module is used to create a random layout for
 * the given graph.
 */
public class RandomLayoutModule extends LayoutModule
{
  private RandomLayouter layouter = new RandomLayouter();

  /**
   * Create this modules.
   */
  public RandomLayoutModule()
  {
    super("Random", "Alex Miller", "Produces a random node layout");
  }

  /**
   * Set the initial boundary for the new layouter.
   */
  public void init()
  {
    // Without a view the layouter keeps whatever bounds it had.
    if (getView() != null)
    {
      layouter.setBounds(getGraph2DView().getVisibleRect());
    }
  }

  public void dispose()
  {
  }

  /**
   * Start the module.
   */
  public void mainrun()
  {
    UndoTransaction ut = new UndoTransaction(getGraph2D());
    // Uninstalled in finally so the transaction is removed even if the layouter throws.
    try
    {
      ut.install();
      launchLayouter(layouter);
    }
    finally
    {
      ut.uninstall();
    }
  }
}
