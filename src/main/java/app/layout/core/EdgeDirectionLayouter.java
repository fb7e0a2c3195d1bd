/*
 * Lays out a graph orthogonally after giving every edge a GroupSpec for its source end and its
 * target end. doLayoutCore first decides whether target-side endpoint groups dominate. If they
 * don't, it reverses bend paths and swaps the caller's source and target group maps. It then fills
 * two temporary edge maps, adjusts their specs in two passes, and registers them under the
 * GroupSpec keys for one OrthogonalLayouter run. Afterwards it removes them again and undoes the
 * reversal. The helpers share state only through those two maps and the graph's data providers,
 * and they must run in the order doLayoutCore calls them.
 */
package app.layout.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.graphalgo.GraphAlgorithms;
import dalrarel.core.base.Chain;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeMap;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutStageGroup;
import dalrarel.orthoshape.GroupSpec;
import dalrarel.orthoshape.OrthogonalLayouter;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.EndpointKey;
import dalrarel.graph.util.GraphTransaction;

/**
 * Lays out graphs with an {@link OrthogonalLayouter}, grouping edges that share a source or target group and
 * treating edges marked by {@link #DIRECTED_EDGE_KEY} as directed.
 */
public class EdgeDirectionLayouter extends AbstractLayouter {
  /**
   * The grid size.
   */
  private int gridSize = 20;

  /**
   * Flag for directed edges.
   */
  private boolean directed;

  /**
   * DataMap key for directed state.
   */
  public static final Object DIRECTED_EDGE_KEY = "#DIRECTED_EDGE_DPKEY";

  /**
   * Creates a new EdgeDirectionLayouter instance.
   */
  public EdgeDirectionLayouter() {
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
  }

  /**
   * Returns the grid size.
   * @return the grid size
   */
  public int getGridSize() {
    return gridSize;
  }

  /**
   * Sets the grid size.
   * @param gridSize the grid size
   */
  public void setGridSize(final int gridSize) {
    this.gridSize = gridSize;
  }

  /**
   * Returns the directed flag.
   */
  public boolean isDirected() {
    return this.directed;
  }

  /**
   * Sets the directed flag.
   */
  public void setDirected(final boolean isDirected) {
    this.directed = isDirected;
  }

  /**
   * Passes the grid size to the component layouter before laying out the graph.
   * @param graph The graph to be layouted.
   */
  public void doLayout(final LayoutGraph graph) {
    ((ComponentLayouter) getComponentLayouter()).setGridSize(getGridSize());
    super.doLayout(graph);
  }

  /**
   * Overrides {@link AbstractLayouter#doLayoutCore(LayoutGraph)}.
   */
  protected void doLayoutCore(final LayoutGraph graph) {
    // Hold the spec for each edge's source end and target end; they exist only for this call and
    // are disposed after layout.
    final EdgeMap sourceMap = graph.createEdgeMap();
    final EdgeMap targetMap = graph.createEdgeMap();

    // Computed before any reversal, because reverseEdges swaps the two group providers and would
    // invert the count.
    final boolean TARGET_SIDE_DOMINANT = isTargetSideDominant(graph);

    // When source groups outnumber target groups, the graph is flipped so the rest of the method
    // can treat the target side as dominant; the matching call at the end flips it back.
    if (!TARGET_SIDE_DOMINANT) {
      reverseEdges(graph);
    }

    // Must come before the two routing passes: they read every edge's entry in both maps as a
    // GroupSpec, and this step fills every edge.
    assignEdgeStyles(graph, sourceMap, targetMap);

    routeHorizontalParallel(graph, sourceMap, targetMap);
    routeVerticalParallel(graph, sourceMap, targetMap);

    // Registered only for the orthogonal run and removed straight after it.
    graph.setProvider(GroupSpec.SOURCE_GROUP_KEY, sourceMap);
    graph.setProvider(GroupSpec.TARGET_GROUP_KEY, targetMap);

    final OrthogonalLayouter orthoLayouter = new OrthogonalLayouter();
    orthoLayouter.setPortSide((short) 0);
    orthoLayouter.setEdgeStyle((short) 2);
    orthoLayouter.setReducesBends(true);
    orthoLayouter.setGroupsEnabled(isDirected());
    orthoLayouter.setNodeSpacing(getGridSize());
    // The stage group gets a different byte argument depending on the dominance flag computed
    // above.
    final LayoutStageGroup group =
            new LayoutStageGroup(TARGET_SIDE_DOMINANT ? (byte) 2
                    : (byte) 0);
    group.setNext(orthoLayouter);
    group.doLayout(graph);

    // Providers are removed and maps disposed before the second reversal, so that reversal swaps
    // only the caller's own group maps.
    graph.removeDataProvider(GroupSpec.SOURCE_GROUP_KEY);
    graph.disposeEdgeMap(sourceMap);
    graph.removeDataProvider(GroupSpec.TARGET_GROUP_KEY);
    graph.disposeEdgeMap(targetMap);

    // Reverses the bends produced by the layout and puts the caller's source and target group maps
    // back under their original keys.
    if (!TARGET_SIDE_DOMINANT) {
      reverseEdges(graph);
    }
  }

  /**
   * Reverses the bend path of every edge and swaps the source and target group data.
   */
  void reverseEdges(final LayoutGraph graph) {
    // Each edge's path list is taken, cleared from the edge, reversed and written back as bends;
    // applying this twice restores the original order.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final Chain ec2 = graph.getPathList(e);
      graph.clearPath(e);
      ec2.reverse();
      graph.setBendsFromList(e, ec2);
    }

    // Swapped through a temporary, so calling this method an even number of times leaves the
    // providers as they were.
    DataMap sgroup = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    graph.setProvider(LayoutKeys.SOURCE_GROUP_KEY, graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY));
    graph.setProvider(LayoutKeys.TARGET_GROUP_KEY, sgroup);
  }

  void routeHorizontalParallel(final LayoutGraph graph, final EdgeMap sourceEdgeMap,
          final EdgeMap targetEdgeMap) {
    // Edges hidden here are put back by restore at the end, so the graph is unchanged for the
    // caller.
    final GraphTransaction stransaction = new GraphTransaction(graph);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final GroupSpec sourceGroup = (GroupSpec) sourceEdgeMap.get(ec.edge());
      final GroupSpec targetGroup = (GroupSpec) targetEdgeMap.get(ec.edge());

      // Hides every edge where neither end's spec is source-special, so the numbering below sees
      // only edges with at least one such end.
      if (!sourceGroup.isSourceSpecial() && !targetGroup.isSourceSpecial()) {
        stransaction.hide(ec.edge());
      }
    }

    final int[] order = new int[graph.nodeCount()];
    // Fills order with one number per node, indexed by node index; the array is sized by node
    // count for that reason.
    GraphAlgorithms.topologicalNumbering(graph, order);

    final Map<GroupSpec, GroupSpec> map = new HashMap<GroupSpec, GroupSpec>();

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      // Only forward edges in the numbering qualify: with order 0 at u and 3 at v, the edge u to v
      // is handled but v to u is not.
      if (order[e.source().index()] < order[e.target().index()]) {
        GroupSpec sgroup = (GroupSpec) sourceEdgeMap.get(ec.edge());

        // Keeps one replacement per distinct spec key, so edges that shared a spec still share its
        // replacement.
        if (map.get(sgroup) == null && sgroup.isSourceSpecial()) {
          map.put(sgroup, new GroupSpec(sgroup.getSourceSide(), sgroup.getTargetSide(),
                  (short) 1, false, (short) 1));
        }

        sgroup = (GroupSpec) targetEdgeMap.get(ec.edge());

        if (map.get(sgroup) == null && sgroup.isSourceSpecial()) {
          map.put(sgroup, new GroupSpec(sgroup.getSourceSide(), sgroup.getTargetSide(),
                  (short) 1, false, (short) 1));
        }
      }
    }

    // Applies replacements by spec, not by edge, so any edge holding a replaced spec is updated,
    // even one that failed the order test.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      GroupSpec group = (GroupSpec) sourceEdgeMap.get(e);

      if (group != null && map.containsKey(group)) {
        sourceEdgeMap.set(e, map.get(group));
      }

      group = (GroupSpec) targetEdgeMap.get(e);

      if (group != null && map.containsKey(group)) {
        targetEdgeMap.set(e, map.get(group));
      }
    }

    stransaction.restore();
  }

  void routeVerticalParallel(final LayoutGraph graph, final EdgeMap sourceEdgeMap,
          final EdgeMap targetEdgeMap) {
    final GraphTransaction stransaction = new GraphTransaction(graph);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final GroupSpec sourceGroup = (GroupSpec) sourceEdgeMap.get(ec.edge());
      final GroupSpec targetGroup = (GroupSpec) targetEdgeMap.get(ec.edge());

      // Hides edges where neither end's spec is reversed, so only edges with a reversed end take
      // part below.
      if (!sourceGroup.isReversed() && !targetGroup.isReversed()) {
        stransaction.hide(ec.edge());
      }
    }

    final EdgeMap ordinal = EdgeValuesFactory
            .createBoolEdgeMap(new boolean[graph.edgeCount()]);
    final NodeMap marker = EdgeValuesFactory.createNodeFilter(new boolean[graph
            .nodeCount()]);

    // marks the first edge reaching each target node
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();

      // Cursor order decides the first edge into each target: for edges a, b, c into node v in
      // that order, only a is marked.
      if (!marker.getBool(e.target())) {
        ordinal.setBool(e, true);
        marker.setBool(e.target(), true);
      }
    }

    final Map<GroupSpec, GroupSpec> map = new HashMap<GroupSpec, GroupSpec>();

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Only unmarked edges collect replacements; a marked edge still loses its spec in the final
      // loop if it shares that spec with an unmarked one.
      if (!ordinal.getBool(ec.edge())) {
        GroupSpec sgroup = (GroupSpec) sourceEdgeMap.get(ec.edge());

        if (map.get(sgroup) == null && sgroup.isReversed()) {
          // The replacement keeps the sides and source kind of the old spec and fixes the last two
          // arguments.
          map
                  .put(sgroup, new GroupSpec(sgroup.getSourceSide(), sgroup.getTargetSide(),
                          sgroup.getSourceKind(), false, (short) 1));
        }

        sgroup = (GroupSpec) targetEdgeMap.get(ec.edge());

        if (map.get(sgroup) == null && sgroup.isReversed()) {
          map
                  .put(sgroup, new GroupSpec(sgroup.getSourceSide(), sgroup.getTargetSide(),
                          sgroup.getSourceKind(), false, (short) 1));
        }
      }
    }

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      GroupSpec group = (GroupSpec) sourceEdgeMap.get(e);

      if (group != null && map.containsKey(group)) {
        sourceEdgeMap.set(e, map.get(group));
      }

      group = (GroupSpec) targetEdgeMap.get(e);

      if (group != null && map.containsKey(group)) {
        targetEdgeMap.set(e, map.get(group));
      }
    }

    stransaction.restore();
  }

  private void assignEdgeStyles(final LayoutGraph graph, final EdgeMap sourceEdgeMap,
          final EdgeMap targetEdgeMap) {
    final DataMap directedEdges = graph.getDataMap(DIRECTED_EDGE_KEY);
    final DataMap sourceEndpointGroups = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    final DataMap targetEndpointGroups = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);

    // Every edge gets a non-null spec in both maps, with one shared object per edge; the directed
    // spec is used only when the directed-edge map exists and marks the edge.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();

      if (directedEdges == null || !directedEdges.getBool(e)) {
        GroupSpec groupSpec = new GroupSpec((short) 0, (short) 2,
                (short) 1, false, (short) 1);
        sourceEdgeMap.set(e, groupSpec);
        targetEdgeMap.set(e, groupSpec);
      } else {
        GroupSpec groupSpec = new GroupSpec((short) 1, (short) 2,
                (short) 2, false, (short) 1);
        sourceEdgeMap.set(e, groupSpec);
        targetEdgeMap.set(e, groupSpec);
      }
    }

    // Runs after the defaults, so edges that share an endpoint group overwrite their default spec
    // on that side.
    assignEndpointGroups(graph, sourceEndpointGroups, true, directedEdges, sourceEdgeMap);
    assignEndpointGroups(graph, targetEndpointGroups, false, directedEdges, targetEdgeMap);
  }

  private boolean isTargetSideDominant(final LayoutGraph graph) {
    DataMap sourceGroups;
    DataMap targetGroups;
    int sourceEndpointGroupCount;
    int targetEndpointGroupCount;

    sourceGroups = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    targetGroups = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);

    // With no source groups the target side counts as dominant; with source groups but no target
    // groups it does not.
    if (sourceGroups == null) {
      return true;
    }

    if (targetGroups == null) {
      return false;
    }

    targetEndpointGroupCount = 0;
    sourceEndpointGroupCount = 0;

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();

      if (sourceGroups.get(e) != null) {
        sourceEndpointGroupCount++;
      }

      if (targetGroups.get(e) != null) {
        targetEndpointGroupCount++;
      }
    }

    // Counts edges with a non-null group id on each side, and ties favour the target: 3 source ids
    // against 2 target ids returns false and causes the reversal.
    return targetEndpointGroupCount >= sourceEndpointGroupCount;
  }

  private void assignEndpointGroups(final Graph aGraph, final DataMap endpoints,
          final boolean isSource, final DataMap directedEdges, final EdgeMap groups) {
    // Without a group map for this side, the defaults from assignEdgeStyles stay in place.
    if (endpoints == null) {
      return;
    }

    final Map<EndpointKey, EdgeList> map = new HashMap<EndpointKey, EdgeList>();

    for (EdgeCursor ec = aGraph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();

      if (endpoints != null && endpoints.get(e) != null) {
        // Edges fall in the same bucket only when both the group id and the node at this end
        // match, so equal ids at different nodes stay apart.
        final EndpointKey key = new EndpointKey(endpoints.get(e), isSource ? e.source() : e
                .target());
        final EdgeList group = map.get(key);

        if (group == null) {
          map.put(key, new EdgeList(e));
        } else {
          group.add(e);
        }
      }
    }

    final Iterator it = map.values().iterator();
    while (it.hasNext()) {
      final EdgeList el = (EdgeList) it.next();
      // Single-edge buckets keep their default spec; only groups of two or more get a shared one.
      if (el.size() > 1) {
        boolean hasArrow = false;

        for (EdgeCursor ec = el.cursor(); ec.ok(); ec.next()) {
          // One directed edge is enough: if e1 and e2 share a bucket and only e2 is directed, both
          // get the arrow form of the spec.
          if (directedEdges != null && directedEdges.getBool(ec.edge())) {
            hasArrow = true;

            break;
          }
        }

        // One GroupSpec instance is shared by the whole bucket, which lets the routing passes
        // replace the spec for all its edges at once.
        final GroupSpec groupSpec = new GroupSpec(hasArrow ? (short) 1
                : (short) 0, (short) 1, hasArrow ? (short) 2
                : (short) 1, !isSource, (short) 1);

        for (EdgeCursor ec = el.cursor(); ec.ok(); ec.next()) {
          groups.set(ec.edge(), groupSpec);
        }
      }
    }
  }

  /**
   * Tests if this layouter can layout the given graph in its current state.
   * This implementation always returns <code>true</code>.
   * @param graph The graph to be layouted.
   * @return always <code>true</code>.
   */
  protected boolean canLayoutCore(final LayoutGraph graph) {
    return true;
  }
}
