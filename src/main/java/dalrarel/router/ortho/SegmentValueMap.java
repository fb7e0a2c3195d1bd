package dalrarel.router.ortho;

import java.util.HashMap;

import dalrarel.graph.util.DataProvider;

/**
 * Maps orthogonal segments to stored values.
 **/
class SegmentValueMap extends DataProvider {

  public SegmentValueMap() {
  }

  private HashMap values = new HashMap();

  /**
   * Only OrthogonalSegment specs are accepted. get still queries the map with whatever spec it
   * receives.
   */
  public boolean accepts(Object spec) {
    if (spec instanceof OrthogonalSegment) {
      return true;
    }
    return false;
  }

  public Object get(Object spec) {
    return values.get(spec);
  }

  /**
   * Keys follow OrthogonalSegment's equals and hashCode, so an equal segment replaces the stored
   * value.
   */
  public void set(OrthogonalSegment segment, Object value) {
    values.put(segment, value);
  }

}
