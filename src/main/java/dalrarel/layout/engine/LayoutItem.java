package dalrarel.layout.engine;

/**
 * A part of the layout model of a {@link LayoutCore}: in every step the core hands the
 * calculation to its items in the order they were added. A force item moves the nodes, a
 * constraint item such as {@link CageConstraint} puts them back where they may be.
 */
public interface LayoutItem {
    /**
     * Later items see the positions earlier items left in the same step.
     */
    void step(final LayoutCalculation calculation);
}
