/*
 * Animates a graph view from its current drawing to a computed layout held by a
 * LayoutDataProvider. prepareLayout must run first. It resizes nodes and records start positions,
 * then reconciles each edge's bends with the layout's points, either inserting bends or matching
 * them to nearest points. It stores each bend's total displacement and chooses the target center
 * and zoom. An AnimationPlayer created in start then drives interpolate, which blends node
 * positions absolutely, moves bends by the change in progress, and copies the whole layout at the
 * end. The arrays are indexed by cursor order, so nodes and edges must not change between these
 * calls.
 */
package graph.animation;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import dalrarel.graph.anim.Animation;
import dalrarel.graph.anim.AnimationFactory;
import dalrarel.graph.anim.AnimationPlayer;
import dalrarel.hull.Corner;
import dalrarel.hull.GeometryUtils;
import dalrarel.hull.Dimension2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.EdgeCalculator;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutDataProvider;
import dalrarel.layout.NodeBox;
import dalrarel.layout.EdgeRouter;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.graph.util.Logger;

public class LayoutMorph implements Animation {
    RealizedGraph graph;
    LayoutDataProvider layoutData;
    Point2D startCenter;
    double startZoom;
    /**
     * Node coordinates at prepareLayout time, indexed by node cursor order; interpolate reads them
     * back in that same order.
     */
    double[] startX;
    double[] startY;
    /**
     * Total x/y displacement of each bend, indexed by edge cursor order and then bend order;
     * interpolate applies it in slices.
     */
    double[][] bendDeltaX;
    double[][] bendDeltaY;
    Point2D targetCenter;
    double targetZoom;
    /**
     * Last position given to interpolate; bend steps are measured from it, so prepareLayout resets
     * it to 0.
     */
    double progress;

    Node focusNode;
    OverviewPanel view;
    boolean centerOnGraph = false;
    /**
     * Per-edge map from a point index in one path to the matched point index in the other path, or
     * -1 when unmatched; used only during prepareLayout.
     */
    int[][] bendIndex;
    long delay;
    private boolean animated = true;
    /**
     * Hold the view's scroll bar policies read in prepareLayout so that resetView can restore
     * them.
     */
    int viewWidth;
    int viewHeight;
    /**
     * When set, and there is no focus node or centering, prepareLayout only changes the scroll bar
     * policies and refreshes the view, without fitting it.
     */
    private boolean fitToView = false;

    public LayoutMorph(OverviewPanel view, LayoutDataProvider layoutData) {
        this.graph = view.getGraph();
        this.view = view;
        this.layoutData = layoutData;
        this.delay = 300;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setFocusNode(Node node) {
        focusNode = node;
    }

    public void setCenterOnGraph(boolean centerOnGraph) {
        this.centerOnGraph = centerOnGraph;
    }


    public void prepareLayout() {
        startCenter = view.getCenter();
        progress = 0;

        // Read before any setScrollBarPolicy call below changes the policies.
        viewWidth = view.getVerticalScrollBarPolicy();
        viewHeight = view.getHorizontalScrollBarPolicy();

        //initialize arrays for final result interpolation
        startX = new double[graph.nodeCount()];
        startY = new double[graph.nodeCount()];
        int j = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), j++) {
            Node node = nc.node();

            //adjust the node sizes to the given layout
            NodeBox nb = layoutData.getNodeLayoutOf(nc.node());
            double oldWidth = graph.getWidth2(node);
            double oldHeight = graph.getHeight2(node);

            // Calls setSize only when the layout box differs from the current size.
            if ((nb.getWidth() != oldWidth) || (nb.getHeight() != oldHeight)) {
                graph.setSize(node, nb.getWidth(), nb.getHeight());
            }
            // Taken after resizing, so the morph starts from the position of the node as resized
            // to the layout.
            startX[j] = graph.getX(node);
            startY[j] = graph.getY(node);

            NodeLabelLayout[] ps = layoutData.getNodeLabelsOf(node);
            if ((ps != null) && (ps.length > 0)) {
                // Only the first label parameter from the layout is applied.
                graph.realizerOf(node).getLabel().setParameter(ps[0].getParameter());
            }

        }
        //initialize arrays for final result interpolation
        bendDeltaX = new double[graph.edgeCount()][];
        bendDeltaY = new double[graph.edgeCount()][];
        bendIndex = new int[graph.edgeCount()][];
        j = 0;
        Rectangle2D.Double expand = new Rectangle2D.Double();
        for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next(), j++) {
            final Edge e = ec.edge();
            EdgeRealizer er = graph.edgeRealizerOf(e);
            er.calcUnionRect(expand);

            EdgeLayout el = layoutData.getEdgeLayoutOf(e);
            if (el == null) {
                // This edge gets zero deltas, so its bends stay where they are during the morph.
                Logger.log(this, new StringBuffer().append("edgelayout is null! ").append(e).toString());
                bendDeltaX[j] = new double[er.bendCount()];
                bendDeltaY[j] = new double[er.bendCount()];
            } else {

                int nb1 = er.bendCount();
                int nb2 = el.pointCount();
                Corner l1, l2;
                l1 = el.getSourcePoint();
                // Port offsets from the layout are applied at once rather than interpolated.
                er.sourceCoords().setOffsets(l1.getX(), l1.getY());
                l2 = el.getTargetPoint();
                er.targetCoords().setOffsets(l2.getX(), l2.getY());
                // The layout path has more points than the edge has bends, so bends are added
                // until every layout point has one.
                if (nb2 > nb1) {


                    bendDeltaX[j] = new double[nb2];
                    bendDeltaY[j] = new double[nb2];
                    bendIndex[j] = new int[nb2];
                    Arrays.fill(bendIndex[j], -1);
                    //align bends to path
                    int c = 0;
                    int back;
                    // Each existing point is matched in order to its nearest layout point,
                    // searching only past the previous match and leaving room for the points still
                    // to match. For example, with 5 layout points and 3 realizer points, the first
                    // point searches layout indices 0 to 2.
                    for (int i = 0, len = er.pointCount(); i < len; i++) {

                        back = findNearestPoint(er.getPoint(i), el, c, len - i - 1);
                        bendIndex[j][back] = i;
                        c = back + 1;
                    }
                    // Each run of unmatched layout points between consecutive matches, plus the
                    // last run up to the target, is filled with new bends by computeBends.
                    int last = -1;
                    for (int i = 0; i < bendIndex[j].length; i++) {
                        if (bendIndex[j][i] > -1) {
                            computeBends(er, el, j, last, i);
                            last = i;
                        }
                    }
                    computeBends(er, el, j, last, nb2);

                    // Now that inserted bends sit at the unmatched positions, each bend's delta is
                    // taken against the layout point with the same index.
                    int i = 0;
                    for (final BendCursor bc = er.bends(); bc.ok(); bc.next(), ++i) {
                        Corner corner = el.getPoint(i);
                        bendDeltaX[j][i] = corner.x - bc.bend().getX();
                        bendDeltaY[j][i] = corner.y - bc.bend().getY();
                    }
                    // The map is needed only while bends are being inserted.
                    bendIndex[j] = null;
                } else if (nb2 < nb1) {
                    bendDeltaX[j] = new double[nb1];
                    bendDeltaY[j] = new double[nb1];
                    bendIndex[j] = new int[nb1];
                    Arrays.fill(bendIndex[j], -1);
                    //align bends to path
                    int c = 0;
                    for (int i = 0; i < nb2; i++) {
                        Corner corner = el.getPoint(i);
                        // Searches the edge's own bends, keeping the same ordering and room rule
                        // as in the branch above.
                        int back = findNearestPoint(corner, er, c, nb2 - i - 1);
                        bendIndex[j][back] = i;
                        BendPoint bend = er.getBend(back);
                        bendDeltaX[j][back] = corner.getX() - bend.getX();
                        bendDeltaY[j][back] = corner.getY() - bend.getY();
                        c = back + 1;
                    }
                    int last = -1;
                    // Bends between claimed ones, and the ones after the last claim, get deltas
                    // from computeBendsAlongPath.
                    for (int i = 0; i < bendIndex[j].length; i++) {
                        if (bendIndex[j][i] > -1) {
                            computeBendsAlongPath(el, er, j, last, i);
                            last = i;
                        }
                    }
                    computeBendsAlongPath(el, er, j, last, er.pointCount());
                } else {
                    // With equal counts, bend i moves straight to layout point i.
                    bendDeltaX[j] = new double[nb1];
                    bendDeltaY[j] = new double[nb1];
                    int i = 0;
                    for (final BendCursor bc = er.bends(); bc.ok(); bc.next(), ++i) {
                        Corner corner = el.getPoint(i);
                        bendDeltaX[j][i] = corner.getX() - bc.bend().getX();
                        bendDeltaY[j][i] = corner.getY() - bc.bend().getY();
                    }
                }
                EdgeLabelLayout[] eps = graph.getEdgeLabelsOf(e);
                EdgeLabelLayout[] layoutPorts = layoutData.getEdgeLabelsOf(e);
                if (eps != null && layoutPorts != null) {
                    // Parameters are copied index by index, so the layout's array must be at least
                    // as long as the graph's.
                    for (int portIdx = 0; portIdx < eps.length; portIdx++) {
                        eps[portIdx].setParameter(layoutPorts[portIdx].getParameter());
                    }
                }
            }
        }
        // The target center is the focus node's layout center or, when centering, the center of
        // the expanded graph bounds.
        if (focusNode != null) {
            NodeBox nb = layoutData.getNodeLayoutOf(focusNode);
            targetCenter = new Point2D.Double(nb.getX() + nb.getWidth() * 0.5, nb.getY() + nb.getHeight() * 0.5);
        } else if (centerOnGraph) {
            // hide both scroll bars
            view.setScrollBarPolicy(21, 31);
            view.updateView();
            //center and zoom to graph
            Rectangle b = layoutData.getBoundingBox();
            Rectangle2D result = expandBounds(graph, layoutData, b);
            targetCenter = new Point2D.Double(result.getX() + result.getWidth() * 0.5, result.getY() + result.getHeight() * 0.5);

            // targetZoom is measured by fitting the view to b, which expandBounds grew in place,
            // and reading the zoom. The old visible rectangle and zoom are then restored, so the
            // morph starts from the current view.
            Rectangle old = view.getVisibleRect();
            startZoom = view.getZoom();
            view.fitRectangle(b);
            targetZoom = view.getZoom();
            view.fitRectangle(old);
            view.setZoom(startZoom);
        } else {
            // With no focus node and no centering, the view is adjusted at once instead of being
            // animated.
            if (fitToView) {
                view.setScrollBarPolicy(21, 31);
                view.updateView();
            } else {
                Rectangle b = layoutData.getBoundingBox();
                if (b != null) {
                    //center and zoom to graph
                    expandBounds(graph, layoutData, b);
                    view.setScrollBarPolicy(21, 31);
                    view.updateView();
                    view.fitRectangle(b);
                }
            }
        }
    }

    /**
     * Inserts one bend for each layout point strictly between matched indices back and i. Each
     * bend is placed by GeometryUtils.interpolate against the segment from the realizer point
     * matched at back (the source port when back is -1) to the point matched at i (the target port
     * when i equals the layout's point count).
     */
    private void computeBends(final EdgeRealizer er, EdgeLayout el, final int j, final int back, final int i) {

        // Adjacent matches leave no gap to fill; for example, back 2 and i 3.
        if (back >= i - 1) {
            return;
        }
        Corner l1;
        if (back == -1) {
            NodeInfo ni = er.sourceNode();
            l1 = er.getSourcePoint();
            // The port offset is relative to the node center, so the center is added to get an
            // absolute point.
            l1 = new Corner(l1.getX() + ni.getCenterX(), l1.getY() + ni.getCenterY());
        } else {
            l1 = er.getPoint(bendIndex[j][back]);
        }
        Corner l2;
        if (el.pointCount() == i) {
            NodeInfo ni = er.targetNode();
            l2 = er.getTargetPoint();
            l2 = new Corner(l2.getX() + ni.getCenterX(), l2.getY() + ni.getCenterY());
        } else {
            l2 = er.getPoint(bendIndex[j][i]);
        }
        BendPoint bend;
        // Inside the path, new bends go before the bend matched at i. At the target end, or when
        // the edge has no bends, they are appended, which keeps the path in order.
        if (er.bendCount() != 0 && el.pointCount() != i) {
            bend = er.getBend(bendIndex[j][i]);
            for (int e = back + 1; e < i; e++) {
                Corner corner = el.getPoint(e);
                Corner cl = interpolatePoint(corner, l1, l2);
                Object result = er.insertBend(cl.getX(), cl.getY(), bend, 1);
                // Stops filling this gap if the realizer returns no bend.
                if (result == null) {
                    return;
                }
            }
        } else {
            for (int e = back + 1; e < i; e++) {
                Corner corner = el.getPoint(e);
                Corner cl = interpolatePoint(corner, l1, l2);
                Object result = er.appendBend(cl.getX(), cl.getY());
                if (result == null) {
                    return;
                }
            }
        }
    }

    /**
     * Keeps the bend count unchanged. Each unmatched bend between back and i gets a delta that
     * moves it to GeometryUtils.interpolate of its own position against the layout segment between
     * the matched points. The ends of that segment are the layout's source and target ports when
     * there is no match.
     */
    private void computeBendsAlongPath(final EdgeLayout el, final EdgeRealizer er, final int j, final int back, final int i) {
        if (back >= i - 1) {
            return;
        }
        Corner l1;
        if (-1 == back) {
            NodeBox box = layoutData.getNodeLayoutOf(er.getEdge().source());
            Corner corner = el.getSourcePoint();
            // The absolute source port is the center of the layout node box plus the layout's port
            // offset.
            l1 = new Corner(corner.getX() + box.getX() + box.getWidth() * 0.5, corner.getY() + box.getY() + box.getHeight() * 0.5);
        } else {
            Corner corner = el.getPoint(bendIndex[j][back]);
            l1 = corner;
        }
        Corner l2;
        if (er.pointCount() == i) {
            NodeBox box = layoutData.getNodeLayoutOf(er.getEdge().target());
            Corner corner = el.getTargetPoint();
            l2 = new Corner(corner.getX() + box.getX() + box.getWidth() * 0.5, corner.getY() + box.getY() + box.getHeight() * 0.5);
        } else {
            Corner corner = el.getPoint(bendIndex[j][i]);
            l2 = corner;
        }
        for (int e = back + 1; e < i; e++) {
            BendPoint corner = er.getBend(e);
            Corner cl = interpolatePointXY(corner.getX(), corner.getY(), l1, l2);
            bendDeltaX[j][e] = cl.getX() - corner.getX();
            bendDeltaY[j][e] = cl.getY() - corner.getY();
        }

    }

    /**
     * Returns the index, from c onward, of el's point nearest to corner by squared distance; the
     * first index wins ties. The search stops early so that at least max points remain after it,
     * and when that range is empty it returns c.
     */
    private int findNearestPoint(Corner corner, EdgeLayout el, int c, int max) {
        double min = Double.MAX_VALUE, temp;
        int mA = c;
        for (int i = c, len = el.pointCount(); i + max < len && i < len; i++) {
            Corner p = el.getPoint(i);
            double dx = corner.getX() - p.getX();
            double dy = corner.getY() - p.getY();
            if (min > (temp = (dx * dx + dy * dy))) {
                min = temp;
                mA = i;
            }
        }
        return mA;
    }

    /**
     * Grows r in place to cover every node box, node label, edge port, edge layout point and edge
     * label, and returns the same r.
     */
    protected Rectangle2D expandBounds(Graph g, LayoutDataProvider lp, Rectangle2D r) {

        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            NodeBox nb = lp.getNodeLayoutOf(nc.node());
            // A negative width marks r as empty, so r is reset to the first node box instead of
            // being grown from its own origin.
            if (r.getWidth() < 0) {
                r.setFrame(nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight());
            }
            r.add(nb.getX(), nb.getY());
            r.add(nb.getX() + nb.getWidth(), nb.getY() + nb.getHeight());

            //node ports might be outside of node bounds
            NodeLabelLayout[] ps = lp.getNodeLabelsOf(nc.node());
            if (ps != null && ps.length > 0) {
                for (int i = 0; i < ps.length; i++) {
                    EdgeRouter model = ps[i].getModel();
                    Dimension2 size = ps[i].getSize();
                    // The label's corner comes from its model, size, node box and parameter; both
                    // opposite corners of the label are added.
                    Corner corner = model.computeEndpoint(size, nb, ps[i].getParameter());
                    r.add(corner.x, corner.y);
                    r.add(corner.x + size.width, corner.y + size.height);
                }
            }
            nc.next();
        }
        EdgeCursor ec = g.edges();
        while (ec.ok()) {

            //edge ports attached to the edge might be outside of the bounds
            EdgeLabelLayout[] eps = lp.getEdgeLabelsOf(ec.edge());

            EdgeLayout el = lp.getEdgeLayoutOf(ec.edge());
            // Edges without a layout add nothing, matching how prepareLayout handles them.
            if (el == null) {
                ec.next();
                continue;
            }
            NodeBox sbox = lp.getNodeLayoutOf(ec.edge().source());
            NodeBox tbox = lp.getNodeLayoutOf(ec.edge().target());
            r.add(sbox.getX() + sbox.getWidth() * 0.5 + el.getSourcePoint().x, sbox.getY() + sbox.getHeight() * 0.5 + el.getSourcePoint().y);
            r.add(tbox.getX() + tbox.getWidth() * 0.5 + el.getTargetPoint().x, tbox.getY() + tbox.getHeight() * 0.5 + el.getTargetPoint().y);
            for (int i = 0; i < el.pointCount(); i++) {
                Corner corner = el.getPoint(i);
                r.add(corner.x, corner.y);
            }

            if (eps != null && eps.length > 0) {
                for (int i = 0; i < eps.length; i++) {
                    EdgeCalculator model = eps[i].getModel();
                    Dimension2 size = eps[i].getSize();
                    Corner corner = model.computeEndpoint(size, el, sbox, tbox, eps[i].getParameter());
                    r.add(corner.x, corner.y);
                    r.add(corner.x + size.width, corner.y + size.height);
                }
            }
            ec.next();
        }
        return r;
    }

    /**
     * Node positions are set absolutely: at pos 0.25, a node moving from x 0 to 100 sits at 25.
     * Bends move by (pos - progress) times their total delta, so the steps add up to pos times the
     * delta. For example, calls at 0.25 and then 0.5 move a bend with delta 40 by 10 and then by
     * 10 more.
     */
    public void interpolate(double pos) {
        double pos1 = pos - progress;
        double rpos = 1 - pos;
        progress = pos;
        // At pos 1 or above, the bend steps are skipped and the stored layout is copied over, so
        // no rounding error from the summed steps remains.
        if (pos < 1) {
            int index = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), index++) {
                NodeBox nb = layoutData.getNodeLayoutOf(nc.node());
                NodeInfo ni = graph.realizerOf(nc.node());
                ni.setX(rpos * startX[index] + pos * nb.getX());
                ni.setY(rpos * startY[index] + pos * nb.getY());
            }
            int ec = 0;
            for (final EdgeCursor eCursor = graph.edges(); eCursor.ok(); eCursor.next(), ec++) {
                int bc = 0;
                for (BendCursor bCursor = graph.edgeRealizerOf(eCursor.edge()).bends(); bCursor.ok(); bCursor.next(), bc++) {
                    bCursor.bend().moveBy(pos1 * bendDeltaX[ec][bc], pos1 * bendDeltaY[ec][bc]);
                }
            }
        } else {
            //apply the final layout to the graph
            EdgeLayoutUtils.copyLayoutFrom(graph, layoutData);
        }
        // The center uses the same linear blend; the zoom is blended only under centerOnGraph, the
        // only path that sets startZoom and targetZoom.
        if (focusNode != null) {
            view.setCenter(rpos * startCenter.getX() + pos * targetCenter.getX(), rpos * startCenter.getY() + pos * targetCenter.getY());
        } else if (centerOnGraph) {
            view.setCenter(rpos * startCenter.getX() + pos * targetCenter.getX(), rpos * startCenter.getY() + pos * targetCenter.getY());
            view.setZoom(rpos * startZoom + pos * targetZoom);
        }
    }

    /**
     * Restores the policies saved by prepareLayout, so it is meaningful only after that call.
     */
    public void resetView() {
        view.setScrollBarPolicy(viewWidth, viewHeight);
        view.updateWorldRect();
        view.updateView();
    }

    public void start() {
        AnimationPlayer animator = new AnimationPlayer();
        animator.addAnimationListener(view);
        // Animated runs wrap this morph in an eased animation; otherwise the player drives it
        // directly.
        if (animated) {
            animator.animate(AnimationFactory.createEasedAnimation(this));
        } else {
            animator.animate(this);
        }
    }

    /**
     * Sets nodes, ports and bends to the layout without animation. Bends beyond the layout's point
     * count keep their positions, and no bends are added.
     */
    protected static void applyLayoutResults(RealizedGraph graph, LayoutDataProvider layoutData) {
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            NodeInfo nodeRealizer = graph.realizerOf(nc.node());
            NodeBox nb = layoutData.getNodeLayoutOf(nc.node());
            nodeRealizer.setX(nb.getX());
            nodeRealizer.setY(nb.getY());
            nc.next();
        }

        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            final EdgeLayout el = layoutData.getEdgeLayoutOf(ec.edge());
            final EdgeRealizer er = graph.edgeRealizerOf(ec.edge());
            er.setSourcePoint(el.getSourcePoint());
            er.setTargetPoint(el.getTargetPoint());
            int i = 0;
            for (final BendCursor bc = er.bends(); bc.ok(); ++i) {
                if (i >= el.pointCount()) {
                    break; //Don't remove bends
                }
                final Corner p = el.getPoint(i);
                bc.bend().setLocation(p.getX(), p.getY());
                bc.next();
            }

            ec.next();
        }
    }


    /**
     * Both helpers pass point p and segment ends a and b to GeometryUtils.interpolate.
     */
    private static Corner interpolatePoint(Corner p, Corner a, Corner b) {
        return GeometryUtils.interpolate(p.getX(), p.getY(), a.getX(), a.getY(), b.getX(), b.getY());
    }

    private static Corner interpolatePointXY(final double px, final double py, Corner a, Corner b) {
        return GeometryUtils.interpolate(px, py, a.getX(), a.getY(), b.getX(), b.getY());
    }

    public boolean isFitToView() {
        return fitToView;
    }

    public void setFitToView(boolean fitToView) {
        this.fitToView = fitToView;
    }
}
