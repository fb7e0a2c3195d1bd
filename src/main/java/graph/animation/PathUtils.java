package graph.animation;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Helpers for paths built by a {@link ConfigurableEdgeState.PathCalculator}.
 */
public class PathUtils {
    private PathUtils() {
    }

    /**
     * Clips the path, in place, at the borders of the end nodes of the edge.
     */
    public static void finish(EdgeRealizer edge, GeneralPath path) {
        // The copy is the input of the clipping, since path itself is emptied and refilled with
        // the clipped result.
        GeneralPath whole = (GeneralPath) path.clone();
        path.reset();
        EdgeGeometry.locate(edge, whole, path, new Point2D.Double(), new Point2D.Double());
    }
}
