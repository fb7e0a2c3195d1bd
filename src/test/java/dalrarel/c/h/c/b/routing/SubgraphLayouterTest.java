/*
 * Checks the subgraph layouter and its helpers on small graphs whose routing tree puts one node as
 * a cluster above some member nodes. A hand-built LayoutContext supplies the graph and the node
 * map. The layouter runs with the alternate algorithm, and the tests check three results: it falls
 * back to the basic one, removed edges come back as connected pieces from source to target, and
 * every change block it opens on the graph is closed. The checker and the routing layouter are
 * tested directly on the same kind of tree.
 */
package dalrarel.c.h.c.b.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.GraphListener;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;

public class SubgraphLayouterTest {

  /** A context over a graph whose routing tree has the given cluster node with two members. */
  private static LayoutContext context(final Graph g, Node[] v, Node cluster, Node[] members) {
    // Every node that is not a member becomes a child of the root, and the one equal to cluster is
    // kept as inner; the members are then hung below it. The cluster must be in v and not among
    // the members, or inner stays null and the second loop fails.
    final NodeMap map = new NodeMap(null);
    RoutingNode inner = null;
    for (int i = 0; i < v.length; i++) {
      boolean member = false;
      for (int j = 0; j < members.length; j++) {
        // Identity comparison; the flag is set as soon as any member is this same node.
        member |= members[j] == v[i];
      }
      if (!member) {
        RoutingNode r = map.createChild(map.getRoot(), v[i]);
        map.getRoot().addChild(r);
        if (v[i] == cluster) {
          inner = r;
        }
      }
    }
    for (int j = 0; j < members.length; j++) {
      inner.addChild(map.createChild(inner, members[j]));
    }
    return new LayoutContext() {
      public Graph getGraph() {
        return g;
      }

      public NodeMap getNodeMap() {
        return map;
      }
    };
  }

  @Test
  public void routedEdgesArePiecesFromSourceToTarget() {
    Graph g = new Graph();
    Node[] v = new Node[6];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    Edge[] hard = {g.createEdge(v[0], v[1]), g.createEdge(v[1], v[2]), g.createEdge(v[2], v[0]),
        g.createEdge(v[0], v[3]), g.createEdge(v[4], v[5]), g.createEdge(v[0], v[4])};
    // v[3] becomes the cluster over v[4] and v[5], so edge (0,4) joins a root-level node to a
    // member one level down.
    LayoutContext context = context(g, v, v[3], new Node[] {v[4], v[5]});
    SubgraphLayouter layouter = new SubgraphLayouter(context);
    layouter.setAlgorithm(SubgraphLayouter.ALGORITHM_ALTERNATE);
    layouter.setPostProcessing(true);
    layouter.doLayout();
    // the edge (0,4) leaves its cluster level, so the alternate result is replaced by a basic run
    assertEquals(SubgraphLayouter.ALGORITHM_BASIC, layouter.getAlgorithm());
    int routed = 0;
    for (int i = 0; i < hard.length; i++) {
      // An edge whose getGraph() is null has been taken out of the graph. Its path must chain
      // piece by piece from its source to its target, and each piece must map back to it.
      if (hard[i].getGraph() == null) {
        routed++;
        Node at = hard[i].source();
        for (EdgeCursor ec = context.getPath(hard[i]).edges(); ec.ok(); ec.next()) {
          assertEquals(at, ec.edge().source());
          assertEquals(hard[i], context.getOriginalEdge(ec.edge()));
          at = ec.edge().target();
        }
        assertEquals(hard[i].target(), at);
      }
    }
    // a spanning forest of 6 nodes in one component keeps 5 edges
    assertEquals(1, routed);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Each node's edge order lists only edges that start at that node.
      for (EdgeCursor ec = context.getEdgeOrder(nc.node()).edges(); ec.ok(); ec.next()) {
        assertEquals(nc.node(), ec.edge().source());
      }
    }
  }

  @Test
  public void checkerRejectsEdgesAcrossLevels() {
    Graph g = new Graph();
    Node[] v = {g.createNode(), g.createNode(), g.createNode()};
    Edge e = g.createEdge(v[0], v[2]);
    LayoutContext context = context(g, v, v[1], new Node[] {v[2]});
    // Edge (0,2) joins root-level v[0] to v[2], a member under v[1], so the check fails; edge
    // (1,2), between a cluster and its own member, passes.
    assertFalse(LayoutChecker.check(g, context.getNodeMap()));
    g.removeEdge(e);
    g.createEdge(v[1], v[2]);
    assertTrue(LayoutChecker.check(g, context.getNodeMap()));
  }

  @Test
  public void routingLayouterSchedulesTheLeaves() {
    Graph g = new Graph();
    Node[] v = {g.createNode(), g.createNode(), g.createNode(), g.createNode()};
    g.createEdge(v[0], v[2]);
    // v[1] is the cluster over v[2] and v[3], and the only edge is (0,2).
    LayoutContext context = context(g, v, v[1], new Node[] {v[2], v[3]});
    NodeQueue scheduled = new NodeQueue();
    new RoutingLayouter(g, context.getNodeMap()).routeNodes(scheduled);
    // The three leaves v[0], v[2] and v[3] are scheduled but the cluster v[1] is not, and the
    // graph keeps its 4 nodes and 1 edge.
    assertEquals(3, scheduled.size());
    assertTrue(scheduled.contains(v[0]) && scheduled.contains(v[2]) && scheduled.contains(v[3]));
    assertEquals(4, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // v[3], a member with no edges, still has its routing node afterward.
    assertNotNull(context.getNodeMap().getRoutingNode(v[3]));
  }

  @Test
  public void layoutClosesEveryChangeBlockItOpens() {
    Graph g = new Graph();
    Node[] v = new Node[6];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[0]);
    g.createEdge(v[0], v[4]);
    // A one-element array holds the count, because the anonymous listener can only capture final
    // locals. Each PRE_EVENT adds one and each POST_EVENT takes one away, so 0 at the end means
    // every block was closed.
    final int[] open = new int[1];
    g.addGraphListener(new GraphListener() {
      public void onEvent(GraphEvent event) {
        if (event.getType() == GraphEvent.PRE_EVENT) {
          open[0]++;
        } else if (event.getType() == GraphEvent.POST_EVENT) {
          open[0]--;
        }
      }
    });
    SubgraphLayouter layouter =
        new SubgraphLayouter(context(g, v, v[3], new Node[] {v[4], v[5]}));
    layouter.setAlgorithm(SubgraphLayouter.ALGORITHM_ALTERNATE);
    layouter.doLayout();
    assertEquals(SubgraphLayouter.ALGORITHM_BASIC, layouter.getAlgorithm());
    assertEquals(0, open[0]);
  }
}
