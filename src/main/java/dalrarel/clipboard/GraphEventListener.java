package dalrarel.clipboard;

import java.util.EventListener;

/**
 * Listener interface for receiving edit events.
 */
public interface GraphEventListener extends EventListener
{
	/**
	 * Receives one EditEvent. RealizerChangeListener creates these with type 2 for label edits.
	 */
	void onEvent( EditEvent event );
}
