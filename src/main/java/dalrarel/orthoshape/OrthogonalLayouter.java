/*
 * Routes the edges of a LayoutGraph orthogonally by building a four-stage pipeline (marker, shape
 * assigner, CoreStage, LayerStage) and running it on the graph. The setters only store options.
 * doLayout reads them, creates the temporary node and edge maps the stages share, and chooses
 * between a group branch (GroupLayerer with ClusterStage) and a planar branch (PlanarEmbedder with
 * OrthogonalEdgeShaper). A GroupManager is set up before the pipeline runs and is asked to
 * post-process and tear down afterwards, so the options in force when doLayout is called decide
 * that whole run.
 */
package dalrarel.orthoshape;

import dalrarel.core.layout.orthogonal.stage.ClusterStage;
import dalrarel.core.layout.orthogonal.stage.CoreStage;
import dalrarel.core.layout.orthogonal.stage.DefaultLayouter;
import dalrarel.core.layout.orthogonal.stage.LayerStage;
import dalrarel.core.layout.orthogonal.stage.Layouter;
import dalrarel.core.layout.orthogonal.pipeline.LayoutPipeline;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import app.planar.embedding.EdgeTypeMap;
import app.planar.embedding.PlanarEmbedder;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeCursor;
import dalrarel.graph.util.Logger;
import dalrarel.core.util.Stopwatch;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LabelLayoutKeys;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.orthogonal.GroupLayerer;
import dalrarel.layout.orthogonal.Marker;

/**
 * Lays out the edges of a <code>LayoutGraph</code> orthogonally by running a
 * pipeline of a marking stage, a shape assignment stage, a core stage and a
 * layer stage, optionally with edge groups.
 */
public class OrthogonalLayouter implements EdgeLayouter, LayoutConstants
{

  /**
   * Overwritten from the graph on every doLayout call, so values from an earlier graph are not
   * reused.
   */
  private DataMap targetGroupMap;
  private DataMap sourceGroupMap;
  
  private int nodeSpacing = 25;
  private boolean groupsEnabled;
  private boolean preserveOrder = false;
  private boolean reducesBends = true;
  private int iterationLimit = 50;
  protected short horizontalAlignment = 1;
  protected short verticalAlignment = 0;
  protected short routingStyle = 1;
  protected short portSide = 0;
  private short edgeStyle = 2;

  /**
   * Passed only to OrthogonalEdgeShaper, so replacing the router matters in the planar branch, not
   * when groups are enabled.
   */
  protected Layouter router = new DefaultLayouter();

  private boolean compactEdges = false;
  private boolean postProcess = true;
  private boolean forceOrthogonal = false;
  
  public OrthogonalLayouter()
  {
  }

  public int getNodeSpacing()
  {
    return nodeSpacing;
  }

  public void setNodeSpacing(int nodeSpacing)
  {
    this.nodeSpacing = nodeSpacing;
  }

  public boolean getGroupsEnabled()
  {
    return groupsEnabled;
  }

  public void setGroupsEnabled(boolean enabled)
  {
    groupsEnabled = enabled;
  }

  public void setHorizontalAlignment(short horizontalAlignment)
  {
    this.horizontalAlignment = horizontalAlignment;
  }

  public short getHorizontalAlignment()
  {
    return horizontalAlignment;
  }

  public short getVerticalAlignment()
  {
    return verticalAlignment;
  }

  public void setVerticalAlignment(short verticalAlignment)
  {
    this.verticalAlignment = verticalAlignment;
  }

  public short getRoutingStyle()
  {
    return routingStyle;
  }

  public void setRoutingStyle(short routingStyle)
  {
    this.routingStyle = routingStyle;
  }

  public void setPortSide(short side)
  {
    this.portSide = side;
  }

  public short getPortSide()
  {
    return portSide;
  }

  public void setEdgeStyle(short edgeStyle)
  {
    this.edgeStyle = edgeStyle;
  }

  public short getEdgeStyle()
  {
    return edgeStyle;
  }
  
  public boolean getReducesBends()
  {
    return reducesBends;
  }
  
  public void setReducesBends(boolean r)
  {
    reducesBends = r;
  }
  
  public int getIterationLimit()
  {
    return iterationLimit;
  }
  
  public void setIterationLimit(int i)
  {
    iterationLimit = i;
  }
  
  public Layouter getRouter()
  {
    return router;
  }
  
  public void setRouter(Layouter router)
  {
    this.router = router;
  }

  public void setCompactEdges(boolean b)
  {
    compactEdges = b;
  }

  public void setPostProcess(boolean b)
  {
    postProcess = b;
  }

  public void setForceOrthogonal(boolean b)
  {
    this.forceOrthogonal = b;
  }

  /**
   * Accepts every graph; no precondition is checked here.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    new Stopwatch();

    // Every node starts with the value 5. The map is published under CoreStage.CORE_STAGE_KEY
    // before any stage runs, so stages can find it through the graph.
    NodeMap shapeMap = graph.createNodeMap();
    graph.setProvider(CoreStage.CORE_STAGE_KEY, shapeMap);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      shapeMap.set(nc.node(), 5);
    
    // The manager is enabled with the same flag that picks the branch below. orderMap, handed to
    // it here, is reused by the embedder, the shaper and postProcess, so it lives until the end of
    // the method.
    GroupManager groupManager = new GroupManager();
    groupManager.setEnabled(groupsEnabled);

    sourceGroupMap = graph.getDataMap(GroupSpec.SOURCE_GROUP_KEY);
    targetGroupMap = graph.getDataMap(GroupSpec.TARGET_GROUP_KEY);
    NodeMap orderMap = graph.createNodeMap();
    
    groupManager.setUp(graph, orderMap, sourceGroupMap, targetGroupMap, shapeMap);
    
    
    LayoutPipeline pipeline = new LayoutPipeline();
    // The node spacing serves as both the pipeline's grid size and CoreStage's node spacing.
    pipeline.setGridSize(nodeSpacing);

    EdgeMap labels = graph.createEdgeMap();
    
    EdgeMap pFlags = null;
    EdgeTypeMap types = null; 
    EdgeMap spqrNodes = null;
    EdgeMap dummyTarget = null;

    Marker marker;
    ShapeAssigner assigner;
    
    // With groups, pFlags is the one map shared by the marker and the assigner. The planar-branch
    // maps stay null and are not disposed later.
    if (groupsEnabled)
    {
      pFlags = graph.createEdgeMap();

      GroupLayerer layerer = new GroupLayerer();
      layerer.setEnabled(true);
      layerer.setEdgeMap(pFlags);
      
      marker = layerer;
      
      ClusterStage cs = new ClusterStage();
      cs.setEdgeMap(pFlags);
      // Fixed limit of 100 and spacing of 20, not taken from any setter.
      cs.setLimit(100);
      cs.setSpacing(20);
      assigner = cs;
    }
    else
    {
      types = new EdgeTypeMap(graph);
      spqrNodes = graph.createEdgeMap();
      dummyTarget = graph.createEdgeMap();
      // A second setUp call, this overload taking the type map and the edge maps just created.
      // Each of these maps then goes to both the embedder and the shaper under different setter
      // names, for example spqrNodes as st-nodes and as the source side test.
      groupManager.setUp(graph, types, spqrNodes, orderMap, dummyTarget);
      
      PlanarEmbedder planarEmbedder = new PlanarEmbedder();
      planarEmbedder.setEdgeFlags(types);
      planarEmbedder.setStNodes(spqrNodes);
      planarEmbedder.setRandomize(true);
      planarEmbedder.setPartitionOrder(orderMap);
      planarEmbedder.setPartition(labels);
      planarEmbedder.setDummyEdges(dummyTarget);
      // Rerouting follows reducesBends, and the batch size follows iterationLimit, which defaults
      // to 50.
      planarEmbedder.setRerouteEnabled(reducesBends);
      
      planarEmbedder.setGroups(groupManager.getGroupMap());

      planarEmbedder.setBatchSize(iterationLimit);
      
      marker = planarEmbedder;
      
      OrthogonalEdgeShaper shaper = new OrthogonalEdgeShaper();
      shaper.setDirected(forceOrthogonal);
      shaper.setEdgeTypes(types);
      shaper.setSourceSideTest(spqrNodes);
      shaper.setLabels((DataMap) labels);
      shaper.setBipartiteTest(orderMap);
      shaper.setTargetSideTest(dummyTarget);
      shaper.setBendTest(groupManager.getGroupMap());
      shaper.setLayouter(router);
      
      assigner = shaper;
    }

    CoreStage core = new CoreStage();
    
    core.setCompactEdges(compactEdges);
    
    core.setNodeSpacing(getNodeSpacing());
    core.setVerticalAlignment(verticalAlignment);
    core.setPortSide(portSide);
    core.setEdgeStyle(edgeStyle);
    core.setSimpleMode(true);
    
    // Stages run in the order added: marker, then assigner, then core, then the layer stage.
    pipeline.addStage(marker);
    pipeline.addStage(assigner);
    pipeline.addStage(core);
    pipeline.addStage(new LayerStage());

    // Labels are considered only when the graph supplies a data map under
    // LabelLayoutKeys.LABEL_KEY.
    pipeline.setUsesLabels(graph.getDataMap(LabelLayoutKeys.LABEL_KEY) != null);
    pipeline.enableOnlyCore();

    pipeline.doLayout(graph);

    // Runs before orderMap is disposed, since postProcess still receives it.
    if (postProcess)
      groupManager.postProcess(graph, orderMap);

    // Each branch disposes the maps it created: pFlags with groups, otherwise the type map and the
    // planar-branch edge maps.
    if (groupsEnabled)
    {
      graph.disposeEdgeMap(pFlags);
    }
    else
    {
      types.dispose();
      graph.disposeEdgeMap(labels);
      graph.disposeEdgeMap(spqrNodes);
      graph.disposeEdgeMap(dummyTarget);
    }
    graph.disposeNodeMap(orderMap);
    // Tear-down comes last, after orderMap has been disposed.
    groupManager.tearDown(graph);
  }

  /**
   * Logs the lengths of the graph's node and edge arrays, that is, the node and edge counts, under
   * map-count labels.
   */
  protected void printMapCounts(Graph g)
  {
    Logger.log((Object) ("Node Map Count: " + g.getNodeArray().length));
    Logger.log((Object) ("Edge Map Count: " + g.getEdgeArray().length));
  }

  /**
   * Both hooks below do nothing; no state is prepared or freed through them.
   */
  public void init(ShapeGraph graph)
  {
  }

  public void release()
  {
  }

  /**
   * Fixed priority of 0, regardless of settings.
   */
  public int getPriority()
  {
    return 0;
  }
}
