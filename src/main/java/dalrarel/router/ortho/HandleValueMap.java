package dalrarel.router.ortho;

import java.util.HashMap;

import dalrarel.graph.util.DataProvider;
import dalrarel.hull.LineSegment;

/**
 * Maps intersections to stored values.
 **/

class HandleValueMap extends DataProvider {

  private HashMap values = new HashMap();

  public HandleValueMap() {
  }

  /**
   * Only LineSegment specs are accepted. get still queries the map with whatever spec it
   * receives.
   */
  public boolean accepts(Object spec) {
    if (spec instanceof LineSegment) {
      return true;
    }
    return false;
  }

  public Object get(Object spec) {
    return values.get(spec);
  }

  /**
   * Keys follow LineSegment's equals and hashCode, so storing again for an equal segment
   * replaces the old value.
   */
  public void set(LineSegment spec, Object value) {
    values.put(spec, value);
  }

}
