package dalrarel.core.layout.organic.engine;

import dalrarel.core.base.GraphEvent;
import dalrarel.layout.LayoutGraphMapper;
import dalrarel.layout.engine.ThrottledLayout;

/**
 * Listens to the source graph of a copy that a layout runs on. When the structure of the source
 * changes, the copy is brought up to date on the layout's thread. Changes bracketed by a pre and
 * a post event are handled once, at the outermost post event.
 */
public class GraphListener implements dalrarel.core.base.GraphListener {
    private final ThrottledLayout core;
    private final LayoutGraphMapper copy;
    private int depth;

    public GraphListener(final ThrottledLayout core, final LayoutGraphMapper copy) {
        this.core = core;
        this.copy = copy;
    }

    public void onEvent(final GraphEvent event) {
        if (event.getType() == GraphEvent.PRE_EVENT) {
            // A pre event only opens a bracket; nothing is synced until the bracket closes.
            this.depth++;
            return;
        }
        if (event.getType() == GraphEvent.POST_EVENT) {
            this.depth--;
        }
        // Clamped at 0, so an unmatched post event cannot leave the count negative and hold back
        // later syncs. An event outside any bracket syncs at once.
        if (this.depth <= 0) {
            this.depth = 0;
            // The copy is changed only by this task, on the layout's thread, never on the thread
            // that fires the event.
            this.core.scheduleTask(new Runnable() {
                public void run() {
                    GraphListener.this.copy.syncWithGraph();
                }
            });
        }
    }
}
