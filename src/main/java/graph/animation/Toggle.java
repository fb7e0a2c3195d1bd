package graph.animation;

import javax.swing.event.ChangeListener;

/**
 * An on/off flag that can be enabled or disabled and tells listeners when it changes.
 */
public interface Toggle {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isFlag();

    void setFlag();

    void clearFlag();

    /**
     * Listeners are told whenever the flag changes.
     */
    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
