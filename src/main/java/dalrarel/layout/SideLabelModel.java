package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;

/**
 * A simple label model that places labels next to one of the sides
 * or corners of a node, either outside or inside of the node box.
 * The allowed positions are given as a bit mask.
 */
public class SideLabelModel implements EdgeRouter {
    /** Integer value for the position side index. */
    public static final int NORTH = 0x1;
    /** Integer value for the position side index. */
    public static final int NORTH_WEST = 0x2;
    /** Integer value for the position side index. */
    public static final int NORTH_EAST = 0x4;
    /** Integer value for the position side index. */
    public static final int EAST = 0x8;
    /** Integer value for the position side index. */
    public static final int WEST = 0x10;
    /** Integer value for the position side index. */
    public static final int SOUTH = 0x20;
    /** Integer value for the position side index. */
    public static final int SOUTH_WEST = 0x40;
    /** Integer value for the position side index. */
    public static final int SOUTH_EAST = 0x80;
    /** Integer value for the position side index. */
    public static final int CENTER = 0x100;
    /** Integer value for the position side index. */
    public static final int INNER_SOUTH = 0x200;
    /** Integer value for the position side index. */
    public static final int INNER_NORTH = 0x400;
    /** Integer value for the position side index. */
    public static final int INNER_WEST = 0x800;
    /** Integer value for the position side index. */
    public static final int INNER_EAST = 0x1000;
    /** Integer value for the position side index. */
    public static final int INNER_NORTH_WEST = 0x2000;
    /** Integer value for the position side index. */
    public static final int INNER_NORTH_EAST = 0x4000;
    /** Integer value for the position side index. */
    public static final int INNER_SOUTH_WEST = 0x8000;
    /** Integer value for the position side index. */
    public static final int INNER_SOUTH_EAST = 0x10000;

    /** Combination of the north and south positions outside of the node. */
    public static final int NORTH_SOUTH = NORTH | SOUTH;
    /** Combination of positions on the inner sides of node. */
    public static final int ALL_INNER = INNER_SOUTH | INNER_NORTH | INNER_WEST | INNER_EAST | INNER_NORTH_WEST | INNER_NORTH_EAST | INNER_SOUTH_WEST | INNER_SOUTH_EAST | CENTER;
    /** Combination of positions on the outer sides of node. */
    public static final int SIDES = NORTH | SOUTH | WEST | EAST;
    /** Combination of positions on the outer corners of node. */
    public static final int CORNERS = NORTH_WEST | NORTH_EAST | SOUTH_WEST | SOUTH_EAST;
    /** Combination of positions on the outer sides and corners of node. */
    public static final int ALL_OUTSIDE = EAST | WEST | NORTH | SOUTH | NORTH_WEST | SOUTH_EAST | NORTH_EAST | SOUTH_WEST;

    /**
     * Each entry is a single position bit. computePath creates candidates in this array's order,
     * so reordering it reorders the candidates. A bit of the mask that is missing here never
     * produces a candidate.
     */
    static final Integer[] POSITION_VALUES = {
        new Integer(NORTH), new Integer(NORTH_WEST), new Integer(NORTH_EAST),
        new Integer(EAST), new Integer(WEST), new Integer(SOUTH),
        new Integer(SOUTH_WEST), new Integer(SOUTH_EAST), new Integer(CENTER),
        new Integer(INNER_SOUTH), new Integer(INNER_NORTH),
        new Integer(INNER_WEST), new Integer(INNER_EAST),
        new Integer(INNER_NORTH_WEST), new Integer(INNER_NORTH_EAST),
        new Integer(INNER_SOUTH_WEST), new Integer(INNER_SOUTH_EAST)
    };

    /**
     * Shared instances, so every call to getDefaultState returns the same object for the same
     * position.
     */
    private static final Object CENTER_PARAMETER = new Integer(CENTER);
    private static final Object NORTH_EAST_PARAMETER = new Integer(NORTH_EAST);
    private static final Object NORTH_PARAMETER = new Integer(NORTH);
    private static final Object EAST_PARAMETER = new Integer(EAST);
    /**
     * These initial values are always overwritten by the constructors, which all reach the
     * two-argument one.
     */
    private double distance = 4;
    private int positions = ALL_INNER;

    /**
     *  Instantiates a model that allows the placement of labels on
     * all inner positions of the node.
     */
    public SideLabelModel() {
        // The default distance of 4 matches the field initializer.
        this(ALL_INNER, 4);
    }

    /**
     *  Instantiates a model that allows the placement of labels on
     * a predefined set of positions of the node.
     *
     * @param positions ored integers describing the allowed positions,
     * see e.g. {@link SideLabelModel#ALL_INNER}.
     */
    public SideLabelModel(int positions) {
        this(positions, 4);
    }

    /**
     * Instantiates a model that allows the placement of labels at
     * specified positions of the node. The distance of the
     * labels from the node bounding box will be <code>distance</code>
     * pixels.
     *
     * @param positions Or-ed Integers describing the allowed positions,
     * see {@link SideLabelModel#ALL_INNER}
     * @param distance The distance of the labels from the node bounding box.
     */
    public SideLabelModel(int positions, double distance) {
        this.distance = distance;
        this.positions = positions;
    }

    /**
     * Gets the distance from the node box at which labels are placed.
     */
    public double getDistance() {
         return distance;
    }

    /**
     * Sets the distance from the node box at which labels are placed.
     */
    public void setDistance(double distance) {
         this.distance = distance;
    }


    /*-
     * The default state is the first allowed position among
     * center, north east, north and east.
     */
    public Object getDefaultState() {
        // Priority is CENTER, then NORTH_EAST, NORTH, EAST. If none of these bits is allowed,
        // CENTER is returned even when it is not in the mask.
        if ((positions & CENTER) != 0) {
            return CENTER_PARAMETER;
        } else if ((positions & NORTH_EAST) != 0) {
            return NORTH_EAST_PARAMETER;
        } else if ((positions & NORTH) != 0) {
            return NORTH_PARAMETER;
        } else if ((positions & EAST) != 0) {
            return EAST_PARAMETER;
        } else {
            return CENTER_PARAMETER;
        }
    }

    public boolean isSupportedParameter(Object parameter) {
        // The parameter must be an Integer, or the cast throws. The test is a bit overlap, so a
        // combined value such as SIDES is accepted as soon as any one of its bits is allowed.
        int key = ((Integer)parameter).intValue();
        return (positions & key) != 0;
    }

    public Corner computeEndpoint(Dimension2 dim, NodeBox nodeBox,
        Object parameter) {
        // Expects an Integer holding one position bit. For any other value computePosition yields
        // a NaN corner.
        return computePosition(dim, nodeBox, ((Integer)parameter).intValue());
    }

    /*-
     * Creates a candidate for every allowed position.
     */
    public dalrarel.core.base.Chain computePath(NodeLabelLayout label, NodeBox nodeBox) {
        dalrarel.core.base.Chain result = new dalrarel.core.base.Chain();
        // The label's EdgeInfo also serves as the size argument of computePosition; only its width
        // and height are read there.
        EdgeInfo info = label.getLayout();

        for (int q = 0; q < POSITION_VALUES.length; q++) {
            int key = POSITION_VALUES[q].intValue();

            // Skips positions that are not in the allowed mask. An empty mask gives an empty
            // chain.
            if ((positions & key) != 0) {
                boolean inner = false;

                // CENTER is counted as an inner position, like all INNER_* bits. Every other
                // position gets inner = false.
                switch (key) {
                // positions inside of the node box
                case CENTER:
                case INNER_SOUTH:
                case INNER_NORTH:
                case INNER_WEST:
                case INNER_EAST:
                case INNER_NORTH_WEST:
                case INNER_NORTH_EAST:
                case INNER_SOUTH_WEST:
                case INNER_SOUTH_EAST:
                    inner = true;

                    break;

                default:
                    break;
                }

                Corner p = computePosition(info, nodeBox, key);
                result.add(new NodeLabelCandidate(p, info, POSITION_VALUES[q], label, inner));
            }
        }

        return result;
    }

    /**
     * Computes and returns the corner point for a certain position
     * on the associated node.
     */
    protected Corner computePosition(Dimension2 dim, NodeBox nodeBox,
        int position) {
        // NaN stays if the position matches no case, for example a combined mask, so the returned
        // corner is (NaN, NaN).
        double x = Double.NaN;
        double y = Double.NaN;

        switch (position) {
        case EAST:
            // Outer sides sit getDistance() away from the box and are centered along it. Example:
            // box x=100, y=50, w=60, h=40, label height 20, distance 4 gives x=164,
            // y=50+(40-20)/2=60.
            x = nodeBox.getX() + nodeBox.getWidth() + getDistance();
            // If the label is taller than the node, the difference is negative and the label
            // overhangs both edges equally.
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) / 2;

            break;

        case WEST:
            x = nodeBox.getX() - dim.getWidth() - getDistance();
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) / 2;

            break;

        case NORTH:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) / 2;
            y = nodeBox.getY() - dim.getHeight() - getDistance();

            break;

        case SOUTH:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) / 2;
            y = nodeBox.getY() + nodeBox.getHeight() + getDistance();

            break;

        case NORTH_EAST:
            x = nodeBox.getX() + nodeBox.getWidth() + getDistance();
            // Outer corners keep the distance only horizontally. The label's bottom edge lies on
            // the node's top line, with no vertical gap.
            y = nodeBox.getY() - dim.getHeight();

            break;

        case SOUTH_EAST:
            x = nodeBox.getX() + nodeBox.getWidth() + getDistance();
            // The label's top edge lies on the node's bottom line, again with no vertical gap.
            y = nodeBox.getY() + nodeBox.getHeight();

            break;

        case NORTH_WEST:
            x = nodeBox.getX() - dim.getWidth() - getDistance();
            y = nodeBox.getY() - dim.getHeight();

            break;

        case SOUTH_WEST:
            x = nodeBox.getX() - dim.getWidth() - getDistance();
            y = nodeBox.getY() + nodeBox.getHeight();

            break;

        case CENTER:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) / 2;
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) / 2;

            break;

        case INNER_EAST:
            // Inner positions keep the distance inward from the box edge. Example: x=100, w=60,
            // label width 30, distance 4 gives x=100+30-4=126.
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) -
                getDistance();
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) / 2;

            break;

        case INNER_WEST:
            // Measured from the left edge, so with the default distance the label starts 4 units
            // inside the box.
            x = nodeBox.getX() + getDistance();
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) / 2;

            break;

        case INNER_NORTH:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) / 2;
            y = nodeBox.getY() + getDistance();

            break;

        case INNER_SOUTH:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) / 2;
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) -
                getDistance();

            break;

        case INNER_NORTH_EAST:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) -
                getDistance();
            y = nodeBox.getY() + getDistance();

            break;

        case INNER_SOUTH_EAST:
            x = nodeBox.getX() + (nodeBox.getWidth() - dim.getWidth()) -
                getDistance();
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) -
                getDistance();

            break;

        case INNER_NORTH_WEST:
            x = nodeBox.getX() + getDistance();
            y = nodeBox.getY() + getDistance();

            break;

        case INNER_SOUTH_WEST:
            x = nodeBox.getX() + getDistance();
            y = nodeBox.getY() + (nodeBox.getHeight() - dim.getHeight()) -
                getDistance();

            break;

        default:

            break;
        }

        // Returns the label's top-left corner, not its center.
        return new Corner(x, y);
    }

    /*-
     * Selects the state of the candidate that best fits the given label
     * bounds, or the default state if there is no candidate.
     */
    public Object computeState(EdgeInfo info, NodeBox bounds) {
        // The bounds are wrapped in a LabelPort so the candidate list is built exactly as in
        // computePath.
        LabelPort p = new LabelPort();
        p.setFromEdge(info);

        dalrarel.core.base.Chain list = computePath(p, bounds);

        // The chain is empty only when no allowed bit appears in POSITION_VALUES.
        if (list.isEmpty()) {
            return getDefaultState();
        } else {
            // The candidate is chosen by ModelSelector.select using the label's model key; its
            // state is the Integer position.
            return ModelSelector.select(list, info.topLeft()).getState();
        }
    }
}
