package dalrarel.graph.transform;

/**
 * Visitor for modules.
 */
public interface ModuleVisitor {

  /**
   * Visits the given module.
   * 
   * @param module the module to visit.
   */
  void visit(Module module);

}
