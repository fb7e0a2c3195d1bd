package dalrarel.graph.util;

import java.net.URL;

/**
 * Finds resources on the class path.
 */
public class ResourceLoader {
  private ResourceLoader() {
  }

  /**
   * Returns the URL of a class path resource given by its path (e.g. "a/b/c.xml"), or null if
   * there is none.
   */
  public static URL getResource(String name) {
    // This class's loader resolves the name from the class path root, so the name takes no leading
    // slash.
    return ResourceLoader.class.getClassLoader().getResource(name);
  }
}
