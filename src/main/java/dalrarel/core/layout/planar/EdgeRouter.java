package dalrarel.core.layout.planar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.layout.orthogonal.FaceCursor;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;

/**
 * Routes edges into the planar embedding of a view. An edge that is not drawn in the view runs
 * from its source to its target through the faces, along the path with the fewest crossings
 * (a shortest path in the dual graph, whose nodes are the faces and whose edges cross the
 * darts). Every crossed edge is split at a crossing node, so that the embedding stays planar;
 * the edge itself is drawn by the pieces between the crossings.
 */
public class EdgeRouter {
    /** The cost of crossing an edge that should not be crossed. */
    private static final int BLOCKED_COST = 1000;

    private Graph2DView view;
    private Graph graph;

    public EdgeRouter(Graph2DView view) {
        this.view = view;
        this.graph = view.getGraph();
    }

    /**
     * Routes every listed edge of the graph's nodes that is not drawn in the view; edges that are
     * drawn, and reverse darts, keep their place.
     */
    public void route(EdgeList edges) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Darts the view made are left alone. An edge is routed only if both of its ends are
            // in the view's graph.
            if (!isDrawn(e) && !view.isMarked(e) && e.source().getGraph() == graph
                    && e.target().getGraph() == graph) {
                routeEdge(e, null);
            }
        }
    }

    /**
     * Routes the listed edges that cross other edges once more, up to the given number of edges
     * (-1: all). Each one is taken out of the embedding, with its crossings, and routed again
     * along a path with the fewest crossings, which never has more crossings than before.
     */
    public void reroute(int limit, EdgeList edges) {
        int done = 0;
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            // A negative limit means no limit; 0 routes nothing.
            if (limit >= 0 && done >= limit) {
                break;
            }
            Edge e = ec.edge();
            // Only edges outside the graph that are drawn by pieces are routed again.
            if (e.getGraph() == graph || !view.getChildEdges(e).ok()) {
                continue;
            }
            // Taking the old path out first restores the faces it cut. The old path is then a
            // candidate again, so the new count is never higher.
            unroute(e);
            routeEdge(e, null);
            done++;
        }
    }

    /** Whether the edge is in the graph and on a face, or drawn by pieces. */
    private boolean isDrawn(Edge e) {
        if (e.getGraph() == graph) {
            return view.getFace(e) != null;
        }
        EdgeCursor pieces = view.getChildEdges(e);
        // An edge outside the graph counts as drawn only while its first piece is in the graph.
        return pieces.ok() && pieces.edge().getGraph() == graph;
    }

    /**
     * Takes an edge drawn by pieces out of the embedding: its pieces go and the edges it crossed
     * are joined again at the crossing nodes.
     */
    private void unroute(Edge e) {
        // The pieces are copied before any is removed, so the removals do not disturb this walk.
        EdgeList pieces = new EdgeList(view.getChildEdges(e));
        ArrayList crossings = new ArrayList();
        for (EdgeCursor pc = pieces.edges(); pc.ok(); pc.next()) {
            Edge p = pc.edge();
            if (p.getGraph() != graph) {
                continue;
            }
            // Crossing nodes are the dummy targets of pieces. Each one is noted once.
            if (view.isDummy(p.target()) && !crossings.contains(p.target())) {
                crossings.add(p.target());
            }
            view.removeDarts(p);
        }
        for (int i = 0; i < crossings.size(); i++) {
            Node x = (Node) crossings.get(i);
            // Once the pieces are gone, a crossing node keeps only the two darts of the edge it
            // crossed, so out-degree 2 marks one that can be joined back.
            if (x.getGraph() == graph && x.outDegree() == 2) {
                view.joinAt(x);
            }
        }
        view.update();
    }

    /**
     * Routes one edge that is not drawn in the view (an edge in the graph but on no face is taken
     * out first) and returns the number of its crossings. Crossing an edge that the given map
     * marks (itself, its reverse or the edge it is a piece of) costs as much as many other
     * crossings.
     */
    public int routeEdge(Edge g, DataMap blocked) {
        // An edge still in the graph is taken out, with its reverse dart, so the search does not
        // treat it as a dart to cross.
        if (g.getGraph() == graph) {
            Edge r = view.getReverse(g);
            if (r != null && r.getGraph() == graph) {
                graph.removeEdge(r);
            }
            graph.removeEdge(g);
        }
        Node s = g.source();
        Node t = g.target();

        Face[] faces = allFaces();
        HashMap index = new HashMap();
        for (int i = 0; i < faces.length; i++) {
            index.put(faces[i], Integer.valueOf(i));
        }
        // corner of the source and of the target in each face: the dart to insert after
        Edge[] startRef = new Edge[faces.length];
        Edge[] endRef = new Edge[faces.length];
        boolean[] start = corners(s, faces, index, startRef);
        boolean[] end = corners(t, faces, index, endRef);

        // A self-loop needs no path: it leaves and enters the same corner of the first face at the
        // node. With no such face, the view is given no face or darts.
        if (s == t) {
            int f = first(start);
            if (f < 0) {
                view.splitFace(null, g, null, null);
            } else {
                view.splitFace(faces[f], g, startRef[f], startRef[f]);
            }
            return 0;
        }

        // shortest path through the faces
        int[] dist = new int[faces.length];
        Edge[] via = new Edge[faces.length];
        int[] from = new int[faces.length];
        PriorityQueue queue = new PriorityQueue(11, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Queue entries are {distance, face index}, ordered by distance.
                return Long.compare(((long[]) o1)[0], ((long[]) o2)[0]);
            }
        });
        for (int i = 0; i < faces.length; i++) {
            dist[i] = Integer.MAX_VALUE;
            from[i] = -1;
            if (start[i]) {
                // Every face with a corner at the source starts at 0, so the search starts from
                // all of them at once.
                dist[i] = 0;
                queue.add(new long[] {0, i});
            }
        }
        int goal = -1;
        while (!queue.isEmpty()) {
            long[] top = (long[]) queue.poll();
            int f = (int) top[1];
            // A face may be queued more than once. Only the entry that matches its current
            // distance is expanded.
            if (top[0] > dist[f]) {
                continue;
            }
            // Faces leave the queue in distance order, so the first face with a target corner is a
            // nearest one.
            if (end[f]) {
                goal = f;
                break;
            }
            for (EdgeCursor ec = faces[f].edges(); ec.ok(); ec.next()) {
                Edge d = ec.edge();
                Edge r = view.getReverse(d);
                // A dart with no reverse, or whose reverse is on no listed face, gives no step.
                Integer other = r == null ? null : (Integer) index.get(view.getFace(r));
                if (other == null) {
                    continue;
                }
                int o = other.intValue();
                // An ordinary crossing costs 1 and a blocked one 1000. For example, a path with 3
                // plain crossings (cost 3) beats one blocked crossing (cost 1000).
                int cost = dist[f] + (isBlocked(d, blocked) ? BLOCKED_COST : 1);
                if (cost < dist[o]) {
                    dist[o] = cost;
                    via[o] = d;
                    from[o] = f;
                    queue.add(new long[] {cost, o});
                }
            }
        }
        // No face at the target was reached.
        if (goal < 0) {
            // source and target lie in no common part of the embedding: join them in one face
            goal = first(end);
            int f = first(start);
            view.splitFace(f < 0 ? null : faces[f], g, f < 0 ? null : startRef[f],
                    goal < 0 ? null : endRef[goal]);
            return 0;
        }

        ArrayList crossed = new ArrayList();
        ArrayList path = new ArrayList();
        // Following from[] back from the goal lists the faces from start to goal. The start face
        // has no via, so crossed holds one dart fewer than path holds faces.
        for (int f = goal; f >= 0; f = from[f]) {
            path.add(0, faces[f]);
            if (via[f] != null) {
                crossed.add(0, via[f]);
            }
        }
        int first = ((Integer) index.get(path.get(0))).intValue();
        // Source and target share a face: one edge in that face, with no pieces.
        if (crossed.isEmpty()) {
            view.splitFace(faces[first], g, startRef[first], endRef[goal]);
            return 0;
        }

        EdgeList pieces = new EdgeList();
        Node p = s;
        Edge pRef = startRef[first];
        // Piece i runs in face i, from the last crossing node (or the source) to the new one. The
        // corner at that node carries over in pRef.
        for (int i = 0; i < crossed.size(); i++) {
            Face here = (Face) path.get(i);
            Node x = view.splitEdge((Edge) crossed.get(i));
            Edge a = x.firstOutEdge();
            Edge b = a.nextOutEdge();
            // the corner after a dart at x lies in the face of the dart that follows it there
            Edge inRef = view.getFace(b) == here ? a : b;
            // The other dart's corner lies in the next face on the path, where the next piece
            // leaves x.
            Edge outRef = inRef == a ? b : a;
            Edge seg = graph.createEdge(p, x);
            view.splitFace(here, seg, pRef, inRef);
            pieces.add(seg);
            p = x;
            pRef = outRef;
        }
        Edge last = graph.createEdge(p, t);
        view.splitFace((Face) path.get(path.size() - 1), last, pRef, endRef[goal]);
        pieces.add(last);
        // The pieces, in order from source to target, now stand for g; g itself stays out of the
        // graph.
        view.addPieces(g, pieces);
        // One crossing for each edge that was split.
        return crossed.size();
    }

    private boolean isBlocked(Edge d, DataMap blocked) {
        if (blocked == null) {
            return false;
        }
        Edge r = view.getReverse(d);
        return blocked.getBool(d) || (r != null && blocked.getBool(r))
                || blocked.getBool(view.originalEdge(d))
                || (r != null && blocked.getBool(view.originalEdge(r)));
    }

    private Face[] allFaces() {
        ArrayList list = new ArrayList();
        for (FaceCursor fc = view.faces(); fc.ok(); fc.next()) {
            list.add(fc.face());
        }
        return (Face[]) list.toArray(new Face[list.size()]);
    }

    /**
     * Marks the faces that have a corner at the node and stores for each the dart after which a
     * new edge enters that corner. A node without edges may go into any face.
     */
    private boolean[] corners(Node v, Face[] faces, HashMap index, Edge[] ref) {
        boolean[] in = new boolean[faces.length];
        // A node with no edges fits any face. ref stays null, so the new edge follows no
        // particular dart.
        if (v.outDegree() == 0) {
            for (int i = 0; i < in.length; i++) {
                in[i] = true;
            }
            return in;
        }
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            Edge a = ec.edge();
            // Wraps around: after the last out dart comes the first. The corner after a lies in
            // the face of the following dart.
            Edge next = a.nextOutEdge() == null ? v.firstOutEdge() : a.nextOutEdge();
            Integer f = (Integer) index.get(view.getFace(next));
            // For a face met at several corners of the node, only the first corner in out-edge
            // order is kept.
            if (f != null && !in[f.intValue()]) {
                in[f.intValue()] = true;
                ref[f.intValue()] = a;
            }
        }
        return in;
    }

    private static int first(boolean[] marks) {
        for (int i = 0; i < marks.length; i++) {
            if (marks[i]) {
                return i;
            }
        }
        // -1 when no mark is set.
        return -1;
    }
}
