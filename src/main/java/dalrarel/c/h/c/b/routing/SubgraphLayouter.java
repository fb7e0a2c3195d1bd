package dalrarel.c.h.c.b.routing;

import dalrarel.graphalgo.BccComputer;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.core.layout.common.LayoutAlgorithm;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;

public class SubgraphLayouter implements LayoutAlgorithm {
    
    /*
     * Algorithms
     */

    private int algorithm = 0;
   
    /** 
     *  Option for/against auto-routing the edges
     */
    
    private boolean routeAll = true;
  
    /**
     *  Option for/against executing graph cleanup post processing
     */
    
    private boolean postProcessing = false;
    
    /**
     * @see #setAlgorithm(int)
     */
    public final static int ALGORITHM_BASIC = 0;

    /**
     * @see #setAlgorithm(int)
     */
    public final static int ALGORITHM_ALTERNATE = 1;
    
    //from context
    private LayoutContext context;
    private Graph graph;
    private NodeMap nodeMap; 

    private Graph2DView layoutInfo;
    
    //temporary vars
    private EdgeList subgraphs;
 
    //construction
    public SubgraphLayouter(LayoutContext context)
    {
        setContext(context);
    }

    /*
     * methods allowing changes of settings
     */
    
    public void finish()
    {
       return;
    }

    public void setContext(LayoutContext context)
    {
        this.context = context;
        this.graph = this.context.getGraph();
        this.nodeMap = this.context.getNodeMap();
    }

    public void setGraph2D(Graph2DView graph)
    {
        this.layoutInfo = graph;
    }
    
    public LayoutContext getContext()
    {
        return context;
    }

    public void setAlgorithm(int algo)
    {
        this.algorithm = algo;
    }
 
    public int getAlgorithm()
    {
        return algorithm;
    }
    
    public void setRouteAll(boolean flag)
    {
        this.routeAll = flag;
    }
    
    public boolean isRouteAll()
    {
        return routeAll;
    }
  
    public void setPostProcessing(boolean flag)
    {
        this.postProcessing = flag;
    }

    public boolean isPostProcessing()
    {
        return postProcessing;
    }
    
    /**
     * Collects the components of the graph with more than one entry into a
     * single edge list for the post processing.
     */
    private EdgeList collectComponents(){

        EdgeList singles = new EdgeList();

        EdgeList[] components = BccComputer.findComponents(graph);
        for (int i = 0; i < components.length; i++)
        {   
            EdgeList component = components[i];
            // Components of a single edge are dropped; only larger ones are passed on to the
            // cleanup.
            if (component.size() > 1)
                singles.appendAll(component);
        }

        return singles;
    }
    
    /**
     * Run subgraph
     */
    public void doLayout()
    {
        context.setLayoutInfo(layoutInfo);
        
        // Components are collected before any algorithm changes the graph, so the cleanup sees the
        // original grouping.
        EdgeList singles = collectComponents();
        
        Algorithm subgraphAlgo = createSubgraphAlgorithm();
        subgraphAlgo.run(context);

        //get result edge list
        subgraphs = subgraphAlgo.getResult();

        //second pass with the basic algorithm
        if (algorithm == ALGORITHM_ALTERNATE)
        {
            // The alternate algorithm may be replaced by a basic run, which also resets the
            // algorithm setting for later calls.
            rerunSubgraph(subgraphs);
        }

        // Order matters: preprocessing and cleaning run before routing, and routing works on the
        // edges returned by the last algorithm run.
        Preprocessor.execute(context);

        GraphCleaner.execute(context);

        context.beginChanges();
        
        // edge routing result phase
        EdgeRouter router = new EdgeRouter(context);
        router.setAutoRoute(routeAll);
        router.routeEdges(subgraphs);
        router.finish();
        
        // cleanup all

        if (postProcessing)
        {
            new LayoutCleanup(context).cleanup(singles);
        }
        context.endChanges();
    }
    
    /**
     * Get instance of the sub graph layout algorithm
     */
    private Algorithm createSubgraphAlgorithm()
    {
        switch (algorithm)
        {
            case ALGORITHM_BASIC:
                return new BasicAlgorithm();
            case ALGORITHM_ALTERNATE:
                return new AlternateAlgorithm();
            default:
               throw new RuntimeException("Bad subgraph algorithm!");
        }
    }
    
    /**
     * Rebuilds the graph from the hard edges and runs the basic algorithm
     * again, unless the checker accepts the current layout.
     * 
     * @param subgraphList
     */
    private void rerunSubgraph(EdgeList subgraphList)
    {
        context.beginChanges();
        
        // If the check accepts the layout, the pending changes are closed and the first result is
        // kept.
        if (LayoutChecker.check(graph,
                nodeMap)
                )
        {
            context.endChanges();
            return;
        }        
        
        //remove all edges which have edge-info attached
        Edge[] graphArray = graph.getEdgeArray();
        // A copy of the edge array is walked, so removing edges during the loop is fine.
        for (int i = 0; i < graphArray.length; i++) {
            Edge edge = graphArray[i];
            if (context.hasEdgeInfo(edge))
                graph.removeEdge(edge);
        }
        
        //re-add hard edges to layouter graph
        EdgeCursor ec = subgraphs.edges();
        while (ec.ok()) {
            Edge edge = ec.edge();
            graph.addEdge(edge);
            ec.next();
        }

        subgraphs = null;
        setAlgorithm(ALGORITHM_BASIC);
        
        //run layouter for single subgraph
       Algorithm subgraphAlgo = createSubgraphAlgorithm();
       subgraphAlgo.run(context);
        
        //get result edge list
        subgraphs = subgraphAlgo.getResult();
        context.endChanges();
    }
    
}
