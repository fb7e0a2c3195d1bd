/*
 * Builds a new LayoutPipeline on every doLayoutCore call from the settings stored in this object.
 * The layout style decides whether the run is layered (styles 0, 1 and 4) and chooses the marker,
 * marker core, configuration stage and mapping stage. The other flags tune those stages. After the
 * pipeline runs, the temporary group edge map and the CORE_STAGE_KEY provider are removed, and a
 * BendSimplifier runs over the result. Setters only store values, so changes take effect on the
 * next layout run.
 */
package app.layout.core;

import dalrarel.core.base.EdgeMap;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.BendSimplifier;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.LabelLayoutKeys;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.orthogonal.GroupLayerer;
import dalrarel.layout.orthogonal.Marker;
import dalrarel.graph.layout.marking.OrderingStage;
import dalrarel.graph.layout.orthogonal.bends.BendStage;
import dalrarel.core.layout.orthogonal.stage.ClusterStage;
import dalrarel.core.layout.orthogonal.stage.CoreStage;
import dalrarel.core.layout.orthogonal.stage.LayerStage;
import dalrarel.core.layout.orthogonal.stage.ParallelStage;
import dalrarel.core.layout.orthogonal.pipeline.ConfigStage;
import dalrarel.core.layout.orthogonal.pipeline.LayoutPipeline;
import dalrarel.core.layout.orthogonal.pipeline.MappingStage;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.mincost.BalloonStageConfig;
import dalrarel.mincost.GridStageConfig;
import dalrarel.mincost.LinearStageConfig;
import dalrarel.mincost.RingStageConfig;
import dalrarel.mincost.TreeStageConfig;
import dalrarel.graph.layout.tree.TreeCore;
import dalrarel.graph.layout.tree.TreeCoreStage;
import dalrarel.graph.util.DataValues;

/**
 * Grid based layouter that assembles a layout pipeline according to the selected layout style.
 */
public class StyledLayouter extends AbstractLayouter {
  /**
   * Layout style value 0.
   */
  public static final int LAYOUT_STYLE_0 = 0;

  /**
   * Layout style value 1.
   */
  public static final int LAYOUT_STYLE_1 = 1;

  /**
   * Layout style value 2.
   */
  public static final short LAYOUT_STYLE_2 = 2;

  /**
   * Layout style value 3.
   */
  public static final short LAYOUT_STYLE_3 = 3;

  /**
   * Layout style value 4.
   */
  public static final int LAYOUT_STYLE_4 = 4;

  /**
   * Layout style value 5.
   */
  public static final short LAYOUT_STYLE_5 = 5;

  /**
   * Layout style value 6.
   */
  public static final short LAYOUT_STYLE_6 = 6;

  /**
   * The layout style.
   */
  private int layoutStyle = LAYOUT_STYLE_0;

  /**
   * The grid size. Default value is 25.
   */
  private int gridSize = 25;

  /**
   * This parameter specifies compactness of the layout.
   */
  private boolean compactLayout = true;

  /**
   * Passed as the randomized flag of OrderingStage, so it matters only when usesExternalGraph is
   * false.
   */
  private boolean compactEdges = true;

  /**
   * Passed as the balanced flag of OrderingStage; ignored when usesExternalGraph is true.
   */
  private boolean spreadNodes = true;

  /**
   * When true, GroupLayerer and, for layered styles, ClusterStage are used, sharing a temporary
   * edge map; the tree core stage of style 4 then does not run its core.
   */
  private boolean usesExternalGraph = false;

  /**
   * Sets OrderingStage's sorted flag directly and its reversed flag negated, so exactly one of the
   * two is on.
   */
  private boolean edgeOverlap = false;

  /**
   * Specifies the node size model.
   */
  public static final int NODE_MODEL_0 = 0;

  /**
   * Specifies the node size model.
   */
  public static final int NODE_MODEL_1 = 1;
  /**
   * Specifies the node size model.
   */
  private int nodeModel = NODE_MODEL_0;

  /**
   * Read only on the layered path, where it overrides the placement with 3, adds a BendStage and
   * enables routing.
   */
  private boolean hierarchical;

  /**
   * Enables ParallelStage on the layered path without external graph and BalloonStageConfig on the
   * non-layered path; the ClusterStage path ignores it.
   */
  private boolean stable;

  /**
   * Specifies the node size model.
   */
  public void setNodeModel(final int nodeModel) {
    // Accepts 0 to 6, but only 0 and 1 change the layout style; other values are stored without
    // touching it.
    if (nodeModel < 0 || nodeModel > 6) {
      throw new IllegalArgumentException("Illegal value for node model: " + nodeModel);
    }

    //adjust layout style to node model
    if (nodeModel == NODE_MODEL_0) {
      // Overwrites any earlier layout style, so call setLayoutStyle after setNodeModel to keep a
      // different style.
      setLayoutStyle(LAYOUT_STYLE_0);
    } else if (nodeModel == NODE_MODEL_1) {
      setLayoutStyle(LAYOUT_STYLE_1);
    }

    this.nodeModel = nodeModel;
  }

  /**
   * Specifies the node size model.
   */
  public int getNodeModel() {
    return nodeModel;
  }

  /**
   * Creates a new StyledLayouter instance.
   */
  public StyledLayouter() {
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
  }

  public void setSpreadNodes(final boolean balancing) {
    spreadNodes = balancing;
  }

  public boolean isSpreadNodes() {
    return spreadNodes;
  }

  public void setEdgeOverlap(final boolean overlap) {
    edgeOverlap = overlap;
  }

  public boolean isEdgeOverlap() {
    return edgeOverlap;
  }

  public void setCompactEdges(final boolean localOptimization) {
    compactEdges = localOptimization;
  }

  public boolean isCompactEdges() {
    return compactEdges;
  }

  public boolean isStable() {
    return stable;
  }

  public void setStable(final boolean stable) {
    this.stable = stable;
  }

  /**
   * Sets the grid size.
   */
  public void setGridSize(final int gridSize) {
    // Rejecting values below 1 keeps zero and negative sizes away from the pipeline and the
    // component layouter.
    if (gridSize < 1) {
      throw new IllegalArgumentException("Illegal value for grid size: " + gridSize);
    }

    this.gridSize = gridSize;
  }

  /**
   * Returns the grid size.
   */
  public int getGridSize() {
    return gridSize;
  }

  /**
   * Sets the layout style.
   */
  public void setLayoutStyle(final int layoutStyle) {
    // Accepts 0 to 6, one value for each style constant.
    if (layoutStyle < 0 || layoutStyle > 6) {
      throw new IllegalArgumentException("Illegal value for layout style: " + layoutStyle);
    }

    this.layoutStyle = layoutStyle;
  }

  /**
   * Returns the layout style.
   */
  public int getLayoutStyle() {
    return layoutStyle;
  }


  /**
   * Has no effect.
   */
  public void setIgnoredFlag(final boolean asNonTreeEdges) {
  }

  /**
   * Always returns <code>false</code>.
   */
  public boolean isIgnoredFlag() {
    return false;
  }

  /**
   * Sets the layout compactness.
   */
  public void setCompactLayout(final boolean compactLayout) {
    this.compactLayout = compactLayout;
  }

  /**
   * Returns the layout compactness.
   */
  public boolean isCompactLayout() {
    return compactLayout;
  }

  public boolean isUsesExternalGraph() {
    return usesExternalGraph;
  }

  public void setUsesExternalGraph(final boolean usesExternal) {
    usesExternalGraph = usesExternal;
  }

  public void setHierarchical(final boolean hierarchical) {
    this.hierarchical = hierarchical;
  }

  /**
   * Tests if this layouter can layout the given graph in its current state. This implementation always returns
   * <code>true</code>.
   */
  public boolean canLayoutCore(final LayoutGraph graph) {
    return true;
  }

  /**
   * Overrides method from {@link AbstractLayouter}.
   */
  public void doLayoutCore(final LayoutGraph graph) {
    final LayoutPipeline layoutPipeline = new LayoutPipeline();

    layoutPipeline.setGridSize(gridSize);

    EdgeMap groups = null;
    MappingStage nodeOrientationStage = null;
    ShapeAssigner markerCoreStage = null;
    ConfigStage nodeAlignmentStage = null;

    final boolean layered = (layoutStyle == LAYOUT_STYLE_0) || (layoutStyle == LAYOUT_STYLE_4)
            || layoutStyle == LAYOUT_STYLE_1;

    if (layered) {
      layoutPipeline.setLayerStage(new LayerStage());
    }


    // Only style 4 appends the tree core stage and turns preprocessing on; every other style turns
    // it off here.
    if (layoutStyle == LAYOUT_STYLE_4) {
      final TreeCore treeCore = new TreeCore();
      treeCore.setMode(TreeCore.MODE_DEFAULT);
      treeCore.enableOnlyCore();

      final TreeCoreStage treeCoreStage = new TreeCoreStage(treeCore);
      treeCoreStage.setRunsCore(!isUsesExternalGraph());

      layoutPipeline.appendStage(treeCoreStage);
      layoutPipeline.setPreprocessing(true);
    } else {
      layoutPipeline.setPreprocessing(false);
    }

    Marker markerStage;

    if (usesExternalGraph) {
      // Created only on this path and disposed after the pipeline run under the same flag.
      groups = graph.createEdgeMap();

      markerStage = new GroupLayerer();
      ((GroupLayerer) markerStage).setEdgeMap(groups);

      if (layered) {
        ((GroupLayerer) markerStage).setLayered(true);
      } else {
        ((GroupLayerer) markerStage).setLayered(false);
      }
    } else {
      markerStage = new OrderingStage();
      ((OrderingStage) markerStage).setLayerLimit(-1);
      ((OrderingStage) markerStage).setReversed(!edgeOverlap);
      ((OrderingStage) markerStage).setBalanced(spreadNodes);
      ((OrderingStage) markerStage).setRandomized(compactEdges);
      ((OrderingStage) markerStage).setSorted(edgeOverlap);
    }

    // Layered with external graph uses ClusterStage on the same groups map as GroupLayerer;
    // layered without it uses ParallelStage; non-layered always uses BalloonStageConfig.
    if (layered) {
      if (usesExternalGraph) {
        markerCoreStage = new ClusterStage();
        ((ClusterStage) markerCoreStage).setEdgeMap(groups);
      } else {
        markerCoreStage = new ParallelStage();
        ((ParallelStage) markerCoreStage).setEnabled(isStable());
      }
    } else {
      markerCoreStage = new BalloonStageConfig();
      ((BalloonStageConfig) markerCoreStage).setEnabled(isStable());
    }

    if (layered) {
      final CoreStage layerPositionAssigner = new CoreStage();
      layerPositionAssigner.setRoutingEnabled(false);

      // Set on the graph itself, so it is removed again after the run; only layered styles add it.
      graph.setProvider(CoreStage.CORE_STAGE_KEY, DataValues.wrap(new Integer(5)));

      // Style 1 gets placement 1 and styles 0 and 4 get placement 0; the hierarchical flag below
      // overrides both.
      switch (layoutStyle) {
        case LAYOUT_STYLE_0:
        case LAYOUT_STYLE_4:
          layerPositionAssigner.setPlacement((short) 0);
          break;
        case LAYOUT_STYLE_1:
          layerPositionAssigner.setPlacement((short) 1);
          break;
      }

      if (hierarchical) {
        layerPositionAssigner.setPlacement((short) 3);
        layerPositionAssigner.setBendStage(new BendStage());
        layerPositionAssigner.setRoutingEnabled(true);
      }

      layerPositionAssigner.setPortSide((short) 0);

      // Spacing is 2 when compact and 3 otherwise; the tree and grid configurations below use the
      // same rule.
      if (compactLayout) {
        layerPositionAssigner.setLayerSpacing(2);
      } else {
        layerPositionAssigner.setLayerSpacing(3);
      }

      nodeAlignmentStage = layerPositionAssigner;
    } else if (!((getLayoutStyle() != LAYOUT_STYLE_2) && (getLayoutStyle() != LAYOUT_STYLE_3))) {
      final TreeStageConfig placement = new TreeStageConfig();

      placement.setAlignment((short) 0);

      if (compactLayout) {
        placement.setSpacing(2);
      } else {
        placement.setSpacing(3);
      }

      placement.setDirection((short) 0);

      nodeAlignmentStage = placement;
    } else if ((layoutStyle == 6) || (layoutStyle == 5)) {
      final GridStageConfig placement = new GridStageConfig();

      placement.setAlignment((short) 0);

      if (compactLayout) {
        placement.setSpacing(2);
      } else {
        placement.setSpacing(3);
      }

      nodeAlignmentStage = placement;
    }

    // Same test as above, so styles 2 and 3 get a RingStageConfig; layered styles get no mapping
    // stage at all.
    if (!((getLayoutStyle() != LAYOUT_STYLE_2) && (getLayoutStyle() != LAYOUT_STYLE_3))) {
      final RingStageConfig placement = new RingStageConfig();

      if (getLayoutStyle() == LAYOUT_STYLE_3) {
        placement.setAlignment((short) 1);
      } else {
        placement.setAlignment((short) 0);
      }

      nodeOrientationStage = placement;
    } else if (layoutStyle == LAYOUT_STYLE_6 || layoutStyle == LAYOUT_STYLE_5) {
      final LinearStageConfig layoutStageConfig = new LinearStageConfig();

      // Style 5 uses orientation 2 and style 6 uses orientation 3.
      if (getLayoutStyle() == LAYOUT_STYLE_5) {
        layoutStageConfig.setOrientation((short) 2);
      } else {
        layoutStageConfig.setOrientation((short) 3);
      }

      nodeOrientationStage = layoutStageConfig;
    }

    layoutPipeline.setMarker(markerStage);
    layoutPipeline.setMarkerCore(markerCoreStage);
    layoutPipeline.setConfigStage(nodeAlignmentStage);
    layoutPipeline.setMappingStage(nodeOrientationStage);

    // For non-layered styles both preprocessing and postprocessing are off; layered styles keep
    // the preprocessing choice made above and the pipeline's own postprocessing setting.
    if (!layered) {
      layoutPipeline.setPreprocessing(false);
    }

    if (!layered) {
      layoutPipeline.setPostprocessing(false);
    }

    if (layered) {
      // Labels are handled only on layered runs, and only when the graph carries a label data map.
      layoutPipeline.setUsesLabels(graph.getDataMap(LabelLayoutKeys.LABEL_KEY) != null);
    } else {
      layoutPipeline.setUsesLabels(false);
    }

    // Components are snapped to this layouter's grid size with a grid distance of zero.
    if (getComponentLayouter() instanceof ComponentLayouter) {
      final ComponentLayouter componentLayouter = (ComponentLayouter) getComponentLayouter();
      componentLayouter.setGridSize(getGridSize());
      componentLayouter.setGridDistance(0.0);
    }

    layoutPipeline.enableOnlyCore();

    layoutPipeline.doLayout(graph);

    if (usesExternalGraph) {
      graph.disposeEdgeMap(groups);
    }

    if (layered) {
      graph.removeDataProvider(CoreStage.CORE_STAGE_KEY);
    }

    // Runs on the final coordinates, after the pipeline and after the temporary providers are
    // removed.
    final BendSimplifier bendSimplifier = new BendSimplifier();
    bendSimplifier.doLayout(graph);
  }
}
