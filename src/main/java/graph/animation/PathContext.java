package graph.animation;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * What a {@link ConfigurableEdgeState.PathCalculator} may fall back on: the path that the edge
 * would have with straight segments.
 */
public class PathContext {
    private final EdgeRealizer edge;

    public PathContext(EdgeRealizer edge) {
        this.edge = edge;
    }

    /**
     * Builds the straight path of the edge, clipped at its end nodes, into path.
     */
    public byte calculateDefaultPath(GeneralPath path, Point2D start, Point2D end) {
        return EdgeGeometry.locateUnclipped(edge, path, start, end);
    }
}
