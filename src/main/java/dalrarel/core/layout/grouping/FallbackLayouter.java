package dalrarel.core.layout.grouping;

import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;

/**
 * Runs a layouter on a grouped graph. If the layouter cannot lay out the graph as it is, it runs
 * behind a {@link GroupNodeHider}: it then lays out the nodes that are no group nodes, and the
 * group nodes get the bounds of their contents.
 */
public class FallbackLayouter implements EdgeLayouter {
  private final EdgeLayouter layouter;

  public FallbackLayouter(EdgeLayouter layouter) {
    this.layouter = layouter;
  }

  public boolean canLayout(LayoutGraph graph) {
    // Each call builds its own hider, with the default bounds placer.
    return layouter.canLayout(graph) || hider().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // The layouter on its own comes first; the hider is used only when the layouter rejects the
    // graph as it is.
    if (layouter.canLayout(graph)) {
      layouter.doLayout(graph);
    } else {
      hider().doLayout(graph);
    }
  }

  /**
   * A new hider each time, so neither call sees state from the other.
   */
  private GroupNodeHider hider() {
    GroupNodeHider hider = new GroupNodeHider();
    hider.setNext(layouter);
    return hider;
  }
}
