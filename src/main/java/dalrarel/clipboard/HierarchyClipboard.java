package dalrarel.clipboard;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphFactory;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import graph.animation.ClipboardController;
import graph.animation.RealizedGraph;
import graph.animation.ViewSettings;

/**
 * Clipboard that copies and pastes nodes and edges
 * together with their hierarchy information.
 * Any paste operation creates copies of the clipboard elements
 * in the specified target graph and adds the copies to the
 * hierarchy of that graph.
 */
public class HierarchyClipboard extends ClipboardController
{
    HierarchyCopy clipboard;
    
	public HierarchyClipboard(final ViewSettings settings)
	{
       super(settings);
	}

	/**
	 * Indicates whether the clipboard is empty.
	 * True iff nothing has been copied into the clipboard.
	 */
	public boolean isEmpty()
	{
		if (clipboard == null) return true;
		return clipboard.getRootGraph().isEmpty();
	}	

	public void copyToClipBoard(Graph graph, NodeCursor nc)
	{
		HierarchyCopy srcHierarchy = HierarchyCopy.forGraph(graph); 
		// An empty selection leaves the clipboard unchanged.
		if (nc.ok())
		{
		   boolean wasEmpty = isEmpty();
		   // Any previous clipboard content is cleared and disposed before a new copy replaces it.
		   if (clipboard != null)
		   {
		      clipboard.getRootGraph().clear();
		      clipboard.dispose();
		   }
		   clipboard = new HierarchyCopy(new RealizedGraph());
		   clipboard.setHierarchyGraphFactory(srcHierarchy.getHierarchyGraphFactory());
		   
		   RealizedGraph gr =  (RealizedGraph)clipboard.getRootGraph(); 
		   copyElements(srcHierarchy,(RealizedGraph)graph, clipboard,gr, nc, new HashMap());
			
		   // The listener is told about the "empty" property only when a copy actually changes it,
		   // e.g. the first copy of a non-empty selection fires false to true.
		   if (wasEmpty != isEmpty())
		   {
		      propertyChangeSupport.firePropertyChange("empty",wasEmpty,!wasEmpty);		      
		   }
		}
	}	
	
	Node copyNode(final RealizedGraph graph, final Node node, final RealizedGraph sgraph)
	{
        // A configured element factory takes precedence over copying the realizer.
        final GraphFactory factory = getGraphFactory();
        if ( factory != null )
        {
            return factory.createNode(sgraph, node);
        }
		return sgraph.addNode(graph.realizerOf(node).createCopy());
	}

	Edge copyEdge(final RealizedGraph graph, final Edge edge, final RealizedGraph sgraph, final Node sourceNode, final Node targetNode)
	{
        final GraphFactory factory = getGraphFactory();
        if ( factory != null )
        {
            return factory.createEdge(sgraph, sourceNode, targetNode, edge);
        }
		return sgraph.createEdgeWithRealizer(sourceNode, targetNode, graph.edgeRealizerOf(edge).createCopy());
	}

	private void copyElements(HierarchyCopy srcData, RealizedGraph graph, HierarchyCopy targetData, RealizedGraph sgraph, NodeCursor nc, Map nmap)
	{
	   sgraph.firePreEvent();

	   
		for (nc.toFirst(); nc.ok(); nc.next())
		{
			final Node orig = nc.node();
			final Node sNode  = copyNode(graph,orig,sgraph);
			nmap.put(orig,sNode);
			// A folder node gets a fresh inner graph in the target hierarchy before its contents
			// are copied into it; a node that is both folder and group is only treated as a folder
			// here.
			if (srcData.isFolderNode(orig))
			{
				RealizedGraph childGraph = (RealizedGraph) targetData.getHierarchyGraphFactory().createGraph(sgraph); 
				RealizedGraph sourceChildGraph =(RealizedGraph) srcData.getInnerGraph(orig);
				targetData.convertToFolderNode(sNode,childGraph);
				if (graph.realizerOf(sNode) instanceof ResizableNodeRealizer)
				{
					((ResizableNodeRealizer) graph.realizerOf(sNode)).setInnerGraph(childGraph);
				}				
				// Recursion shares nmap, so copies of nodes inside folders can also serve as edge
				// ends and group children in outer levels.
				copyElements(srcData,sourceChildGraph,targetData,childGraph,sourceChildGraph.nodes(),nmap);
			}
			else
			{
			   if (srcData.isGroupNode(orig))
			   {
			      targetData.convertToGroupNode(sNode);
			   }
			}								
		}		
		
		//add copied children to their group nodes. all copies must exist first.
      for (nc.toFirst(); nc.ok(); nc.next())
      {
         Node orig = nc.node();
         if (srcData.isGroupNode(orig))
         {
            NodeQueue childs = new NodeQueue();
            for (NodeCursor cn = srcData.getChildren(orig); cn.ok(); cn.next())
            {
               Object o = nmap.get(cn.node()); 
               // Children of a group that were not part of the selection have no copy and are
               // skipped, so a partly selected group keeps only its selected children.
               if ( o != null ) childs.add(o);
            }
            targetData.setParentNode(childs,((Node)nmap.get(orig)));
         }
      }


		// Edges are read from the whole source graph, not from the cursor, so only edges whose
		// both ends were copied into nmap are taken over; edges leaving the selection are dropped.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			final Edge orig = ec.edge(); 			
			final Node oSourceNode = orig.source();
			final Node oTargetNode = orig.target();
			final Node sSourceNode = (Node)nmap.get(oSourceNode);
			final Node sTargetNode = (Node)nmap.get(oTargetNode);
         if ( sSourceNode != null && sTargetNode != null )
         {
   			final Edge sEdge = copyEdge(graph, orig, sgraph, sSourceNode, sTargetNode);
            if (srcData.isInterEdge(orig))
            {
               //restore the real end nodes of the copied inter-edge
               targetData.setRealEndpoints(sEdge,((Node)nmap.get(srcData.getRealSource(orig))),((Node)nmap.get(srcData.getRealTarget(orig))));
            }
         }		
		}
		sgraph.firePostEvent();
	}


	/**
	 * Pastes clipboard contents into graph and moves the copied graph to the given location.
	 * @return the set of nodes created by this paste operation. 
	 */
	public NodeQueue pasteFromClipBoard(Graph graph, double x, double y)
	{
	   if (clipboard != null)
	   {
         ((RealizedGraph)clipboard.getRootGraph()).moveToLocation(x, y);
         return pasteFromClipBoard(graph);
      }
	   else
	   {
	      // Pasting before anything was copied is rejected.
	      throw new IllegalStateException("no HierarchyManager found");	      
	   }	   
	}

	/**
	 * Pastes clipboard contents into graph
	 * @return the set of nodes created by this paste operation. 
	 */
	public NodeQueue pasteFromClipBoard(Graph graph)
	{
	   HierarchyCopy targetData = HierarchyCopy.forGraph(graph);
      if (clipboard != null)
      {
         RealizedGraph cbRound = (RealizedGraph)clipboard.getRootGraph();
         final Map oNodeToNodeMap = new HashMap();
         copyElements(clipboard,cbRound,targetData,(RealizedGraph)graph,cbRound.nodes(),oNodeToNodeMap);
         // The returned queue holds every created node, including those created inside folders and
         // groups.
         return new NodeQueue(oNodeToNodeMap.values().iterator());
      }
      else
      {
         throw new IllegalStateException("no HierarchyManager found");
      }		
	}	
}
