/*
 * Turns a graph that may contain crossing nodes, plus a direction type per edge, into orthogonal
 * shape strings, edge lengths and bend flags, then hands them to a crossing minimizer and builds
 * the final representation. The setters only store inputs; assignShapes must run after
 * setShapeGraph, which also fixes the graph, and after the test maps, edgeTypes and labels are
 * set, since they are read without null checks. Shapes are first chosen per node around a pivot
 * edge, then joined with their reverse, checked, compressed and trimmed at crossing nodes.
 * Temporary maps live for one assignShapes call only, which also records the crossing count.
 */
package dalrarel.orthoshape;

import java.util.ArrayList;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.layout.LayoutGraph;
import dalrarel.core.layout.orthogonal.stage.CrossingMinimizer;
import dalrarel.core.layout.orthogonal.stage.DefaultLayouter;
import dalrarel.core.layout.orthogonal.stage.Layouter;
import dalrarel.core.layout.orthogonal.engine.ShapeAssigner;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.core.layout.orthogonal.engine.ShapeMode;
import app.planar.embedding.EdgeTypeMap;
import dalrarel.layout.orthogonal.Graph2DView;

public class OrthogonalEdgeShaper implements ShapeAssigner {
    /**
     * The weights assignLengths writes as literals, 700, 500, 5 and 1, equal LONG_LENGTH,
     * SHORT_LENGTH (and CROSS_LENGTH), MIN_LENGTH and NORMAL_LENGTH.
     */
    public static final int NORMAL_LENGTH = 1;

    public static final int LONG_LENGTH = 700;

    public static final int SHORT_LENGTH = 500;

    public static final int MIN_LENGTH = 5;

    public static final int CROSS_LENGTH = 500;

    public static final int MAX_LENGTH = 5000;

    public static final int NO_LENGTH = 0;

    public static final int UNIT_LENGTH = 1;
    /**
     * Set only by casting shapeGraph.getGraph() inside setShapeGraph, so the two fields always
     * change together.
     */
    protected LayoutGraph graph;

    protected ShapeGraph shapeGraph;

    protected DataMap labels;

    /**
     * Passed unchanged to the crossing minimizer; the shaping in this class does not read it.
     */
    protected boolean directed;

    /**
     * Supplies each edge's direction type (0, 1 or 2 as tested here) and, per node, the first edge
     * of type one and of type two.
     */
    private EdgeTypeMap edgeTypes;

    private EdgeMap sourceSideTest;

    private EdgeMap targetSideTest;

    private EdgeMap bendTest;

    /**
     * Per node; when true, shapes at that node use the two-character forms, and an even span bends
     * its pivot edge too.
     */
    private NodeMap bipartiteTest;

    /**
     * Passed to buildRepresentation at the end of assignShapes.
     */
    private ShapeMode mode = ShapeMode.DEFAULT;

    /**
     * Zero until assignShapes finishes; afterwards the minimizer's count from the most recent run.
     */
    private int crossingCount = 0;
    EdgeMap fixedEdges = null;
    /**
     * Replaced through setLayouter; the instance is only handed to the crossing minimizer.
     */
    protected Layouter layouter = new DefaultLayouter();

    public void setMode(ShapeMode mode) {
        this.mode = mode;
    }

    /**
     * Must be called before assignShapes, because graph, every map allocation and each edge loop
     * depend on it.
     */
    public void setShapeGraph(ShapeGraph shapeGraph) {
        this.shapeGraph = shapeGraph;
        graph = (LayoutGraph) shapeGraph.getGraph();
    }

    public void setEdgeTypes(EdgeTypeMap edgeTypes) {
        this.edgeTypes = edgeTypes;
    }

    public void setSourceSideTest(EdgeMap sourceSideTest) {
        this.sourceSideTest = sourceSideTest;
    }

    public void setBipartiteTest(NodeMap bipartiteTest) {
        this.bipartiteTest = bipartiteTest;
    }

    public int getCrossingCount() {
        return crossingCount;
    }

    public void setLabels(DataMap labels) {
        this.labels = labels;
    }

    public void setTargetSideTest(EdgeMap targetSideTest) {
        this.targetSideTest = targetSideTest;
    }

    public void setBendTest(EdgeMap bendTest) {
        this.bendTest = bendTest;
    }

    public void setDirected(boolean directed) {
        this.directed = directed;
    }

    public Layouter getLayouter() {
        return layouter;
    }

    public void setLayouter(Layouter layouter) {
        this.layouter = layouter;
    }

    /**
     * Runs the pipeline in a fixed order: shape strings and bend flags, lengths, bend assignment
     * by ShapeBuilder, crossing minimization into layoutMap, then representation build and commit.
     * Shapes must exist before the start-edge search reads them, and bendMap and lengthMap are
     * filled before layoutEdges runs.
     */
    public void assignShapes() {
        EdgeMap bendMap = graph.createEdgeMap();
        EdgeMap lengthMap = graph.createEdgeMap();

        Graph2DView view = (Graph2DView) shapeGraph.getView();
        // The listener gets the same bend and length maps that are filled below and is detached
        // after cleanUp, before those maps are disposed.
        EdgeCrossing eco = new EdgeCrossing(view, sourceSideTest, targetSideTest, bendMap, lengthMap);
        view.addListener(eco);

        assignShapeStrings(bendMap);

        assignLengths(lengthMap);

        ShapeBuilder sb = new ShapeBuilder();
        sb.init(shapeGraph);
        sb.setRouting(edgeTypes);
        NodeMap ef = graph.createNodeMap();
        // The node map is passed to ShapeBuilder.assignBends and then, untouched by this class, to
        // the minimizer as its node map.
        sb.assignBends(ef);

        CrossingMinimizer cm = new CrossingMinimizer();
        cm.setShapeGraph(shapeGraph);
        cm.setLengthMap(lengthMap);
        cm.setNodeMap(ef);
        cm.setBendMap(bendMap);
        cm.setDirected(directed);
        cm.setLayouter(layouter);

        EdgeMap layoutMap = graph.createEdgeMap();
        cm.setResultMap(layoutMap);
        EdgeCursor egde_cursor;
        // The minimizer writes its result into layoutMap, which is the input to
        // buildRepresentation below.
        cm.layoutEdges();

        // first bend edge whose shape is a plain "^", if any
        Edge startEdge = graph.firstEdge();
        // If no edge matches, the graph's first edge remains the start edge.
        for (egde_cursor = graph.edges(); egde_cursor.ok(); egde_cursor.next()) {
            Edge edge = egde_cursor.edge();
            String shape_of_edge = shapeGraph.getShape(edge);
            if ((isBendEdge(edge)) && (shape_of_edge.equals("^"))) {
                startEdge = edge;
                break;
            }
        }
        shapeGraph.buildRepresentation(layoutMap, startEdge, mode);
        shapeGraph.commit();

        // Read after commit so the stored count belongs to the completed run.
        crossingCount = cm.getCrossingCount();

        shapeGraph.cleanUp();
        view.removeListener(eco);

        // All four maps created in this call are released here, so none outlives it.
        graph.disposeEdgeMap(layoutMap);
        graph.disposeEdgeMap(lengthMap);
        graph.disposeEdgeMap(bendMap);
        graph.disposeNodeMap(ef);
    }

    /**
     * True when the edge is not flagged in targetSideTest and its direction type is nonzero; only
     * this edge is tested, unlike isSourceSide, which also checks the reverse.
     */
    private boolean isBendEdge(Edge edge) {
        return (!targetSideTest.getBool(edge)) && (edgeTypes.getDirection(edge) != 0);
    }

    private boolean isEdgeTypeOne(Edge edge) {
        return edgeTypes.getDirection(edge) == 1;
    }

    private boolean isEdgeTypeTwo(Edge edge) {
        return edgeTypes.getDirection(edge) == 2;
    }

    private boolean isEdgeTypeOneOrTwo(Edge edge) {
        return (edgeTypes.getDirection(edge) == 1) || (edgeTypes.getDirection(edge) == 2);
    }

    /**
     * Symmetric: an edge counts as source side if it or its reverse edge is flagged, so both
     * halves of a pair get the same answer.
     */
    private boolean isSourceSide(Edge edge) {
        Edge opposite = shapeGraph.getReverseEdge(edge);
        return (sourceSideTest.getBool(edge)) || (sourceSideTest.getBool(opposite));
    }

    /**
     * Symmetric like isSourceSide, but over bendTest.
     */
    private boolean isBendSide(Edge edge) {
        Edge opposite = shapeGraph.getReverseEdge(edge);
        return (bendTest.getBool(edge)) || (bendTest.getBool(opposite));
    }

    /**
     * Picks one weight per edge by the first rule that matches: source side 700, then direction
     * type 1 or 2 500, then a label on either direction 5, else 1. For example a labelled type-one
     * edge that is not source side gets 500, because the type test comes before the label test.
     */
    private void assignLengths(EdgeMap lengthMap) {
        EdgeCursor egde_cursor;
        for (egde_cursor = graph.edges(); egde_cursor.ok(); egde_cursor.next()) {
            Edge edge = egde_cursor.edge();
            if (isSourceSide(edge)) {
                lengthMap.setInt(edge, 700);
            } else if (isEdgeTypeOneOrTwo(edge)) {
                lengthMap.setInt(edge, 500);
            } else if ((labels.getBool(edge)) || (labels.getBool(shapeGraph.getReverseEdge(edge)))) {
                lengthMap.setInt(edge, 5);
            } else {
                lengthMap.setInt(edge, 1);
            }
        }
    }

    /**
     * Builds shapes in two arrays indexed by edge index: shapes holds the part chosen at an edge's
     * source node, reverse_shapes the reversed part chosen for its reverse edge at the far node.
     * Non-crossing nodes are handled first, then crossing nodes, then the arrays are merged into
     * shapeGraph, checked, compressed and trimmed around crossings, with bendMap set alongside.
     */
    private void assignShapeStrings(EdgeMap bendMap) {
        String[] shapes = new String[graph.edgeCount()];
        String[] reverse_shapes = new String[graph.edgeCount()];

        NodeCursor node_cursor;
        for (node_cursor = graph.nodes(); node_cursor.ok(); node_cursor.next()) {
            Node node = node_cursor.node();

            if (!shapeGraph.isCrossing(node)) {
                // Type-one edges are shaped relative to a pivot; the cyclic scan starts at the
                // first type-one edge the map reports.
                Edge one = edgeTypes.getFirstEdgeOfTypeOne(node);
                if (one != null) {
                    int pos = -1;
                    ArrayList bends = new ArrayList();
                    int number_of_edges = 0;

                    // Walks every out edge once cyclically; number_of_edges ends as the position
                    // of the last type-one edge, pos as the last source-side type-one edge, and
                    // bends collects bend-side type-one positions.
                    EdgeCursor ec = node.outEdgesFrom(one);
                    for (int k = 0; k < ec.size(); k++) {
                        Edge edge = ec.edge();
                        if (isEdgeTypeOne(edge)) {
                            number_of_edges = k;
                            if (isSourceSide(edge)) {
                                pos = k;
                            }
                            if (isBendSide(edge)) {
                                bends.add(new Integer(k));
                            }
                        }
                        ec.cyclicNext();
                    }
                    // Now the length of the span from the first to the last type-one edge,
                    // counting other edges inside it; for the order T1, T0, T1, T2 it is 3.
                    number_of_edges++;
                    // Without a source-side edge the pivot is the lower median of the bend-side
                    // positions, e.g. bends 1, 3, 4 give pos 3 and bends 1, 3 give pos 1; with
                    // none it is the span's middle, 3 giving 1 and 4 giving 2.
                    if (pos < 0) {
                        if (bends.size() > 0) {
                            pos = ((Integer) bends.get((bends.size() - 1) / 2)).intValue();
                        } else {
                            pos = number_of_edges / 2;
                        }
                    }
                    EdgeCursor ec1 = node.outEdgesFrom(one);

                    // Only the span is shaped: edges before the pivot turn with '<', edges after
                    // it with '>', and edges of another type inside the span end in '+'. Bipartite
                    // nodes use the shorter two-character forms.
                    for (int k = 0; k < number_of_edges; k++) {
                        Edge edge = ec1.edge();
                        String shape = null;
                        if (k < pos) {
                            if (!bipartiteTest.getBool(node)) {
                                if (isEdgeTypeOne(edge)) {
                                    shape = "^<^";
                                } else {
                                    shape = "^<+";
                                }
                            } else {
                                shape = "<^";
                            }
                            bendMap.setBool(edge, true);
                        }
                        if (k == pos) {
                            // Only the pivot can stay straight without a bend; on a bipartite node
                            // with an even span it bends like the edges before it.
                            if (!bipartiteTest.getBool(node) || number_of_edges % 2 == 1) {
                                if (isEdgeTypeOne(edge)) {
                                    shape = "^";
                                } else {
                                    shape = "^+";
                                }

                                bendMap.setBool(edge, false);
                            } else {
                                shape = "<^";

                                bendMap.setBool(edge, true);
                            }
                        }
                        if (k > pos) {
                            if (!bipartiteTest.getBool(node)) {
                                if (isEdgeTypeOne(edge)) {
                                    shape = "^>^";
                                } else {
                                    shape = "^>+";
                                }
                            } else {
                                shape = ">^";
                            }

                            bendMap.setBool(edge, true);
                        }
                        // The reversed form is stored at the reverse edge's index, so that edge
                        // later receives the matching half.
                        shapes[edge.index()] = shape;
                        reverse_shapes[shapeGraph.getReverseEdge(edge).index()] = ShapeGraph.reverseShape(shape);
                        ec1.cyclicNext();
                    }
                }
                Edge other = edgeTypes.getFirstEdgeOfTypeTwo(node);
                if (other != null) {
                    int pos = -1;
                    ArrayList bends = new ArrayList();
                    int number_of_edges = 0;
                    // Becomes 1 once a second source-side type-two edge is seen, which discards
                    // the chosen pivot below.
                    int doublePos1 = 0;

                    EdgeCursor ec = node.outEdgesFrom(other);
                    for (int k = 0; k < ec.size(); k++) {
                        Edge edge = ec.edge();
                        if (isEdgeTypeTwo(edge)) {
                            number_of_edges = k;
                            if (isSourceSide(edge)) {
                                if (pos != -1) {
                                    doublePos1 = 1;
                                }
                                pos = k;
                            }

                            if (isBendSide(edge)) {
                                bends.add(new Integer(k));
                            }
                        }
                        ec.cyclicNext();
                    }

                    number_of_edges++;

                    // Type two centers on (n - 1) / 2 rather than n / 2, so a span of 4 picks 1
                    // where type one would pick 2; bend-side positions still take precedence when
                    // present.
                    if (pos < 0) {
                        pos = (number_of_edges - 1) / 2;
                        if (bends.size() > 0) {
                            pos = ((Integer) bends.get((bends.size() - 1) / 2)).intValue();
                        }
                    } else if (doublePos1 != 0) {
                        // With two or more source-side edges none is used as the pivot; the span's
                        // middle is taken instead, e.g. 5 edges give pos 2.
                        pos = (number_of_edges - 1) / 2;
                    }

                    EdgeCursor ec1 = node.outEdgesFrom(other);

                    // Mirrors the type-one pass with '_' as the straight direction and the turn
                    // markers swapped: '>' before the pivot and '<' after it.
                    for (int k = 0; k < number_of_edges; k++) {
                        Edge edge = ec1.edge();
                        String shape = null;
                        if (k < pos) {
                            if (!bipartiteTest.getBool(node)) {
                                if (isEdgeTypeTwo(edge)) {
                                    shape = "_>_";
                                } else {
                                    shape = "_>+";
                                }
                            } else {
                                shape = ">_";
                            }

                            bendMap.setBool(edge, true);
                        } else if (k == pos) {
                            if (!bipartiteTest.getBool(node) || number_of_edges % 2 == 1) {
                                if (isEdgeTypeTwo(edge)) {
                                    shape = "_";
                                } else {
                                    shape = "_+";
                                }

                                bendMap.setBool(edge, false);
                            } else {
                                shape = ">_";

                                bendMap.setBool(edge, true);
                            }
                        } else if (k > pos) {
                            if (!bipartiteTest.getBool(node)) {
                                if (isEdgeTypeTwo(edge)) {
                                    shape = "_<_";
                                } else {
                                    shape = "_<+";
                                }
                            } else {
                                shape = "<_";
                            }

                            bendMap.setBool(edge, true);
                        }
                        shapes[edge.index()] = shape;

                        reverse_shapes[shapeGraph.getReverseEdge(edge).index()] = ShapeGraph.reverseShape(shape);
                        ec1.cyclicNext();
                    }
                }
            }
        }
        // Crossing nodes were skipped above; here each one with a type-one edge gets fixed shapes
        // for its own out edges.
        for (node_cursor = graph.nodes(); node_cursor.ok(); node_cursor.next()) {
            Node node = node_cursor.node();
            Edge one = edgeTypes.getFirstEdgeOfTypeOne(node);
            if ((shapeGraph.isCrossing(node)) && (one != null)) {
                EdgeCursor crossing_edges_one = node.outEdgesFrom(one);
                // The four out edges are taken in cyclic order from the type-one edge; any other
                // count aborts the whole call with a RuntimeException.
                if (crossing_edges_one.size() != 4) {
                    throw new RuntimeException(new StringBuffer().append("Node ").append(node).append(" is not a crossing!!").toString());
                }

                // All four crossing edges are marked straight in bendMap; the variables name them
                // by cyclic position from the type-one edge.
                Edge positive1 = crossing_edges_one.edge();
                bendMap.setBool(positive1, false);
                crossing_edges_one.cyclicNext();
                Edge vertical1 = crossing_edges_one.edge();
                bendMap.setBool(vertical1, false);
                crossing_edges_one.cyclicNext();
                Edge positive2 = crossing_edges_one.edge();
                bendMap.setBool(positive2, false);
                crossing_edges_one.cyclicNext();
                Edge vertical2 = crossing_edges_one.edge();
                bendMap.setBool(vertical2, false);
                // When the second edge is also type one, all four get shapes, with the turns on
                // the 1st and 3rd edges if that edge is source side and on the 2nd and 4th
                // otherwise.
                if (isEdgeTypeOne(vertical1)) {
                    if (isSourceSide(vertical1)) {
                        shapes[positive1.index()] = "<^";
                        shapes[vertical1.index()] = "^";
                        shapes[positive2.index()] = ">_";
                        shapes[vertical2.index()] = "_";
                    } else {
                        shapes[positive1.index()] = "^";
                        shapes[vertical1.index()] = ">^";
                        shapes[positive2.index()] = "_";
                        shapes[vertical2.index()] = "<_";
                    }

                    reverse_shapes[shapeGraph.getReverseEdge(positive1).index()] = ShapeGraph.reverseShape(shapes[positive1.index()]);
                    reverse_shapes[shapeGraph.getReverseEdge(vertical1).index()] = ShapeGraph.reverseShape(shapes[vertical1.index()]);
                    reverse_shapes[shapeGraph.getReverseEdge(positive2).index()] = ShapeGraph.reverseShape(shapes[positive2.index()]);
                    reverse_shapes[shapeGraph.getReverseEdge(vertical2).index()] = ShapeGraph.reverseShape(shapes[vertical2.index()]);
                } else {
                    // Otherwise only the 1st and 3rd edges get straight shapes; the 2nd and 4th
                    // receive no entry from this node.
                    shapes[positive1.index()] = "^";
                    shapes[positive2.index()] = "_";
                    reverse_shapes[shapeGraph.getReverseEdge(positive1).index()] = ShapeGraph.reverseShape(shapes[positive1.index()]);
                    reverse_shapes[shapeGraph.getReverseEdge(positive2).index()] = ShapeGraph.reverseShape(shapes[positive2.index()]);
                }
            }
        }
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge edge = ec.edge();
            int idx = edge.index();
            // The stored shape is the edge's own half followed by the reversed half from the far
            // end; a single half is used alone, and with neither the edge's shape is left as it
            // was.
            if ((shapes[idx] != null) && (reverse_shapes[idx] != null)) {
                shapeGraph.setShape(edge, new StringBuffer().append(shapes[idx]).append(reverse_shapes[idx]).toString());
            } else if (shapes[idx] != null) {
                shapeGraph.setShape(edge, shapes[idx]);
            } else if (reverse_shapes[idx] != null) {
                shapeGraph.setShape(edge, reverse_shapes[idx]);
            }
            ec.next();
        }

        for (ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();

            // Every shaped edge must have a shaped reverse whose reversal equals its own shape;
            // any mismatch aborts with a RuntimeException naming the edge.
            if (shapeGraph.getShape(edge) != null) {
                if (shapeGraph.getShape(shapeGraph.getReverseEdge(edge)) == null) {
                    throw new RuntimeException(new StringBuffer().append("Reverse shape of ").append(edge).append(" is null !").toString());
                }
                if (!shapeGraph.getShape(edge).equals(ShapeGraph.reverseShape(shapeGraph.getShape(shapeGraph.getReverseEdge(edge))))) {
                    throw new RuntimeException(new StringBuffer().append("Reverse shape of ").append(edge).append(" shape: ").append(shapeGraph.getShape(edge)).append(" = ").append(shapeGraph.getShape(shapeGraph.getReverseEdge(edge))).toString());
                }
            }
        }
        for (ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            String str = shapeGraph.getShape(edge);
            if (str != null) {
                // Compresses repeated straight segments, then rewrites the reverse so the pair
                // stays consistent.
                String new_str = stripRepeats(str);
                shapeGraph.setShape(edge, new_str);
                shapeGraph.updateReverseShape(edge);
                // The pattern set depends on which endpoints are crossing nodes; both tests
                // compare the stripped string, so at most one replacement fires. For example an
                // edge between two crossings stored as "<_<" becomes "<".
                if ((shapeGraph.isCrossing(edge.source())) && (shapeGraph.isCrossing(edge.target()))) {
                    replaceShape(edge, new_str, "<_<", "<");
                    replaceShape(edge, new_str, ">_>", ">");
                } else if (shapeGraph.isCrossing(edge.source())) {
                    replaceShape(edge, new_str, "<_<_", "<_");
                    replaceShape(edge, new_str, ">_>_", ">_");
                } else if (shapeGraph.isCrossing(edge.target())) {
                    replaceShape(edge, new_str, "_<_<", "_<");
                    replaceShape(edge, new_str, "_>_>", "_>");
                } else {
                    replaceShape(edge, new_str, "_<_<_", "_<_");
                    replaceShape(edge, new_str, "_>_>_", "_>_");
                }
            }
        }

        for (node_cursor = graph.nodes(); node_cursor.ok(); node_cursor.next()) {
            Node n = node_cursor.node();
            // At a crossing node the four out edges are read in cyclic order; if their shapes all
            // open with a matching turn pair, each loses its first character and is marked
            // straight.
            if (shapeGraph.isCrossing(n)) {
                EdgeCursor ec3 = n.outEdges();
                Edge a = ec3.edge();
                String sa = shapeGraph.getShape(a);
                ec3.cyclicNext();
                Edge b = ec3.edge();
                String sb = shapeGraph.getShape(b);
                ec3.cyclicNext();
                Edge c = ec3.edge();
                String sc = shapeGraph.getShape(c);
                ec3.cyclicNext();
                Edge d = ec3.edge();
                String sd = shapeGraph.getShape(d);
                // All four pairs must use the same step, 1 or 3; a mix of steps leaves the shapes
                // unchanged.
                if ((matchShapeQuad(1, sa, sb, sc, sd)) || (matchShapeQuad(0, sa, sb, sc, sd))) {
                    shapeGraph.setShape(a, sa.substring(1));
                    shapeGraph.updateReverseShape(a);

                    bendMap.setBool(a, false);
                    shapeGraph.setShape(b, sb.substring(1));
                    shapeGraph.updateReverseShape(b);

                    bendMap.setBool(b, false);
                    shapeGraph.setShape(c, sc.substring(1));
                    shapeGraph.updateReverseShape(c);

                    bendMap.setBool(c, false);
                    shapeGraph.setShape(d, sd.substring(1));
                    shapeGraph.updateReverseShape(d);

                    bendMap.setBool(d, false);
                }
            }
        }
    }

    /**
     * Acts only when the whole string equals the pattern, then refreshes the reverse; no substring
     * replacement is done.
     */
    protected void replaceShape(Edge edge, String str, String pattern, String new_pattern) {
        if (str.equals(pattern)) {
            shapeGraph.setShape(edge, new_pattern);
            shapeGraph.updateReverseShape(edge);
        }
    }

    /**
     * True only when all four strings pass the same step test; a null or one-character string
     * fails it.
     */
    private boolean matchShapeQuad(int i, String sa, String sb, String sc, String sd) {
        return (matchShapePair(i, sa)) && (matchShapePair(i, sb)) && (matchShapePair(i, sc)) && (matchShapePair(i, sd));
    }

    // Looks up the first two characters in the cyclic direction sequence: with i == 1 the
    // second must directly follow the first, otherwise it must lie three steps further.
    private boolean matchShapePair(int i, String string) {
        char c1;
        char c2;
        try {
            c1 = string.charAt(0);
            c2 = string.charAt(1);
        } catch (IndexOutOfBoundsException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        // The cycle is written twice so searching for c2 from pos1 finds it after wrapping: "<^"
        // gives 3 and 4, step 1, while "_>" gives 2 and 5, step 3. Equal characters give step 0
        // and never match.
        String seq = "^>_<^>_<";
        int pos1 = seq.indexOf(c1);
        int pos2 = seq.indexOf(c2, pos1);
        if (i == 1) {
            return pos2 - pos1 == 1;
        }
        return pos2 - pos1 == 3;
    }

    // Collapses runs of equal characters; turn markers '<' and '>' are always kept.
    private String stripRepeats(String string) {
        StringBuffer sb = new StringBuffer();
        char last = ' ';
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // For example "^^<<^" becomes "^<<^": the second '^' is dropped, both '<' are kept,
            // and the last '^' stays because the character before it differs.
            if ((c == '>') || (c == '<') || (c != last)) {
                sb.append(c);
            }
            last = c;
        }
        return sb.toString();
    }
}
