package dalrarel.graph.util;

/**
 * The version of the library, as the files it writes record it.
 */
public class VersionInfo
{
  private static final String VERSION = "1.0";

  private VersionInfo()
  {
  }

  /**
   * The version given in the manifest of the library's jar, or the version of this source.
   */
  public static String getVersion()
  {
    Package p = VersionInfo.class.getPackage();
    // The package or its manifest version may be missing, for example when the classes are loaded
    // from outside a jar.
    String version = p == null ? null : p.getImplementationVersion();
    return version == null ? VERSION : version;
  }
}
