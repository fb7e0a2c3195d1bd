package dalrarel.graph.transform;

import java.util.EventObject;

/**
 * A lifecycle step of a {@link Module}, or an error it met. The source is the module.
 */
public class ModuleEvent extends EventObject {

  /** The module is about to initialize. */
  public static final short TYPE_MODULE_STARTING = 0;
  /** The main run of the module has finished. */
  public static final short TYPE_MODULE_MAINRUN_FINISHED = 1;
  /** The module has disposed of its resources. */
  public static final short TYPE_MODULE_DISPOSED = 2;
  /** The module met an error; {@link #getThrowable()} holds it. */
  public static final short TYPE_MODULE_ERROR = 3;
  /** The module has initialized and is about to start its main run. */
  public static final short TYPE_MODULE_INITIALIZED = 4;

  /**
   * One of the TYPE constants. Their values are not in lifecycle order, so compare by constant,
   * not by size.
   */
  private final short type;
  private final Throwable throwable;

  public ModuleEvent(Module module, short type) {
    super(module);
    this.type = type;
    // Events made by this constructor carry no error, even when their type is TYPE_MODULE_ERROR.
    this.throwable = null;
  }

  /**
   * Creates an error event.
   */
  public ModuleEvent(Module module, Throwable throwable) {
    super(module);
    // The type is always TYPE_MODULE_ERROR, matching the error it carries.
    this.type = TYPE_MODULE_ERROR;
    this.throwable = throwable;
  }

  public short getEventType() {
    return type;
  }

  /**
   * Returns the error of an error event, otherwise null.
   */
  public Throwable getThrowable() {
    return throwable;
  }
}
