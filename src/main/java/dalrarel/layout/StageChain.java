package dalrarel.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a chain of layout stages as a single {@link EdgeLayouter}.
 * @see dalrarel.layout.StageRunner
 */
public class StageChain extends AbstractEdgeRouter {

  private List stages;

  /**
   * Creates an empty chain of stages.
   */
  public StageChain()
  {
    this.stages = new ArrayList();
  }

  public StageChain(LayoutModule stage1, LayoutModule stage2)
  {
    this();
    stages.add(stage1);
    stages.add(stage2);
  }

  public void prependStage(LayoutModule stage)
  {
    // The stage is inserted at the front, so it runs before all stages already in the chain.
    stages.add(0, stage);
  }

  public List getStages() {
    return stages;
  }

  public void appendStage(LayoutModule stage)
  {
    stages.add(stage);
  }

  /**
   * @param graph the graph to be tested.
   * @return always <code>true</code>.
   */
  public boolean canLayout(LayoutGraph graph) {
    // This answers true without asking any stage.
    return true;
  }

  /**
   * Links the stages of the chain and calls <code>doLayout</code> of the first stage.
   */
  public void doLayout(LayoutGraph graph) {
    // Stages are relinked on every call, and the last stage is linked to this chain's own
    // successor. An empty chain throws IndexOutOfBoundsException.
    for (int stageIndex = 0; stageIndex <  stages.size() - 1; ++stageIndex)
      stageAt(stageIndex).setNext(stageAt(stageIndex + 1));

    stageAt(stages.size() - 1).setNext(getNext());

    LayoutModule firstStage = stageAt(0);
    firstStage.doLayout(graph);
  }

  private LayoutModule stageAt(int stageIndex) {
    return (LayoutModule) stages.get(stageIndex);
  }
}
