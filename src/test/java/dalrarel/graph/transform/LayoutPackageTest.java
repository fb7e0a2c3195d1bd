/*
 * Builds module menus from layout packages that come from a classpath resource, from code or from
 * inline XML. Each menu item hands its module to the given visitor, which may run it. Nested
 * packages and packages named by class become submenus, and modules whose class cannot be found
 * are left out.
 */
package dalrarel.graph.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.layout.LayoutKeys;
import graph.animation.RealizedGraph;

public class LayoutPackageTest {

  /** A package class named by a PACKAGE tag. */
  public static class Extra extends LayoutPackage {
    /**
     * The name "extra" becomes the submenu text when the package is loaded through its class
     * attribute.
     */
    public Extra() {
      super("extra");
    }
  }

  /**
   * Collects the text of every item in the menu, in order.
   */
  static List itemTexts(JMenu menu) {
    List texts = new ArrayList();
    for (int i = 0; i < menu.getItemCount(); i++) {
      texts.add(menu.getItem(i).getText());
    }
    return texts;
  }

  /**
   * Returns the first item with the given text, or null if no item has it.
   */
  static JMenuItem item(JMenu menu, String text) {
    for (int i = 0; i < menu.getItemCount(); i++) {
      if (menu.getItem(i).getText().equals(text)) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /** The shipped package lists its modules; clicking one runs it on the graph. */
  @Test
  public void shippedPackageMenuRunsModule() {
    // The package is loaded from the shipped XML on the classpath.
    LayoutPackage p = LayoutPackage.fromResource("dalrarel/graph/transform/modules.xml");
    final RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    g.createEdge(a, g.createNodeAt(100, 0));
    final List run = new ArrayList();
    JMenu menu = p.createMenu(new ModuleVisitor() {
      public void visit(Module module) {
        run.add(module);
        module.start(g);
      }
    });
    assertEquals("Modules", menu.getText());
    assertTrue(itemTexts(menu).contains("EDGE_GROUPS"));
    assertTrue(itemTexts(menu).contains("PORT_CONSTRAINTS"));

    // The click passes the module to the visitor, which runs it on g, and the group map it leaves
    // proves the run happened.
    item(menu, "EDGE_GROUPS").doClick(0);
    assertEquals(1, run.size());
    assertTrue(run.get(0) instanceof EdgeGroupModule);
    assertNotNull(g.getDataMap(LayoutKeys.SOURCE_GROUP_KEY));
  }

  @Test
  public void unknownModuleRunsNothing() {
    LayoutPackage p = new LayoutPackage("P");
    // The menu name maps to a class that does not exist, so a click reaches the visitor with
    // nothing.
    p.putModuleName("GHOST", "no.such.Module");
    final List run = new ArrayList();
    JMenu menu = p.createMenu(new ModuleVisitor() {
      public void visit(Module module) {
        run.add(module);
      }
    });
    item(menu, "GHOST").doClick(0);
    assertTrue(run.isEmpty());
  }

  /** Nested and class-named packages become submenus; modules whose class is missing are left out. */
  @Test
  public void nestedPackages() {
    // The root holds four children, but the module with the unknown class is dropped, which leaves
    // three menu items.
    String xml = "<PACKAGE name='root'>"
        + "<PACKAGE name='inner'><MODULE class='dalrarel.graph.transform.EdgeGroupModule'/></PACKAGE>"
        + "<PACKAGE class='dalrarel.graph.transform.LayoutPackageTest$Extra'/>"
        + "<MODULE name='PC' class='dalrarel.graph.transform.PortConstraintsModule'/>"
        + "<MODULE class='no.such.Module'/>"
        + "</PACKAGE>";
    LayoutPackage p = new LayoutPackage(new ByteArrayInputStream(xml.getBytes()));
    JMenu menu = p.createMenu(new ModuleVisitor() {
      public void visit(Module module) {
      }
    });
    assertEquals("root", p.getName());
    assertEquals(3, menu.getItemCount());
    assertEquals("inner", menu.getItem(0).getText());
    // A module given without a name attribute is labelled by its simple class name.
    assertEquals("EdgeGroupModule", ((JMenu) menu.getItem(0)).getItem(0).getText());
    assertEquals("extra", menu.getItem(1).getText());
    assertEquals("PC", menu.getItem(2).getText());
    // The name from the XML also looks the module up directly.
    assertTrue(p.getModule("PC") instanceof PortConstraintsModule);
  }
}
