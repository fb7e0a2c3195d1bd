package dalrarel.graph.transform;

import java.util.EventListener;

/**
 * Hears the lifecycle events of a {@link Module}.
 */
public interface ModuleListener extends EventListener {

  /**
   * Called for each lifecycle step of the module and for each error it meets.
   *
   * @param event the event; its type is one of the TYPE constants of {@link ModuleEvent}.
   */
  void moduleEventHappened(ModuleEvent event);
}
