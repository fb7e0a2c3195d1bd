package dalrarel.layout.engine;

/**
 * Two values that belong together: a position (x, y) or a size (width, height).
 */
public class Coords {
    private final double first;
    private final double second;

    public Coords(final double first, final double second) {
        this.first = first;
        this.second = second;
    }

    /**
     * For a position this returns x, and getHeight() returns y.
     */
    public double getWidth() {
        return this.first;
    }

    public double getHeight() {
        return this.second;
    }
}
