/*
 * Builds a Swing menu for a layout package. Sub-packages come first, as nested menus built by
 * their own createMenu with the same visitor. Modules follow as plain items named after the
 * module, with this object as their listener. A click looks the module up by the item's action
 * command, which is its text, and passes it to the visitor.
 */
package dalrarel.graph.transform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import dalrarel.core.base.Cursor2;
import dalrarel.graph.util.Logger;

public class PackageMenuBuilder implements ActionListener
{
   private LayoutPackage node;
   private ModuleVisitor handler;
   private static final int LOG_LEVEL = 5;
   
   private JMenu menu;
   
   public PackageMenuBuilder(LayoutPackage node, ModuleVisitor handler)
   {
      this.node = node;
      this.handler = handler;
   }
   
   public void populateMenu(JMenu menu)
   {
      Logger.debug(this, "Create Menu for Package: " + node.getName()); 
      for (Cursor2 crs = node.getPackageList(); crs.ok(); crs.next())
      {
         LayoutPackage pack = (LayoutPackage) crs.current();
         menu.add(pack.createMenu(handler));
                  
      }      
      for (Cursor2 crs = node.getModuleList(); crs.ok(); crs.next())
      {
         String module = (String) crs.current();
         Logger.debug(this, "Add item: " + module);
         JMenuItem item = new JMenuItem(module);
         item.addActionListener(this);
         menu.add(item);
      }
   }
   
   public JMenu createMenu()
   {
      // The menu is kept in the field, so each call replaces the menu held before.
      menu = new JMenu(node.getName());
      this.populateMenu(menu);    
      return menu;
   }
   
   public void actionPerformed(ActionEvent e)
   {
      String item = e.getActionCommand();
      Module module = node.getModule(item);
      if (module != null)
         handler.visit(module);
      else
      {
         // A name with no matching module in this package is only reported on standard error.
         System.err.println("Cannot execute module: " + item);
      }
   }
}
