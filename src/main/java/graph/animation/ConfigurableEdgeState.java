package graph.animation;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge realizer with a configuration name and data of the caller's own; its path has straight
 * segments.
 */
public class ConfigurableEdgeState extends DefaultEdgeRealizer {
    private String configuration;
    private Object userData;

    public ConfigurableEdgeState() {
    }

    public ConfigurableEdgeState(EdgeRealizer other) {
        super(other);
        // A copy of another kind of realizer leaves configuration and user data null. The user
        // data object is shared, not copied.
        if (other instanceof ConfigurableEdgeState) {
            this.configuration = ((ConfigurableEdgeState) other).configuration;
            this.userData = ((ConfigurableEdgeState) other).userData;
        }
    }

    /**
     * Copies r, not this realizer.
     */
    public EdgeRealizer createCopy(EdgeRealizer r) {
        return new ConfigurableEdgeState(r);
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
        // Changing the configuration notifies the realizer; setUserData does not.
        notifyChanged();
    }

    /**
     * Data of the caller's own kept with the edge, or null.
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Computes the drawn path of an edge.
     */
    public interface PathCalculator {
        /**
         * Builds the path of the edge into path, stores its first and last point in start and end,
         * and returns {@link EdgeGeometry#PATH_OK} or {@link EdgeGeometry#PATH_HIDDEN}.
         */
        byte calculatePath(EdgeRealizer edge, PathContext context, GeneralPath path, Point2D start, Point2D end);
    }
}
