/*
 * Base for tasks that run on a RealizedGraph and report progress to ModuleListeners. start runs
 * the task on the calling thread and startAsThread runs it on a new low-priority thread; both
 * first store the graph and reset the exit status to SUCCESS. run drives a fixed sequence of init,
 * mainrun and dispose, firing a listener event after each step. Any throwable is passed to
 * exceptionHappened, which marks the module FAILED. The graph's pre and post events bracket the
 * whole run, and the option handler is built lazily on first request.
 */
package dalrarel.graph.transform;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

import dalrarel.binding.BindingContext;
import dalrarel.binding.ResourceConfig;
import dalrarel.core.util.Stopwatch;
import graph.animation.Handler;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

public abstract class Module {
    /**
     * Exit status codes. In this class, exitStatus is set to SUCCESS by startModule and to FAILED
     * by exceptionHappened; PRECONDITION_VIOLATED is only ever set through setExitStatus.
     */
    public static final short SUCCESS = 0;
    public static final short FAILED = 1;
    public static final short PRECONDITION_VIOLATED = 2;

    private short exitStatus;
    private String moduleName;
    private String author;
    private String description;

    /**
     * Created once per module. Nothing in this class starts or stops it; it is only exposed
     * through getTimer.
     */
    private Stopwatch timer = new Stopwatch();

    private RealizedGraph graph2D;
    private BindingContext optionHandler;
    private boolean backupRealizersEnabled;

    /**
     * Bound to this module in the constructor. run fires the lifecycle events through it, and
     * exceptionHappened fires errors through it.
     */
    protected final ModuleEventSupport moduleListenerSupport;

    public Module(String moduleName,
                  String author,
                  String description) {
        this.moduleName = moduleName;
        this.author = author;
        this.description = description;
        this.moduleListenerSupport = new ModuleEventSupport(this);
        // On by default, so a run calls notifyAllChanged on the graph before the task starts,
        // unless a caller turns this off.
        this.backupRealizersEnabled = true;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    protected Stopwatch getTimer() {
        return timer;
    }

    public void setGraph2D(RealizedGraph graph) {
        this.graph2D = graph;
    }

    protected RealizedGraph getGraph2D() {
        return graph2D;
    }

    public void addModuleListener(ModuleListener listener) {
        moduleListenerSupport.addListener(listener);
    }

    public void removeModuleListener(ModuleListener listener) {
        moduleListenerSupport.removeListener(listener);
    }

    /**
     * Needs setGraph2D (or start) to have been called first. The result is whatever handler the
     * graph currently has, possibly null.
     */
    protected Handler getView() {
        Handler comp = getGraph2D().getCurrentHandler();
        return comp;
    }

    /**
     * Returns null when there is no current handler or it is not an OverviewPanel. LayoutModule
     * uses that null to lay out the graph directly, without view sizing or animation.
     */
    protected OverviewPanel getGraph2DView() {
        Handler comp = getGraph2D().getCurrentHandler();
        if (comp != null && comp instanceof OverviewPanel) {
            return (OverviewPanel) comp;
        }
        return null;
    }

    protected void fitGraph2DView() {
        Handler comp = getGraph2D().getCurrentHandler();
        if (comp != null && comp instanceof OverviewPanel) {
            ((OverviewPanel) comp).fitContent(false);
        }
    }


    /**
     * The handler is created only once. With the default createOptionHandler this returns null.
     * The bundle name is the runtime class name, so each subclass looks up its own resources. A
     * missing bundle is ignored, and the next call tries again while getResourceConfig still
     * returns null.
     */
    public BindingContext getOptionHandler() {
        if (optionHandler == null) {
            optionHandler = createOptionHandler();
        }
        if (optionHandler != null && optionHandler.getResourceConfig()== null) {
            try {
                ResourceConfig cfg = new ResourceConfig();
                cfg.setBundleName(getClass().getName());
                optionHandler.setResources(cfg);
            } catch (MissingResourceException e) {
                // no resources available
            }
        }
        return optionHandler;
    }

    protected BindingContext createOptionHandler() {
        return null;
    }

    public void setOptionHandler(BindingContext optionHandler) {
        this.optionHandler = optionHandler;
    }

    public void start(RealizedGraph graph2D) {
        startModule(graph2D, false);
    }

    public void startAsThread(RealizedGraph graph2D) {
        startModule(graph2D, true);
    }

    /**
     * The graph is stored before anything else, because both run and the ModuleRunnable
     * constructor read it through getGraph2D. Resetting the status keeps an earlier FAILED from
     * carrying over into this run.
     */
    private void startModule(RealizedGraph graph2D, boolean useThread) {
        setGraph2D(graph2D);
        exitStatus = SUCCESS;
        if (useThread) {
            // Records whether the caller is on the event dispatch thread now, before the worker
            // starts. The worker uses this to decide how to fire the graph events.
            Thread t = createThread(new ModuleRunnable(isBackupRealizersEnabled(), SwingUtilities.isEventDispatchThread()));
            t.start();
        } else {
            // On this path the pre and post events always fire, whatever the backup setting. The
            // post event sits in a finally block, so it fires even when run throws.
            getGraph2D().firePreEvent();
            try {
                if (isBackupRealizersEnabled()) {
                    getGraph2D().notifyAllChanged();
                }
                run();
            } finally {
                getGraph2D().firePostEvent();
            }
        }
    }

    /**
     * Subclasses can override this to supply their own thread. By default the thread runs at
     * minimum priority.
     */
    protected Thread createThread(Runnable r) {
        Thread t = new Thread(r);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }

    public boolean isAbortable() {
        return false;
    }

    public short getExitStatus() {
        return exitStatus;
    }

    protected void setExitStatus(short exitStatus) {
        this.exitStatus = exitStatus;
    }

    protected void init() {
    }

    protected abstract void mainrun();

    protected void dispose() {
    }

    /**
     * dispose runs only if mainrun returns normally. fireModuleDisposed still fires when dispose
     * throws. A RuntimeException or Error is rethrown only when exceptionHappened returns true;
     * other throwables are never rethrown. For example, with one listener registered, a
     * RuntimeException in mainrun sets FAILED, reaches that listener, skips dispose and is
     * swallowed.
     */
    protected void run() {
        try {
            moduleListenerSupport.fireModuleStarting();
            init();
            moduleListenerSupport.fireModuleInitialized();
            mainrun();
            moduleListenerSupport.fireModuleMainrunFinished();
            try {
                dispose();
            } finally {
                moduleListenerSupport.fireModuleDisposed();
            }
        } catch (RuntimeException e) {
            if (exceptionHappened(e)) throw e;
        } catch (Error e) {
            if (exceptionHappened(e)) throw e;
        } catch (Throwable e) {
            exceptionHappened(e);
        }
    }

    /**
     * Sets the exit status to FAILED; returns true, meaning rethrow, only when no listener received
     * the error.
     */
    protected boolean exceptionHappened(Throwable t) {
        exitStatus = FAILED;
        moduleListenerSupport.fireError(t);
        // Checked after the error event has been fired. With zero listeners this returns true, so
        // the caller rethrows.
        return !moduleListenerSupport.hasListeners();
    }

    public boolean isBackupRealizersEnabled() {
        return backupRealizersEnabled;
    }

    public void setBackupRealizersEnabled(boolean backupRealizersEnabled) {
        this.backupRealizersEnabled = backupRealizersEnabled;
    }

    /**
     * Reads the graph when it is constructed, so a later setGraph2D call does not change which
     * graph this run fires events on.
     */
    class ModuleRunnable implements Runnable {
        private final boolean backupEnabled;
        private final boolean inDispatchThread;
        private final RealizedGraph g2d;

        public ModuleRunnable(boolean backupEnabled, boolean inDispatchThread) {
            this.backupEnabled = backupEnabled;
            this.inDispatchThread = inDispatchThread;
            this.g2d = getGraph2D();
        }

        /**
         * When backup is disabled, the threaded path fires no pre or post events at all. When the
         * caller was on the event dispatch thread, both graph calls are made on that thread
         * through invokeAndWait, and any exception from that hand-off is dropped.
         */
        public void run() {
            if (backupEnabled) {
                if (inDispatchThread) {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                g2d.firePreEvent();
                                g2d.notifyAllChanged();
                            }
                        });
                    } catch (Exception e) {
                        //ignore
                    }
                } else {
                    g2d.firePreEvent();
                    g2d.notifyAllChanged();
                }
            }
            try {
             Module.this.run();
            } finally {
                // Runs in a finally block, so the post event matching the pre event above is fired
                // even if the task throws.
                if (backupEnabled) {
                  if (inDispatchThread) {
                      try {
                          SwingUtilities.invokeAndWait(new Runnable() {
                              public void run() {
                                  g2d.firePostEvent();
                              }
                          });
                      } catch (Exception e) {
                          //ignore
                      }
                  } else {
                      g2d.firePostEvent();
                  }
                }
            }
        }
    }
}
