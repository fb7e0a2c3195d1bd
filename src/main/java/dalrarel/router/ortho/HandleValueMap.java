package dalrarel.router.ortho;

import java.util.HashMap;

import dalrarel.core.data.EdgeMatcher;
import dalrarel.hull.Intersection;

/**
 * Maps intersections to stored values.
 **/

class HandleValueMap extends EdgeMatcher {

  private HashMap values = new HashMap();

  public HandleValueMap() {
  }

  /**
   * Only Intersection specs are accepted. lookup still queries the map with whatever spec it
   * receives.
   */
  public boolean accepts(Object spec) {
    if (spec instanceof Intersection) {
      return true;
    }
    return false;
  }

  public Object lookup(Object spec) {
    return values.get(spec);
  }

  /**
   * Keys follow Intersection's equals and hashCode, so storing again for an equal intersection
   * replaces the old value.
   */
  public void store(Intersection spec, Object value) {
    values.put(spec, value);
  }

}
