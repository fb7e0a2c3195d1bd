/*
 * Runs a stage group built around a StyledLayouter core, set to stable mode and layout style 4. A
 * NodeSizeStage, a GridStage and a ScaleStage are added as stages. setGridSize and setScale store
 * their value and push derived settings into the core and into the stages returned by getGridStage
 * and getPendingStage. Each push happens only when that object has the expected type, so an
 * unexpected stage is left unconfigured rather than failing.
 */
package app.layout.core;

import dalrarel.layout.LayoutStageGroup;

/**
 * A {@link LayoutStageGroup} whose grid size and scale are passed on to its core layouter and stages.
 */
public class ScaledLayouter extends LayoutStageGroup {
  double scale;

  int gridSize;

  int pendingDistance;

  int pendingSpacing;

  /**
   * Creates a new ScaledLayouter instance.
   */
  public ScaledLayouter() {
    addStage(new NodeSizeStage());

    final StyledLayouter innerLayouter = new StyledLayouter();
    innerLayouter.setStable(true);
    innerLayouter.setLayoutStyle(StyledLayouter.LAYOUT_STYLE_4);

    setNext(innerLayouter);

    addStage(new GridStage());
    addStage(new ScaleStage());

    // Called after the stages are added, so the default values reach them; before that, the type
    // checks would find nothing to configure.
    setScale(1.0);
    setGridSize(20);
  }

  public int getGridSize() {
    return gridSize;
  }

  public void setGridSize(final int gridSize) {
    this.gridSize = gridSize;

    if (getNext() instanceof StyledLayouter) {
      ((StyledLayouter) getNext()).setGridSize(gridSize);
    }

    if (getGridStage() instanceof GridStage) {
      final GridStage gridStage = (GridStage) getGridStage();
      // The grid distance is twice the grid size: the default 20 gives a distance of 40 and a grid
      // size of 20.
      gridStage.getGridConfig().setGridDistance(2 * gridSize);

      gridStage.getGridConfig().setGridSize(gridSize);
    }

    if (getPendingStage() instanceof SpacingStage) {
      ((SpacingStage) getPendingStage()).getSpacingConfig().setSpacing(Math.min(20, gridSize / 2));
    }

    if (getPendingStage() instanceof ScaleStage) {
      ((ScaleStage) getPendingStage()).setFactor(1.0 / 8);
    }
  }

  public double getScale() {
    return scale;
  }

  public void setScale(final double scale) {
    this.scale = scale;

    if (getGridStage() instanceof GridStage) {
      ((GridStage) getGridStage()).getGridConfig().setScaleFactors(scale, 1.0);
    }

    if (getPendingStage() instanceof ScaleStage) {
      ((ScaleStage) getPendingStage()).setFactor(1.0 / 8);
    }
  }
}
