package dalrarel.core.layout.organic.engine;

import java.util.Random;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.engine.LayoutCalculation;
import dalrarel.layout.engine.LayoutItem;

/**
 * The force item of an organic layout. Stand-in: the plainest force model that lets the engine
 * converge (fixed preferred length, all pairs compared in every step).
 * <p>
 * In every step each pair of nodes pushes apart with
 * k*k/d and each edge pulls its ends together with d*d/k, where d is the free distance between
 * the nodes (the distance of the centers less half their sizes and their wanted free distance)
 * and k the preferred edge length: 80, or the edge's own length from its
 * {@link LayoutCalculation.EdgeCalc}. Pairs farther apart than five times k do not push. Then
 * every node moves along its force (see {@link LayoutCalculation.NodeCalc#move()}).
 */
public class LayoutStage implements LayoutItem {
    private static final double PREFERRED_LENGTH = 80.0;
    /**
     * A fixed seed, so the random directions for nodes on the same spot repeat from run to run for
     * the same sequence of calls.
     */
    private final Random random = new Random(0L);

    public void step(final LayoutCalculation calculation) {
        final LayoutGraph graph = calculation.getGraph();
        final Node[] nodes = graph.getNodeArray();
        final double[] energy = new double[nodes.length];
        final double k = PREFERRED_LENGTH;
        for (int i = 0; i < nodes.length; i++) {
            // Each pair once, with j > i; the two nodes get equal and opposite forces.
            for (int j = i + 1; j < nodes.length; j++) {
                final double[] d = this.delta(calculation, nodes[i], nodes[j]);
                final double free = d[2];
                // Cutoff on free distance: with k = 80, pairs more than 400 apart do not push.
                if (free > 5.0 * k) {
                    continue;
                }
                // free is at least 0.8 (see delta), so f is at most 80*80/0.8 = 8000.
                final double f = k * k / free;
                // d points from i to j, so i is pushed back along it and j forward.
                calculation.getNodeCalc(nodes[i]).addForce(-d[0] * f, -d[1] * f);
                calculation.getNodeCalc(nodes[j]).addForce(d[0] * f, d[1] * f);
                energy[i] += f;
                energy[j] += f;
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // A self loop would compare a node with itself; it pulls nothing.
            if (e.isSelfLoop()) {
                continue;
            }
            final LayoutCalculation.NodeCalc source = calculation.getNodeCalc(e.source());
            final LayoutCalculation.NodeCalc target = calculation.getNodeCalc(e.target());
            final double length = calculation.getEdgeCalc(e).getLength();
            // A negative length means none is set, and 80 is used. Lengths below 1 become 1, so
            // the divisor is never below 1. Example: 0.5 gives 1.
            final double preferred = length >= 0.0 ? Math.max(length, 1.0) : k;
            final double[] d = this.delta(calculation, e.source(), e.target());
            // Scaled by the mean attraction of both ends. Example: free distance 160, preferred
            // 80, attractions 1 and 1: f = 160*160/80 = 320.
            final double f = d[2] * d[2] / preferred * (source.getAttraction() + target.getAttraction()) / 2.0;
            source.addForce(d[0] * f, d[1] * f);
            target.addForce(-d[0] * f, -d[1] * f);
            // Relies on getNodeArray listing nodes in index order, since the pair loop above
            // indexes energy by array position.
            energy[e.source().index()] += f;
            energy[e.target().index()] += f;
        }
        // Moves happen only after all forces are in, so every force of a step comes from the same
        // positions.
        for (int i = 0; i < nodes.length; i++) {
            final LayoutCalculation.NodeCalc calc = calculation.getNodeCalc(nodes[i]);
            calc.setEnergy(energy[i]);
            calc.move();
        }
    }

    /**
     * The unit vector from u to v and the free distance between them. Nodes on the same spot get
     * a random direction.
     */
    private double[] delta(final LayoutCalculation calculation, final Node u, final Node v) {
        final LayoutCalculation.NodeCalc cu = calculation.getNodeCalc(u);
        final LayoutCalculation.NodeCalc cv = calculation.getNodeCalc(v);
        double dx = cv.getX() - cu.getX();
        double dy = cv.getY() - cu.getY();
        double d = Math.sqrt(dx * dx + dy * dy);
        // Nodes on the same spot have no direction. A random unit vector and d = 1 keep the forces
        // finite.
        if (d < 1.0E-6) {
            final double angle = this.random.nextDouble() * 2.0 * Math.PI;
            dx = Math.cos(angle);
            dy = Math.sin(angle);
            d = 1.0;
        }
        else {
            dx /= d;
            dy /= d;
        }
        // The radius is a quarter of width plus height. Example: two 40 x 40 nodes whose centers
        // are 100 apart, both with distance 0: 100 - 20 - 20 = 60.
        final double free = d - radius(cu) - radius(cv) - cu.getDistance() - cv.getDistance();
        // The floor of 0.8 (1% of 80) keeps k*k/free finite when nodes overlap. It uses 80 even
        // where an edge has its own length.
        return new double[] {dx, dy, Math.max(free, 0.01 * PREFERRED_LENGTH)};
    }

    private static double radius(final LayoutCalculation.NodeCalc calc) {
        return (calc.getWidth() + calc.getHeight()) / 4.0;
    }

    /**
     * The push a node would feel at (x, y) from all nodes of the graph: the sum of k*k/d over the
     * node centers within five times k.
     */
    public double energyAt(final LayoutGraph graph, final double x, final double y) {
        double sum = 0.0;
        final double k = PREFERRED_LENGTH;
        final Node[] nodes = graph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            final double dx = graph.getCenterX(nodes[i]) - x;
            final double dy = graph.getCenterY(nodes[i]) - y;
            // Unlike step, this uses the distance between centers rather than the free distance,
            // floored at 0.8.
            final double d = Math.max(Math.sqrt(dx * dx + dy * dy), 0.01 * k);
            if (d <= 5.0 * k) {
                sum += k * k / d;
            }
        }
        return sum;
    }
}
