package dalrarel.c.h.circular;

import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;

/**
 * Stands in for a component layouter of {@link CircularLayouter}: while active it runs the
 * wrapped component layouter before the next layouter, otherwise it runs only the next layouter.
 */
class ComponentLayouterWrapper extends AbstractEdgeRouter {
    private final LayoutModule componentLayouter;

    private boolean active;

    ComponentLayouterWrapper(LayoutModule componentLayouter) {
        this.componentLayouter = componentLayouter;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean canLayout(LayoutGraph graph) {
        if (active) {
            // Next is handed over on every call, so the wrapped layouter always continues with
            // this wrapper's current next layouter.
            componentLayouter.setNext(getNext());
            return componentLayouter.canLayout(graph);
        }
        // When inactive, the wrapper passes everything straight on.
        return canLayoutNext(graph);
    }

    public void doLayout(LayoutGraph graph) {
        if (active) {
            componentLayouter.setNext(getNext());
            componentLayouter.doLayout(graph);
        } else {
            doLayoutNext(graph);
        }
    }
}
