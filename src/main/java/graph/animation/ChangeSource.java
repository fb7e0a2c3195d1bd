package graph.animation;

import javax.swing.event.ChangeListener;

import dalrarel.core.base.UndoableEdit;

/**
 * <p>
 * An edit history that notifies change listeners.
 * </p>
 */
public interface ChangeSource
{

    /**
     * Indicates if any edit action is ready to be undone.
     */
    public boolean canUndo();

    /**
     * <p>
     * Adds an edit event to the history if possible.
     * <p>
     * 
     * @return true if the edit has been accepted by this undo list
     */
    public boolean addEdit(UndoableEdit editEvent);

    /**
     * Indicates if any edit action is ready to be redone.
     */
    public boolean canRedo();

    /**
     * <p>
     * Undo the last edit event.
     * </p>
     */
    public void undo();

    /**
     * <p>
     * Remove the specified edit event from the history.
     * </p>
     */
    public void removeEdit(UndoableEdit editEvent);

    /**
     * <p>
     * Redo the edit operation.
     * </p>
     */
    public void redo();

    /**
     * Listeners registered here are told when the history changes.
     */
    public void addChangeListener(ChangeListener l);

    /**
     * Removes a listener added with addChangeListener.
     */
    public void removeChangeListener(ChangeListener l);
}
