/*
 * Wraps a subclass's core layout in a chain of optional stages that is rebuilt on each doLayout,
 * calcLayout or canLayout call. buildPipeline starts from a CoreLayoutStage and links stages in
 * front of it with setNext. The enabled flags, the stage modules and the prepended and appended
 * lists therefore take effect only on the next call. The same module instances are relinked on
 * every build, so their next links point into the most recently built pipeline. The GraphModel
 * variants run that pipeline through a StageRunner.
 */
package dalrarel.layout;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.GraphModel;
import app.layout.cost.PriorityOrderer;
import dalrarel.core.layout.grouping.GroupNodeHider;

/**
 * Abstract base implementation of {@link EdgeLayouter} which wraps the core
 * layout into a pipeline of optional layout stages.
 */
public abstract class AbstractLayouter implements EdgeLayouter {

  /**
   * Replaceable stage modules; each must be non-null while its flag is enabled, since
   * buildPipeline calls setNext on it.
   */
  private LayoutModule selfLoopLayouter;
  private LayoutModule parallelEdgeLayouter;
  private LayoutModule componentLayouter;
  private LayoutModule subgraphLayouter;
  private LayoutModule orientationLayouter;
  private LayoutModule labelLayouter;
  private LayoutModule groupNodeHider;

  /**
   * Flags read by buildPipeline; the subgraph and label stages start disabled, all others enabled.
   */
  boolean parallelEdgeEnabled = true;
  boolean selfLoopEnabled = true;
  boolean componentEnabled = true;
  boolean subgraphEnabled = false;
  boolean orientationEnabled = true;
  boolean labelEnabled = false;
  boolean groupNodeHidingEnabled = true;

  /**
   * Extra stages in call order; prepended ones run before every built-in stage, appended ones
   * after them and just before the core.
   */
  List prependedStages = new ArrayList(5);
  List appendedStages = new ArrayList(5);

  public AbstractLayouter()
  {
    selfLoopLayouter = new SelfLoopLayouter();
    parallelEdgeLayouter = new EdgeBundlingLayouter();
    componentLayouter = new ComponentLayouter();
    subgraphLayouter = new SubgraphLayouter();
    orientationLayouter = new LayoutStageGroup();
    labelLayouter = new PriorityOrderer();
    groupNodeHider = new GroupNodeHider();
  }

  protected abstract void doLayoutCore(LayoutGraph graph);

  protected abstract boolean canLayoutCore(LayoutGraph graph);

  public void prependStage(LayoutModule stage)
  {
    prependedStages.add(stage);
  }

  public void appendStage(LayoutModule stage)
  {
    appendedStages.add(stage);
  }

  /**
   * Removes only the first occurrence from each list, so a stage added twice stays once; a stage
   * in neither list is ignored.
   */
  public void removeStage(LayoutModule stage)
  {
    int i = prependedStages.indexOf(stage);
    if (i >= 0) prependedStages.remove(i);

    i = appendedStages.indexOf(stage);
    if (i >= 0) appendedStages.remove(i);
  }

  public LayoutModule getLabelLayouter() {
    return labelLayouter;
  }

  public void setLabelLayouter(LayoutModule labelLayouter) {
    this.labelLayouter = labelLayouter;
  }

  public LayoutModule getSelfLoopLayouter() {
    return selfLoopLayouter;
  }

  public void setSelfLoopLayouter(LayoutModule selfLoopLayouter) {
    this.selfLoopLayouter = selfLoopLayouter;
  }

  public LayoutModule getParallelEdgeLayouter() {
    return parallelEdgeLayouter;
  }

  public void setParallelEdgeLayouter(LayoutModule parallelEdgeLayouter) {
    this.parallelEdgeLayouter = parallelEdgeLayouter;
  }

  public LayoutModule getComponentLayouter()
  {
    return componentLayouter;
  }

  public void setComponentLayouter(LayoutModule componentLayouter)
  {
    this.componentLayouter = componentLayouter;
  }

  public LayoutModule getSubgraphLayouter() {
    return subgraphLayouter;
  }

  public void setSubgraphLayouter(LayoutModule subgraphLayouter) {
    this.subgraphLayouter = subgraphLayouter;
  }

  public LayoutModule getGroupNodeHider() {
    return groupNodeHider;
  }

  public void setGroupNodeHider(LayoutModule groupNodeHider) {
    this.groupNodeHider = groupNodeHider;
  }

  public LayoutModule getOrientationLayouter() {
    return orientationLayouter;
  }

  public void setOrientationLayouter(LayoutModule orientationLayouter) {
    this.orientationLayouter = orientationLayouter;
  }

  public void setOrientationLayouterEnabled(boolean activate)
  {
    this.orientationEnabled = activate;
  }

  public void setLayoutOrientation(byte orientation)
  {
    // Only a LayoutStageGroup holds an orientation; with any other module set, this call does
    // nothing.
    if (orientationLayouter instanceof LayoutStageGroup)
      ((LayoutStageGroup)orientationLayouter).setOrientation(orientation);
  }

  public byte getLayoutOrientation()
  {
    if (orientationLayouter instanceof LayoutStageGroup)
      return ((LayoutStageGroup)orientationLayouter).getOrientation();

    // Fallback when the orientation module is not a LayoutStageGroup.
    return 0;
  }

  public boolean isOrientationLayouterEnabled()
  {
    return orientationEnabled;
  }

  public void setSelfLoopLayouterEnabled(boolean activate)
  {
    this.selfLoopEnabled = activate;
  }

  public boolean isSelfLoopLayouterEnabled()
  {
    return selfLoopEnabled;
  }

  public void setLabelLayouterEnabled(boolean activate)
  {
    this.labelEnabled = activate;
  }

  public boolean isLabelLayouterEnabled()
  {
    return labelEnabled;
  }

  public boolean isGroupNodeHidingEnabled() {
    return groupNodeHidingEnabled;
  }

  /**
   * Activates/Deactivates the group node hider stage.
   *
   * @param activate a flag indicating whether or not to hide group nodes.
   */
  public void setGroupNodeHidingEnabled(boolean activate) {
    this.groupNodeHidingEnabled = activate;
  }

  public void setComponentLayouterEnabled(boolean activate)
  {
    this.componentEnabled = activate;
  }

  public boolean isComponentLayouterEnabled()
  {
    return componentEnabled;
  }

  public void setParallelEdgeLayouterEnabled(boolean activate)
  {
    this.parallelEdgeEnabled = activate;
  }

  public boolean isParallelEdgeLayouterEnabled()
  {
    return parallelEdgeEnabled;
  }

  public void setSubgraphLayouterEnabled(boolean activate)
  {
    this.subgraphEnabled = activate;
  }

  public boolean isSubgraphLayouterEnabled()
  {
    return subgraphEnabled;
  }

  /**
   * Disables all seven built-in stages; prepended and appended stages still run around the core.
   */
  public void enableOnlyCore()
  {
    subgraphEnabled = false;
    parallelEdgeEnabled = false;
    labelEnabled = false;
    selfLoopEnabled = false;
    componentEnabled = false;
    orientationEnabled =false;
    groupNodeHidingEnabled = false;
  }

  /**
   * Builds from the core outward, each new stage taking the chain so far as its next, so the stage
   * linked last runs first. Run order: prepended stages from last added to first, group node
   * hider, subgraph, component, label, orientation, parallel edge, self loop, appended stages in
   * added order, then the core. Example: with only orientation enabled and appended A then B, the
   * graph passes orientation, A, B, core.
   */
  private EdgeLayouter buildPipeline()
  {
    EdgeLayouter stage = new CoreLayoutStage();

    // Walking backwards keeps the appended stages in insertion order once linked.
    for (int i = appendedStages.size()-1; i >= 0; --i)
    {
      LayoutModule newStage = (LayoutModule)appendedStages.get(i);
      newStage.setNext(stage);
      stage = newStage;
    }

    if (selfLoopEnabled)
    {
      selfLoopLayouter.setNext(stage);
      stage = selfLoopLayouter;
    }

    if (parallelEdgeEnabled)
    {
      parallelEdgeLayouter.setNext(stage);
      stage = parallelEdgeLayouter;
    }

    if (orientationEnabled)
    {
      orientationLayouter.setNext(stage);
      stage = orientationLayouter;
    }

    if (labelEnabled)
    {
      labelLayouter.setNext(stage);
      stage = labelLayouter;
    }

    if (componentEnabled)
    {
      componentLayouter.setNext(stage);
      stage = componentLayouter;
    }

    if (subgraphEnabled)
    {
      subgraphLayouter.setNext(stage);
      stage = subgraphLayouter;
    }

    if (groupNodeHidingEnabled) {
      groupNodeHider.setNext(stage);
      stage = groupNodeHider;
    }

    // Walking forwards puts the stage prepended last outermost, so it runs first.
    for (int i = 0; i < prependedStages.size(); i++)
    {
      LayoutModule newStage = (LayoutModule)prependedStages.get(i);
      newStage.setNext(stage);
      stage = newStage;
    }

    return stage;
  }

  public void doLayout(LayoutGraph graph)
  {
    EdgeLayouter stage = buildPipeline();
    stage.doLayout(graph);
  }

  public void doLayout(GraphModel graph, LayoutDataProvider layoutDataProvider)
  {
    // StageRunner wraps the model and provider in a LayoutGraphMapper, runs the pipeline on it and
    // writes the result back.
    StageRunner runner = new StageRunner(buildPipeline());
    runner.doLayout2(graph, layoutDataProvider);
  }

  public LayoutDataProvider calcLayout(LayoutGraph graph)
  {
    // The LayoutGraph serves as both the model and the data provider.
    return calcLayout(graph, graph);
  }

  public LayoutDataProvider calcLayout(GraphModel graph, LayoutDataProvider layoutDataProvider)
  {
    // Like the doLayout variant, but returns the mapper's data provider instead of writing back.
    StageRunner runner = new StageRunner(buildPipeline());
    return runner.calcLayout(graph, layoutDataProvider);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    EdgeLayouter stage = buildPipeline();
    // The answer comes from the outermost stage; inner stages are consulted only if it delegates
    // to them.
    return stage.canLayout(graph);
  }

  /**
   * Applies the core layout of the host class.
   */
  class CoreLayoutStage implements EdgeLayouter
  {
    /**
     * Ends every pipeline by handing the graph to the subclass's core layout.
     */
    public void doLayout(LayoutGraph graph)
    {
      doLayoutCore(graph);
    }
    public boolean canLayout(LayoutGraph graph)
    {
      return canLayoutCore(graph);
    }
  }
}
