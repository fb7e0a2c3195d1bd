/*
 * Checks a family-tree layouter on small graphs where individuals meet only through family nodes:
 * partners have edges into a family node, and the family node has edges out to the children. Each
 * test builds its graph through the node helper, which records the node type in the map registered
 * under the layouter's type key and gives the node its size. The test then runs doLayout and
 * checks one of these: coordinates, the error for a direct link, grouping maps left in place, the
 * group parent a stubbed core layouter sees, child order, or a son who marries twice.
 */
package dalrarel.core.layout.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

public class FamilyTreeLayouterTest {
  /**
   * JUnit 4 makes a new instance for each test method, so every test starts with an empty graph
   * and a fresh type map.
   */
  private DefaultGraph g = new DefaultGraph();
  private NodeMap types = g.createNodeMap();

  {
    // Runs before any test body, so the type map is registered before the first node gets a type.
    g.setProvider(FamilyTreeLayouter.FAMILY_TYPE_DP_KEY, types);
  }

  /**
   * Family nodes are 10 by 10 and individuals 40 by 30; the distance checks below use these sizes.
   */
  private Node node(String type) {
    Node v = g.createNode();
    types.set(v, type);
    boolean family = FamilyTreeLayouter.FAMILY_TYPE.equals(type);
    g.setSize(v, family ? 10 : 40, family ? 10 : 30);
    return v;
  }

  private NodeBox box(Node v) {
    return g.getNodeLayout(v);
  }

  @Test
  public void partnersSideBySideAndChildrenBelow() {
    Node father = node(FamilyTreeLayouter.MALE);
    Node mother = node(FamilyTreeLayouter.FEMALE);
    Node family = node(FamilyTreeLayouter.FAMILY_TYPE);
    Node son = node(FamilyTreeLayouter.MALE);
    Node daughter = node(FamilyTreeLayouter.FEMALE);
    g.createEdge(father, family);
    g.createEdge(mother, family);
    g.createEdge(family, son);
    g.createEdge(family, daughter);

    new FamilyTreeLayouter().doLayout(g);

    assertEquals(5, g.nodeCount());
    assertEquals(g.getCenterY(father), g.getCenterY(mother), 1e-9);
    double left = Math.min(g.getCenterX(father), g.getCenterX(mother));
    double right = Math.max(g.getCenterX(father), g.getCenterX(mother));
    // Centers at least 40 apart means the two 40-wide partner boxes cannot overlap.
    assertTrue(right - left >= 40);
    assertTrue(g.getCenterX(family) > left && g.getCenterX(family) < right);
    assertEquals(g.getCenterY(son), g.getCenterY(daughter), 1e-9);
    // Individuals are 30 high, so the son's box starts below the bottom of the father's box.
    assertTrue(box(son).getY() > box(father).getY() + 30);
    assertTrue(Math.abs(g.getCenterX(son) - g.getCenterX(daughter)) >= 40);
    // The children hang below their family.
    assertTrue(Math.min(g.getCenterX(son), g.getCenterX(daughter)) < g.getCenterX(family));
    assertTrue(Math.max(g.getCenterX(son), g.getCenterX(daughter)) > g.getCenterX(family));
  }

  @Test
  public void linkBetweenIndividualsIsRejected() {
    Node a = node(FamilyTreeLayouter.MALE);
    Node b = node(FamilyTreeLayouter.FEMALE);
    g.createEdge(a, b);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    // canLayout must already report the problem; fail() is reached only if doLayout throws
    // nothing, and the exact message is part of the contract.
    assertFalse(layouter.canLayout(g));
    try {
      layouter.doLayout(g);
      fail();
    } catch (GraphStructureException e) {
      assertEquals("Direct link between two individuals", e.getMessage());
    }
  }

  @Test
  public void userGroupingIsKeptAfterLayout() {
    Node father = node(FamilyTreeLayouter.MALE);
    Node mother = node(FamilyTreeLayouter.FEMALE);
    Node family = node(FamilyTreeLayouter.FAMILY_TYPE);
    Node son = node(FamilyTreeLayouter.MALE);
    g.createEdge(father, family);
    g.createEdge(mother, family);
    g.createEdge(family, son);
    // assertSame below checks that the same map objects are registered after layout, not just
    // equal contents.
    NodeMap flags = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    g.setProvider(GroupingKeys.GROUP_FLAG_KEY, flags);
    g.setProvider(GroupingKeys.PARENT_ID_KEY, parents);
    g.setProvider(GroupingKeys.NODE_ID_KEY, ids);

    new FamilyTreeLayouter().doLayout(g);

    assertSame(flags, g.getDataMap(GroupingKeys.GROUP_FLAG_KEY));
    assertSame(parents, g.getDataMap(GroupingKeys.PARENT_ID_KEY));
    assertSame(ids, g.getDataMap(GroupingKeys.NODE_ID_KEY));
  }

  @Test
  public void familyGroupGoesIntoInnermostOriginalGroup() {
    NodeMap flags = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap ids = g.createNodeMap();
    g.setProvider(GroupingKeys.GROUP_FLAG_KEY, flags);
    g.setProvider(GroupingKeys.PARENT_ID_KEY, parents);
    g.setProvider(GroupingKeys.NODE_ID_KEY, ids);
    // x lies in G3, its partners b, a and c in G1, G2 and G4; G2 is nested in G1, G4 in G3.
    String[] names = {"x", "b", "a", "c", "G1", "G2", "G3", "G4"};
    // Index-aligned with names: G1 and G3 have no parent, G2 sits in G1 and G4 in G3; flags are
    // true only for indices 4 to 7, the groups.
    String[] parentNames = {"G3", "G1", "G2", "G4", null, "G1", null, "G3"};
    Node[] v = new Node[names.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = node(FamilyTreeLayouter.MALE);
      ids.set(v[i], names[i]);
      parents.set(v[i], parentNames[i]);
      flags.setBool(v[i], i >= 4);
    }
    // Builds three families, each joining x (v[0]) with one of b, a and c.
    for (int i = 1; i <= 3; i++) {
      Node family = node(FamilyTreeLayouter.FAMILY_TYPE);
      g.createEdge(v[0], family);
      g.createEdge(v[i], family);
    }
    // A one-element array lets the anonymous layouter hand back its finding, since a captured
    // local must be final.
    final Object[] familyGroupParent = new Object[1];
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    // The stub replaces the real core layout, so the test sees only the graph the layouter passes
    // on; if several nodes were not groups, the last one visited would win.
    layouter.setCoreLayouter(new EdgeLayouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }

      public void doLayout(LayoutGraph graph) {
        // the family group node is the only node here that is no group node
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          if (!graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY).getBool(nc.node())) {
            familyGroupParent[0] = graph.getDataMap(GroupingKeys.PARENT_ID_KEY).get(nc.node());
          }
        }
      }
    });

    layouter.doLayout(g);

    // G1 and G3 enclose the groups of other members and are dropped, so a's group G2 is taken.
    assertEquals("G2", familyGroupParent[0]);
  }

  @Test
  public void childOrderHoldsOnFirstLayout() {
    Node father = node(FamilyTreeLayouter.MALE);
    Node mother = node(FamilyTreeLayouter.FEMALE);
    Node family = node(FamilyTreeLayouter.FAMILY_TYPE);
    Node daughter = node(FamilyTreeLayouter.FEMALE);
    Node son = node(FamilyTreeLayouter.MALE);
    g.createEdge(father, family);
    g.createEdge(mother, family);
    g.createEdge(family, daughter);
    g.createEdge(family, son);
    FamilyTreeLayouter layouter = new FamilyTreeLayouter();
    // Daughter's edge is created before son's, so son after daughter shows the chosen order.
    layouter.setChildOrder(FamilyTreeLayouter.CHILD_ORDER_3);

    layouter.doLayout(g);

    // order 3 places a son after the first child
    assertTrue(g.getCenterX(son) > g.getCenterX(daughter));
  }

  /**
   * Son and wife share two family nodes, and wife also shares one with father. The test checks
   * only that layout finishes with the son a generation below.
   */
  @Test
  public void sonMarriedTwiceToFathersFormerPartnerIsLaidOut() {
    Node father = node(FamilyTreeLayouter.MALE);
    Node mother = node(FamilyTreeLayouter.FEMALE);
    Node family = node(FamilyTreeLayouter.FAMILY_TYPE);
    Node son = node(FamilyTreeLayouter.MALE);
    Node wife = node(FamilyTreeLayouter.FEMALE);
    Node first = node(FamilyTreeLayouter.FAMILY_TYPE);
    Node second = node(FamilyTreeLayouter.FAMILY_TYPE);
    Node earlier = node(FamilyTreeLayouter.FAMILY_TYPE);
    g.createEdge(father, family);
    g.createEdge(mother, family);
    g.createEdge(family, son);
    g.createEdge(son, first);
    g.createEdge(wife, first);
    g.createEdge(son, second);
    g.createEdge(wife, second);
    g.createEdge(wife, earlier);
    g.createEdge(father, earlier);

    new FamilyTreeLayouter().doLayout(g);

    assertTrue(box(son).getY() > box(father).getY() + 30);
  }
}
