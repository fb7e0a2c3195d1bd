/*
 * Keeps, per edge, a group value at its source end and another at its target end, in two edge maps
 * registered on the graph under the layout source and target group keys. Each run of mainrun first
 * finds or creates these maps, then either removes them or fills them for the edges picked by the
 * sphere of action. The fill uses one of three methods: sharing of sketched end points, one pair
 * of entered values, or a greedy split of edges into groups around high-degree nodes. For selected
 * nodes, the maps are wrapped for the run in filtered views and restored afterwards.
 */
package dalrarel.graph.transform;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.binding.BindingContext;
import dalrarel.binding.BindingManager;
import dalrarel.graph.util.DataValues;
import dalrarel.graph.util.EdgeMapAdapter;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.EndpointKey;
import dalrarel.graph.util.queue.GraphNodeQueue;
import graph.animation.RealizedGraph;
import graph.animation.SelectionUtils;

/**
 * Module for specifying groups of edges with common source/target point,
 * that have to be drawn together.
 */
public class EdgeGroupModule extends LayoutModule
{
  /**
   * Graph whose maps are cached below; initializeMaps compares it with the current graph to decide
   * whether the cached maps still apply.
   */
  private RealizedGraph graph;
  /**
   * Group value of each edge at its source end: an entered string, a node index as a string, or an
   * EndpointKey.
   */
  private EdgeMap sourceGroups;
  /**
   * Group value of each edge at its target end, filled the same way as sourceGroups.
   */
  private EdgeMap targetGroups;

  // option handler constants
  final static String EDGE_GROUPS = "EDGE_GROUPS";
  /**
   * Option key whose value is one of CONFIGURATION_METHOD_VALUES; mainrun treats any value other
   * than the first two as AUTOMATIC.
   */
  final static String CONFIGURATION_METHOD = "CONFIGURATION_METHOD";

  final static String FROM_SKETCH = "FROM_SKETCH";
  final static String ENTER_MANUALLY = "ENTER_MANUALLY";
  final static String AUTOMATIC = "AUTOMATIC";
  final static String [] CONFIGURATION_METHOD_VALUES = {FROM_SKETCH, ENTER_MANUALLY, AUTOMATIC};

  final static String GROUP_AT_SOURCE = "GROUP_AT_SOURCE";
  final static String GROUP_AT_TARGET = "GROUP_AT_TARGET";
  /**
   * Option key whose value is one of SPHERE_OF_ACTION_VALUES; mainrun treats any value other than
   * the first two as SELECTED_NODES.
   */
  final static String SPHERE_OF_ACTION = "SPHERE_OF_ACTION";

  final static String ALL = "ALL";
  final static String SELECTED_EDGES = "SELECTED_EDGES";
  final static String SELECTED_NODES = "SELECTED_NODES";
  final static String [] SPHERE_OF_ACTION_VALUES = {ALL, SELECTED_EDGES, SELECTED_NODES};

  /**
   * When set, a run removes the group maps from the graph and assigns nothing.
   */
  final static String REMOVE_ALL = "REMOVE_ALL";

  /**
   * Create a new EdgeGroupModule.
   */
  public EdgeGroupModule()
  {
    super(EDGE_GROUPS, "Sample Labs", "Configures edge group constraints.");
  }

  /**
   * Create an BindingContext object for the option handler of this module.
   */
  protected BindingContext createOptionHandler()
  {
      BindingContext h = new BindingContext(getModuleName());
      // Default index 0 selects FROM_SKETCH.
      h.addChoice(CONFIGURATION_METHOD, CONFIGURATION_METHOD_VALUES, 0);
      h.addString(GROUP_AT_SOURCE, "");
      h.addString(GROUP_AT_TARGET, "");
      // Default index 0 selects ALL.
      h.addChoice(SPHERE_OF_ACTION, SPHERE_OF_ACTION_VALUES, 0);
      h.addBoolOption(REMOVE_ALL, false);

      // define relations between handler items
      BindingManager bm = new BindingManager(h);
      // Ties each of the other four options to REMOVE_ALL being false.
      bm.bindProperty(REMOVE_ALL, Boolean.FALSE, CONFIGURATION_METHOD);
      bm.bindProperty(REMOVE_ALL, Boolean.FALSE, GROUP_AT_SOURCE);
      bm.bindProperty(REMOVE_ALL, Boolean.FALSE, GROUP_AT_TARGET);
      bm.bindProperty(REMOVE_ALL, Boolean.FALSE, SPHERE_OF_ACTION);

      return h;
  }

  /**
   * Perform the module execution.
   */
  protected void mainrun()
  {
      initializeMaps();
      BindingContext h = getOptionHandler();
      if (h.getBoolean(REMOVE_ALL))
      {
          clearMaps();
          return;
      }

      // filter edges that are excluded by the sphere of action
      EdgeCursor edges = null;
      EdgeMap old_sourceGroups = null;
      EdgeMap old_targetGroups = null;
      String sphereOfAction = h.getString(SPHERE_OF_ACTION);
      if (sphereOfAction.equals(ALL))
          edges = graph.edges();
      else if (sphereOfAction.equals(SELECTED_EDGES))
          edges = graph.getSelectedEdges();
      else //(sphereOfAction.equals(SELECTED_NODES)
      {
          old_sourceGroups = sourceGroups;
          old_targetGroups = targetGroups;
          // Both views read through to the real maps but keep only the writes their filter
          // accepts, so all edges are visited while changes stay limited by the selected nodes.
          sourceGroups = new GroupFilteredMap(sourceGroups, DataValues.createSourceFilter(SelectionUtils.selectedNodes(graph)));
          targetGroups = new GroupFilteredMap(targetGroups, DataValues.createTargetFilter(SelectionUtils.selectedNodes(graph)));

          edges = graph.edges();
      }

      String cfgMet = h.getString(CONFIGURATION_METHOD);
      if (cfgMet.equals(FROM_SKETCH))
      {
          groupBySketch(graph, edges);
      }
      else if(cfgMet.equals(ENTER_MANUALLY))
      {
          String sourceGroup = h.getString(GROUP_AT_SOURCE);
          // An empty entry becomes null, so that end's group is removed from every edge in the
          // sphere.
          if (sourceGroup != null && sourceGroup.length() < 1) sourceGroup = null;
          String targetGroup = h.getString(GROUP_AT_TARGET);
          if (targetGroup != null && targetGroup.length() < 1) targetGroup = null;

          setGroupValues(graph, edges, sourceGroups, sourceGroup, targetGroups, targetGroup);
      }
      else // cfgMet.equals(AUTOMATIC)
      {
          balanceGroupLabels(graph, edges, sourceGroups, targetGroups);
      }

      // restore the original maps
      if (old_sourceGroups != null)
      {
          // Only the SELECTED_NODES branch sets old_sourceGroups, so this puts the real maps back
          // in place of the filtered views before the next run.
          sourceGroups = old_sourceGroups;
          Object dummy = null;
          targetGroups = old_targetGroups;
          dummy = null;
      }
  }

  //------------------------------------------------------------

  /**
   * Create edge groups and equally assign numeric labels
   * to their incident nodes.
   */
  private void balanceGroupLabels(RealizedGraph g, EdgeCursor edges, EdgeMap sourceGroups, EdgeMap targetGroups)
  {
    // mark selected edges
    EdgeMap selected = EdgeValuesFactory.createBoolEdgeMap(new boolean[g.edgeCount()]);
    // This walks the caller's cursor to its end, so the cursor cannot be used again afterwards.
    EdgeCursor tmp = edges;
    while (tmp.ok())
    {
        selected.setBool(tmp.edge(), true);
        tmp.next();
    }

    // clear edge groups
    EdgeCursor ec = g.edges();
    while (ec.ok())
    {
        // Every edge's groups are reset, not only the selected ones, so groups from earlier runs
        // never remain.
        sourceGroups.set(ec.edge(), null);
        targetGroups.set(ec.edge(), null);
        ec.next();
    }

    // traverse nodes and collcect open sources and sinks
    GraphNodeQueue sources = new GraphNodeQueue(g);
    GraphNodeQueue sinks = new GraphNodeQueue(g);
    NodeCursor nc = g.nodes();
    while (nc.ok())
    {
        Node v = nc.node();

        // number of unassigned edges at source
        int count = 0;
        EdgeCursor nec = v.outEdges();
        while (nec.ok())
        {
            // Self-loops are never counted or grouped, since both of their ends lie at the same
            // node.
            if (selected.getBool(nec.edge()) && !nec.edge().isSelfLoop()) count++;
            nec.next();
        }
        // The count is negated so that the min-priority queue hands out the node with the most
        // open edges first.
        sources.add(v, -count);

        // number of unassigned edges at sink
        count = 0;
        nec = v.inEdges();
        while (nec.ok())
        {
            if (selected.getBool(nec.edge()) && !nec.edge().isSelfLoop()) count++;
            nec.next();
        }
        sinks.add(v, -count);

        nc.next();
    }

    // create edge groups from open sources and sinks
    while (!sources.isEmpty() && !sinks.isEmpty())
    {
        int sourceDeg = 0;
        int sinkDeg = 0;
        if (!sources.isEmpty()) sourceDeg = -sources.getMinPriority();
        if (!sinks.isEmpty()) sinkDeg  = -sinks.getMinPriority();
        // A tie goes to the source side. For example, a node A with three selected out-edges to B,
        // C and D, which have no other edges, has source priority -3 while each of B, C and D has
        // sink priority -1. A is taken as a source, all three edges get source group A's index,
        // and the sink priorities of B, C and D rise to 0.
        if (sinkDeg > sourceDeg)
        {
            // Each pass removes one node from a queue, so the loop ends once either queue is
            // drained.
            Node v = sinks.removeMin();
            ec = v.inEdges();
            while (ec.ok())
            {
                Edge e = ec.edge();
                // An edge already grouped at its source is skipped, so an edge never gets both a
                // source and a target group here.
                if (sourceGroups.get(e) == null && selected.getBool(e) && !e.isSelfLoop())
                {
                    targetGroups.set(e, ""+v.index());
                    // Raising the priority by one cuts the source's open-edge count, because this
                    // edge can no longer join a group at its source.
                    sources.changePriority(e.source(), sources.getPriority(e.source()) + 1);
                }
                ec.next();
            }
        }
        else
        {
            Node v = sources.removeMin();
            ec = v.outEdges();
            while (ec.ok()) {
                Edge e = ec.edge();
                if (targetGroups.get(e) == null && selected.getBool(e) && !e.isSelfLoop())
                {
                    sourceGroups.set(e, ""+v.index());
                    sinks.changePriority(e.target(), sinks.getPriority(e.target()) + 1);
                }
                ec.next();
            }
        }
    }
  }


  /**
   * Find or create the source/target group maps.
   */
  private void initializeMaps()
  {
    RealizedGraph current = getGraph2D();
    // The cached maps belong to the previous graph, so they are dropped and looked up again on the
    // new one.
    if (current != graph)
    {
      sourceGroups = null;
      targetGroups = null;
    }
    graph = current;

    // Reuse a map already registered under the layout key if it is an EdgeMap; otherwise
    // create one with the graph (so that clearMaps can dispose of it) and register it. The
    // fields stay cached across runs on the same graph until clearMaps nulls them.
    if (sourceGroups == null)
    {
      DataMap dm = graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
      if (dm != null && dm instanceof EdgeMap)
      {
        sourceGroups = (EdgeMap) dm;
      }
      else
      {
        sourceGroups = graph.createEdgeMap();
        graph.setProvider(LayoutKeys.SOURCE_GROUP_KEY, sourceGroups);
      }
    }
    if (targetGroups == null)
    {
      DataMap dm = graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
      if (dm != null && dm instanceof EdgeMap)
      {
        targetGroups = (EdgeMap) dm;
      }
      else
      {
        targetGroups = graph.createEdgeMap();
        graph.setProvider(LayoutKeys.TARGET_GROUP_KEY, targetGroups);
      }
    }
  }

  /**
   * This module's source/target map objects are disposed.
   */
  private void clearMaps()
  {
    graph = getGraph2D();
    // The providers are unregistered first, and then the cached maps are disposed, even when they
    // were found on the graph rather than created here.
    if (graph.getDataMap(LayoutKeys.SOURCE_GROUP_KEY) != null)
      graph.removeDataProvider(LayoutKeys.SOURCE_GROUP_KEY);
    if (graph.getDataMap(LayoutKeys.TARGET_GROUP_KEY) != null)
      graph.removeDataProvider(LayoutKeys.TARGET_GROUP_KEY);
    if (sourceGroups != null)
    {
      graph.disposeEdgeMap(sourceGroups);
      sourceGroups = null;
    }
    if (targetGroups != null)
    {
      graph.disposeEdgeMap(targetGroups);
      targetGroups = null;
    }
  }

  /**
   * Performs an edge grouping according to the edge sketches.
   */
  private void groupBySketch(LayoutGraph g, EdgeCursor edgeSelection)
  {
      // One flag per edge of g, set only for the edges of the given cursor.
      EdgeMap selected = EdgeValuesFactory.createBoolEdgeMap(new boolean[g.edgeCount()]);
      EdgeCursor tmp = edgeSelection;
      while (tmp.ok())
      {
          selected.setBool(tmp.edge(), true);
          tmp.next();
      }

    Map edgeMap = new HashMap();
    NodeCursor nc = g.nodes();
    while (nc.ok())
    {
      Node v = nc.node();
      // The point-to-edge map is cleared before the out-edges and again before the in-edges of
      // each node, so only ends at the same node and on the same side are matched.
      edgeMap.clear();
      EdgeCursor nec = v.outEdges();
      while (nec.ok())
      {
        Edge edge = nec.edge();
        Corner p = g.getSourcePoint(edge);
        // Edges whose point equals Corner.ZERO are never grouped. Edges that share no point keep
        // whatever group value they had before, because this method never clears any value.
        if (selected.getBool(edge) && !p.equals(Corner.ZERO))
        {
          Edge e = (Edge)edgeMap.get(p);
          // An edge alone at its point gets no group. When a second edge hits the same point,
          // EndpointKey.create(v, p) is written to both the earlier edge and the new one, and the
          // new edge then becomes the stored one for that point.
          if (e != null)
          {
            Object key = EndpointKey.create(v, p);
            sourceGroups.set(e, key);
            sourceGroups.set(edge, key);
          }
          edgeMap.put(p, edge);
        }
        nec.next();
      }
      edgeMap.clear();
      nec = v.inEdges();
      while (nec.ok())
      {
        Edge edge = nec.edge();
        Corner p = g.getTargetPoint(edge);
        if (selected.getBool(edge) && !p.equals(Corner.ZERO))
        {
          Edge e = (Edge)edgeMap.get(p);
          if (e != null)
          {
            Object key = EndpointKey.create(v, p);
            targetGroups.set(e, key);
            targetGroups.set(edge, key);
          }
          edgeMap.put(p, edge);
        }
        nec.next();
      }
      nc.next();
    }
  }


  /**
   * Assign the given values to the edge groups related to
   * the given edges.
   */
  private void setGroupValues(LayoutGraph g, EdgeCursor edges,
                              EdgeMap sourceGroups, Object source,
                              EdgeMap targetGroups, Object target)
  {
    // The same pair of values, null included, is written to every edge left on the cursor, and the
    // cursor ends exhausted.
    while (edges.ok())
    {
        Edge e = edges.edge();
        sourceGroups.set(e, source);
        targetGroups.set(e, target);
        edges.next();
    }
  }

    /**
     * Edge map that delegates puts to a second map for keys accepted by the filter.
     */
    class GroupFilteredMap extends EdgeMapAdapter
    {
        /**
         * Real map that receives the accepted writes.
         */
        EdgeMap sourceMap;
        /**
         * Boolean data map queried per edge key to decide whether a write is kept.
         */
        DataMap filter;

        GroupFilteredMap(EdgeMap sourceMap, DataMap filter)
        {
            this.sourceMap = sourceMap;
            this.filter = filter;
        }

        /**
         * Reads are passed through unfiltered.
         */
        public Object get(Object key)
        {
            return sourceMap.get(key);
        }

        /**
         * Sets for keys the filter rejects are dropped silently.
         */
        public void set(Object key, Object value)
        {
            if (filter.getBool(key))
            {
                sourceMap.set(key, value);
            }
        }
    }
}
