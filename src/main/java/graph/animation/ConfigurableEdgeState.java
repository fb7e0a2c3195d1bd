package graph.animation;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * An edge realizer whose path is computed by the {@link PathCalculator} registered for its
 * configuration name. A configuration without a calculator gets straight segments.
 */
public class ConfigurableEdgeState extends EdgeRealizer {
    private static final HashMap calculators = new HashMap();

    private String configuration;
    private Object userData;

    public ConfigurableEdgeState() {
    }

    public ConfigurableEdgeState(EdgeRealizer other) {
        super(other);
        if (other instanceof ConfigurableEdgeState) {
            this.configuration = ((ConfigurableEdgeState) other).configuration;
            this.userData = ((ConfigurableEdgeState) other).userData;
        }
    }

    public EdgeRealizer createCopy(EdgeRealizer r) {
        return new ConfigurableEdgeState(r);
    }

    /**
     * Sets the calculator for the edges of a configuration.
     */
    public static void registerPathCalculator(String configuration, PathCalculator calculator) {
        calculators.put(configuration, calculator);
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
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

    protected byte computeSide(Point2D p1, Point2D p2) {
        PathCalculator calculator = (PathCalculator) calculators.get(configuration);
        if (calculator == null) {
            return super.computeSide(p1, p2);
        }
        GeneralPath path = new GeneralPath();
        byte result = calculator.calculatePath(this, new PathContext(this), path, p1, p2);
        shape = path;
        return result;
    }

    protected void paint(Graphics2D g) {
        paintShape(g);
        super.paint(g);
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
