package dalrarel.mincost;

/**
 * The mapping of the ring (tree) styles: the graph is laid out as it is, and with alignment 1 the
 * drawing is then mirrored top to bottom (as orientation 3 of the linear styles does), so that the
 * tree grows upward.
 */
public class RingStageConfig extends LinearStageConfig {
    public void setAlignment(short alignment) {
        // Any alignment other than 1 maps to orientation 0, which leaves the drawing unmirrored.
        setOrientation(alignment == 1 ? (short) 3 : (short) 0);
    }
}
