package dalrarel.router.ortho;

import java.util.HashMap;

import dalrarel.graph.util.DataProvider;
import dalrarel.hull.Intersection;

/**
 * Maps intersections to stored values.
 **/

class HandleValueMap extends DataProvider {

  private HashMap values = new HashMap();

  public HandleValueMap() {
  }

  /**
   * Only Intersection specs are accepted. get still queries the map with whatever spec it
   * receives.
   */
  public boolean accepts(Object spec) {
    if (spec instanceof Intersection) {
      return true;
    }
    return false;
  }

  public Object get(Object spec) {
    return values.get(spec);
  }

  /**
   * Keys follow Intersection's equals and hashCode, so storing again for an equal intersection
   * replaces the old value.
   */
  public void set(Intersection spec, Object value) {
    values.put(spec, value);
  }

}
