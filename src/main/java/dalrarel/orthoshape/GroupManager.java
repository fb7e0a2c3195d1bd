package dalrarel.orthoshape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;

/**
 * Finds and draws the edge groups of a graph: edges whose source ends (or target ends) carry the
 * same group object, such as a {@link GroupSpec}, at the same node. While enabled,
 * {@link #setUp(LayoutGraph, Object, DataMap, DataMap, DataMap)} marks the grouped edges in the
 * group map and the nodes where groups meet, and {@link #postProcess(LayoutGraph, DataMap)} lets the
 * edges of a group leave or enter such a node at one common point.
 */
class GroupManager {
    /**
     * Disabled by default: until it is enabled, setUp only makes the group map and postProcess
     * does nothing.
     */
    private boolean enabled;
    private EdgeMap groupMap;
    /** per group: the node and the ends of its edges there (Edge, Boolean at source) */
    private ArrayList groups = new ArrayList();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Finds the groups of the edges. Groups of two or more edges count: their edges are marked in
     * the group map, the nodes they meet at are marked (true) in the node marks if those accept
     * values, and get twice the value of the node values there (room for the common segment).
     * Does nothing but make the group map while disabled.
     *
     * @param nodeMarks the node marks, written if they accept values
     * @param sourceGroups the group object of the source end of each edge, or null
     * @param targetGroups the group object of the target end of each edge, or null
     * @param nodeValues an int per node, doubled at group nodes if it accepts values, or null
     */
    public void setUp(LayoutGraph graph, Object nodeMarks, DataMap sourceGroups, DataMap targetGroups,
            DataMap nodeValues) {
        // The map is made once and kept across calls until tearDown. It is made before the enabled
        // check, so getGroupMap is not null after any setUp.
        if (groupMap == null) {
            groupMap = graph.createEdgeMap();
        }
        if (!enabled) {
            return;
        }
        // Groups of an earlier setUp are dropped. Source groups are found before target groups,
        // and one node may head several groups.
        groups.clear();
        collect(graph, sourceGroups, true);
        collect(graph, targetGroups, false);
        for (int i = 0; i < groups.size(); i++) {
            Object[] group = (Object[]) groups.get(i);
            Node v = (Node) group[0];
            // The marks are typed as Object and are only written when they accept values.
            if (nodeMarks instanceof DataAcceptor) {
                ((DataAcceptor) nodeMarks).setBool(v, true);
            }
            // A node is doubled once per group it heads. Example: a value of 3 becomes 6, or 12 if
            // the node heads two groups.
            if (nodeValues instanceof DataAcceptor) {
                ((DataAcceptor) nodeValues).setInt(v, 2 * nodeValues.getInt(v));
            }
            ArrayList ends = (ArrayList) group[1];
            for (int k = 0; k < ends.size(); k++) {
                // Only true is ever set here, so edges marked by an earlier setUp stay marked
                // until tearDown.
                groupMap.setBool(((Object[]) ends.get(k))[0], true);
            }
        }
    }

    private void collect(LayoutGraph graph, DataMap groupsOfEnds, boolean atSource) {
        if (groupsOfEnds == null) {
            return;
        }
        // The key is a list of node and group object. ArrayList compares element by element, so
        // equal group objects at the same node fall into one group.
        HashMap byKey = new HashMap();
        // Keeps the keys in first-seen edge order, so groups come out in edge order rather than in
        // hash order.
        ArrayList keys = new ArrayList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Object group = groupsOfEnds.get(e);
            // A Boolean value is not taken as a group object.
            if (group == null || group instanceof Boolean) {
                continue;
            }
            Node v = atSource ? e.source() : e.target();
            ArrayList key = new ArrayList();
            key.add(v);
            key.add(group);
            ArrayList ends = (ArrayList) byKey.get(key);
            if (ends == null) {
                ends = new ArrayList();
                byKey.put(key, ends);
                keys.add(key);
            }
            ends.add(new Object[] {e, Boolean.valueOf(atSource)});
        }
        for (int i = 0; i < keys.size(); i++) {
            ArrayList key = (ArrayList) keys.get(i);
            ArrayList ends = (ArrayList) byKey.get(key);
            // A group object held by a single end makes no group.
            if (ends.size() > 1) {
                groups.add(new Object[] {key.get(0), ends});
            }
        }
    }

    /** The grouped edges (true). */
    public EdgeMap getGroupMap() {
        return groupMap;
    }

    /**
     * Joins the ends of each group at its node: the edges of a group that leave (or enter) the
     * node through the same side, with a first (or last) segment that runs straight off that side,
     * move that segment to the mean place of their ends, so that they meet the node at one point.
     * Nodes not marked in the given map are left alone.
     */
    public void postProcess(LayoutGraph graph, DataMap marks) {
        if (!enabled) {
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            Object[] group = (Object[]) groups.get(i);
            Node v = (Node) group[0];
            // With null marks, every group node is handled.
            if (marks != null && !marks.getBool(v)) {
                continue;
            }
            ArrayList ends = (ArrayList) group[1];
            ArrayList movable = new ArrayList();
            double sum = 0;
            double side = Double.NaN;
            for (int k = 0; k < ends.size(); k++) {
                Object[] end = (Object[]) ends.get(k);
                Edge e = (Edge) end[0];
                boolean atSource = ((Boolean) end[1]).booleanValue();
                Chain path = graph.getPathList(e);
                // A path of two points is one straight segment, and moving its end would move the
                // whole edge.
                if (path.size() < 3) {
                    continue;
                }
                Corner p = (Corner) (atSource ? path.first() : path.last());
                Corner q = (Corner) (atSource ? path.get(1) : path.get(path.size() - 2));
                // Only ends whose first or last segment is vertical can join, and they must all
                // lie on the y of the first end taken, which is the same side of the node.
                if (p.getX() != q.getX() || (!Double.isNaN(side) && p.getY() != side)) {
                    continue;
                }
                side = p.getY();
                sum += p.getX();
                movable.add(end);
            }
            // With fewer than two ends there is nothing to join.
            if (movable.size() < 2) {
                continue;
            }
            // in eighths, so that the end point and its neighbour stay on one vertical line
            double x = Math.round(sum / movable.size() * 8) / 8.0;
            for (Iterator it = movable.iterator(); it.hasNext();) {
                Object[] end = (Object[]) it.next();
                Edge e = (Edge) end[0];
                boolean atSource = ((Boolean) end[1]).booleanValue();
                Chain path = graph.getPathList(e);
                Object[] points = path.toArray(new Object[path.size()]);
                int a = atSource ? 0 : points.length - 1;
                int b = atSource ? 1 : points.length - 2;
                // The end and its neighbour both get the new x and keep their y, so the end
                // segment stays vertical.
                points[a] = new Corner(x, ((Corner) points[a]).getY());
                points[b] = new Corner(x, ((Corner) points[b]).getY());
                Chain bends = new Chain();
                // The inner points become the bends; the first and last points are set as end
                // points.
                for (int k = 1; k < points.length - 1; k++) {
                    bends.add(points[k]);
                }
                graph.setEndpoints(e, (Corner) points[0], (Corner) points[points.length - 1]);
                graph.setPath(e, bends);
            }
        }
    }

    /** Releases the group map. */
    public void tearDown(LayoutGraph graph) {
        // A second call finds the map gone and only clears the empty group list.
        if (groupMap != null) {
            graph.disposeEdgeMap(groupMap);
            groupMap = null;
        }
        groups.clear();
    }
}
