package dalrarel.layout.orthogonal;

/**
 * A cursor over the faces of a {@link Graph2DView}.
 */
public class FaceCursor {
    private final Object[] faces;
    private int pos;

    /**
     * Keeps the given array as it is; the view hands over a fresh array each time.
     */
    FaceCursor(Object[] faces) {
        this.faces = faces;
    }

    /** Whether the cursor is on a face. */
    public boolean ok() {
        return pos >= 0 && pos < faces.length;
    }

    /** Moves to the next face. */
    public void next() {
        pos++;
    }

    /** The face the cursor is on. */
    public Face face() {
        // Returns null past the end rather than failing.
        return ok() ? (Face) faces[pos] : null;
    }
}
