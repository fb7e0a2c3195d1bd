package graph.animation;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements basic methods of a boolean toggle/flag with an enabled state
 * and notifies registered listeners whenever the flag changes.
 */
public abstract class ObservableToggle implements Toggle {

	private boolean enabled = true;
	private boolean flag;

	private ArrayList listeners = new ArrayList();

	/**
	 * Determines if this toggle is currently allowed to change its state.
	 * Subclasses can override this method to reflect, for example, if their
	 * function is possible at all.
	 * 
	 * @return if this is toggle is currently allowed to change its state. The
	 *         base impementation simply returns the value of its private
	 *         <CODE>enabled</CODE> field.
	 * @see #setEnabled(boolean)
	 */
	public boolean isEnabled() {
		// Overrides may return a different value; isEnabledFlag always reports the stored setting.
		return enabled;
	}

	/**
	 * Sets whether this toggle is allowed to be changed or not.
	 * 
	 * @param enabled <CODE>true</CODE> if this toggle should be allowed to
	 *                change its state.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reflects the value of the <CODE>enabled</CODE> setting, independent
	 * of any override of <CODE>isEnabled()</CODE>.
	 * 
	 * @return the value of the <CODE>enabled</CODE> setting.
	 */
	public boolean isEnabledFlag() {
		return enabled;
	}

	/**
	 * Determines whether this toggle is currently on or off.
	 * 
	 * @return <CODE>true</CODE> if this toggle is currently turned on.
	 * @see #setFlag()
	 */
	public boolean isFlag() {
		return flag;
	}

	/**
	 * Sets the flag of this toggle to <CODE>true</CODE>.
	 * 
	 * @see #clearFlag()
	 */
	public void setFlag() {
		// Listeners hear only real transitions; setting an already-set flag fires nothing.
		if (!flag) {
			flag = true;
			fireStateChanged();
		}
	}

	/**
	 * Sets the flag of this toggle to <CODE>false</CODE>.
	 * 
	 * @see #setFlag()
	 */
	public void clearFlag() {
		if (flag) {
			flag = false;
			fireStateChanged();
		}
	}

	/**
	 * Notifies all listeners of a state change of this toggle by sending a <CODE>ChangeEvent</CODE>.
	 * 
	 * @see #addChangeListener
	 */
	protected void fireStateChanged() {
		ChangeEvent event = new ChangeEvent(this);
		// Iterates backwards, so the most recently added listener is notified first, and a
		// listener removing itself during notification does not skip others.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			((ChangeListener)listeners.get(i)).stateChanged(event);
		}
	}

	/**
	 * Adds a listener to this toggle. The listener will be notified (via a
	 * <CODE>ChangeEvent</CODE>) whenever the toggle's flag changes.
	 * 
	 * @param l the listener to be added
	 */
	public void addChangeListener(ChangeListener l) {
		// Duplicates are allowed and each copy is notified; remove takes out one copy at a time.
		listeners.add(l);
	}

	/**
	 * Removes a ChangeListener from this toggle.
	 * 
	 * @param l the listener to be removed
	 */
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

}
