/*
 * Checks ModelViewManager's filtered views. createView copies the model nodes and edges that the
 * filter matches into a new RealizedGraph. Afterwards, nodes added to or removed from the model
 * show up in the view. A node created in the view gets a counterpart in the model.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

public class ModelViewManagerTest {

  @Test
  public void aFilteredViewDropsTheHiddenNodeAndFollowsTheModel() {
    RealizedGraph model = new RealizedGraph();
    Node a = model.createNodeAt(10, 10);
    Node b = model.createNodeAt(50, 10);
    Node hidden = model.createNodeAt(90, 10);
    model.realizerOf(hidden).setVisible(false);
    model.createEdge(a, b);
    model.createEdge(a, hidden);

    final VisibilityFilter visible = new VisibilityFilter(model);
    // The match methods choose which model elements appear in the view, here the ones the
    // VisibilityFilter accepts; the accept methods let every node and edge through.
    ModelViewManager.ViewFilter filter = new ModelViewManager.ViewFilter() {
      public boolean matchesNode(Node node) {
        return visible.accept(node);
      }

      public boolean matchesEdge(Edge edge) {
        return visible.accept(edge);
      }

      public boolean acceptsNode(Node node) {
        return true;
      }

      public boolean acceptsEdge(Edge edge) {
        return true;
      }
    };
    ModelViewManager manager = ModelViewManager.getManager(model);
    // The hidden node is left out together with its edge a-hidden, leaving 2 nodes and 1 edge, and
    // the manager maps the hidden node to null.
    RealizedGraph view = (RealizedGraph) manager.createView(new RealizerGraphFactory(), filter, true);
    assertEquals(2, view.nodeCount());
    assertEquals(1, view.edgeCount());
    assertNull(manager.modelNodeToView(hidden, view));
    assertEquals(50, view.getCenterX(manager.modelNodeToView(b, view)), 0);

    // A node added to the model afterwards appears in the view at the same centre.
    Node c = model.createNodeAt(130, 10);
    assertEquals(130, view.getCenterX(manager.modelNodeToView(c, view)), 0);
    // Removing b drops it and edge a-b from the view. c was added, so the view still holds 2 nodes
    // (a and c) and no edges.
    model.removeNode(b);
    assertEquals(2, view.nodeCount());
    assertEquals(0, view.edgeCount());

    // A node made directly in the view gets a model counterpart at the same centre.
    Node fromView = view.createNodeAt(7, 8);
    Node inModel = manager.viewNodeToModel(fromView);
    assertNotNull(inModel);
    assertEquals(7, model.getCenterX(inModel), 0);
  }
}
