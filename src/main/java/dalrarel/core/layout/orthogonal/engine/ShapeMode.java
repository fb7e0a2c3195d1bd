package dalrarel.core.layout.orthogonal.engine;

/**
 * A side of a node that an edge leaves from: top, right, bottom or left, or the default that
 * stands for any side. The parent of a side is the side before it in clockwise order (the parent
 * of the top is the left side), so that following parents from one side to another counts the
 * quarter turns between them.
 */
public class ShapeMode {
    public static final ShapeMode DEFAULT = new ShapeMode("DEFAULT");
    public static final ShapeMode TOP = new ShapeMode("TOP");
    public static final ShapeMode RIGHT = new ShapeMode("RIGHT");
    public static final ShapeMode BOTTOM = new ShapeMode("BOTTOM");
    public static final ShapeMode LEFT = new ShapeMode("LEFT");

    private final String name;

    /**
     * The five constants are the only instances, so comparing with == is enough.
     */
    private ShapeMode(String name) {
        this.name = name;
    }

    /** The side before this one in clockwise order; the default is its own parent. */
    public ShapeMode getParent() {
        // The parents run TOP, LEFT, BOTTOM, RIGHT, TOP: four steps return to the start, and from
        // RIGHT to LEFT takes two.
        if (this == TOP) {
            return LEFT;
        }
        if (this == RIGHT) {
            return TOP;
        }
        if (this == BOTTOM) {
            return RIGHT;
        }
        if (this == LEFT) {
            return BOTTOM;
        }
        // A loop that follows parents from DEFAULT until it reaches a side never ends.
        return this;
    }

    /** Whether this mode stands for the given side: the same side, or either is the default. */
    public boolean matches(ShapeMode mode) {
        // This is not transitive: TOP matches DEFAULT and DEFAULT matches BOTTOM, but TOP does not
        // match BOTTOM.
        return this == mode || this == DEFAULT || mode == DEFAULT;
    }

    public String toString() {
        return name;
    }
}
