/*
 * Checks a module's lifecycle: init, main run and dispose in order, the listener events they fire,
 * and the exit status. When the main run fails, the error goes to listeners if there are any, and
 * otherwise propagates out of start.
 */
package dalrarel.graph.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import graph.animation.RealizedGraph;

public class ModuleTest {

  /**
   * Records each lifecycle step in steps and throws failure from its main run when failure is set.
   */
  static class Probe extends Module {
    final List steps = new ArrayList();
    RuntimeException failure;

    Probe() {
      super("PROBE", "author", "records its steps");
    }

    protected void init() {
      steps.add("init");
    }

    protected void mainrun() {
      steps.add("mainrun");
      if (failure != null) {
        throw failure;
      }
    }

    protected void dispose() {
      steps.add("dispose");
    }
  }

  /**
   * Keeps every event type in arrival order, along with the last throwable an event carried.
   */
  static class Recorder implements ModuleListener {
    final List types = new ArrayList();
    Throwable error;

    public void moduleEventHappened(ModuleEvent event) {
      types.add(Short.valueOf(event.getEventType()));
      if (event.getThrowable() != null) {
        error = event.getThrowable();
      }
    }
  }

  @Test
  public void lifecycleEventsInOrder() {
    Probe m = new Probe();
    Recorder r = new Recorder();
    m.addModuleListener(r);
    m.start(new RealizedGraph());
    assertEquals(Arrays.asList(new Object[] {"init", "mainrun", "dispose"}), m.steps);
    // Four events in order: starting, initialized, main run finished and disposed.
    assertEquals(Arrays.asList(new Object[] {Short.valueOf(ModuleEvent.TYPE_MODULE_STARTING),
        Short.valueOf(ModuleEvent.TYPE_MODULE_INITIALIZED), Short.valueOf(ModuleEvent.TYPE_MODULE_MAINRUN_FINISHED),
        Short.valueOf(ModuleEvent.TYPE_MODULE_DISPOSED)}), r.types);
    assertEquals(Module.SUCCESS, m.getExitStatus());
  }

  /** A failure goes to the listeners; only without listeners does it reach the caller. */
  @Test
  public void errorsGoToListeners() {
    Probe m = new Probe();
    m.failure = new IllegalStateException("broken");
    Recorder r = new Recorder();
    m.addModuleListener(r);
    m.start(new RealizedGraph());
    assertSame(m.failure, r.error);
    assertEquals(Module.FAILED, m.getExitStatus());
    // No dispose step follows a failed main run.
    assertEquals(Arrays.asList(new Object[] {"init", "mainrun"}), m.steps);

    m.removeModuleListener(r);
    try {
      // With no listener attached, the same failure escapes start to the caller.
      m.start(new RealizedGraph());
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
