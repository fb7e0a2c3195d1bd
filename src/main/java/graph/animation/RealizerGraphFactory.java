/*
 * Creates and copies graphs whose nodes and edges carry realizers, giving each copied element a
 * fresh copy made with createCopy. Elements from other graphs fall back to plain creation or to
 * DefaultCopyFactory. The nested GraphDataCopier builds on this factory and also reproduces group
 * hierarchy. Its prepareCopy picks a group filter and a linker, copyNodeData registers flagged
 * nodes, and postCopyGraphData rebuilds parent links and then clears that per-copy state.
 * prepareCopy must therefore run before any node is copied, and postCopyGraphData after all nodes
 * are copied.
 */
package graph.animation;

import java.util.HashMap;
import java.util.Map;

import dalrarel.clipboard.HierarchyCopy;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphFactory;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.graph.layout.DefaultCopyFactory;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.graph.util.DataValues;
import dalrarel.graph.util.GraphCopier;

public class RealizerGraphFactory implements GraphCopier.Factory,GraphFactory
{
  /**
   * Shared by all instances; it handles originals whose graph is not a RealizedGraph.
   */
  private static final GraphCopier.Factory defaultFactory = new DefaultCopyFactory();
  
  public Graph createGraph(Object suggestion) {
    // A RealizedGraph passed as the suggestion is given to the RealizedGraph constructor; any
    // other suggestion yields an empty RealizedGraph.
    if (suggestion instanceof RealizedGraph) {
      return new RealizedGraph((RealizedGraph) suggestion);
    } else {
      return new RealizedGraph();
    }
  }

  public Node createNode(Graph newParent, Object suggestion) {
    if (suggestion instanceof Node) {
      Node original = (Node) suggestion;
      if (original.getGraph() instanceof RealizedGraph) {
        RealizedGraph oldGraph = (RealizedGraph) original.getGraph();
        // When the original lives in a RealizedGraph, newParent must also be one, or this cast
        // throws.
        return ((RealizedGraph) newParent).addNode(copyRealizer(oldGraph.realizerOf(original)));
      }
    }
    return newParent.createNode();
  }

  public Edge createEdge(Graph newParent, Node s, Node t, Object edge) {
    if (edge instanceof Edge) {
      Edge original = (Edge) edge;
      if (original.getGraph() instanceof RealizedGraph) {
        RealizedGraph oldGraph = (RealizedGraph) original.getGraph();
        return ((RealizedGraph) newParent).createEdgeWithRealizer(s, t, copyRealizer(oldGraph.edgeRealizerOf(original)));
      }
    }
    return newParent.createEdge(s, t);
  }
  
  /**
   * Overridable hook for how edge realizers are duplicated; createEdge and copyEdge both go
   * through it.
   */
  protected EdgeRealizer copyRealizer(EdgeRealizer edgeState) {
    return edgeState.createCopy();
  }
  
  public Node copyNode(Graph newParent, Node original) {
    Graph oldParent = original.getGraph();
    if (oldParent instanceof RealizedGraph) {
      return ((RealizedGraph) newParent).addNode(copyRealizer(((RealizedGraph) oldParent).realizerOf(original)));
    }
    return defaultFactory.copyNode(newParent, original);
  }

  /**
   * Overload of the edge hook for node realizers, used by createNode and copyNode.
   */
  protected NodeInfo copyRealizer(NodeInfo original) {
    return original.createCopy();
  }
  
  public Edge copyEdge(Graph newParent, Node s, Node t, Edge original) {
    Graph oldParent = original.getGraph();
    if (oldParent instanceof RealizedGraph) {
      return ((RealizedGraph) newParent).createEdgeWithRealizer(s, t, copyRealizer(((RealizedGraph) oldParent).edgeRealizerOf(original)));
    }
    return defaultFactory.copyEdge(newParent, s, t, original);
  }

  public Graph createGraph() {
    return new RealizedGraph();
  }

  /**
   * Graph-level data is not copied by this factory; both hooks do nothing.
   */
  public void preCopyGraphData(Graph source, Graph copy) {}

  public void postCopyGraphData(Graph source, Graph copy, Map nodeMap, Map edgeMap) {}
  
  public static class GraphDataCopier extends GraphCopier {
    /**
     * Per-copy state: set in prepareCopy, read in copyNodeData, and cleared at the end of
     * postCopyGraphData.
     */
    private DataMap nodeFilter;
    /**
     * Non-null only when a group filter was found for the current copy.
     */
    private HierarchyCopy linker;

    public GraphDataCopier() {
      this(new RealizerGraphFactory());
    }

    public GraphDataCopier(GraphCopier.Factory factory) {
      super(factory);
    }

    /**
     * Picks the group filter from the original's linker or its GROUP_FLAG_KEY map; a copy linker is
     * needed only when a filter exists.
     */
    protected void prepareCopy(Graph original, Graph copy) {
      super.prepareCopy(original, copy);
      
      HierarchyCopy sourceLinker = getLinker(original);
      
      if (sourceLinker != null) {
        this.nodeFilter = sourceLinker.getNodeFilter();
      } else {
        this.nodeFilter = original.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
      }
      
      // With no filter, a map that always answers false is used, so copyNodeData never registers a
      // node and no linker is needed.
      if (this.nodeFilter == null) {
        this.nodeFilter = DataValues.wrap(Boolean.FALSE);
      } else {
        // An existing provider on the copy is reused; a new HierarchyCopy is installed only when
        // none exists.
        linker = getLinker(copy);
        if (linker == null) {
          linker = new HierarchyCopy(copy);
          ((RealizedGraph) copy).setDataProvider(linker);
        }
      }
    }

    public void postCopyGraphData(Graph originalG, Graph copyG, Map nodesMap, Map edgesMap) {
      super.postCopyGraphData(originalG, copyG, nodesMap, edgesMap);
      
      DataMap nodeIdMap = null;
      DataMap parentMap = null;
      
      // The original's linker is preferred; otherwise the id and parent maps are looked up under
      // the grouping keys.
      HierarchyCopy oldLinker = getLinker(originalG);
      
      if (oldLinker != null) {
        nodeIdMap = oldLinker.getIdMap();
        parentMap = oldLinker.getParentMap();
      } else {
        nodeIdMap = originalG.getDataMap(GroupingKeys.NODE_ID_KEY);
        parentMap = originalG.getDataMap(GroupingKeys.PARENT_ID_KEY);
      }

      // rebuild the parent links of the copied nodes from the original id and parent data
      if ((this.linker != null) && (nodeIdMap != null) && (parentMap != null)) {
        // Three passes: map each id to its node, map each node to the node its parent id names,
        // then link the copies. For example, if A has id a and B has parent id a, the copy of B is
        // linked to the copy of A.
        Map idToOldNodes = new HashMap();
        Map oldNodeToOldParent = new HashMap();

        for (NodeCursor oldNodes = originalG.nodes(); oldNodes.ok(); oldNodes.next()) {
          Node oldNode = oldNodes.node();
          // If two nodes share an id, the one visited later replaces the earlier.
          idToOldNodes.put(nodeIdMap.get(oldNode), oldNode);
        }

        for (NodeCursor oldNodes = originalG.nodes(); oldNodes.ok(); oldNodes.next()) {
          Node oldNode = oldNodes.node();
          // A parent id with no matching node maps to null, and that node is skipped below.
          oldNodeToOldParent.put(oldNode, idToOldNodes.get(parentMap.get(oldNode)));
        }

        for (NodeCursor oldNodes = originalG.nodes(); oldNodes.ok(); oldNodes.next()) {
          Node oldNode = oldNodes.node();
          Node oldParent = (Node) oldNodeToOldParent.get(oldNode);
          if (oldParent != null) {
            // Nodes that were not copied are absent from nodesMap and are skipped; if only the
            // parent was left out, newParent is null and is passed as such.
            Node newNode = (Node) nodesMap.get(oldNode);
            if (newNode != null) {
              Node newParent = (Node) nodesMap.get(oldParent);
              linker.linkNodes(newNode, newParent);
            }
          }
        }
      }

      // Cleared so the next copy starts without leftover filter or linker state.
      this.linker = null;
      this.nodeFilter = null;
    }

    /**
     * A RealizedGraph's data provider takes precedence; other graphs are looked up through
     * HierarchyCopy.forGraph.
     */
    private HierarchyCopy getLinker(Graph graph) {
      HierarchyCopy copy = null;
      if (graph instanceof RealizedGraph) {
        copy = ((RealizedGraph) graph).getDataProvider();
      } else if (HierarchyCopy.forGraph(graph) != null) {
        copy = HierarchyCopy.forGraph(graph);
      }
      return copy;
    }
    
    protected void copyNodeData(Node original, Node copy) {
      super.copyNodeData(original, copy);
      // Relies on prepareCopy having set nodeFilter, and linker whenever the filter can be true.
      if (this.nodeFilter.getBool(original)) {
        linker.registerNode(copy);
      }
    }

    protected void copyEdgeData(Edge original, Edge copy) {
      super.copyEdgeData(original, copy);
    }
  }
}
