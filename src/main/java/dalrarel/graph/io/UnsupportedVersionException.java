package dalrarel.graph.io;

import java.io.IOException;

/**
 * Thrown when data read back was written in a version that the reader does not know.
 */
public class UnsupportedVersionException extends IOException {
    /**
     * Carries no message; the type alone tells the cause.
     */
    public UnsupportedVersionException() {
    }
}
