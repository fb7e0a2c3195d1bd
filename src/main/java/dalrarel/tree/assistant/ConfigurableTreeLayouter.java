package dalrarel.tree.assistant;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.BendSimplifier;
import dalrarel.core.layout.LabelLayoutTranslator;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;

/**
 * A tree layouter that uses either a simple core layouter or a delegating
 * tree layouter with per-node strategies, depending on its settings.
 *
 */
public class ConfigurableTreeLayouter extends AbstractLayouter {
  /**
   * No special placement of the edge ports.
   */
  public static final int PLACEMENT_DEFAULT = 0;
  /**
   * Connects the child edges at the center of the node's lower side.
   */
  public static final int PLACEMENT_CENTER = 1;
    /**
     * Spreads the child edges along the node's lower side.
     */
    public static final int PLACEMENT_SPREAD = 2;

  /**
   * Bend style without additional bends. Default bend style.
   */
  public static final int BEND_DEFAULT = 0;

  /**
   * Bend style with additional bends between the levels.
   */
  public static final int BEND_ALTERNATE = 1;

  private Comparator nodeComparator = new DefaultNodeComparator();
  private int edgePlacement;
  private int bendStyle;
  private double siblingDistance = 20;
  private double levelDistance = 40;
  private boolean labelNodes;
  private boolean labelEdges;
  private double labelSpacing = 0.3;
  private double labelRatio = 0.5;
  private EdgeRouterBase.Kind rootMode = EdgeRouterBase.Kind.DEFAULT;

  static final double defaultLabelSpacing = 0.3;
  static final double defaultLabelRatio = 0.5;

    public boolean canLayoutCore(LayoutGraph graph) {
    return TreeDecomposition.isAcyclic(graph);
  }

    public void doLayoutCore(LayoutGraph graph) {
    if (!canLayoutCore(graph)) {
      throw new GraphStructureException("Graph is not a tree");
    }
    // hasCustomSettings picks the delegating layouter; otherwise the simple core runs and bends
    // are simplified.
    if (hasCustomSettings()) {
      layoutWithLabels(graph);
    } else {
      layoutWithoutLabels(graph);
      BendSimplifier s = new BendSimplifier();
      s.doLayout(graph);
    }
  }

  private boolean hasCustomSettings() {
    // Custom when the orientation is not the default, any labeling is on, the ratio differs from
    // its default, or the alternate bend style is combined with a non-default label spacing.
    return !(rootMode == EdgeRouterBase.Kind.DEFAULT &&
        !labelNodes &&
        !labelEdges &&
        labelRatio == defaultLabelRatio &&
        (!(bendStyle == BEND_ALTERNATE &&
        labelSpacing != defaultLabelSpacing)));
  }

  private void layoutWithoutLabels(LayoutGraph graph) {
    TreeLayoutCore layouter = new TreeLayoutCore();
    layouter.setComparator(getNodeComparator());
    layouter.setBendStyle(getBendStyle());
    layouter.setLevelDistance(getLevelDistance());
    layouter.setSiblingDistance(getSiblingDistance());
    // The PLACEMENT constants are passed on as TreeLayoutCore edge styles: 1 gives centered ports
    // and 2 gives spread ports.
    layouter.setEdgeStyle(getEdgePlacement());
    layouter.doLayoutCore(graph);
  }

  private void layoutWithLabels(LayoutGraph graph) {
    // The three maps are registered under the keys that DelegatingTreeLayouter reads. They are
    // disposed and unregistered afterwards, and that cleanup is skipped if the layout throws.
    NodeMap strategyMap = graph.createNodeMap();
    graph.setProvider(DelegatingTreeLayouter.STRATEGY_KEY, strategyMap);
    NodeMap comparatorMap = graph.createNodeMap();
    graph.setProvider(DelegatingTreeLayouter.COMPARATOR_KEY, comparatorMap);
    NodeMap placerMap = graph.createNodeMap();
    graph.setProvider(DelegatingTreeLayouter.PORT_PLACER_KEY, placerMap);

    DefaultTreeStrategy st = new DefaultTreeStrategy(rootMode, rootMode);
    st.setLevelDistance(levelDistance);
    st.setSiblingDistance(siblingDistance);
    st.setBendStyle(bendStyle);
    st.setLabelSpacing(labelSpacing);
    st.setLabelRatio(labelRatio);
    st.setLabelingEnabled(labelEdges || labelNodes);
    // Stays null for PLACEMENT_DEFAULT, so every node gets a null port placer.
    EdgePlacer ep = null;
    switch (edgePlacement) {
      case PLACEMENT_CENTER:
        ep = new CenterEdgePlacer();
        break;
      case PLACEMENT_SPREAD:
        ep = new SpreadEdgePlacer();
        break;
      default:
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      // Every node shares one strategy and one placer instance.
      strategyMap.set(n, st);
      comparatorMap.set(n, nodeComparator);
      placerMap.set(n, ep);
    }
    DelegatingTreeLayouter lyouter = new DelegatingTreeLayouter();
    lyouter.setLabelEdges(labelEdges);
    lyouter.setLabelNodes(labelNodes);
    lyouter.doLayoutCore(graph);
    graph.disposeNodeMap(strategyMap);
    graph.disposeNodeMap(comparatorMap);
    graph.disposeNodeMap(placerMap);
    graph.removeDataProvider(DelegatingTreeLayouter.STRATEGY_KEY);
    graph.removeDataProvider(DelegatingTreeLayouter.COMPARATOR_KEY);
    graph.removeDataProvider(DelegatingTreeLayouter.PORT_PLACER_KEY);
  }

  /**
   * Sets the comparator used to order the children of each node.
   * @param comparator the comparator for the children.
   */
  public void setNodeComparator(Comparator comparator) {
    nodeComparator = comparator;
  }

  /**
   * The property that can be set by <code>setNodeComparator(Comparator)</code>.
   * @return the comparator associated with this layouter
   */
  public Comparator getNodeComparator() {
    return nodeComparator;
  }

  /**
   * The default placement strategy for child edges. Default is
   * <code>PLACEMENT_DEFAULT</code>
   *
   * @param edgePlacement one of
   * <code>PLACEMENT_DEFAULT</code>, <code>PLACEMENT_CENTER</code>,
   * <code>PLACEMENT_SPREAD</code>.
   */
  public void setEdgePlacement(int edgePlacement) {
    this.edgePlacement = edgePlacement;
  }

  /**
   * The property that can be set by
   * <code>setEdgePlacement(int)</code>.
   */
  public int getEdgePlacement() {
    return edgePlacement;
  }

  /**
   * Controls the way this layouter alters the path
   * of edges as it processes the graph.
   * Can be set to to <code>BEND_DEFAULT</code> or
   * <code>BEND_ALTERNATE</code>
   * @param bendStyle the style for bend placement.
   */
  public void setBendStyle(int bendStyle) {
    this.bendStyle = bendStyle;
  }

  /**
   * Returns the bend style as previously set with
   * <code>setBendStyle(int)</code>. Default is
   * <code>BEND_DEFAULT</code>.
   */
  public int getBendStyle() {
    return bendStyle;
  }

  /**
   * The minimal space between two subtrees or nodes on one level, i.e.
   * siblings to each other having the same parent node.
   * @param siblingDistance the distance between siblings.
   */
  public void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
  }

  /**
   * The property that is set with <code>setSiblingDistance(double)</code>.
   */
  public double getSiblingDistance() {
    return siblingDistance;
  }

  /**
   * The minimal vertical distance between a node and its neighbour on
   * another level.
   * @param levelDistance the distance between two levels.
   */
  public void setLevelDistance(double levelDistance) {
    this.levelDistance = levelDistance;
  }

  /**
   * The property that is set with <code>setLevelDistance(double)</code>.
   */
  public double getLevelDistance() {
    return levelDistance;
  }

  /**
   * Whether or not the node labels should be placed or not. Default is
   * false.
   * @return <code>true</code> if node labels should be placed in this layouter;
   * <code>false</code> if no work should be done with node labels.
   */
  public boolean isLabelNodes() {
    return labelNodes;
  }

  /**
   * Defines whether or not the node labels should be placed in this layouter.
   * @param ln <code>true</code> if node labels should be placed in
   *           this layouter; <code>false</code> if no work should be done
   *           with node labels.
   */
  public void setLabelNodes(boolean ln) {
    labelNodes = ln;
    updateLabelLayouter();
  }

  /**
   * Whether or not the edge labels should be placed or not. Default is
   * false.
   * @return <code>true</code> if the labels of this layouter's edges should be placed
   * using the layouter provided by <code>getLabelLayouter()</code>;
   * <code>false</code> if no work should be done with edge labels.
   */
  public boolean isLabelEdges() {
    return labelEdges;
  }

  /**
   * Defines whether or not the edge labels should be placed in this layouter.
   * @param le <code>true</code> if edge labels should be placed in
   *           this layouter; <code>false</code> if no work should be done
   *           with edge labels.
   */
  public void setLabelEdges(boolean le) {
    labelEdges = le;
    updateLabelLayouter();
  }

  /**
   * Enabling either kind of labeling installs a fresh LabelLayoutTranslator, replacing any label
   * layouter set earlier.
   */
  private void updateLabelLayouter() {
    if (!labelEdges && !labelNodes) {
      setLabelLayouterEnabled(false);
    } else {
      setLabelLayouter(new LabelLayoutTranslator());
      LayoutModule layouter = getLabelLayouter();
      if (layouter instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator)layouter).setTranslateEdgeLabels(labelEdges);
        ((LabelLayoutTranslator)layouter).setWriteBackEdgeLabels(labelEdges);
        ((LabelLayoutTranslator)layouter).setTranslateNodeLabels(labelNodes);
      } else {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
      setLabelLayouterEnabled(true);
    }
  }

  /**
   * Scaling factor for the distance to use between label
   * and edges or nodes. Default is
   * <code>defaultLabelSpacing</code>
   */
  public double getLabelSpacing() {
    return labelSpacing;
  }

  /**
   * Scaling factor for the distance to use between label
   * and edges or nodes.
   */
  public void setLabelSpacing(double labelSpacing) {
    this.labelSpacing = labelSpacing;
  }

  /**
   * The ratio of where to put the label on the distance of the edge.
   * Default is <code>defaultLabelRatio</code>
   */
  public double getLabelRatio() {
    return labelRatio;
  }

  /**
   * The ratio of where to put the label on the distance of the edge.
   */
  public void setLabelRatio(double labelRatio) {
    this.labelRatio = labelRatio;
  }

  /**
   * Sets the mode given to the strategies of all nodes.
   */
  public void setRootMode(EdgeRouterBase.Kind rootMode) {
    this.rootMode = rootMode;
  }

  /**
   * The property that is set with <code>setRootMode(...)</code>.
   */
  public EdgeRouterBase.Kind getRootMode() {
    return rootMode;
  }

  private static abstract class EdgePlacer implements PortPlacer {
    public void placePorts(LayoutGraph graph, Node n) {
      LayoutStrategy strategy = (LayoutStrategy)graph.getDataMap(DelegatingTreeLayouter.STRATEGY_KEY).get(n);
      EdgeRouterBase.Kind mode = EdgeRouterBase.Kind.DEFAULT;
      if (strategy instanceof EdgeRouterBase) {
        mode = ((EdgeRouterBase)strategy).getOrientation();
      }
      // The box is read in the strategy's orientation, so "height/2" means the lower side even
      // when the tree is rotated.
      OrientedNodeBox me = new OrientedNodeBox(mode.getTransform(), graph.getNodeLayout(n));
      placeParentEdge(n, graph, me);
      placeChildEdges(n, graph, me);
    }

    protected abstract void placeChildEdges(Node n, LayoutGraph graph, OrientedNodeBox me);
    protected abstract void placeParentEdge(Node n, LayoutGraph graph, OrientedNodeBox me);
  }

  private static class CenterEdgePlacer extends EdgePlacer {
    protected void placeChildEdges(Node n, LayoutGraph graph, OrientedNodeBox me) {
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        graph.setSourcePoint(edge, new Corner(0, me.getHeight() / 2));
      }
    }

    protected void placeParentEdge(Node n, LayoutGraph graph, OrientedNodeBox me) {
      // Only the first in-edge is handled; in a tree a node has at most one.
      Edge edge = n.firstInEdge();
      if (edge != null) {
        graph.setTargetPoint(edge, new Corner(0, -me.getHeight() / 2));
      }
    }
  }

  private static class SpreadEdgePlacer extends EdgePlacer {
    protected void placeParentEdge(Node n, LayoutGraph graph, OrientedNodeBox me) {
      Edge edge = n.firstInEdge();
      if (edge != null) {
        graph.setTargetPoint(edge, new Corner(0, -me.getHeight() / 2));
      }
    }

    protected void placeChildEdges(Node n, LayoutGraph graph, OrientedNodeBox me) {
      int i = 0;
      int childCount = n.outDegree();
      // Splitting the width into childCount+1 gaps keeps ports off the corners. For example, width
      // 90 with 2 children puts the ports at -15 and 15.
      double factorX = me.getWidth() / (childCount + 1);

      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        graph.setSourcePoint(edge, new Corner(-me.getWidth() / 2 + (i + 1) * factorX, me.getHeight() / 2));
        i++;
      }
    }
  }
}
