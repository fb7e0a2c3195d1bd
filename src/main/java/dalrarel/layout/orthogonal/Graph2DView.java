package dalrarel.layout.orthogonal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.planar.EdgeEventListener;
import dalrarel.core.layout.planar.FaceMap;

/**
 * A planar embedding of a graph, kept in the graph itself. Every edge is paired with a reverse
 * dart that runs the other way (made by {@link #createReverseEdge(Edge)}), so that the outgoing
 * edges of a node, in their order, are the cyclic order of all edges around it. The faces follow
 * from that order: after a dart that ends at a node, a face goes on with the dart that comes
 * after the reverse dart in the node's order. One face is the outer face.
 * <p>
 * The view changes the graph: it adds reverse darts, edges given to {@link #addEdge(Edge)}, and
 * crossing nodes where an edge is split ({@link #splitEdge(Edge)}). {@link #cleanUp()} puts the
 * graph back as it was: the split edges return in place of their pieces, and everything the view
 * added is removed. Listeners are told when edges are split and merged.
 */
public class Graph2DView {
    private Graph graph;
    /** dart to its reverse dart */
    private HashMap reverse = new HashMap();
    /** reverse darts made by this view */
    private HashSet madeDarts = new HashSet();
    /** edges given to addEdge */
    private EdgeList addedEdges = new EdgeList();
    /** edge to the original edge registered for it */
    private HashMap external = new HashMap();
    /** original edge to the edges registered for it */
    private HashMap externalChildren = new HashMap();
    /** piece made by the view to the edge it replaces */
    private HashMap pieceRoot = new HashMap();
    /** edge replaced by pieces to the list of its pieces, from its source to its target */
    private HashMap pieces = new HashMap();
    /** edges replaced by pieces, in the order of their first split */
    private EdgeList splitEdges = new EdgeList();
    /** crossing nodes made by splitEdge */
    private NodeQueue dummies = new NodeQueue();
    /**
     * Holds the same nodes as dummies, for lookups; the queue keeps their order for cleanUp.
     */
    private HashSet dummySet = new HashSet();
    private ArrayList faces = new ArrayList();
    /** dart to its face */
    private HashMap faceOf = new HashMap();
    private Face outerFace;
    private ArrayList listeners = new ArrayList();
    private HashSet outerEdges = new HashSet();
    private HashSet groupNodes = new HashSet();
    private Edge startEdge;

    /**
     * Creates a view of the graph. It has no faces until {@link #calcFaces()} is called.
     */
    public Graph2DView(Graph graph) {
        this.graph = graph;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * The reverse dart of an edge, or null if it has none yet.
     */
    public Edge getReverse(Edge e) {
        return (Edge) reverse.get(e);
    }

    /**
     * Gives the edge a reverse dart, last in the edge order of the edge's target (right after the
     * edge for a self-loop), and returns it; an edge that has one already keeps it.
     */
    public Edge createReverseEdge(Edge e) {
        Edge r = (Edge) reverse.get(e);
        if (r == null) {
            // the reverse of a self-loop comes right after it, so that the loop encloses nothing
            r = e.isSelfLoop() ? graph.createEdge(e.source(), e, e.source(), null, Graph.AFTER, Graph.AFTER)
                    : graph.createEdge(e.target(), e.source());
            // Both directions are stored, so getReverse of either dart of a pair gives the other.
            reverse.put(e, r);
            reverse.put(r, e);
            // Only the new dart is marked; the given edge counts as the real one of the pair.
            madeDarts.add(r);
        }
        return r;
    }

    /**
     * Whether the edge is a reverse dart that this view made.
     */
    public boolean isMarked(Edge e) {
        return madeDarts.contains(e);
    }

    /**
     * Takes a new edge of the graph into the view: it gets a reverse dart and is removed from the
     * graph again by {@link #cleanUp()}. It is in no face until it is placed with
     * {@link #splitFace(Face, Edge, Edge, Edge)}.
     */
    public void addEdge(Edge e) {
        addedEdges.add(e);
        createReverseEdge(e);
    }

    /**
     * Records that the edge stands for (a part of) another edge, the original.
     */
    public void registerEdge(Edge e, Edge orig) {
        // Nothing is recorded for null or for an edge that stands for itself.
        if (orig == null || orig == e) {
            return;
        }
        external.put(e, orig);
        EdgeList list = (EdgeList) externalChildren.get(orig);
        if (list == null) {
            list = new EdgeList();
            externalChildren.put(orig, list);
        }
        if (!list.contains(e)) {
            list.add(e);
        }
    }

    /**
     * Records that an edge that is not in the graph is drawn by the given pieces, from its source
     * to its target; {@link #cleanUp()} puts the edge back in their place.
     */
    public void addPieces(Edge e, EdgeList list) {
        // A second call for the same edge replaces its list, but the edge keeps its first place in
        // splitEdges.
        pieces.put(e, list);
        if (!splitEdges.contains(e)) {
            splitEdges.add(e);
        }
        for (EdgeCursor ec = list.edges(); ec.ok(); ec.next()) {
            pieceRoot.put(ec.edge(), e);
        }
    }

    /**
     * The edge that the given edge is a piece of or stands for, or the edge itself.
     */
    public Edge originalEdge(Edge e) {
        // Two steps at most: from a piece to the edge it replaces, then from that edge to its
        // registered original.
        Edge root = (Edge) pieceRoot.get(e);
        if (root == null) {
            root = e;
        }
        Edge orig = (Edge) external.get(root);
        return orig == null ? root : orig;
    }

    /**
     * The pieces of a split edge, from its source to its target (or the edges registered for it);
     * empty for an edge that is neither.
     */
    public EdgeCursor getChildEdges(Edge e) {
        EdgeList list = (EdgeList) pieces.get(e);
        if (list == null) {
            list = (EdgeList) externalChildren.get(e);
        }
        // A fresh empty list, so callers can walk the result without a null check.
        return list == null ? new EdgeList().edges() : list.edges();
    }

    /**
     * The dart that stands for the given edge in the view: the edge itself while it is in the
     * graph, else its first piece; null for null.
     */
    public Edge getMappedEdge(Edge e) {
        if (e == null) {
            return null;
        }
        if (e.getGraph() == graph) {
            return e;
        }
        EdgeCursor ec = getChildEdges(e);
        return ec.ok() ? ec.edge() : null;
    }

    /**
     * Whether the node is a crossing node made by {@link #splitEdge(Edge)}.
     */
    public boolean isDummy(Node n) {
        return dummySet.contains(n);
    }

    /**
     * Marks an edge that should lie on the outer face.
     */
    public void markOuterEdge(Edge e) {
        outerEdges.add(e);
    }

    /**
     * Marks a node that stands for a group.
     */
    public void markGroupNode(Node n) {
        groupNodes.add(n);
    }

    /**
     * Sets an edge of the outer face: {@link #calcFaces()} and {@link #update()} choose the face of
     * this edge as the outer face.
     */
    public void setStartEdge(Edge e) {
        startEdge = e;
    }

    public void addListener(EdgeEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EdgeEventListener listener) {
        listeners.remove(listener);
    }

    // FACES

    /**
     * Computes the faces from the current edge order of the nodes, after giving every edge that
     * has none a reverse dart. The outer face is the face of the start edge, else the face with
     * the most edges marked as outer edges, else the face with the most darts.
     */
    public void calcFaces() {
        // The edges are copied first, because createReverseEdge adds edges to the graph while this
        // loop walks them.
        EdgeCursor ec = new EdgeList(graph.edges()).edges();
        for (; ec.ok(); ec.next()) {
            createReverseEdge(ec.edge());
        }
        // Cleared so that update builds every face anew instead of reusing old ones, and picks the
        // outer face from scratch.
        faces.clear();
        faceOf.clear();
        outerFace = null;
        update();
    }

    /**
     * Computes the faces again from the current edge order. Faces whose darts did not change keep
     * their identity; the outer face stays the face of one of its former darts where it can.
     */
    public void update() {
        Face oldOuter = outerFace;
        HashMap oldFaceOf = faceOf;
        faceOf = new HashMap();
        ArrayList newFaces = new ArrayList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge d = ec.edge();
            // Reverse darts are graph edges too, so a ring is met once for each of its darts and
            // only its first dart starts a walk. A dart without a reverse cannot be walked and
            // gets no face.
            if (faceOf.containsKey(d) || getReverse(d) == null) {
                continue;
            }
            EdgeList ring = traverse(d);
            Face face = (Face) oldFaceOf.get(d);
            // An old face object is kept only when the new ring has exactly its darts, and it is
            // never given to two rings.
            if (face == null || newFaces.contains(face) || !sameRing(face, ring)) {
                face = new Face();
            }
            // A kept face takes the order of the new walk, which starts at this dart.
            face.darts.clear();
            face.darts.appendAll(ring);
            for (EdgeCursor rc = ring.edges(); rc.ok(); rc.next()) {
                faceOf.put(rc.edge(), face);
            }
            newFaces.add(face);
        }
        faces = newFaces;
        outerFace = null;
        // Keeps the former outer face if it survives, else takes the new face of the first of its
        // former darts that still lies on a face.
        if (oldOuter != null) {
            if (faces.contains(oldOuter)) {
                outerFace = oldOuter;
            } else {
                for (EdgeCursor rc = oldOuter.darts.edges(); rc.ok() && outerFace == null; rc.next()) {
                    outerFace = (Face) faceOf.get(rc.edge());
                }
            }
        }
        // This also covers a former outer face with no darts left on any face.
        if (outerFace == null) {
            outerFace = chooseOuterFace();
        }
    }

    /**
     * Compares the darts as sets of equal size, so the start and order of the walk may differ. The
     * contains checks make this quadratic in the ring length.
     */
    private static boolean sameRing(Face face, EdgeList ring) {
        if (face.darts.size() != ring.size()) {
            return false;
        }
        for (EdgeCursor ec = ring.edges(); ec.ok(); ec.next()) {
            if (!face.darts.contains(ec.edge())) {
                return false;
            }
        }
        return true;
    }

    private Face chooseOuterFace() {
        // The start edge decides only while it lies on a face.
        if (startEdge != null && faceOf.get(startEdge) != null) {
            return (Face) faceOf.get(startEdge);
        }
        Face best = null;
        // With bestSize at -1 the first face is always taken, so there is an outer face whenever
        // there are faces. On a full tie the earlier face stays.
        int bestMarks = 0;
        int bestSize = -1;
        for (int i = 0; i < faces.size(); i++) {
            Face f = (Face) faces.get(i);
            int marks = 0;
            for (EdgeCursor ec = f.darts.edges(); ec.ok(); ec.next()) {
                // A dart counts when it, or the edge it stands for, is marked.
                if (outerEdges.contains(ec.edge()) || outerEdges.contains(originalEdge(ec.edge()))) {
                    marks++;
                }
            }
            if (marks > bestMarks || (marks == bestMarks && f.darts.size() > bestSize)) {
                best = f;
                bestMarks = marks;
                bestSize = f.darts.size();
            }
        }
        return best;
    }

    /**
     * The dart that follows the given one on its face: the dart after its reverse in the edge order
     * of its target.
     */
    private Edge nextOnFace(Edge d) {
        // Example: after the dart (u,v), the walk goes on at v with the dart that follows (v,u) in
        // v's order.
        return successor(getReverse(d));
    }

    /**
     * The dart after the given one in the edge order of its source, cyclically.
     */
    private static Edge successor(Edge o) {
        Edge next = o.nextOutEdge();
        // After the last outgoing edge the order wraps to the first.
        return next == null ? o.source().firstOutEdge() : next;
    }

    private EdgeList traverse(Edge start) {
        EdgeList ring = new EdgeList();
        Edge d = start;
        do {
            ring.add(d);
            d = nextOnFace(d);
        } while (d != start && d != null && ring.size() <= 2 * graph.edgeCount());
        return ring;
    }

    public FaceCursor faces() {
        // A copy, so face changes after this call do not reach the cursor.
        return new FaceCursor(faces.toArray());
    }

    /**
     * The face that the dart lies on.
     */
    public Face getFace(Edge e) {
        return (Face) faceOf.get(e);
    }

    public Face getOuterFace() {
        return outerFace;
    }

    public void setOuterFace(Face face) {
        outerFace = face;
    }

    public boolean hasOuterFace() {
        return outerFace != null;
    }

    public FaceMap createFaceMap() {
        return new FaceMap();
    }

    public void disposeFaceMap(FaceMap map) {
        map.clear();
    }

    /**
     * Whether the faces form a planar embedding: every edge has its reverse and a face, and for
     * every connected part with edges, nodes minus edges plus faces is two (Euler's formula; an
     * edge and its reverse dart count as one edge).
     */
    public boolean isPlanar() {
        // Union-find over the nodes gives each connected part one representative node.
        HashMap parent = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            parent.put(nc.node(), nc.node());
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (getReverse(e) == null || faceOf.get(e) == null) {
                return false;
            }
            union(parent, e.source(), e.target());
        }
        // per connected part: twice the nodes, minus the darts, plus twice the faces
        HashMap sum = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nc.node().degree() > 0) {
                add(sum, find(parent, nc.node()), 2);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            add(sum, find(parent, ec.edge().source()), -1);
        }
        for (int i = 0; i < faces.size(); i++) {
            Face f = (Face) faces.get(i);
            // A face counts for the part of its first dart's source, since all darts of a ring lie
            // in one part.
            add(sum, find(parent, f.darts.first().source()), 2);
        }
        for (java.util.Iterator it = sum.values().iterator(); it.hasNext();) {
            // Euler's V - E + F = 2, doubled, gives 4. Example: a triangle has 3 nodes, 6 darts
            // and 2 faces, so 6 - 6 + 4 = 4. One edge between two nodes gives 4 - 2 + 2 = 4.
            if (((Integer) it.next()).intValue() != 4) {
                return false;
            }
        }
        return true;
    }

    private static void add(HashMap counts, Object key, int value) {
        Integer old = (Integer) counts.get(key);
        counts.put(key, Integer.valueOf((old == null ? 0 : old.intValue()) + value));
    }

    private static Object find(HashMap parent, Object n) {
        Object p = parent.get(n);
        // Each node on the path is pointed at its grandparent, which shortens later searches.
        while (p != n) {
            Object pp = parent.get(p);
            parent.put(n, pp);
            n = p;
            p = pp;
        }
        return n;
    }

    private static void union(HashMap parent, Object a, Object b) {
        Object ra = find(parent, a);
        Object rb = find(parent, b);
        if (ra != rb) {
            parent.put(ra, rb);
        }
    }

    // CHANGES OF THE EMBEDDING

    /**
     * Places an edge that is in no face (a new edge taken into the view with {@link #addEdge(Edge)},
     * or an edge out of the graph, which is put back) into a face, and returns
     * the two faces the face is split into (the face of the edge first, then the face of its
     * reverse). The reference edges give the corners of the face at the two end nodes: the edge
     * goes in after an outgoing reference edge, or after the reverse of an incoming one. Both
     * references may be given in either order. If the old face was the outer face, the face of the
     * edge becomes the outer face.
     */
    public Face[] splitFace(Face face, Edge e, Edge ref1, Edge ref2) {
        Node s = e.source();
        Node t = e.target();
        Edge refS = ref1;
        Edge refT = ref2;
        // The references are swapped when, as given, one of them does not touch its end. Example:
        // with e = (s,t), ref1 at t and ref2 at s, ref1 becomes the reference at t.
        if (!((ref1 == null || touches(ref1, s)) && (ref2 == null || touches(ref2, t)))) {
            refS = ref2;
            refT = ref1;
        }
        return insertDart(e, outAt(refS, s), outAt(refT, t));
    }

    private static boolean touches(Edge e, Node v) {
        return e != null && (e.source() == v || e.target() == v);
    }

    /** The outgoing dart of v that a reference edge names: itself, or its reverse. */
    private Edge outAt(Edge ref, Node v) {
        if (ref == null) {
            return null;
        }
        // A reference that ends at v names its reverse dart, which starts at v.
        if (ref.source() == v) {
            return ref;
        }
        return getReverse(ref);
    }

    /**
     * Puts the dart e after the dart afterS in the order of its source and its reverse after
     * afterT in the order of its target (null: last), and makes the faces of the two new darts.
     */
    Face[] insertDart(Edge e, Edge afterS, Edge afterT) {
        // An edge that is out of the graph is put back, and so is its reverse dart.
        if (e.getGraph() == null) {
            graph.addEdge(e);
        }
        Edge r = createReverseEdge(e);
        if (r.getGraph() == null) {
            graph.addEdge(r);
        }
        // Both darts must sit at their corners before the walks, because the walks follow the edge
        // order.
        place(e, afterS);
        place(r, afterT);
        Face wasOuter = outerFace;
        HashSet old = new HashSet();
        EdgeList ring1 = traverse(e);
        // When both darts lie on one walk there is one face and f2 is f1, e.g. when the edge joins
        // two parts that were not connected.
        EdgeList ring2 = ring1.contains(r) ? ring1 : traverse(r);
        collectFaces(ring1, old);
        collectFaces(ring2, old);
        // Every face that held a dart of the new rings is dropped as a whole.
        faces.removeAll(old);
        Face f1 = newFace(ring1);
        Face f2 = ring2 == ring1 ? f1 : newFace(ring2);
        // The face of e becomes the outer face when the old outer face was replaced or there was
        // none.
        if (wasOuter == null || old.contains(wasOuter)) {
            outerFace = f1;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((EdgeEventListener) listeners.get(i)).facesChanged(e, new Face[] {f1}, new Face[] {f2});
        }
        return new Face[] {f1, f2};
    }

    private void collectFaces(EdgeList ring, HashSet old) {
        for (EdgeCursor ec = ring.edges(); ec.ok(); ec.next()) {
            Object f = faceOf.get(ec.edge());
            if (f != null) {
                old.add(f);
            }
        }
    }

    private Face newFace(EdgeList ring) {
        Face f = new Face();
        f.darts.appendAll(ring);
        for (EdgeCursor ec = ring.edges(); ec.ok(); ec.next()) {
            faceOf.put(ec.edge(), f);
        }
        faces.add(f);
        return f;
    }

    /** Moves the dart in the order of its source to just after the given dart (null: last). */
    private void place(Edge d, Edge after) {
        if (after == d) {
            return;
        }
        graph.moveEdge(d, after, null, Graph.AFTER, Graph.AFTER);
    }

    /**
     * Splits an edge and its reverse dart at a new crossing node: both darts are removed from the
     * graph and replaced by two pieces each, in the same places of the edge orders and faces. The
     * listeners are told of the split of the edge (not of the reverse dart). Returns the new node.
     */
    public Node splitEdge(Edge e) {
        // A reverse dart made by the view is split through its partner, so the pieces and the
        // listeners refer to the real edge.
        if (madeDarts.contains(e) && getReverse(e) != null) {
            e = getReverse(e);
        }
        Edge r = createReverseEdge(e);
        Node u = e.source();
        Node v = e.target();
        Node x = graph.createNode();
        dummies.add(x);
        dummySet.add(x);
        // e1 and r1 go right after e and r, so they take their places once e and r are removed. At
        // x the order is e2, r2: a walk that reaches x by e1 wraps around to e2, and one that
        // reaches it by r1 goes on with r2, so both faces keep their shape.
        Edge e1 = graph.createEdge(u, e, x, null, Graph.AFTER, Graph.AFTER);
        Edge r1 = graph.createEdge(v, r, x, null, Graph.AFTER, Graph.AFTER);
        Edge e2 = graph.createEdge(x, v);
        Edge r2 = graph.createEdge(x, u);
        // The pairs are e1 (u to x) with r2 (x to u), and e2 (x to v) with r1 (v to x).
        reverse.put(e1, r2);
        reverse.put(r2, e1);
        reverse.put(e2, r1);
        reverse.put(r1, e2);
        // The pieces of a made reverse dart are made darts too, so cleanUp removes them.
        if (madeDarts.contains(r)) {
            madeDarts.add(r1);
            madeDarts.add(r2);
        }
        replaceOnFace(e, e1, e2);
        replaceOnFace(r, r1, r2);
        graph.removeEdge(e);
        graph.removeEdge(r);

        Edge root = (Edge) pieceRoot.get(e);
        // On the first split of e its piece list starts as e alone; a later split uses the list of
        // the root. Example: pieces [a, b] with b split become [a, b1, b2].
        if (root == null) {
            root = e;
            EdgeList list = new EdgeList();
            list.add(e);
            pieces.put(e, list);
            splitEdges.add(e);
        }
        EdgeList list = (EdgeList) pieces.get(root);
        dalrarel.core.base.ChainNode cell = list.findCell(e);
        // Both pieces go after the cell of e, e2 first, so the list reads e1, e2.
        list.insertAfter(e2, cell);
        list.insertAfter(e1, cell);
        list.removeCell(cell);
        pieceRoot.remove(e);
        pieceRoot.put(e1, root);
        pieceRoot.put(e2, root);

        Edge[] split = new Edge[] {e1, e2};
        for (int i = 0; i < listeners.size(); i++) {
            ((EdgeEventListener) listeners.get(i)).edgeSplit(e, split);
        }
        return x;
    }

    private void replaceOnFace(Edge d, Edge first, Edge second) {
        Face f = (Face) faceOf.remove(d);
        // A dart that lies on no face leaves the faces unchanged.
        if (f == null) {
            return;
        }
        dalrarel.core.base.ChainNode cell = f.darts.findCell(d);
        f.darts.insertAfter(second, cell);
        f.darts.insertAfter(first, cell);
        f.darts.removeCell(cell);
        faceOf.put(first, f);
        faceOf.put(second, f);
    }

    /**
     * Takes an edge and its reverse dart out of the graph and the faces; the faces on its two
     * sides become one. The listeners are told that the faces of the edge are dropped.
     */
    public void removeDarts(Edge e) {
        Edge r = getReverse(e);
        Face f1 = getFace(e);
        Face f2 = r == null ? null : getFace(r);
        // The listeners hear of the faces while those faces still hold both darts.
        for (int i = 0; i < listeners.size(); i++) {
            ((EdgeEventListener) listeners.get(i)).facesRestored(e, new Face[] {f1}, new Face[] {f2});
        }
        graph.removeEdge(e);
        faceOf.remove(e);
        if (r != null) {
            graph.removeEdge(r);
            faceOf.remove(r);
        }
        // With the darts gone from the old faces, update can reuse a face only if its remaining
        // darts form exactly one new ring.
        if (f1 != null) {
            f1.darts.remove(e);
        }
        if (f2 != null) {
            f2.darts.remove(r);
        }
        update();
    }

    /**
     * Joins the two pieces of split edges that meet at a crossing node of degree two (in darts:
     * two outgoing, two incoming) back into one piece, removes the node and tells the listeners
     * of the merge.
     */
    public void joinAt(Node x) {
        Edge a = x.firstOutEdge();
        Edge b = a.nextOutEdge();
        // a = (x,p) and b = (x,q): the pieces run p -> x -> q as reverse(a), b
        Edge in = getReverse(a);
        Edge out = b;
        // The incoming piece is taken from the real darts where it can, so the joined edge is a
        // real edge rather than a made one.
        if (madeDarts.contains(in) && !madeDarts.contains(getReverse(b))) {
            in = getReverse(b);
            out = a;
        }
        Edge inRev = getReverse(in);
        Edge outRev = getReverse(out);
        Node p = in.source();
        Node q = out.target();
        // joined goes right after in within p's order, and joinedRev after outRev within q's, so
        // they take the places of the darts they replace.
        Edge joined = graph.createEdge(p, in, q, null, Graph.AFTER, Graph.AFTER);
        Edge joinedRev = graph.createEdge(q, outRev, p, null, Graph.AFTER, Graph.AFTER);
        reverse.put(joined, joinedRev);
        reverse.put(joinedRev, joined);
        if (madeDarts.contains(outRev)) {
            madeDarts.add(joinedRev);
        }
        if (madeDarts.contains(in)) {
            madeDarts.add(joined);
        }
        Edge root = (Edge) pieceRoot.get(in);
        // The piece list changes only when in is a recorded piece. Example: [a, in, out, c]
        // becomes [a, joined, c].
        if (root != null) {
            EdgeList list = (EdgeList) pieces.get(root);
            list.insertBefore(joined, list.findCell(in));
            list.remove(in);
            list.remove(out);
            pieceRoot.remove(in);
            pieceRoot.remove(out);
            pieceRoot.put(joined, root);
        }
        // f1 is the face where in is followed by out; f2 is the face where outRev is followed by
        // inRev.
        Face f1 = getFace(in);
        Face f2 = getFace(outRev);
        faceOf.remove(in);
        faceOf.remove(out);
        faceOf.remove(inRev);
        faceOf.remove(outRev);
        if (f1 != null) {
            dalrarel.core.base.ChainNode cell = f1.darts.findCell(in);
            f1.darts.insertBefore(joined, cell);
            f1.darts.remove(in);
            f1.darts.remove(out);
            faceOf.put(joined, f1);
        }
        if (f2 != null) {
            dalrarel.core.base.ChainNode cell = f2.darts.findCell(outRev);
            f2.darts.insertBefore(joinedRev, cell);
            f2.darts.remove(outRev);
            f2.darts.remove(inRev);
            faceOf.put(joinedRev, f2);
        }
        graph.removeNode(x);
        dummies.remove(x);
        dummySet.remove(x);
        Edge[] merged = new Edge[] {in, out};
        for (int i = 0; i < listeners.size(); i++) {
            ((EdgeEventListener) listeners.get(i)).edgesMerged(merged, joined);
        }
    }

    /**
     * Makes the listed darts the real edges of their pairs: where a listed edge is a reverse dart
     * made by the view, it and its partner swap roles, so that {@link #cleanUp()} keeps the listed
     * one.
     */
    public void orientEdges(EdgeList edges) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge r = getReverse(e);
            // Only pairs where just the listed dart is made are swapped. The record of the added
            // edge moves with the role, so isMarked and cleanUp follow the swap.
            if (r != null && madeDarts.contains(e) && !madeDarts.contains(r)) {
                madeDarts.remove(e);
                madeDarts.add(r);
                if (addedEdges.remove(r)) {
                    addedEdges.add(e);
                }
            }
        }
    }

    // RESTORING THE GRAPH

    /**
     * Puts the graph back as it was before the view changed it: every split edge returns in place
     * of its pieces, the crossing nodes go, and the reverse darts and the edges given to
     * {@link #addEdge(Edge)} are removed. Faces are kept until {@link #reset()}.
     */
    public void cleanUp() {
        EdgeCursor sc = splitEdges.edges();
        for (sc.toLast(); sc.ok(); sc.prev()) {
            Edge orig = sc.edge();
            EdgeList list = (EdgeList) pieces.get(orig);
            // The pieces are copied to an array, which is also what the listeners receive.
            Edge[] parts = (Edge[]) list.toArray(new Edge[list.size()]);
            for (int i = 0; i < parts.length; i++) {
                Edge r = getReverse(parts[i]);
                // Each dart is removed only while it is still in the graph.
                if (r != null && r.getGraph() == graph) {
                    graph.removeEdge(r);
                }
                if (parts[i].getGraph() == graph) {
                    graph.removeEdge(parts[i]);
                }
            }
            // The edge is put back only when it is out of the graph and both its end nodes are in
            // it; the listeners hear of the merge either way.
            if (orig.getGraph() == null && orig.source().getGraph() == graph
                    && orig.target().getGraph() == graph) {
                graph.addEdge(orig);
            }
            for (int i = 0; i < listeners.size(); i++) {
                ((EdgeEventListener) listeners.get(i)).edgesMerged(parts, orig);
            }
        }
        // The crossing nodes go after the pieces that ended at them.
        for (NodeCursor nc = dummies.nodes(); nc.ok(); nc.next()) {
            if (nc.node().getGraph() == graph) {
                graph.removeNode(nc.node());
            }
        }
        for (java.util.Iterator it = madeDarts.iterator(); it.hasNext();) {
            Edge r = (Edge) it.next();
            if (r.getGraph() == graph) {
                graph.removeEdge(r);
            }
        }
        for (EdgeCursor ec = addedEdges.edges(); ec.ok(); ec.next()) {
            if (ec.edge().getGraph() == graph) {
                graph.removeEdge(ec.edge());
            }
        }
        // All records are dropped, so a later split or addEdge starts from the restored graph.
        // Faces, marks and listeners stay.
        reverse.clear();
        madeDarts.clear();
        addedEdges.clear();
        external.clear();
        externalChildren.clear();
        pieceRoot.clear();
        pieces.clear();
        splitEdges.clear();
        dummies.clear();
        dummySet.clear();
    }

    /**
     * Forgets the faces, the outer face and the marks.
     */
    public void reset() {
        // The listeners stay here; release drops them too.
        faces.clear();
        faceOf.clear();
        outerFace = null;
        outerEdges.clear();
        groupNodes.clear();
        startEdge = null;
    }

    /**
     * Restores the graph ({@link #cleanUp()}) and forgets the embedding ({@link #reset()}).
     */
    public void release() {
        cleanUp();
        reset();
        listeners.clear();
    }
}
