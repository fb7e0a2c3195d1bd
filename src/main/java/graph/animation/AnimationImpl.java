package graph.animation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import dalrarel.core.base.ChainNode;
import dalrarel.graph.anim.Animation;
import dalrarel.graph.motion.Accessor;
import dalrarel.graph.motion.Curve;
import dalrarel.graph.motion.Timing;
import dalrarel.graph.motion.Vec2;

/**
 * The animations that {@link Animator} makes.
 * <p>
 * This is a stand-in: each animation does the plainest thing its name says. Node animations
 * change the box of the node realizer, edge animations its bends, line color and visibility, view
 * animations the centre and zoom of the canvas. Transitions of drawables (flip, rotate, fade, step)
 * hide the animated element and paint it instead as an overlay of the graph, scaled, turned or
 * made transparent; an approximate transition paints an image of the element taken at the start.
 * Every animation runs its callback's onStart before its first frame and onEnd after its last.
 */
final class AnimationImpl {
    private AnimationImpl() {
    }

    /** An accessor that ignores what it is given. */
    static final Accessor NO_OP = new Accessor() {
        public void setX(double x) {
        }

        public void setY(double y) {
        }
    };

    /**
     * The drawable to animate, as it is.
     */
    static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    /**
     * An empty image that covers the rectangle, at least one pixel in each direction.
     */
    static BufferedImage createImage(Rectangle bounds) {
        return new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height), BufferedImage.TYPE_INT_ARGB);
    }

    // callbacks

    /**
     * Runs at the start and at the end of an animation.
     */
    interface Callback {
        void onStart();

        void onEnd();
    }

    /**
     * A callback that does nothing; subclasses override what they need.
     */
    static class EmptyCallback implements Callback {
        public void onStart() {
        }

        public void onEnd() {
        }
    }

    /** Sets the visibility of a graph element at the end. */
    static class Visibility extends EmptyCallback {
        private final ElementDrawable element;
        private final boolean visible;

        Visibility(ElementDrawable element, boolean visible) {
            this.element = element;
            this.visible = visible;
        }

        public void onEnd() {
            element.setShown(visible);
        }
    }

    /** Sets the visibility of an edge at the end. */
    static class EdgeVisibility extends Visibility {
        EdgeVisibility(EdgeRealizer edge, boolean visible) {
            super(new EdgeDrawable(edge), visible);
        }
    }

    /** Sets the visibility of a node at the end. */
    static class NodeVisibility extends Visibility {
        NodeVisibility(NodeInfo node, boolean visible) {
            super(new NodeDrawable(node), visible);
        }
    }

    /** Sets the visibility of a label at the end. */
    static class LabelVisibility extends Visibility {
        LabelVisibility(Label label, boolean visible) {
            super(new LabelDrawable(label), visible);
        }
    }

    /** Hides an edge at the end. */
    static class EdgeHide extends EdgeVisibility {
        EdgeHide(EdgeRealizer edge) {
            super(edge, false);
        }
    }

    /** Hides a node at the end. */
    static class NodeHide extends NodeVisibility {
        NodeHide(NodeInfo node) {
            super(node, false);
        }
    }

    /** Gives the edge the bends and the visibility of the other realizer at the end. */
    static class EdgePairCallback extends EmptyCallback {
        private final EdgeRealizer edge;
        private final EdgeRealizer model;

        EdgePairCallback(EdgeRealizer edge, EdgeRealizer model) {
            this.edge = edge;
            this.model = model;
        }

        public void onEnd() {
            copyPath(model, edge);
            edge.setVisible(model.isVisible());
        }
    }

    static void copyPath(EdgeRealizer from, EdgeRealizer to) {
        if (from == to) {
            return;
        }
        to.clear();
        for (BendCursor bc = from.bends(); bc.ok(); bc.next()) {
            to.appendBend(bc.bend().getX(), bc.bend().getY());
        }
        to.setSourcePoint(from.getSourcePoint());
        to.setTargetPoint(from.getTargetPoint());
    }

    // curves and values

    /**
     * Rises from 0 to 1 (in) or falls from 1 to 0 (out), slowly at both ends.
     */
    static class EaseCurve implements Curve {
        private final boolean in;

        EaseCurve(boolean in) {
            this.in = in;
        }

        public double value(double time) {
            double v = (1 - Math.cos(Math.PI * time)) / 2;
            return in ? v : 1 - v;
        }
    }

    /**
     * A small turn back and forth, in radians, that is 0 at the start and wherever the frequency
     * times the time is a multiple of pi.
     */
    static class Oscillation implements Curve {
        private final double frequency;

        Oscillation(double frequency) {
            this.frequency = frequency;
        }

        public double value(double time) {
            return 0.3 * Math.sin(frequency * time) * (1 - time);
        }
    }

    /** The curves a transition uses when none is given: an ease in for the scale, no turn. */
    static final class Curves {
        static final Curve DEFAULT_START = new EaseCurve(true);
        static final Curve DEFAULT_END = new Curve() {
            public double value(double time) {
                return 0;
            }
        };

        private Curves() {
        }
    }

    /** A pair of numbers: the first and the last value of a change. */
    static class Range implements Vec2 {
        private final double first;
        private final double last;

        Range(double first, double last) {
            this.first = first;
            this.last = last;
        }

        public double x() {
            return first;
        }

        public double y() {
            return last;
        }
    }

    /**
     * Points of a box, given as shares of its width and height: the top left corner (START) and
     * the bottom right corner (END).
     */
    static final class Anchors {
        static final Vec2 START = new Range(0, 0);
        static final Vec2 END = new Range(1, 1);

        private Anchors() {
        }
    }

    /**
     * How a drawable is transformed over time: it is scaled from the first to the last value of a
     * range by one curve and turned by the angle another curve gives, about an anchor point of its
     * box. A flip scales only the width.
     */
    static class Transition {
        private final Curve scale;
        private final Curve turn;
        private final Vec2 anchor;
        private final Vec2 range;
        private final Timing timing;
        private final boolean flip;

        /**
         * A flip: the width grows from 0 (in) or shrinks to 0 (out) about the centre.
         */
        Transition(boolean in) {
            this(new EaseCurve(true), Curves.DEFAULT_END, new Range(0.5, 0.5), in ? new Range(0, 1) : new Range(1, 0), null, true);
        }

        Transition(Curve scale, Curve turn, Vec2 anchor, Vec2 range) {
            this(scale, turn, anchor, range, null, false);
        }

        Transition(Curve scale, Curve turn, Vec2 anchor, Vec2 range, Timing timing, boolean flip) {
            this.scale = scale;
            this.turn = turn;
            this.anchor = anchor;
            this.range = range;
            this.timing = timing;
            this.flip = flip;
        }

        /**
         * The transform of the box at the given time.
         */
        AffineTransform at(Rectangle2D box, double time) {
            double t = timing == null ? time : timing.at(time);
            double s = range.x() + (range.y() - range.x()) * scale.value(t);
            double ax = box.getX() + anchor.x() * box.getWidth();
            double ay = box.getY() + anchor.y() * box.getHeight();
            AffineTransform transform = AffineTransform.getTranslateInstance(ax, ay);
            transform.rotate(turn.value(t));
            transform.scale(s, flip ? 1 : s);
            transform.translate(-ax, -ay);
            return transform;
        }
    }

    // drawables of graph elements

    /**
     * A drawable that shows a graph element; while an animation shows it, the element itself can
     * be hidden.
     */
    abstract static class ElementDrawable implements Drawable {
        private boolean savedVisibility;

        abstract boolean isShown();

        abstract void setShown(boolean shown);

        abstract void draw(Graphics2D g);

        /**
         * Paints the element, even while it is hidden.
         */
        public void paint(Graphics2D g) {
            boolean shown = isShown();
            setShown(true);
            draw(g);
            setShown(shown);
        }

        void hideElement() {
            savedVisibility = isShown();
            setShown(false);
        }

        void restoreElement() {
            setShown(savedVisibility);
        }
    }

    static class NodeDrawable extends ElementDrawable {
        private final NodeInfo node;

        NodeDrawable(NodeInfo node) {
            this.node = node;
        }

        public Rectangle getBounds() {
            Rectangle r = new Rectangle(0, 0, -1, -1);
            node.calcUnionRect(r);
            return r;
        }

        boolean isShown() {
            return node.isVisible();
        }

        void setShown(boolean shown) {
            node.setVisible(shown);
        }

        void draw(Graphics2D g) {
            node.draw(g);
        }
    }

    static class EdgeDrawable extends ElementDrawable {
        private final EdgeRealizer edge;

        EdgeDrawable(EdgeRealizer edge) {
            this.edge = edge;
        }

        public Rectangle getBounds() {
            Rectangle r = new Rectangle(0, 0, -1, -1);
            edge.calcUnionRect(r);
            return r;
        }

        boolean isShown() {
            return edge.isVisible();
        }

        void setShown(boolean shown) {
            edge.setVisible(shown);
        }

        void draw(Graphics2D g) {
            edge.draw(g);
        }
    }

    static class LabelDrawable extends ElementDrawable {
        private final Label label;

        LabelDrawable(Label label) {
            this.label = label;
        }

        public Rectangle getBounds() {
            Rectangle2D r = new Rectangle2D.Double(label.getX(), label.getY(), 0, 0);
            label.includeBounds(r);
            return r.getBounds();
        }

        boolean isShown() {
            return label.isVisible();
        }

        void setShown(boolean shown) {
            label.setVisible(shown);
        }

        void draw(Graphics2D g) {
            label.paint(g);
        }
    }

    /**
     * A drawable moved by its primary accessor, which places its centre, and made transparent by
     * its secondary one, whose x value is the share of the change: it fades in, or out if it hides.
     */
    static class DrawableWrapper implements Drawable {
        private final Drawable drawable;
        private final boolean hide;
        private double dx;
        private double dy;
        private float alpha = 1;

        DrawableWrapper(Drawable drawable, boolean hide) {
            this.drawable = drawable;
            this.hide = hide;
        }

        Accessor primaryAccessor() {
            return new Accessor() {
                public void setX(double x) {
                    dx = x - drawable.getBounds().getCenterX();
                }

                public void setY(double y) {
                    dy = y - drawable.getBounds().getCenterY();
                }
            };
        }

        Accessor secondaryAccessor() {
            return new Accessor() {
                public void setX(double x) {
                    double a = Math.max(0, Math.min(1, x));
                    alpha = (float) (hide ? 1 - a : a);
                }

                public void setY(double y) {
                }
            };
        }

        public Rectangle getBounds() {
            Rectangle r = drawable.getBounds();
            r.translate((int) Math.floor(dx), (int) Math.floor(dy));
            r.grow(1, 1);
            return r;
        }

        public void paint(Graphics2D g) {
            Composite composite = g.getComposite();
            AffineTransform transform = g.getTransform();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g.translate(dx, dy);
            drawable.paint(g);
            g.setTransform(transform);
            g.setComposite(composite);
        }
    }

    /**
     * Copies of nodes and of an edge between them, painted together; the edge is drawn as a line
     * from centre to centre through its bends.
     */
    static class SnapshotBuilder implements Drawable {
        private final ArrayList nodes = new ArrayList();
        private final ArrayList edges = new ArrayList();

        NodeInfo drawNode(NodeInfo node) {
            NodeInfo copy = node.createCopy();
            nodes.add(copy);
            return copy;
        }

        void drawEdge(NodeInfo source, NodeInfo target, EdgeRealizer edge) {
            edges.add(new Object[] {source, target, edge});
        }

        private GeneralPath line(Object[] e) {
            NodeInfo s = (NodeInfo) e[0];
            NodeInfo t = (NodeInfo) e[1];
            GeneralPath path = new GeneralPath();
            path.moveTo((float) s.getCenterX(), (float) s.getCenterY());
            for (BendCursor bc = ((EdgeRealizer) e[2]).bends(); bc.ok(); bc.next()) {
                path.lineTo((float) bc.bend().getX(), (float) bc.bend().getY());
            }
            path.lineTo((float) t.getCenterX(), (float) t.getCenterY());
            return path;
        }

        public Rectangle getBounds() {
            Rectangle r = new Rectangle(0, 0, -1, -1);
            for (int i = 0; i < nodes.size(); i++) {
                ((NodeInfo) nodes.get(i)).calcUnionRect(r);
            }
            for (int i = 0; i < edges.size(); i++) {
                Rectangle2D b = line((Object[]) edges.get(i)).getBounds2D();
                if (r.width < 0) {
                    r.setRect(b);
                } else {
                    r.add(b);
                }
            }
            return r;
        }

        public void paint(Graphics2D g) {
            Color color = g.getColor();
            for (int i = 0; i < edges.size(); i++) {
                Object[] e = (Object[]) edges.get(i);
                g.setColor(((EdgeRealizer) e[2]).getLineColor());
                g.draw(line(e));
            }
            g.setColor(color);
            for (int i = 0; i < nodes.size(); i++) {
                ((NodeInfo) nodes.get(i)).draw(g);
            }
        }
    }

    // accessors

    /** Places the centre of a node. */
    static class NodeAccessor implements Accessor {
        private final NodeInfo node;

        NodeAccessor(NodeInfo node) {
            this.node = node;
        }

        public void setX(double x) {
            node.setCenter(x, node.getCenterY());
        }

        public void setY(double y) {
            node.setCenter(node.getCenterX(), y);
        }
    }

    /** Places the centre of the view. */
    static class ViewportAccessor implements Accessor {
        private final OverviewPanel canvas;

        ViewportAccessor(OverviewPanel canvas) {
            this.canvas = canvas;
        }

        public void setX(double x) {
            canvas.setCenter(x, canvas.getCenter().getY());
        }

        public void setY(double y) {
            canvas.setCenter(canvas.getCenter().getX(), y);
        }
    }

    // animations

    /**
     * An animation of a given time with a callback: the callback's onStart runs before the start
     * state is taken, its onEnd after the last frame.
     */
    abstract static class Base implements Animation {
        private final Callback callback;
        private final long duration;
        final AnimationListener listener;

        Base(Callback callback, long duration, AnimationListener listener) {
            this.callback = callback;
            this.duration = duration;
            this.listener = listener;
        }

        public void prepareLayout() {
            if (callback != null) {
                callback.onStart();
            }
            start();
        }

        public void interpolate(double time) {
            frame(time);
        }

        public void resetView() {
            frame(1);
            finish();
            if (callback != null) {
                callback.onEnd();
            }
        }

        public long getDelay() {
            return duration;
        }

        void start() {
        }

        abstract void frame(double time);

        void finish() {
        }
    }

    static double between(double a, double b, double time) {
        return a + (b - a) * time;
    }

    /** Moves the centre of a node to a point. */
    static class NodeMove extends Base {
        private final NodeInfo node;
        private final Vec2 target;
        private double x;
        private double y;

        NodeMove(NodeInfo node, Vec2 target, Callback callback, long duration, AnimationListener listener) {
            super(callback, duration, listener);
            this.node = node;
            this.target = target;
        }

        void start() {
            x = node.getCenterX();
            y = node.getCenterY();
            if (listener != null) {
                listener.onNodeStart(node);
            }
        }

        void frame(double time) {
            node.setCenter(between(x, target.x(), time), between(y, target.y(), time));
        }

        void finish() {
            if (listener != null) {
                listener.onNodeEnd(node);
            }
        }
    }

    /** Swaps the centres of two nodes. */
    static class NodeSwap extends Base {
        private final NodeInfo first;
        private final NodeInfo second;
        private double x1;
        private double y1;
        private double x2;
        private double y2;

        NodeSwap(NodeInfo first, NodeInfo second, Callback callback, long duration, AnimationListener listener) {
            super(callback, duration, listener);
            this.first = first;
            this.second = second;
        }

        void start() {
            x1 = first.getCenterX();
            y1 = first.getCenterY();
            x2 = second.getCenterX();
            y2 = second.getCenterY();
        }

        void frame(double time) {
            first.setCenter(between(x1, x2, time), between(y1, y2, time));
            second.setCenter(between(x2, x1, time), between(y2, y1, time));
        }
    }

    /** Changes the size of a node, about its centre, from its size at the start to the target. */
    static class NodeMoveTo extends Base {
        private final NodeInfo node;
        private final Vec2 size;
        private final boolean from;
        private double width;
        private double height;

        NodeMoveTo(NodeInfo node, Vec2 size, Callback callback, long duration, AnimationListener listener) {
            this(node, size, false, callback, duration, listener);
        }

        NodeMoveTo(NodeInfo node, Vec2 size, boolean from, Callback callback, long duration,
                AnimationListener listener) {
            super(callback, duration, listener);
            this.node = node;
            this.size = size;
            this.from = from;
        }

        void start() {
            width = node.getWidth();
            height = node.getHeight();
        }

        void frame(double time) {
            if (from) {
                resize(node, between(size.x(), width, time), between(size.y(), height, time));
            } else {
                resize(node, between(width, size.x(), time), between(height, size.y(), time));
            }
        }
    }

    /** Changes the size of a node, about its centre, from the given size to its size at the start. */
    static class NodeMoveFrom extends NodeMoveTo {
        NodeMoveFrom(NodeInfo node, Vec2 size, Callback callback, long duration, AnimationListener listener) {
            super(node, size, true, callback, duration, listener);
        }
    }

    /** Shrinks a node to nothing; at the end it has its size again and is hidden. */
    static class NodeRemoval extends Base {
        private final NodeInfo node;
        private double width;
        private double height;

        NodeRemoval(NodeInfo node, long duration, AnimationListener listener) {
            super(null, duration, listener);
            this.node = node;
        }

        void start() {
            width = node.getWidth();
            height = node.getHeight();
        }

        void frame(double time) {
            resize(node, width * (1 - time), height * (1 - time));
        }

        void finish() {
            resize(node, width, height);
            node.setVisible(false);
        }
    }

    static void resize(NodeInfo node, double width, double height) {
        double cx = node.getCenterX();
        double cy = node.getCenterY();
        node.setSize(width, height);
        node.setCenter(cx, cy);
    }

    /**
     * Changes an edge from the state of one realizer to that of another (the other way round if
     * not forward): its bends move when both have as many, else they change half way, as does its
     * visibility. At the end the edge has the bends and the visibility of the last state.
     */
    static class EdgeMove extends Base {
        private final EdgeRealizer edge;
        private final EdgeRealizer from;
        private final EdgeRealizer to;

        EdgeMove(EdgeRealizer edge, EdgeRealizer a, EdgeRealizer b, boolean forward, Callback callback, long duration,
                AnimationListener listener) {
            super(callback, duration, listener);
            this.edge = edge;
            this.from = forward ? a.createCopy() : b.createCopy();
            this.to = forward ? b.createCopy() : a.createCopy();
        }

        void frame(double time) {
            EdgeRealizer state = time < 0.5 ? from : to;
            if (from.bendCount() == to.bendCount()) {
                if (edge.bendCount() != from.bendCount()) {
                    copyPath(from, edge);
                }
                ChainNode a = bendCell(from);
                ChainNode b = bendCell(to);
                for (BendCursor bc = edge.bends(); bc.ok(); bc.next(), a = a.next(), b = b.next()) {
                    BendPoint p = (BendPoint) a.getInfo();
                    BendPoint q = (BendPoint) b.getInfo();
                    bc.bend().setLocation(between(p.getX(), q.getX(), time), between(p.getY(), q.getY(), time));
                }
            } else {
                copyPath(state, edge);
            }
            edge.setVisible(state.isVisible());
        }

        private static ChainNode bendCell(EdgeRealizer r) {
            return r.bends.firstCell();
        }
    }

    /**
     * Fades the line color of an edge by the alpha, from 0 to 1, that the first curve gives in the
     * first half of the time and the second curve in the second half.
     */
    static class EdgeColorFade extends Base {
        private final EdgeRealizer edge;
        private final Curve first;
        private final Curve second;
        private Color color;

        EdgeColorFade(EdgeRealizer edge, Curve first, Curve second, Callback callback, long duration,
                AnimationListener listener) {
            super(callback, duration, listener);
            this.edge = edge;
            this.first = first;
            this.second = second;
        }

        void start() {
            color = edge.getLineColor();
        }

        void frame(double time) {
            double value = (time < 0.5 ? first : second).value(time);
            int alpha = (int) Math.round(255 * Math.max(0, Math.min(1, value)));
            edge.setLineColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        }
    }

    /** Moves the primary accessor along a path and passes the share of the time to the secondary. */
    static class PathAnimation extends Base {
        private final GeneralPath path;
        private final boolean forward;
        private final Accessor primary;
        private final Accessor secondary;
        private double[] xs;
        private double[] ys;
        private double[] lengths;

        PathAnimation(GeneralPath path, boolean forward, Accessor primary, Accessor secondary, Callback callback,
                long duration) {
            super(callback, duration, null);
            this.path = path;
            this.forward = forward;
            this.primary = primary;
            this.secondary = secondary;
        }

        void start() {
            ArrayList points = new ArrayList();
            double[] c = new double[6];
            for (PathIterator it = path.getPathIterator(null, 1); !it.isDone(); it.next()) {
                if (it.currentSegment(c) != PathIterator.SEG_CLOSE) {
                    points.add(new Point2D.Double(c[0], c[1]));
                }
            }
            int n = points.size();
            xs = new double[n];
            ys = new double[n];
            lengths = new double[n];
            for (int i = 0; i < n; i++) {
                Point2D p = (Point2D) points.get(i);
                xs[i] = p.getX();
                ys[i] = p.getY();
                lengths[i] = i == 0 ? 0 : lengths[i - 1] + Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
            }
        }

        void frame(double time) {
            if (xs.length > 0) {
                double at = (forward ? time : 1 - time) * lengths[lengths.length - 1];
                int i = 1;
                while (i < xs.length - 1 && lengths[i] < at) {
                    i++;
                }
                if (xs.length == 1) {
                    primary.setX(xs[0]);
                    primary.setY(ys[0]);
                } else {
                    double seg = lengths[i] - lengths[i - 1];
                    double share = seg == 0 ? 1 : (at - lengths[i - 1]) / seg;
                    primary.setX(between(xs[i - 1], xs[i], share));
                    primary.setY(between(ys[i - 1], ys[i], share));
                }
            }
            secondary.setX(time);
            secondary.setY(time);
        }
    }

    /** Moves the centre of the view to a point. */
    static class ViewTo extends Base {
        private final Vec2 target;
        private final OverviewPanel canvas;
        private Point2D center;

        ViewTo(Vec2 target, OverviewPanel canvas, Callback callback, long duration, AnimationListener listener) {
            super(callback, duration, listener);
            this.target = target;
            this.canvas = canvas;
        }

        void start() {
            center = canvas.getCenter();
        }

        void frame(double time) {
            canvas.setCenter(between(center.getX(), target.x(), time), between(center.getY(), target.y(), time));
            if (listener != null) {
                listener.onViewChanged();
            }
        }
    }

    /** Zooms the view to a factor; at the end it has its zoom of the start again. */
    static class Zoom extends Base {
        private final OverviewPanel canvas;
        private final double zoom;
        private double startZoom;

        Zoom(OverviewPanel canvas, double zoom, Callback callback, long duration, AnimationListener listener) {
            super(callback, duration, listener);
            this.canvas = canvas;
            this.zoom = zoom;
        }

        void start() {
            startZoom = canvas.getZoom();
        }

        void frame(double time) {
            canvas.setZoom(between(startZoom, zoom, time));
            if (listener != null) {
                listener.onViewChanged();
            }
        }

        void finish() {
            canvas.setZoom(startZoom);
        }
    }

    /**
     * Paints a drawable as an overlay of the graph while the animation runs; a drawable of a graph
     * element hides the element meanwhile. Subclasses say how it is painted at a time.
     */
    abstract static class OverlayAnimation extends Base implements Drawable {
        final Drawable item;
        private final RealizedGraph graph;
        double time;

        OverlayAnimation(Drawable item, RealizedGraph graph, Callback callback, long duration,
                AnimationListener listener) {
            super(callback, duration, listener);
            this.item = item;
            this.graph = graph;
        }

        void start() {
            if (item instanceof ElementDrawable) {
                ((ElementDrawable) item).hideElement();
            }
            graph.addOverlay(this);
        }

        void frame(double time) {
            this.time = time;
        }

        void finish() {
            graph.removeOverlay(this);
            if (item instanceof ElementDrawable) {
                ((ElementDrawable) item).restoreElement();
            }
        }

        public Rectangle getBounds() {
            return item.getBounds();
        }

        void paintItem(Graphics2D g) {
            if (item instanceof DrawableBase) {
                ((DrawableBase) item).paintBackground(g);
            }
            item.paint(g);
        }

        void paintTransparent(Graphics2D g, double alpha) {
            Composite composite = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, alpha))));
            paintItem(g);
            g.setComposite(composite);
        }
    }

    /** Paints the drawable transformed as the transition says. */
    static class ExactTransition extends OverlayAnimation {
        final Transition transition;

        ExactTransition(Drawable item, RealizedGraph graph, Transition transition, Callback callback, long duration,
                AnimationListener listener) {
            super(item, graph, callback, duration, listener);
            this.transition = transition;
        }

        ExactTransition(Drawable item, RealizedGraph graph, Curve scale, Curve turn, Vec2 anchor, Vec2 range,
                Timing timing, Callback callback, long duration, AnimationListener listener) {
            this(item, graph, new Transition(scale, turn, anchor, range, timing, false), callback, duration, listener);
        }

        public void paint(Graphics2D g) {
            AffineTransform transform = g.getTransform();
            g.transform(transition.at(item.getBounds(), time));
            paintDrawable(g);
            g.setTransform(transform);
        }

        void paintDrawable(Graphics2D g) {
            paintItem(g);
        }
    }

    /** As the exact transition, but paints an image of the drawable taken at the start. */
    static class ApproximateTransition extends ExactTransition {
        private BufferedImage image;
        private Rectangle bounds;

        ApproximateTransition(Drawable item, RealizedGraph graph, Transition transition, Callback callback,
                long duration, AnimationListener listener) {
            super(item, graph, transition, callback, duration, listener);
        }

        ApproximateTransition(Drawable item, RealizedGraph graph, Curve scale, Curve turn, Vec2 anchor, Vec2 range,
                Timing timing, Callback callback, long duration, AnimationListener listener) {
            super(item, graph, scale, turn, anchor, range, timing, callback, duration, listener);
        }

        void start() {
            bounds = item.getBounds();
            image = createImage(bounds);
            Graphics2D g = image.createGraphics();
            try {
                g.translate(-bounds.x, -bounds.y);
                paintItem(g);
            } finally {
                g.dispose();
            }
            super.start();
        }

        void paintDrawable(Graphics2D g) {
            g.drawImage(image, bounds.x, bounds.y, null);
        }
    }

    /** Paints the drawable with the transparency the curve gives: the in curve or the out curve. */
    static class BidirectionalTransition extends OverlayAnimation {
        private final Curve curve;

        BidirectionalTransition(Drawable item, RealizedGraph graph, Curve in, Curve out, boolean fadeIn,
                Callback callback, long duration, AnimationListener listener) {
            super(item, graph, callback, duration, listener);
            this.curve = fadeIn ? in : out;
        }

        public void paint(Graphics2D g) {
            paintTransparent(g, curve.value(time));
        }
    }

    /** Paints the drawable more (in) or less (out) opaque in five steps. */
    static class Fade extends OverlayAnimation {
        private final boolean in;

        Fade(Drawable item, RealizedGraph graph, boolean in, Callback callback, long duration,
                AnimationListener listener) {
            super(item, graph, callback, duration, listener);
            this.in = in;
        }

        public void paint(Graphics2D g) {
            double step = Math.min(5, Math.floor(time * 6)) / 5;
            paintTransparent(g, in ? step : 1 - step);
        }
    }
}
