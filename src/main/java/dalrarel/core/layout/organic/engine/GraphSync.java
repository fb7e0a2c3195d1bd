package dalrarel.core.layout.organic.engine;

import dalrarel.layout.engine.CalculatorLookup;
import dalrarel.layout.engine.ThrottledLayout;

/**
 * The scheduler of a run that lays out a copy of a graph the user may change meanwhile: every
 * queued task or value change wakes the layout if it waits, so that it is handled at once.
 */
public class GraphSync extends CalculatorLookup {
    private final ThrottledLayout core;

    public GraphSync(final ThrottledLayout core) {
        this.core = core;
    }

    protected void queued() {
        // Wakes a waiting layout, so the queued task does not wait for the next regular step.
        this.core.wakeWaiter();
    }
}
