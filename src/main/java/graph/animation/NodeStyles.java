package graph.animation;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import dalrarel.hull.Dimension2;

/**
 * A node realizer whose look is set by a configuration name. The parts of a look, its features
 * (the painter, the shape used for hit tests, ...), are registered under that name in the
 * {@link Registry}; a realizer looks up the feature it needs each time. A configuration without a
 * painter is painted as the {@link DefaultNodeInfo} paints.
 */
public class NodeStyles extends NodeInfo {
    /**
     * Shared by all realizers of this class. Registering a feature affects every node with that
     * configuration from its next paint or hit test.
     */
    private static final Registry REGISTRY = new Registry();

    private String configuration;
    private Object userData;

    public NodeStyles() {
    }

    /**
     * Copies the realizer, with its configuration and user data.
     */
    public NodeStyles(NodeInfo other) {
        super(other);
        // When copied from a realizer of another class, the configuration and user data stay null.
        // The user data object is shared, not copied.
        if (other instanceof NodeStyles) {
            this.configuration = ((NodeStyles) other).configuration;
            this.userData = ((NodeStyles) other).userData;
        }
    }

    public NodeInfo createCopy() {
        return new NodeStyles(this);
    }

    /**
     * The registry of the features of all configurations.
     */
    public static Registry getRegistry() {
        return REGISTRY;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * Data that the features of the configuration may read.
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    protected void paint(Graphics2D g) {
        // The painter is looked up on each call, not cached.
        Painter painter = (Painter) REGISTRY.lookup(configuration, Painter.class);
        if (painter != null) {
            painter.paint(this, g);
        } else {
            DefaultNodeInfo.paintBox(this, g);
        }
    }

    protected void paintSloppy(Graphics2D g) {
        Painter painter = (Painter) REGISTRY.lookup(configuration, Painter.class);
        if (painter != null) {
            painter.paintSloppy(this, g);
        } else {
            // With no painter, the sloppy paint and the full paint look the same.
            DefaultNodeInfo.paintBox(this, g);
        }
    }

    /**
     * Asks the shape of the configuration, or the box of the node if it has none.
     */
    public boolean contains(double x, double y) {
        ShapeProvider shape = (ShapeProvider) REGISTRY.lookup(configuration, ShapeProvider.class);
        // A Rounded feature is a ShapeProvider, so it is found here as well.
        return shape != null ? shape.contains(this, x, y) : super.contains(x, y);
    }

    /**
     * A part of the look of a configuration.
     */
    public interface Feature {
    }

    /**
     * Paints the nodes of a configuration.
     */
    public interface Painter extends Feature {
        void paint(NodeInfo node, Graphics2D g);

        /** Paints the node with less detail, for a quick overview. */
        void paintSloppy(NodeInfo node, Graphics2D g);
    }

    /**
     * Gives the shape of the nodes of a configuration for hit tests.
     */
    public interface ShapeProvider extends Feature {
        boolean contains(NodeInfo node, double x, double y);
    }

    /**
     * Gives the smallest and the largest size of the nodes of a configuration.
     */
    public interface SizeCalculator extends Feature {
        Dimension2 computeMinimumSize(NodeInfo node);

        Dimension2 computeMaximumSize(NodeInfo node);
    }

    /**
     * Gives the area the content of a node of a configuration takes, such as the children of a
     * group node with the room for its label.
     */
    public interface BoundsCalculator extends Feature {
        Rectangle2D getPaddedBounds(NodeInfo node);
    }

    /**
     * A shape with rounded corners.
     */
    public interface Rounded extends ShapeProvider {
        double getCornerRadius();

        void setCornerRadius(double radius);
    }

    /**
     * The features of each configuration.
     */
    public static class Registry {
        /**
         * Keys are configuration names. HashMap allows a null key, so features registered under
         * null serve realizers without a configuration.
         */
        private final HashMap features = new HashMap();

        /**
         * Adds a feature to a configuration.
         */
        public void register(String configuration, Object feature) {
            ArrayList list = (ArrayList) features.get(configuration);
            if (list == null) {
                list = new ArrayList();
                features.put(configuration, list);
            }
            // Registration only appends; nothing is replaced or removed.
            list.add(feature);
        }

        /**
         * The feature of the given type that was registered first for the configuration, or null.
         */
        public Object lookup(String configuration, Class type) {
            ArrayList list = (ArrayList) features.get(configuration);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // The first feature of the type wins, so a later feature of the same type for
                    // that configuration is never returned. One object that implements several
                    // feature types answers each of those lookups.
                    if (type.isInstance(list.get(i))) {
                        return list.get(i);
                    }
                }
            }
            return null;
        }
    }
}
