package dalrarel.graph.transform;

import dalrarel.layout.LayoutGraph;
import dalrarel.layout.EdgeBundlingLayouter;
import dalrarel.layout.AbstractLayouter;

/**
 * Tiny module that runs only the parallel edge layouter.
 */
public class ParallelEdgesLayout extends LayoutModule{
  
  private static final String LAYOUT_ID = "PARALLEL_EDGES";

  public ParallelEdgesLayout(){
    super(LAYOUT_ID, "Jordan Miller", "layout parallel edges");
  }

  /**
   * The core does nothing and accepts any graph. enableOnlyCore runs before the parallel edge
   * stage is re-enabled, so only that stage runs.
   */
  public void mainrun(){
    AbstractLayouter l = new AbstractLayouter(){
      protected void doLayoutCore(LayoutGraph graph) {
        //noop. Only the parallel edge layouter will be on.
      }
      protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
      }      
    };
    l.enableOnlyCore();
    l.setParallelEdgeLayouterEnabled(true);
    // The cast requires the parallel edge layouter to be an EdgeBundlingLayouter.
    EdgeBundlingLayouter ebl = (EdgeBundlingLayouter)l.getParallelEdgeLayouter();
    ebl.setSmoothing(false);
    launchLayouter(l, false);
  }
}
