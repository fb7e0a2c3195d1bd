package app.layout.cost;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.util.Stopwatch;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.Logger;
import dalrarel.graphalgo.BccComputer;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.hull.PathInfo;
import dalrarel.hull.Points;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LabelScorer;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.ModelResult;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.PayloadCarrier;
import dalrarel.layout.cost.AbstractLabelLayouter;
import dalrarel.layout.cost.LabelGeometry;

/*
 * Base class for placement algorithms that resolve conflicts among
 * placements with the help of a conflict graph.
 */
public abstract class ConflictLayouterBase extends AbstractLabelLayouter
{

  /**
   * Modes 0 to 3 index the rows of PHASE_WEIGHTS. PHASE_FIXED has no row, so every weight lookup
   * must stay behind a mode != PHASE_FIXED check, or it throws ArrayIndexOutOfBoundsException.
   */
  public static final byte PHASE_SIMPLE = 0;
  public static final byte PHASE_BALANCED = 1;
  public static final byte PHASE_DENSE = 2;
  public static final byte PHASE_SPARSE = 3;
  public static final byte PHASE_FIXED = 4;

  EdgeMap edgeCosts;  // EdgeDouble, edge costs

  // the weights of the cost model for each mode
  private static final double[][] PHASE_WEIGHTS = {{5.0, 1.0, 1.0, 8.0, 3.0, 5.0, 2.0, 0},
                                                   {5.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 0},
                                                   {1.0, 1.0, 1.0,8.0, 3.0, 1.0, 1.0, 0},
                                                   {1.0, 5.0, 1.0, 1.0, 1.0, 1.0, 0, 0}};

  private static final byte STEP_INIT = 0;
  private static final byte STEP_SETUP = 1;
  private static final byte STEP_SCAN = 2;
  private static final byte STEP_SPLIT = 3;
  private static final byte STEP_MERGE = 4;
  private static final byte STEP_ORDER = 5;
  private static final byte STEP_REFINE = 6;
  private static final byte STEP_FINISH = 7;

  private byte mode = PHASE_SIMPLE;  // layout mode
  private boolean sequential = true;  // process each connected component separately?

  protected LayoutGraph layoutGraph;
  // the conflict graph, each node stands for one placement
  protected Graph graph;
  protected NodeMap nodeInfos;    // NodeObject, node infos for graph (back link to node info)
  protected Map nodeMap;    // maps ModelResult to Node in the conflict graph

  // map that assigns to each node in the graph the index of the group it belongs to
  protected NodeMap groupIndex;   // NodeInt, node => group

  public byte getMode()
  {
    return mode;
  }
  /**
   * The mode also decides per-component processing: only PHASE_FIXED works on the whole conflict
   * graph at once.
   */
  public void setMode(byte mode)
  {
    this.mode = mode;
    if (mode == PHASE_FIXED) 
      sequential = false;
    else 
      sequential = true;
  }


  /**
   * Places the given tasks, either for each connected component of the
   * conflict graph separately or for the whole conflict graph at once.
   */
  protected void runLayout(LayoutGraph layoutGraph, PlacementTask[] tasks)
  {
    // Must be set before the cost context is created, because createCostContext and
    // addConflictEdges read this field.
    this.layoutGraph = layoutGraph;
    nodeMap = new HashMap();
    // The caller's context is restored in the finally block, so the temporary cost model never
    // outlives this call, even when an exception is thrown.
    LabelScorer ctx = getScorer();

    try{
      // create a cost model for this algorithm
      if(mode != PHASE_FIXED)
        setScorer(createCostContext(tasks));
  
      // build the conflict graph
      initGroups(tasks);
      if(sequential)
      {
        // split conflict graph into sub-graphs and layout these individually
        NodeGroup[] subgraphs = splitComponents(tasks);
        for(int i=0; i<subgraphs.length; i++)
        {
          // Hides everything outside this component, so selectNodes sees only this component's
          // nodes and conflict edges.
          subgraphs[i].detach();
          // Must run before commitMoves. Group ids are renumbered to positions in this component's
          // own task array, which is the array that commitMoves indexes with groupIndex.
          subgraphs[i].assignGroups();
          PlacementTask[] layouts = subgraphs[i].getLayouts();
          commitMoves(layouts, selectNodes(layouts));
        }
      }
      else // select placements on the entire conflict graph
       commitMoves(tasks, selectNodes(tasks));
  
      // Only a successful run clears the graph and the layoutGraph field. An exception leaves both
      // as they were.
      graph.clear();
      this.layoutGraph = null;
    }
    finally
    {
      setScorer(ctx);
    }
  }

  protected void configureGridRouter(LayoutGraph layoutGraph, int addedSize)
  {
    // set up router to route edges in the original graph
    GridEdgeRouter router = new GridEdgeRouter();
    // Grid size grows with the total size. Example: 800 nodes + 300 edges + 0 added = 1100, which
    // gives a grid of 10. Above 5000 the grid is 20; at 1000 or less it is 5.
    int agg = layoutGraph.nodeCount()+layoutGraph.edgeCount()+addedSize;
    if(agg > 5000)
      router.setGridSize(20.0);
    else if(agg > 1000)
      router.setGridSize(10.0);
    else 
      router.setGridSize(5.0);
    
    router.setSearchRadius(35.0);
    router.setPortSpacing(5.0);
    router.setOnlyConnected(true);
    router.setCompactRouting(true);
    // Fixed nodes are avoided only in simple and fixed mode.
    router.setAvoidFixedNodes(mode==PHASE_SIMPLE || mode == PHASE_FIXED);
    router.routeAllEdges(layoutGraph);
  }


  /**
   * Initialize graph structure to hold all node placements. In
   * addition, initialize the hash maps to map node placements to graph nodes.
   * The argument contains node placements, grouped by task.
   */
  void initGroups(PlacementTask[] layouts)
  {
    graph = new Graph();

    edgeCosts = graph.createEdgeMap();
    nodeInfos = graph.createNodeMap();

    groupIndex = graph.createNodeMap();

    // register all node placements
    registerNodes(layouts);

    // create edges in the conflict graph
    createConflictEdges();
  }


  /**
   * Method by which the subclasses implement the algorithm. This method is
   * called to select the next set of node placements
   */
  abstract NodeQueue selectNodes(PlacementTask[] layouts);


  /**
   * Commits each selected placement and marks its task. Every task left unmarked has no committed
   * placement and is restored.
   */
  void commitMoves(PlacementTask[] layouts, NodeQueue selection)
  {
    // accept selected nodes
    NodeCursor nodeCursor = selection.nodes();
    while(nodeCursor.ok())
    {
      // groupIndex must hold positions in this layouts array, not in the full task array.
      PlacementTask layout = layouts[groupIndex.getInt(nodeCursor.node())];

      // commit the selected placement
      ModelResult nodeInfo = (ModelResult)nodeInfos.get(nodeCursor.node());
      nodeInfo.commit();
      layout.setSkipped((true));
      nodeCursor.next();
    }

    // restore all tasks without a selected placement
    for(int i=0; i<layouts.length; i++)
    {
      if(!layouts[i].isSkipped())
        layouts[i].restore();
    }
  }


  /**
   * Add all node placements to our conflict graph. Each node placement maps to a
   * node in the graph.
   */
  void registerNodes(PlacementTask[] layouts)
  {
    // A node's group index is the position of its task in layouts. A task with a null result adds
    // no nodes.
    for(int i=0; i<layouts.length; i++)
    {
      Chain result = layouts[i].getResult();
      if(result != null)
      {
        Cursor2 resultCursor = result.cursor();
        while(resultCursor.ok())
        {
          // create Nodes and map them to the ModelResults
          ModelResult placement = (ModelResult) resultCursor.current();
          Node node = graph.createNode();
          nodeInfos.set(node, placement);
          nodeMap.put(placement, node);
          groupIndex.setInt(node, i);

          resultCursor.next();
        }
      }
    }
  }


  /**
   * Create edges among nodes in the conflict graph.
   * Edges are the only interesting part of the graph, they specify what
   * nodes have to be checked against each other with respect to their shape.
   */
  protected void createConflictEdges()
  {
    Stopwatch stopWatch = new Stopwatch();
    Logger.debug(this, "create edges in conflict graph");

    addConflictEdges(layoutGraph);
    Logger.debug(this, "Time: " + stopWatch );
  }

  /**
   * Compute the initial slack of all nodes in the graph, that is the score
   * of each node's placement minus the placement's slack.
   */
  protected NodeMap computeSlack()
  {
    // Per conflict node: the score of its placement minus the placement's slack.
    NodeMap slack = graph.createNodeMap();
    NodeCursor nodeCursor = graph.nodes();
    while(nodeCursor.ok())
    {
      Node node = nodeCursor.node();
      ModelResult placement = (ModelResult)nodeInfos.get(node);
      double nodeScore = labelScore(placement);
      double info = nodeScore - placement.getSlack();
      slack.setDouble(node, info);
      nodeCursor.next();
    }
    return slack;
  }

  /*
   * Discover and insert all edges in the conflict graph.
   * The nodes and edge segments of the layout graph and all placements
   * are collected and all overlapping pairs among them are processed.
   */
  private void addConflictEdges(LayoutGraph layoutGraph)
  {

    // create a chain collecting all the edge segments and nodes
    Chain ports = new Chain();
    NodeCursor nodeCursor = layoutGraph.nodes();
    while(nodeCursor.ok())
    {
      // add the node of the layout graph
      Node node = nodeCursor.node();
      ports.add(new ConflictEntry(node, layoutGraph.getFrame(node), ConflictEntry.TYPE_NODE));
      nodeCursor.next();
    }

    EdgeCursor edgeCursor = layoutGraph.edges();

    while(edgeCursor.ok())
    {
      Edge edge = edgeCursor.edge();
      // add the segments between consecutive path corners
      Cursor2 corners = layoutGraph.getPathVector(edge).points();
      // The first corner is read without checking ok(), so every path needs at least one corner. A
      // path with n corners yields n - 1 segments; for example, 4 corners give 3 segments.
      Corner previous = (Corner) corners.current();
      corners.next();
      while(corners.ok())
      {
        Corner corner = (Corner) corners.current();
        ports.add(new ConflictEntry(edge, new LineSegment(previous, corner), ConflictEntry.TYPE_EDGE));
        previous = corner;
        corners.next();
      }
      edgeCursor.next(); // get next handle
    }

    // add all node placements
    nodeCursor = graph.nodes();
    while(nodeCursor.ok())
    {
      ModelResult placement = (ModelResult)nodeInfos.get(nodeCursor.node());

      // the owner of the placement is an edge, a node or nothing
      PayloadCarrier carrier = placement.getOwner();
      // The target is the layout-graph edge or node that owns the placement, or null. A null
      // target charges no node or segment cost in handlePair.
      if(carrier instanceof EdgeLabelLayout)
      {
        Edge edge = layoutGraph.getLabelEdge((EdgeLabelLayout)carrier);
        ports.add(
           new ConflictEntry(edge, placement, ConflictEntry.TYPE_CONFLICT));
      }
      else if(carrier instanceof NodeLabelLayout)
      {
        Node node = layoutGraph.getLabelOwner((NodeLabelLayout)carrier);
        ports.add(
           new ConflictEntry(node, placement, ConflictEntry.TYPE_CONFLICT));
      }
      else
      {
        ports.add(
           new ConflictEntry(null, placement, ConflictEntry.TYPE_CONFLICT));
      }
      nodeCursor.next();
    }

    // process all overlapping pairs
    Points.resolve(ports, new ConflictPairListener());
  }

  // return the weight of conflict edges for the current mode
  double getEdgeWeight()
  {
    // Valid only in modes 0 to 3; PHASE_FIXED has no row in the table.
    return PHASE_WEIGHTS[mode][2];
  }

  /**
   * Create and initialize a context for computing node placement costs. The
   * environment for computing the correctness of a node placement contains
   * costs for conflicts relative to other node placements as well as conflicts
   * relative to routed edges.
   */
  LabelScorer createCostContext(PlacementTask[] layouts)
  {
    // Columns of PHASE_WEIGHTS: 0 spacing, 1 ratio, 2 conflict edge weight (read only by
    // getEdgeWeight), 3 edge, 4 bend, 5 overlap, 6 area, 7 penalty. The penalty is 0 in every
    // mode. Reads the layoutGraph field, so runLayout must set that field first. The current
    // context becomes the parent of the new model.
    NodeCostModel costModel = new NodeCostModel(layouts, layoutGraph);
      
    costModel.setSpacingWeight(PHASE_WEIGHTS[mode][0]);
    costModel.setRatioWeight(PHASE_WEIGHTS[mode][1]);
    costModel.setBendWeight(PHASE_WEIGHTS[mode][4]);
    costModel.setEdgeWeight(PHASE_WEIGHTS[mode][3]); 
    costModel.setOverlapWeight(PHASE_WEIGHTS[mode][5]); 
    costModel.setAreaWeight(PHASE_WEIGHTS[mode][6]);
    costModel.setParent(getScorer());
    costModel.setPenalty(PHASE_WEIGHTS[mode][7]);
    return costModel;
  }

  /**
   * Stores the distance between the supplied placements as the cost of the
   * given conflict edge.
   */
  protected void accumulateCost(ModelResult info1, ModelResult info2, Edge cedge)
  {
    // Fixed mode leaves the edge cost unset, because annealing there counts conflicts instead of
    // weighing distances.
    if (mode != PHASE_FIXED) {
      double cost = LabelGeometry.overlapArea(info1.getBounds(), info2.getBounds());
      edgeCosts.setDouble(cedge, cost);
    }
  }

  /**
   * Adds the cost of a placement overlapping a node of the layout graph
   * to the cost model.
   */
  protected void accumulateNodeCost(ModelResult in, Node cefCenter, EdgeInfo dist)
  {
    // In fixed mode runLayout installs no NodeCostModel, so this guard keeps the cast from being
    // reached.
    if (mode != PHASE_FIXED) {
       ((NodeCostModel)getScorer()).addLeftLoad(in, cefCenter, dist);
    }
  }

  protected void accumulateEdgeCost(ModelResult in, Edge cefCenter, LineSegment dist)
  {
    // Same guard as for node costs: the context is a NodeCostModel only outside fixed mode.
    if (mode != PHASE_FIXED) {
       ((NodeCostModel)getScorer()).addRightLoad(in, cefCenter, dist);
    }
  }

  /**
   * Split the current graph into connected components.
   *
   * Each connected component in the conflict graph is represented by a group
   * of node placements.
   */
  private NodeGroup[] splitComponents(PlacementTask[] layouts)
  {
    // split graph into connected components
    NodeMap nodePlaceholders = graph.createNodeMap();
    // One placeholder per task is linked to all of that task's placements. This puts every
    // candidate of a task into the same component, even when those candidates share no conflict
    // edge.
    Node[] placeholders = new Node[layouts.length];
    for(int i=0; i<layouts.length; i++)
    { // create a special node for each layout group
      placeholders[i] = graph.createNode();
      nodePlaceholders.setBool(placeholders[i], true);
    }

    // connect each node to the placeholder of its group
    NodeCursor nodeCursor = graph.nodes();
    while(nodeCursor.ok())
    {
      Node node = nodeCursor.node();
      if(!nodePlaceholders.getBool(node))
      {
        // group location => place holder
        int group = groupIndex.getInt(node);
        graph.createEdge(placeholders[group], node);
      }
      nodeCursor.next();
    }
    // Sized by the node count including the placeholders.
    NodeMap comps = EdgeValuesFactory.createIntNodeMap(new int[graph.nodeCount()]);
    int numComps = BccComputer.computeComponents(graph, comps);

    // split graph into sub-graphs
    NodeGroup[] subgraphs = new NodeGroup[numComps];
    for(int i=0; i<numComps; i++)
      subgraphs[i] = new NodeGroup();

    // contains the component of a placement group

    int[] layoutComp = new int[layouts.length];

    nodeCursor = graph.nodes();
    while(nodeCursor.ok())
    {
      Node node = nodeCursor.node();
      if(!nodePlaceholders.getBool(node))
      {
        int comp = comps.getInt(node);
        // All placements of a task share a component through its placeholder, so the overwrites
        // agree. A task without placements keeps 0 here and is added to component 0, while its
        // lone placeholder forms a component with no nodes.
        layoutComp[groupIndex.getInt(node)] = comp;

        // add node to subgraph
        subgraphs[comp].addNode(node);

        // add outgoing edges within the component to subgraph
        EdgeCursor edgeCursor = node.outEdges();
        // Each conflict edge has one source, so it is added once. Placeholder edges are out-edges
        // of placeholders, which are skipped, so they are never added.
        while(edgeCursor.ok())
        {
          Edge edge = edgeCursor.edge();
          Node target = edge.target();
          int comp2 = comps.getInt(target);
          if(comp2 == comp)
            subgraphs[comp].addEdge(edge);
          edgeCursor.next();
        }
      }
      nodeCursor.next();
    }

    graph.disposeNodeMap(nodePlaceholders);

    // add layouts to subgraphs
    for(int i=0; i<layouts.length; i++)
    {
      PlacementTask layout = layouts[i];
      subgraphs[layoutComp[i]].addLayout(layout);
    }

    // remove the place holder nodes from the graph
    for(int i=0; i<placeholders.length; i++)
    {
      Node placeholder = placeholders[i];
      // Removing a placeholder also drops its linking edges, so only conflict edges remain.
      graph.removeNode(placeholder);
    }

    return subgraphs;
  }


  /**
   * Handles pairs of overlapping entries: overlapping placements are
   * connected in the conflict graph, placements overlapping nodes or edge
   * segments of the layout graph add costs to the cost model.
   */
  class ConflictPairListener implements Points.Handler
  {
    public void handle(Object element1, Object element2)
    { // examine overlapping elements
      // Only pairs with at least one placement matter. Pairs of two nodes, two segments, or a node
      // and a segment are ignored. When both entries are placements, entry1 is taken as the
      // placement.
      ConflictEntry entry1 = (ConflictEntry)element1;
      ConflictEntry entry2 = (ConflictEntry)element2;
      ConflictEntry entry;
      ConflictEntry other = null;

      if(entry1.getType() == ConflictEntry.TYPE_CONFLICT)
      {
        entry = entry1;
        other = entry2;
      }
      else if(entry2.getType() == ConflictEntry.TYPE_CONFLICT)
      {
        entry = entry2;
        other = entry1;
      }
      else // no placement involved
        entry = null;

      if(entry != null)
      {
        ModelResult info1 = (ModelResult)entry.getNodeInfo();
        // Node cost is charged only when the placement has an owner and the overlapped node is not
        // that owner.
        if (other.getType() == ConflictEntry.TYPE_NODE) {
          // placement overlaps a node that does not own it
          if ((entry.getTarget() != null) && (entry.getTarget() != other.getTarget()))
            accumulateNodeCost(info1, (Node)other.getTarget(), other.getBounds());

        } else if (other.getType() == ConflictEntry.TYPE_CONFLICT) {
          // two placements overlap: connect them in the conflict graph
          ModelResult info2 = (ModelResult)other.getNodeInfo();
          // Every placement was put into nodeMap by registerNodes. Placements of the same task are
          // joined as well; annealing skips such edges.
          Node node1 = (Node)nodeMap.get(info1);
          Node node2 = (Node)nodeMap.get(info2);
          Edge cedge = graph.createEdge(node1, node2);
          // store the cost on the new conflict edge
          accumulateCost(info1, info2, cedge);
        }
        else  {
          // placement overlaps a segment of an edge that does not own it
          if ((entry.getTarget() != null) && (entry.getTarget() != other.getTarget())) {
            // For segment entries, getInfo holds the LineSegment built in addConflictEdges.
            accumulateEdgeCost(info1, (Edge)other.getTarget(), (LineSegment)other.getInfo()); 
          }
        }
      }
    }
  }

  /**
   * One overlap candidate. A node or segment entry has no placement, so getNodeInfo returns null;
   * a placement entry takes its path info from the placement.
   */
  class ConflictEntry implements PathInfo
  {
    /**
     * entry for a node
     */
    static final byte TYPE_NODE = 0;

    /**
     * entry for an edge segment
     */
    static final byte TYPE_EDGE = 1;

    /**
     * entry for a placement that may conflict with other entries
     */
    static final byte TYPE_CONFLICT = 2;

    /**
     * the placement represented by this entry, if any
     */
    private ModelResult nodeInfo;


    // the object represented by this entry
    private Object target;
    private PathInfo info;

    // the type of the entry
    private byte type;

    public ConflictEntry(Object target, PathInfo info, byte type)
    {
      this.target = target;
      this.info = info;
      this.type = type;
      this.nodeInfo = null;
    }

    public ConflictEntry(Object target, ModelResult nodeInfo, byte type)
    {
      this.target = target;
      this.nodeInfo = nodeInfo;
      this.info = nodeInfo.getBounds();
      this.type = type;
    }

    public Object getTarget() { return target; }
    public PathInfo getInfo() { return info; }
    public byte getType() { return type; }

    public ModelResult getNodeInfo()
    {
      return nodeInfo;
    }

    public EdgeInfo getBounds()
    {
      return info.getBounds();
    }
  }

  /**
   * A node group represents a sub-graph of the conflict graph to be processed
   * independently of other sub-graphs. Each group contains a set of nodes and
   * edges from the conflict graph which share the same connected component.
   */
  class NodeGroup
  {
    /**
     * Nodes of the conflict graph
     */
    private NodeQueue nodes;

    /**
     * Edges of the conflict graph
     */
    private EdgeList edges;

    /**
     * Layouts of nodes in the layout graph
     */
    private Chain layouts;

    /**
     * Perform initialization
     */
    public NodeGroup()
    {
      nodes = new NodeQueue();
      edges = new EdgeList();
      layouts = new Chain();
    }

    /**
     * Add a node to the layout group
     */
    public void addNode(Node node)
    {
      nodes.add(node);
    }

    /**
     * Add an edge to the layout group
     */
    public void addEdge(Edge edge)
    {
      edges.add(edge);
    }

    /**
     * Add a node layout to the layout group
     */
    public void addLayout(PlacementTask layout)
    {
      layouts.add(layout);
    }

    public String toString()
    {
      PlacementTask[] tasks = getLayouts();
      StringBuffer buf = new StringBuffer();
      for(int i=0; i<tasks.length; i++)
      {
        buf.append(tasks[i].toString()+"\n");
      }
      return buf.toString();
    }

    /**
     * Return all layouts in an array of placement tasks
     */
    public PlacementTask[] getLayouts()
    {
      PlacementTask[] tasks = new PlacementTask[layouts.size()];
      int i = 0;
      Cursor2 cursor = layouts.cursor();
      while(cursor.ok())
      {
        tasks[i++] = (PlacementTask)cursor.current();
        cursor.next();
      }
      return tasks;
    }

    /**
     * Assign new group ids to all node layouts in this group
     */
    public void assignGroups()
    {
      // Ids run from 0 in the order tasks were added, which is the same order as getLayouts. Each
      // groupIndex value therefore indexes the array that getLayouts returns.
      int i = 0;
      Cursor2 cursor = layouts.cursor();
      while(cursor.ok()) // for all placement groups
      {
        PlacementTask layout = (PlacementTask)cursor.current();
        // get all node placements for this group
        Cursor2 resultCursor = layout.getResult().cursor();
        while(resultCursor.ok()) // for all node placements
        {
          ModelResult placement = (ModelResult)resultCursor.current();
          Node node = (Node)nodeMap.get(placement);
          groupIndex.setInt(node, i);

          resultCursor.next();
        }

        i += 1;
        cursor.next();
      }
    }

    /**
     * Reduces the conflict graph to the nodes and edges of this group.
     */
    public void detach()
    {
      // hide all nodes of the conflict graph
      NodeCursor nodeCursor = graph.nodes();
      // All nodes are hidden first, then only this group's nodes and edges are unhidden.
      while(nodeCursor.ok())
      {
        graph.removeNode(nodeCursor.node());
        nodeCursor.next();
      }

      // restore the nodes and edges of this group
      nodeCursor = nodes.nodes();
      while(nodeCursor.ok())
      {
        graph.addNode(nodeCursor.node());
        nodeCursor.next();
      }
      EdgeCursor edgeCursor = edges.edges();
      while(edgeCursor.ok())
      {
        graph.addEdge(edgeCursor.edge());
        edgeCursor.next();
      }

    }
  }


}
