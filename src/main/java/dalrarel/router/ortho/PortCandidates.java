package dalrarel.router.ortho;

import java.util.Collection;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortCandidate;

/**
 * Reads the port candidates of an edge end from the graph.
 */
class PortCandidates {
    private PortCandidates() {
    }

    /**
     * The collection of {@link PortCandidate}s that the map under
     * {@link PortCandidate#SOURCE_CANDIDATES_KEY} (or {@link PortCandidate#TARGET_CANDIDATES_KEY})
     * holds for the edge, or null if there is no such map or entry.
     */
    static Collection getPortCandidates(LayoutGraph graph, Edge edge, boolean atSource) {
        DataMap candidateMap = graph.getDataMap(atSource ? PortCandidate.SOURCE_CANDIDATES_KEY : PortCandidate.TARGET_CANDIDATES_KEY);
        // A value that is not a Collection makes the cast fail.
        return candidateMap == null ? null : (Collection) candidateMap.get(edge);
    }
}
