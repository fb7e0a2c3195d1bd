/*
 * Wraps a hierarchic layering step so that the delegate sees extra zero-size dummy nodes. Before
 * delegating, each node with an even out-degree above one gets a dummy in the next layer, placed
 * between the cells of its two middle targets and joined to it by a new edge. Each node with an
 * even in-degree above one gets a similar dummy in the previous layer. After the delegate returns,
 * every recorded dummy is removed from its layer queue and from the graph. insertBends and
 * restoreBends share the per-run maps nodeToSegment, insertedBends and layerIdMap, so both must
 * run inside one layoutNodes call, insertion first.
 */
package dalrarel.layout2;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.EndpointKey;
import dalrarel.layout.LayoutGraph;

/**
 * Wraps another {@link HierarchicDrawerKeys}.  While the delegate lays out the
 * nodes, dummy nodes are inserted next to nodes with an even out- or in-degree
 * greater than one; they are removed again afterwards.
 */
public class BendInsertingLayerer implements HierarchicDrawerKeys {
  /**
   * The delegate that handles the core layout.
   */
  protected HierarchicDrawerKeys delegate;

  /**
   * The map containing the layer information.
   */
  protected NodeMap layerMap;

  /** The inserted dummy nodes, each paired with its layer. */
  private NodeQueue insertedBends;

  /** Maps each node to its cell in its layer. */
  private NodeMap nodeToSegment;

  /**
   * Layer map of the current run; insertBends writes each dummy's layer index into it, so the
   * delegate places the dummy in that layer.
   */
  private NodeMap layerIdMap;

  public BendInsertingLayerer(HierarchicDrawerKeys delegate) {
    this.delegate = delegate;
  }

  /**
   * The layer map must be an NodeMap, or an IllegalStateException is thrown before anything
   * changes. Dummies are inserted before the delegate runs and removed after it, so the delegate
   * sees them as ordinary nodes of their layers; the per-run state is dropped at the end.
   */
  public void layoutNodes(LayoutGraph theGraph, NodeQueue[] layers, DataMap layerId) {
    // Only a NodeMap can take the dummies' layer indices through setInt, so any other DataMap is
    // rejected before the graph changes.
    if (layerId instanceof NodeMap) {
      layerIdMap = (NodeMap) layerId;
      nodeToSegment = theGraph.createNodeMap();
      insertedBends = new NodeQueue();
      insertBends(theGraph, layers, layerIdMap);
      // The delegate runs while the dummies are present in both the graph and the layer queues.
      delegate.layoutNodes(theGraph, layers, layerIdMap);
      restoreBends(theGraph, layers, layerIdMap);
      if (layerIdMap != layerId) {
        throw new IllegalStateException("Expected NodeMap layerID!");
      }
      // Disposal has to follow restoreBends, which still looks up each dummy's cell in
      // nodeToSegment.
      theGraph.disposeNodeMap(nodeToSegment);
      nodeToSegment = null;
      insertedBends = null;
      // layerMap, set by applyLayoutSettings, is cleared as well, so it has to be applied again
      // before the next run.
      layerMap = null;
    } else {
     throw new IllegalStateException ("Expected NodeMap layerID!");
    }
  }

  public void applyLayoutSettings(NodeMap layerMap) {
    this.layerMap = layerMap;
    delegate.applyLayoutSettings(layerMap);
  }

  /**
   * Border settings go straight to the delegate; nothing is kept here.
   */
  public void setRightBorder(double rightDistance) {
    delegate.setRightBorder(rightDistance);
  }

  public void setBottomBorder(double bottomDistance) {
    delegate.setBottomBorder(bottomDistance);
  }

  public void setTopBorder(double topDistance) {
    delegate.setTopBorder(topDistance);
  }

  public void setLeftBorder(double leftDistance) {
    delegate.setLeftBorder(leftDistance);
  }

  protected void insertBends(final LayoutGraph graph, NodeQueue[] layers,
                             NodeMap layerId) {
    // Holds the edges of one node at a time; sizing it to the edge count makes it large enough for
    // any degree.
    Edge a[] = new Edge[graph.edgeCount()];

    // Position of each node inside its layer, indexed by node index and read by both comparators.
    final int nitb[] = new int[graph.nodeCount()];

    for (int i = 0; i < layers.length; i++) {
      int nil = 0;
      for (ChainNode nit = layers[i].firstCell(); nit != null; nit = nit.next()) {
        nodeToSegment.set(nit.getInfo(), nit);
        nitb[((Node)nit.getInfo()).index()] = nil;
        nil++;
      }
    }

    // Orders edges by the layer position of their source; the subtraction cannot overflow because
    // positions are small non-negative counts.
    Comparator outComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        int out1 = nitb[e1.source().index()];
        int out2 = nitb[e2.source().index()];
        return out1 - out2;
      }
    };

    Comparator inComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        int in1 = nitb[e1.target().index()];
        int in2 = nitb[e2.target().index()];
        return in1 - in2;
      }
    };

    // Downward pass; the last layer is skipped because its nodes have no next layer to hold a
    // dummy.
    for (int i = 0; i < layers.length - 1; i++) {
      NodeQueue nodes1 = layers[i + 1];
      for (ChainNode nit = layers[i].firstCell(); nit != null; nit = nit.next()) {
        Node on = (Node) nit.getInfo();
        if (on.outDegree() > 1 && on.outDegree() % 2 == 0) {
          // Node with even outdegree > 1
          int k = 0;
          for (Edge en = on.firstOutEdge(); en != null; en = en.nextOutEdge()) {
             a[k++] = en;
          }
          Arrays.sort(a, 0, k, inComparator);
          // Example: an out-degree of 4 gives m = 1, so a[1] and a[2] are the two middle edges in
          // target order.
          final int m = on.outDegree() / 2 - 1;
          Edge e = a[m];
          ChainNode fp = ((ChainNode) nodeToSegment.get(a[m].target()));
          ChainNode fs = ((ChainNode) nodeToSegment.get(a[m + 1].target()));
          // Equal cells mean both middle edges end at the same node, and no dummy is added.
          if (fp != fs) {
            boolean oddStep = true; // decides which direction to go
            // Steps alternate, moving fp right and fs left until they meet. With fp at position 2
            // and fs at 5, fp goes to 3, fs to 4, then fp to 4, so the dummy lands before position
            // 4. The walk relies on both targets lying in layers[i + 1] with fp's target first.
            while (fp != fs) {
              if (oddStep) {
                oddStep = false;
                fp = fp.next();
              } else {
                oddStep = true;
                fs = fs.prev();
              }
            }
            Node np = graph.createNode();
            // Each dummy is stored with its layer queue so restoreBends can take it out of that
            // queue again.
            insertedBends.add(EndpointKey.create(np, nodes1));

            nodeToSegment.set(np, nodes1.insertBefore(np, fp));
            layerId.setInt(np, (i + 1));
            // Joins the node to its dummy; the zero size keeps the dummy from taking room in its
            // layer.
            graph.createEdge(on, e, np, null, 0, 0);
            graph.setSize(np, 0.0, 0.0);
          }
        }
      }
    }
    // Upward pass, mirroring the first: dummies go into the previous layer between the middle
    // sources of the in-edges, sorted by source position, and the new edge runs from the dummy to
    // the node.
    for (int i = layers.length - 1; i >= 1; i--) {
      NodeQueue nodes1 = layers[i - 1];
      for (ChainNode nit = layers[i].firstCell(); nit != null; nit = nit.next()) {
        Node on = (Node) nit.getInfo();
        if (on.inDegree() > 1 && on.inDegree() % 2 == 0) {
          // Node with even indegree > 1
          int k = 0;
          for (Edge en = on.firstInEdge(); en != null; en = en.nextIn()) {
            a[k++] = en;
          }
          Arrays.sort(a, 0, k, outComparator);
          final int m = on.inDegree() / 2 - 1;
          Edge e = a[m];
          ChainNode fp = ((ChainNode) nodeToSegment.get(a[m].source()));
          ChainNode fs = ((ChainNode) nodeToSegment.get(a[m + 1].source()));
          if (fp != fs) {
            boolean oddStep = true; // decides which direction to go
            while (fp != fs) {
              if (oddStep) {
                oddStep = false;
                fp = fp.next();
              } else {
                oddStep = true;
                fs = fs.prev();
              }
            }
            Node np = graph.createNode();
            insertedBends.add(EndpointKey.create(np, nodes1));
            nodeToSegment.set(np, nodes1.insertBefore(np, fp));
            layerId.setInt(np, (i - 1));

            graph.createEdge(np, null, on, e, 0, 0);
            graph.setSize(np, 0.0, 0.0);
          }
        }
      }
    }
  }

  protected void restoreBends(final LayoutGraph graph, NodeQueue[] layers,
                              NodeMap layerId) {
    // Removes each dummy's cell from the queue it was inserted into, then removes the node itself;
    // nodeToSegment must still hold the cells at this point.
    for (ChainNode it = insertedBends.firstCell(); it != null; it = it.next()) {
      EndpointKey sn = (EndpointKey) it.getInfo();
      Node dn = (Node) sn.first;
      NodeQueue nodes = (NodeQueue) sn.second;
      nodes.removeCell((ChainNode) nodeToSegment.get(dn));
      graph.removeNode(dn);
    }
  }

  public HierarchicDrawerKeys getDelegate() {
    return delegate;
  }

  /**
   * The new delegate is used from the next layoutNodes call on.
   */
  public void setDelegate(HierarchicDrawerKeys delegate) {
    this.delegate = delegate;
  }
}
