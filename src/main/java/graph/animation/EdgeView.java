package graph.animation;

import dalrarel.core.base.Edge;

/**
 * An edge as a view hits it: on the drawn line of its path, away from the handles of its bends.
 */
public class EdgeView implements ItemRef {
    private final EdgeRealizer realizer;

    EdgeView(EdgeRealizer realizer) {
        this.realizer = realizer;
    }

    public Edge getEdge() {
        return realizer.getEdge();
    }

    /**
     * Selects or unselects the edge.
     */
    public void setSelected(boolean selected) {
        realizer.setSelected(selected);
    }
}
