package dalrarel.graph.transform;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import dalrarel.core.base.DataMap;
import dalrarel.graph.anim.AnimationFactory;
import dalrarel.graph.anim.AnimationPlayer;
import graph.animation.SelectionUtils;
import graph.animation.LayoutMorph;
import graph.animation.OverviewPanel;
import graph.animation.PortCalculator;
import graph.animation.RealizedGraph;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.IntersectionCalculator;
import dalrarel.layout.LayoutDataProvider;
import dalrarel.layout.PortIntersectionEdgeRouter;
import dalrarel.layout.StageRunner;

/**
 * Abstract class for the different layout algorithms.
 */
public abstract class LayoutModule extends Module {

  private boolean bufferedMode = true;
  private boolean morphingEnabled = true;
  private boolean portIntersectionCalculatorEnabled = false;
  private DataMap sourcePortCalculator;
  private DataMap targetPortCalculator;


  /**
   * Constructs a new layout module.
   *
   * @param moduleName  the name of the module.
   * @param author      the author of the module.
   * @param description a description of the module.
   */
  protected LayoutModule(String moduleName, String author,
                         String description) {
    super(moduleName, author, description);
  }

  /**
   * Launches the specified layout algorithm. Considers buffering and morphing.
   *
   * @param algo the layout algorithm to use.
   */
  protected void launchLayouter(EdgeLayouter algo) {
    launchLayouter(algo, bufferedMode);
  }


  /**
   * Installs a calculator only for a key with no existing entry. Only installed ones are kept in
   * the fields, so removePortCalculators leaves pre-existing calculators in place.
   */
  private EdgeLayouter withPortCalculators(EdgeLayouter layouter) {
    if (portIntersectionCalculatorEnabled) {
      RealizedGraph graph = getGraph2D();
      PortIntersectionEdgeRouter wrapper = new PortIntersectionEdgeRouter();
      if (graph.getDataMap(IntersectionCalculator.SOURCE) == null) {
        sourcePortCalculator = new PortCalculator(graph, true);
        graph.setProvider(IntersectionCalculator.SOURCE, sourcePortCalculator);
      }
      if (graph.getDataMap(IntersectionCalculator.TARGET) == null) {
        targetPortCalculator= new PortCalculator(graph, false);
        graph.setProvider(IntersectionCalculator.TARGET, targetPortCalculator);
      }
      wrapper.setNext(layouter);
      return wrapper;
    }
    return layouter;
  }

  private void removePortCalculators() {
    RealizedGraph graph = getGraph2D();
    if (sourcePortCalculator != null) {
      graph.removeDataProvider(IntersectionCalculator.SOURCE);
      sourcePortCalculator = null;
    }
    if (targetPortCalculator != null) {
      graph.removeDataProvider(IntersectionCalculator.TARGET);
      targetPortCalculator = null;
    }
  }


  /**
   * Launches the specified layout algorithm.
   *
   * @param layouter the layouter to use.
   * @param buffered whether to perform the layouting buffered or directly.
   */
  protected void launchLayouter(EdgeLayouter layouter, boolean buffered) {
    RealizedGraph graph = getGraph2D();

    try {
      // Without an overview panel, the layout runs directly, ignoring both buffering and morphing.
      if (getGraph2DView() == null) {
        layoutDirectly(withPortCalculators(layouter));
      } else {

        // Current selections are stored under the layouter keys before running, so
        // selection-scoped layouters can read them.
        graph.setProvider(EdgeLayouter.SELECTED_NODES,
            SelectionUtils.selectedNodes(graph));
        graph.setProvider(EdgeLayouter.SELECTED_EDGES,
            SelectionUtils.selectedEdges(graph));

        if (layouter instanceof AbstractLayouter) {
          AbstractLayouter absolve = (AbstractLayouter) layouter;

          Dimension dim = getGraph2DView().getSize();

          if (absolve.getComponentLayouter() instanceof ComponentLayouter) {
            ComponentLayouter
                cl = (ComponentLayouter) absolve.getComponentLayouter();

            // The component layouter gets the view size as available space. The distance between
            // components is the preferred zoom when that is positive, otherwise 45; no grid is used.
            cl.setAvailableSize(dim.getWidth(), dim.getHeight());

            double angle;
            if (getGraph2DView().hasPreferredZoom())
              angle = getGraph2DView().getPreferredZoom();
            else
              angle = 0;

            cl.setGridSize(0);
            if (angle > 0)
              cl.setGridDistance(angle);
            else
              cl.setGridDistance(45);
          }
        }
        final EdgeLayouter lay = withPortCalculators(layouter);
        try {
          if (buffered) {
            // Morphing computes the layout without touching the graph, then animates from the
            // current state to the result.
            if (isMorphingEnabled()) {
              StageRunner ul = new StageRunner(lay);
              LayoutDataProvider ldp = ul.calcLayout(graph);
              performAnimation(getGraph2DView(), ldp);
            } else if (useEventDispatchThread()) {
              StageRunner ul = new StageRunner(lay);
              final LayoutDataProvider ldp = ul.calcLayout(graph);
              try {
                SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    EdgeLayoutUtils.copyLayoutFrom(graph, ldp);
                  }
                });
              } catch (InterruptedException e) {
                //ignore
              } catch (InvocationTargetException e) {
                // Unchecked exceptions from the copy are unwrapped and rethrown; checked ones and
                // interruption are dropped.
                Throwable t = e.getTargetException();
                if (t instanceof RuntimeException) {
                  RuntimeException re = (RuntimeException) t;
                  throw re;
                }
                if (t instanceof Error) {
                  Error er = (Error) t;
                  throw er;
                }
              }
            } else {
              StageRunner ul = new StageRunner(lay);
              ul.doLayout(graph);
              graph.finishCurrentEdit();
            }
          } else {
            lay.doLayout(graph);
          }
        } finally {
          // Handlers are refreshed even when the layout throws.
          getGraph2D().updateHandlers();
        }
      }
    } finally {
      // Runs on every path, including the one without a view, so calculators installed for this
      // run never outlive it.
      removePortCalculators();
    }
  }

  /**
   * Performs morphing for presenting the result of a layout calculation.
   *
   * @param view   the graph whose layout should be changed.
   * @param ldp the computed layout.
   */
  protected void performAnimation(OverviewPanel view, LayoutDataProvider ldp) {
    AnimationPlayer animPlayer = createAnimationPlayer();
    LayoutMorph morph = createLayoutMorpher(view, ldp);
    animPlayer.addAnimationListener(view);
    animPlayer.animate(AnimationFactory.createEasedAnimation(morph));
  }

  /**
   * Creates an AnimationPlayer.
   *
   * @return an AnimationPlayer.
   */
  protected AnimationPlayer createAnimationPlayer() {
    return new AnimationPlayer();
  }

  /**
   * Creates a LayoutMorpher.
   *
   * @param view   the graph whose layout should be changed.
   * @param ldp the computed layout.
   * @return a LayoutMorpher.
   */
  protected LayoutMorph createLayoutMorpher(OverviewPanel view, LayoutDataProvider ldp) {
    return new LayoutMorph(view, ldp);
  }

  private void layoutDirectly(EdgeLayouter ul) {
    RealizedGraph graph = getGraph2D();
    graph.setProvider(EdgeLayouter.SELECTED_NODES,
        SelectionUtils.selectedNodes(graph));
    graph.setProvider(EdgeLayouter.SELECTED_EDGES,
        SelectionUtils.selectedEdges(graph));
    ul.doLayout(graph);
  }

  /**
   * Determines whether the layout result should be applied on the event
   * dispatch thread.
   *
   * @return true, iff the current thread is not the event dispatcher and the
   * view is showing.
   */
  protected boolean useEventDispatchThread() {
    // This dereferences the view, so it is only called after getGraph2DView() has returned
    // non-null.
    return !SwingUtilities.isEventDispatchThread() && getGraph2DView().isShowing();
  }

  /**
   * Returns true, as layouters can be aborted.
   *
   * @return true, as layouters can be aborted.
   */
  public boolean isAbortable() {
    return true;
  }

  /**
   * Turns buffering on/off.
   *
   * @param bufferedMode true, iff buffered mode on, false, iff buffered
   * mode off.
   */
  public void setBufferedMode(boolean bufferedMode) {
    this.bufferedMode = bufferedMode;
  }

  /**
   * Returns true, iff buffered mode is set.
   *
   * @return true, iff buffered mode is set.
   */
  public boolean getBufferedMode() {
    return bufferedMode;
  }

  public boolean isMorphingEnabled() {
    return morphingEnabled;
  }

  public void setMorphingEnabled(boolean morphingEnabled) {
    this.morphingEnabled = morphingEnabled;
  }

  public boolean isPortIntersectionCalculatorEnabled() {
    return portIntersectionCalculatorEnabled;
  }

  public void setPortIntersectionCalculatorEnabled(boolean portIntersectionCalculatorEnabled) {
    this.portIntersectionCalculatorEnabled = portIntersectionCalculatorEnabled;
  }
}
