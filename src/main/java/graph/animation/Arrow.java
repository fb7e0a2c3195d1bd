/*
 * Defines a fixed set of edge-end decorations, each with a length, a fill flag and a diamond flag,
 * looked up by name through getArrow. paint builds the head behind the tip along the incoming
 * direction as a triangle or a four-point diamond, fills it, then outlines it.
 */
package graph.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * The decoration at an end of an edge: none, or an arrow head of one of a few shapes.
 */
public final class Arrow {
    public static final Arrow NONE = new Arrow("none", 0, false, false);
    public static final Arrow STANDARD = new Arrow("standard", 10, true, false);
    public static final Arrow DELTA = new Arrow("delta", 12, true, false);
    public static final Arrow SHORT = new Arrow("short", 6, true, false);
    public static final Arrow WHITE_DELTA = new Arrow("white_delta", 12, false, false);
    public static final Arrow DIAMOND = new Arrow("diamond", 12, true, true);
    public static final Arrow WHITE_DIAMOND = new Arrow("white_diamond", 12, false, true);

    /**
     * getArrow searches only this array, so a new constant must be listed here to be found by
     * name.
     */
    private static final Arrow[] ALL = {NONE, STANDARD, DELTA, SHORT, WHITE_DELTA, DIAMOND, WHITE_DIAMOND};

    private final String name;
    private final double length;
    private final boolean filled;
    private final boolean diamond;

    private Arrow(String name, double length, boolean filled, boolean diamond) {
        this.name = name;
        this.length = length;
        this.filled = filled;
        this.diamond = diamond;
    }

    /**
     * The arrow of the given name (as {@link #toString()} gives it), or null.
     */
    public static Arrow getArrow(String name) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equals(name)) {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }

    /**
     * Paints the arrow with its tip at (x, y), pointing in the direction from (fromX, fromY).
     */
    void paint(Graphics2D g, double x, double y, double fromX, double fromY) {
        double dx = x - fromX;
        double dy = y - fromY;
        double len = Math.sqrt(dx * dx + dy * dy);
        // A zero length skips NONE; a zero distance would divide by zero when forming the unit
        // direction.
        if (length == 0 || len == 0) {
            return;
        }
        double ux = dx / len;
        double uy = dy / len;
        // The base half-width is a third of the length; for STANDARD, length 10, the base corners
        // lie 10 back and about 3.33 to each side.
        double w = length / 3;
        GeneralPath head = new GeneralPath();
        head.moveTo((float) x, (float) y);
        // (uy, -ux) is perpendicular to the direction, so adding or subtracting w along it gives
        // the two base corners.
        head.lineTo((float) (x - length * ux + w * uy), (float) (y - length * uy - w * ux));
        if (diamond) {
            // The back point lies at twice the length, so DIAMOND reaches 24 units behind the tip.
            head.lineTo((float) (x - 2 * length * ux), (float) (y - 2 * length * uy));
        }
        head.lineTo((float) (x - length * ux - w * uy), (float) (y - length * uy + w * ux));
        head.closePath();
        // Unfilled heads get a white interior; the saved color is restored so the outline uses the
        // caller's color.
        if (!filled) {
            Color c = g.getColor();
            g.setColor(Color.white);
            g.fill(head);
            g.setColor(c);
        } else {
            g.fill(head);
        }
        g.draw(head);
    }
}
