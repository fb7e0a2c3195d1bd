package dalrarel.layout.engine;

import java.util.HashMap;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.LayoutGraph;

/**
 * The working data of one {@link LayoutCore} run: a {@link NodeCalc} per node and an
 * {@link EdgeCalc} per edge, made when first asked for. Node positions are kept in the graph
 * itself, so the graph shows the layout at every step.
 */
public class LayoutCalculation {
    private final LayoutCore core;
    private final LayoutGraph graph;
    /**
     * Keyed by node and by edge. Entries are made on first lookup and live as long as the
     * calculation, which is one run.
     */
    private final HashMap nodeCalcs = new HashMap();
    private final HashMap edgeCalcs = new HashMap();

    LayoutCalculation(final LayoutCore core, final LayoutGraph graph) {
        this.core = core;
        this.graph = graph;
    }

    public LayoutGraph getGraph() {
        return this.graph;
    }

    /**
     * Never returns null: an unknown node gets a new calc with default values, which is then kept.
     */
    public NodeCalc getNodeCalc(final Node node) {
        NodeCalc calc = (NodeCalc) this.nodeCalcs.get(node);
        if (calc == null) {
            calc = new NodeCalc(node);
            this.nodeCalcs.put(node, calc);
        }
        return calc;
    }

    public EdgeCalc getEdgeCalc(final Edge edge) {
        EdgeCalc calc = (EdgeCalc) this.edgeCalcs.get(edge);
        if (calc == null) {
            calc = new EdgeCalc();
            this.edgeCalcs.put(edge, calc);
        }
        return calc;
    }

    /**
     * Remembers where every node is at the start of a step.
     */
    void beginStep() {
        // This also makes a calc for every node of the graph, so movedDistance() finds a start for
        // each.
        for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
            final NodeCalc calc = this.getNodeCalc(nc.node());
            calc.startX = calc.getX();
            calc.startY = calc.getY();
        }
    }

    /**
     * The total distance the nodes moved since {@link #beginStep()}.
     */
    double movedDistance() {
        double sum = 0.0;
        for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
            final NodeCalc calc = this.getNodeCalc(nc.node());
            final double dx = calc.getX() - calc.startX;
            final double dy = calc.getY() - calc.startY;
            // A node whose calc was first made after beginStep() has no start yet and adds
            // nothing.
            if (!Double.isNaN(calc.startX)) {
                sum += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return sum;
    }

    /**
     * The values of one node. The heat ({@link #getValue()}) scales how far the node may move in
     * a step; it drops when the node swings back and forth and recovers while the node keeps its
     * direction.
     */
    public class NodeCalc implements NodeMetrics {
        /**
         * Halving on a back-and-forth step stops at this floor; only setValue can go lower, down
         * to 0.
         */
        private static final double MIN_VALUE = 0.01;
        private static final double MAX_VALUE = 1.0;
        private final Node node;
        private double value = MAX_VALUE;
        private double weight = 1.0;
        private double distance;
        private double attraction = 1.0;
        /**
         * Negative means the core's limit applies, see getTemperature().
         */
        private double limit = -1.0;
        private boolean pinned;
        private double forceX;
        private double forceY;
        private double force;
        private double energy;
        private double speed;
        private double lastDx;
        private double lastDy;
        double startX = Double.NaN;
        double startY = Double.NaN;

        NodeCalc(final Node node) {
            this.node = node;
        }

        public Node getNode() {
            return this.node;
        }

        public double getX() {
            return LayoutCalculation.this.graph.getCenterX(this.node);
        }

        public double getY() {
            return LayoutCalculation.this.graph.getCenterY(this.node);
        }

        public Coords getPosition() {
            return new Coords(this.getX(), this.getY());
        }

        public double getWidth() {
            return LayoutCalculation.this.graph.getWidth2(this.node);
        }

        public double getHeight() {
            return LayoutCalculation.this.graph.getHeight2(this.node);
        }

        public Coords getSize() {
            return new Coords(this.getWidth(), this.getHeight());
        }

        /**
         * The heat of the node, between {@link #getMinValue()} and {@link #getMaxValue()}; 0 when
         * it was set to 0, which locks the node.
         */
        public double getValue() {
            return this.value;
        }

        public void setValue(final double value) {
            // Clamped to [0, 1.0]. Unlike move(), this may go below getMinValue(), and 0 locks the
            // node.
            this.value = Math.max(0.0, Math.min(MAX_VALUE, value));
        }

        public double getMinValue() {
            return MIN_VALUE;
        }

        public double getMaxValue() {
            return MAX_VALUE;
        }

        /**
         * The mass of the node: the forces on it are divided by it.
         */
        public double getWeight() {
            return this.weight;
        }

        public void setWeight(final double weight) {
            this.weight = weight;
        }

        /**
         * The free distance the node wants around its box.
         */
        public double getDistance() {
            return this.distance;
        }

        public void setDistance(final double distance) {
            this.distance = distance;
        }

        /**
         * The factor on the pull of the node's edges.
         */
        public double getAttraction() {
            return this.attraction;
        }

        public void setAttraction(final double attraction) {
            this.attraction = attraction;
        }

        /**
         * Sets the longest step the node may make; a negative value means the core's limit.
         */
        public void setLimit(final double limit) {
            this.limit = limit;
        }

        /**
         * The longest step the node may make now: its heat times its limit.
         */
        public double getTemperature() {
            // Example: heat 0.5 and core limit 50 give a step of at most 25. A limit of 0 keeps
            // the node still without locking it.
            final double max = this.limit >= 0.0 ? this.limit : LayoutCalculation.this.core.getLimit();
            return this.value * max;
        }

        /**
         * A pinned node keeps the place it was put to from outside the run.
         */
        public boolean isPinned() {
            return this.pinned;
        }

        public void setPinned(final boolean pinned) {
            this.pinned = pinned;
        }

        /**
         * A locked node has no heat left.
         */
        public boolean isLocked() {
            return this.value <= 0.0;
        }

        /**
         * A fixed node does not move: it is pinned or locked.
         */
        public boolean isFixed() {
            return this.pinned || this.isLocked();
        }

        /**
         * Nodes of a calculation stand alone: null.
         */
        public NodeMetrics getParent() {
            return null;
        }

        /**
         * The size of the force that moved the node in the last step.
         */
        public double getForce() {
            return this.force;
        }

        public double getEnergy() {
            return this.energy;
        }

        public void setEnergy(final double energy) {
            this.energy = energy;
        }

        /**
         * The distance the node moved in the last step.
         */
        public double getSpeed() {
            return this.speed;
        }

        public void addForce(final double fx, final double fy) {
            this.forceX += fx;
            this.forceY += fy;
        }

        /**
         * Moves the node along the summed force: by the force divided by the weight, times the
         * core's speed, and at most by the temperature. A fixed node stays. The force is cleared.
         * When the step turns back against the last one the heat halves; when it keeps the
         * direction the heat grows by a tenth.
         */
        public void move() {
            double dx = this.forceX / this.weight * LayoutCalculation.this.core.getSpeed();
            double dy = this.forceY / this.weight * LayoutCalculation.this.core.getSpeed();
            // The force size is taken before the force is cleared, so getForce() reports the last
            // step.
            this.force = Math.sqrt(this.forceX * this.forceX + this.forceY * this.forceY);
            this.forceX = 0.0;
            this.forceY = 0.0;
            // A fixed node reports speed 0 but still has its force cleared.
            this.speed = 0.0;
            if (this.isFixed()) {
                return;
            }
            final double length = Math.sqrt(dx * dx + dy * dy);
            final double max = this.getTemperature();
            // Only the length is capped; the direction stays. Example: force (30, 40), weight 1
            // and speed 0.1 give (3, 4), length 5; temperature 2 scales it to (1.2, 1.6).
            if (length > max) {
                dx *= max / length;
                dy *= max / length;
            }
            // Dot product with the last step: negative means turning back. On the first move the
            // last step is (0, 0), so the heat stays.
            final double turn = dx * this.lastDx + dy * this.lastDy;
            if (turn < 0.0) {
                // Example: 0.5 becomes 0.25, and 0.015 becomes 0.01, the floor. A heat already
                // below the floor is kept, not lowered.
                this.value = Math.max(Math.min(this.value, MIN_VALUE), this.value * 0.5);
            }
            else if (turn > 0.0) {
                // Example: 0.5 becomes 0.55; the heat never goes above 1.0.
                this.value = Math.min(MAX_VALUE, this.value * 1.1);
            }
            this.lastDx = dx;
            this.lastDy = dy;
            this.speed = Math.sqrt(dx * dx + dy * dy);
            LayoutCalculation.this.graph.setCenter(this.node, this.getX() + dx, this.getY() + dy);
        }

        /**
         * Back to the values of a new node.
         */
        public void clear() {
            // Energy, force, the last step and the position are kept.
            this.value = MAX_VALUE;
            this.weight = 1.0;
            this.distance = 0.0;
            this.attraction = 1.0;
            this.limit = -1.0;
            this.pinned = false;
        }
    }

    /**
     * The values of one edge.
     */
    public static class EdgeCalc {
        private double length = -1.0;

        /**
         * The preferred length of the edge; negative when the force item's own length applies.
         */
        public double getLength() {
            return this.length;
        }

        public void setLength(final double length) {
            this.length = length;
        }
    }
}
