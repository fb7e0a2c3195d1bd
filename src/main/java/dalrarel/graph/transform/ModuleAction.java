package dalrarel.graph.transform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import dalrarel.binding.BindingContext;
import graph.animation.RealizedGraph;
import graph.animation.ViewSettings;

/**
 * An Action that starts a Module
 * as soon as it is invoked.
 */
public class ModuleAction extends AbstractAction {

  Module module;
  ViewSettings context;

  /**
   *  Creates a new ModuleAction instance.
   * @param context Context for this Action, i.e. the View
   * @param module Module that will be started
   */
  public ModuleAction(ViewSettings context, Module module) {
    super(module.getModuleName());
    this.module = module;
    this.context = context;
  }

    public void actionPerformed(ActionEvent e) {
        // set context
        module.setGraph2D(context.getView().getGraph());
        
        BindingContext options = module.getOptionHandler();
        // bring up dialog with options, if the module has one
        
        Component root = SwingUtilities.getRoot(context.getView().getCanvasComponent());
        // The dialog parent stays null when the canvas is not inside a JFrame.
        JFrame parent = null;
        if (root instanceof JFrame) {
            parent = (JFrame) root; 
        }
        if ((options == null) 
                || options.showEditor(parent)) { // run the module if there are no options or the dialog was confirmed
            RealizedGraph graph = context.getView().getGraph();
            module.start(graph);
        }   
    }
}
