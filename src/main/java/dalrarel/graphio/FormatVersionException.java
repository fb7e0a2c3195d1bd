/*
 * Signals an incompatible format version while reading, as an IOException so it travels the same
 * read paths; the byte constructors build the message from the version numbers.
 */
package dalrarel.graphio;

import java.io.IOException;

public class FormatVersionException extends IOException
{
    public FormatVersionException(byte foundVersion)
    {
        super("Incompatible version number found : "+foundVersion);
    }

    public FormatVersionException(byte requiredVersion, byte foundVersion)
    {
        super("Expected version "+requiredVersion+" but found : "+foundVersion);
    }

    public FormatVersionException()
    {
    }

    public FormatVersionException(String message)
    {
        super(message);
    }
}
