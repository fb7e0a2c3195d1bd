/*
 * Wraps a ClusterLayouter that does the actual layout. The constructor copies the inner layouter's
 * parallel-edge and component-layouter settings onto this wrapper. Compactness is turned into two
 * on/off switches on the inner layouter. doLayout first aligns a ComponentLayouter's grid to the
 * spacing, then hands over to the superclass.
 */
package app.layout.core;

import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.orthogonal.cluster.ClusterLayouter;

public class CompactLayouter extends AbstractLayouter {
  /**
   * Created once in the constructor and reused for every layout run; spacing and compactness
   * settings live on this object.
   */
  private ClusterLayouter innerLayouter;

  /**
   * Holds the last value given to setCompactness as passed; only its thresholds reach the inner
   * layouter.
   */
  private double compactness;

  public CompactLayouter() {
    innerLayouter = new ClusterLayouter();
    setGroupNodeHidingEnabled(false);
    // Starts the wrapper with the same parallel-edge and component-layouter defaults as the inner
    // layouter.
    setParallelEdgeLayouterEnabled(innerLayouter.isParallelEdgeLayouterEnabled());
    setComponentLayouter(innerLayouter.getComponentLayouter());
    setComponentLayouterEnabled(innerLayouter.isComponentLayouterEnabled());
    // The default of 1.0 turns on both straightening and compaction.
    setCompactness(1.0);
  }

  public void setCompactness(final double compactness) {
    // Two thresholds: 0.1 disables both flags, 0.3 enables compact only, and 0.5 or more enables
    // both.
    innerLayouter.setStraighten(compactness < 0.5 ? false : true);
    innerLayouter.setCompact(compactness < 0.2 ? false : true);
    this.compactness = compactness;
  }

  public double getCompactness() {
    return compactness;
  }

  public void setSpacing(final int spacing) {
    innerLayouter.setSpacing(spacing);
  }

  public void setComponentLayouter(final LayoutModule aLayouter) {
    super.setComponentLayouter(aLayouter);
  }

  public int getSpacing() {
    return innerLayouter.getSpacing();
  }

  protected boolean canLayoutCore(final LayoutGraph graph) {
    return innerLayouter.canLayoutCore(graph);
  }

  protected void doLayoutCore(final LayoutGraph graph) {
    // Pushed on every run, so a component layouter replaced after construction still reaches the
    // inner layouter.
    innerLayouter.setComponentLayouter(getComponentLayouter());
    innerLayouter.doLayoutCore(graph);
  }

  public void doLayout(final LayoutGraph graph) {
    // Only a ComponentLayouter gets its grid size and grid distance set to the spacing; other
    // module types pass through untouched.
    if (getComponentLayouter() instanceof ComponentLayouter) {
      final ComponentLayouter componentLayouter = (ComponentLayouter) getComponentLayouter();
      componentLayouter.setGridSize(getSpacing());
      componentLayouter.setGridDistance(getSpacing());
    }
    super.doLayout(graph);
  }


}
