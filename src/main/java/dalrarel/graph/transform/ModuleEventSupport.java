package dalrarel.graph.transform;

import java.util.ArrayList;

/**
 * A helper class for implementing sending event messages
 * to listeners.
 */
public class ModuleEventSupport
{
    private Module module;
    /**
     * Created lazily on the first add. Being transient, it is null after deserialization, which
     * every method tolerates.
     */
    private transient ArrayList listeners;

    public ModuleEventSupport(Module module) {
        // Rejected early because every event is built with this module.
        if (module == null) throw new NullPointerException();
        this.module = module;
    }

    /** 
     * Adds a new ModuleListener to the listener list
     * @param listener  the ModuleListener to add
     */
    public synchronized void addListener(ModuleListener listener ) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }


    /** 
     * Removes a ModuleListener from the listener list
     * @param listener  the listener to remove
     */
    public synchronized void removeListener(ModuleListener listener ) {
        if( listeners != null ) {
            listeners.remove(listener);
        }
    }

    /** 
     * Creates a ModuleEvent with event code 0
     * and fires it to all listeners.
     */
    public void fireModuleStarting() {
        // An event is only created when at least one listener is registered.
        if (hasListeners()) {
            dispatchEvent(new ModuleEvent(module, 
                    (short) 0));
        }
    }

    public void fireModuleInitialized() {
        if (hasListeners()) {
            dispatchEvent(new ModuleEvent(module, 
                    (short) 4));
        }
    }

    public void fireModuleMainrunFinished() {
        if (hasListeners()) {
            dispatchEvent(new ModuleEvent(module, 
                    (short) 1));
        }
    }

    public void fireModuleDisposed() {
        if (hasListeners()) {
            dispatchEvent(new ModuleEvent(module, 
                    (short) 2));
        }
    }

    /**
     * Errors are delivered to listeners as an event rather than thrown.
     */
    public void fireError(Throwable error) {
        if (hasListeners()) {
            dispatchEvent(new ModuleEvent(module, 
                    error));
        }
    }

  public boolean hasListeners() {
      return (listeners != null) && listeners.size() > 0;

  }
    /** 
     * dispatch an event to all listeners.
     *  @param event the event
     */
    public void dispatchEvent( ModuleEvent event ) {
        ArrayList list;
        synchronized(this) {
            if( listeners == null ) return;
            // Dispatch from a copy made under the lock, so listeners may add or remove listeners
            // during delivery and no lock is held while they run.
            list = (ArrayList)listeners.clone();
        }
        for(int i = 0; i < list.size(); i++) {
            ((ModuleListener)list.get(i)).moduleEventHappened(event);
        }
    }

}
