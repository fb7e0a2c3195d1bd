package graph.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayout;

/**
 * The visual state of an edge: its bends, its two ends (offsets from the centers of the end
 * nodes), colors, line, labels, selection and visibility. Each edge of a {@link RealizedGraph}
 * owns one. As an {@link EdgeLayout} it is the edge path that layouters read and set; its points
 * are the bends.
 * <p>
 * The drawn path is kept in {@link #shape}. {@link #computeSide(Point2D, Point2D)} builds it from
 * the ends and the bends and clips it at the borders of the end nodes; the base class draws
 * straight segments, subclasses may bend them. The path is built again whenever the realizer
 * changes ({@link #notifyChanged()}) and before it is painted or tested, since the end nodes may
 * have moved.
 * </p>
 */
public abstract class EdgeRealizer implements EdgeLayout {
    /** The distance from the path within which a point hits the edge. */
    static final double HIT_TOLERANCE = 3;

    private static final Color SELECTION_COLOR = new Color(0, 0, 255);

    /** The bends, in order from the source to the target; each is a {@link BendPoint}. */
    protected Chain bends = new Chain();

    /** The drawn path, clipped at the borders of the end nodes. */
    protected GeneralPath shape = new GeneralPath();

    private Edge edge;
    private final NodeCoordinates sourcePort = new NodeCoordinates();
    private final NodeCoordinates targetPort = new NodeCoordinates();
    private final Point2D.Double sourceEnd = new Point2D.Double();
    private final Point2D.Double targetEnd = new Point2D.Double();
    private byte pathState = EdgeGeometry.PATH_HIDDEN;
    private Color lineColor = Color.black;
    private Stroke lineType = new BasicStroke(1);
    private boolean selected;
    private boolean visible = true;
    private byte layer;
    private Arrow sourceArrow = Arrow.NONE;
    private Arrow targetArrow = Arrow.NONE;
    private boolean reversedPathRendering;
    private final ArrayList labels = new ArrayList();

    protected EdgeRealizer() {
    }

    /**
     * Copies the bends, ends, look, state and labels of the given realizer; the copy belongs to no
     * edge.
     */
    protected EdgeRealizer(EdgeRealizer other) {
        for (ChainNode cell = other.bends.firstCell(); cell != null; cell = cell.next()) {
            BendPoint bend = (BendPoint) cell.getInfo();
            bends.add(new BendPoint(this, bend.getX(), bend.getY()));
        }
        sourcePort.setOffsets(other.sourcePort.getOffsetX(), other.sourcePort.getOffsetY());
        targetPort.setOffsets(other.targetPort.getOffsetX(), other.targetPort.getOffsetY());
        this.lineColor = other.lineColor;
        this.lineType = other.lineType;
        this.selected = other.selected;
        this.visible = other.visible;
        this.layer = other.layer;
        this.sourceArrow = other.sourceArrow;
        this.targetArrow = other.targetArrow;
        this.reversedPathRendering = other.reversedPathRendering;
        for (int i = 0; i < other.labelCount(); i++) {
            addLabel(new EdgeLabel(other.getLabel(i)));
        }
    }

    /**
     * A realizer of the class of this one with the state of the given realizer.
     */
    public abstract EdgeRealizer createCopy(EdgeRealizer r);

    /**
     * A realizer like this one that belongs to no edge.
     */
    public EdgeRealizer createCopy() {
        return createCopy(this);
    }

    /**
     * The edge this realizer belongs to, or null.
     */
    public Edge getEdge() {
        return edge;
    }

    public void setEdge(Edge edge) {
        this.edge = edge;
        notifyChanged();
    }

    /**
     * Detaches the realizer from its edge.
     */
    public void release() {
        edge = null;
    }

    /**
     * Called when the edge got new end nodes.
     */
    public void connectionChanged() {
        notifyChanged();
    }

    private boolean isAttached() {
        return edge != null && edge.getGraph() instanceof RealizedGraph;
    }

    /** The realizer of the source node. */
    public NodeInfo sourceNode() {
        return ((RealizedGraph) edge.getGraph()).realizerOf(edge.source());
    }

    /** The realizer of the target node. */
    public NodeInfo targetNode() {
        return ((RealizedGraph) edge.getGraph()).realizerOf(edge.target());
    }

    /** The source end, as an offset from the center of the source node. */
    public NodeCoordinates sourceCoords() {
        return sourcePort;
    }

    /** The target end, as an offset from the center of the target node. */
    public NodeCoordinates targetCoords() {
        return targetPort;
    }

    /**
     * Tells the realizer that its path changed: the drawn path is built again.
     */
    public void notifyChanged() {
        if (isAttached()) {
            updatePath();
        }
    }

    private void updatePath() {
        pathState = computeSide(sourceEnd, targetEnd);
    }

    /**
     * Builds {@link #shape} and stores the points where it starts and ends in p1 and p2. Returns
     * {@link EdgeGeometry#PATH_OK}, or {@link EdgeGeometry#PATH_HIDDEN} when the path lies wholly
     * inside the end nodes and is not drawn.
     */
    protected byte computeSide(Point2D p1, Point2D p2) {
        return EdgeGeometry.locateUnclipped(this, shape, p1, p2);
    }

    /**
     * Whether the path runs on to the ends inside the end nodes rather than stopping at their
     * borders; the hit test and the bounds then take in the ends. A realizer here stops there.
     */
    public boolean includesEndpoints() {
        return false;
    }

    public int bendCount() {
        return bends.size();
    }

    public BendCursor bends() {
        BendCollector collector = new BendCollector();
        for (ChainNode cell = bends.firstCell(); cell != null; cell = cell.next()) {
            collector.append((BendPoint) cell.getInfo());
        }
        return collector.cursor();
    }

    public BendPoint getBend(int index) {
        return (BendPoint) bends.get(index);
    }

    public BendPoint firstBend() {
        return (BendPoint) bends.first();
    }

    public BendPoint lastBend() {
        return (BendPoint) bends.last();
    }

    /**
     * Adds a bend after the last one.
     */
    public BendPoint appendBend(double x, double y) {
        return insertBend(x, y, null, 0);
    }

    /**
     * Creates a bend and inserts it as {@link #insertBend(BendPoint, BendPoint, int)} does.
     */
    public BendPoint insertBend(double x, double y, BendPoint before, int relative) {
        BendPoint b = new BendPoint(this, x, y);
        insertBend(b, before, relative);
        return b;
    }

    /**
     * A relative of 0 inserts bp before the given bend, any other value after it. A null bend
     * stands for the end of the path with 0, and for its start otherwise.
     */
    public void insertBend(BendPoint bp, BendPoint before, int relative) {
        ChainNode cell = before == null ? null : bends.findCell(before);
        if (relative == 0) {
            bends.insertBefore(bp, cell);
        } else {
            bends.insertAfter(bp, cell);
        }
        notifyChanged();
    }

    public BendPoint removeBend(BendPoint bp) {
        bends.remove(bp);
        notifyChanged();
        return bp;
    }

    public int pointCount() {
        return bendCount();
    }

    public Corner getPoint(int index) {
        BendPoint b = getBend(index);
        return new Corner(b.getX(), b.getY());
    }

    public void setPoint(int index, double x, double y) {
        getBend(index).setLocation(x, y);
    }

    public void addPoint(double x, double y) {
        appendBend(x, y);
    }

    /**
     * Removes all bends.
     */
    public void clear() {
        bends.clear();
        notifyChanged();
    }

    public Corner getSourcePoint() {
        return new Corner(sourcePort.getOffsetX(), sourcePort.getOffsetY());
    }

    public Corner getTargetPoint() {
        return new Corner(targetPort.getOffsetX(), targetPort.getOffsetY());
    }

    public void setSourcePoint(Corner p) {
        sourcePort.setOffsets(p.getX(), p.getY());
        notifyChanged();
    }

    public void setTargetPoint(Corner p) {
        targetPort.setOffsets(p.getX(), p.getY());
        notifyChanged();
    }

    /**
     * The point halfway along the path from the source end through the bends to the target end.
     */
    Point2D.Double midpoint() {
        double[] pts = EdgeGeometry.polyline(this);
        double total = 0;
        for (int i = 2; i < pts.length; i += 2) {
            total += Point2D.distance(pts[i - 2], pts[i - 1], pts[i], pts[i + 1]);
        }
        double rest = total / 2;
        for (int i = 2; i < pts.length; i += 2) {
            double len = Point2D.distance(pts[i - 2], pts[i - 1], pts[i], pts[i + 1]);
            if (len > 0 && rest <= len) {
                double t = rest / len;
                return new Point2D.Double(pts[i - 2] + t * (pts[i] - pts[i - 2]), pts[i - 1] + t * (pts[i + 1] - pts[i - 1]));
            }
            rest -= len;
        }
        return new Point2D.Double(pts[0], pts[1]);
    }

    /**
     * Whether the point lies on a bend or near the drawn path.
     */
    public boolean contains(double x, double y) {
        if (!isAttached()) {
            return false;
        }
        for (ChainNode cell = bends.firstCell(); cell != null; cell = cell.next()) {
            if (((BendPoint) cell.getInfo()).contains(x, y)) {
                return true;
            }
        }
        updatePath();
        if (pathState != EdgeGeometry.PATH_OK) {
            return false;
        }
        double[] pts = EdgeGeometry.flatten(shape);
        for (int i = 2; i < pts.length; i += 2) {
            if (Line2D.ptSegDist(pts[i - 2], pts[i - 1], pts[i], pts[i + 1], x, y) <= HIT_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The index of the segment of the path from the source end through the bends to the target
     * end that passes near the point, or -1. Segment 0 starts at the source end, segment n at
     * bend n-1.
     */
    public int segmentIndexAt(double x, double y) {
        if (!isAttached()) {
            return -1;
        }
        double[] pts = EdgeGeometry.polyline(this);
        for (int i = 2; i < pts.length; i += 2) {
            if (Line2D.ptSegDist(pts[i - 2], pts[i - 1], pts[i], pts[i + 1], x, y) <= HIT_TOLERANCE) {
                return i / 2 - 1;
            }
        }
        return -1;
    }

    /**
     * Whether the edge lies in the rectangle: its whole drawn path, or with partly any part of it.
     */
    public boolean isInRect(Rectangle2D r, boolean partly) {
        if (partly) {
            return intersects(r);
        }
        if (!isAttached()) {
            return false;
        }
        updatePath();
        return pathState == EdgeGeometry.PATH_OK && r.contains(shape.getBounds2D());
    }

    /**
     * Whether the drawn path meets the rectangle.
     */
    public boolean intersects(Rectangle2D r) {
        if (!isAttached()) {
            return false;
        }
        updatePath();
        if (pathState != EdgeGeometry.PATH_OK) {
            return false;
        }
        double[] pts = EdgeGeometry.flatten(shape);
        for (int i = 2; i < pts.length; i += 2) {
            if (r.intersectsLine(pts[i - 2], pts[i - 1], pts[i], pts[i + 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the drawn path and the visible labels to the rectangle.
     */
    public void addToBounds(Rectangle2D r) {
        if (!isAttached()) {
            return;
        }
        updatePath();
        r.add(sourceEnd);
        r.add(targetEnd);
        if (pathState == EdgeGeometry.PATH_OK) {
            r.add(shape.getBounds2D());
        }
        for (int i = 0; i < labels.size(); i++) {
            if (getLabel(i).isVisible()) {
                getLabel(i).includeBounds(r);
            }
        }
    }

    /**
     * Adds the bounds of the edge to the rectangle. A rectangle with a negative width or height
     * counts as empty and becomes these bounds.
     */
    public void calcUnionRect(Rectangle2D r) {
        if (!isAttached()) {
            return;
        }
        updatePath();
        Rectangle2D.Double bounds = new Rectangle2D.Double(sourceEnd.getX(), sourceEnd.getY(), 0, 0);
        addToBounds(bounds);
        if (r.getWidth() < 0 || r.getHeight() < 0) {
            r.setRect(bounds);
        } else {
            r.add(bounds);
        }
    }

    /**
     * Paints the edge, unless it is hidden or belongs to no graph.
     */
    public void draw(Graphics2D g) {
        if (!visible || !isAttached()) {
            return;
        }
        updatePath();
        paint(g);
    }

    /**
     * Paints what comes on top of the path: the handles of the selected bends and the labels.
     * Subclasses paint the path with {@link #paintShape(Graphics2D)} and then call this.
     */
    protected void paint(Graphics2D g) {
        Color oldColor = g.getColor();
        g.setColor(SELECTION_COLOR);
        for (ChainNode cell = bends.firstCell(); cell != null; cell = cell.next()) {
            BendPoint bend = (BendPoint) cell.getInfo();
            if (bend.isSelected()) {
                double r = BendPoint.HIT_RADIUS;
                g.fill(new Rectangle2D.Double(bend.getX() - r, bend.getY() - r, 2 * r, 2 * r));
            }
        }
        g.setColor(oldColor);
        for (int i = 0; i < labels.size(); i++) {
            getLabel(i).paint(g);
        }
    }

    /**
     * Draws the path with the line color and stroke; a selected edge is drawn in the selection
     * color.
     */
    protected void paintShape(Graphics2D g) {
        if (pathState != EdgeGeometry.PATH_OK) {
            return;
        }
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setColor(selected ? SELECTION_COLOR : lineColor);
        g.setStroke(lineType);
        g.draw(reversedPathRendering ? reversed(shape) : shape);
        BendPoint last = (BendPoint) bends.last();
        BendPoint first = (BendPoint) bends.first();
        targetArrow.paint(g, targetEnd.getX(), targetEnd.getY(),
            last == null ? sourceEnd.getX() : last.getX(), last == null ? sourceEnd.getY() : last.getY());
        sourceArrow.paint(g, sourceEnd.getX(), sourceEnd.getY(),
            first == null ? targetEnd.getX() : first.getX(), first == null ? targetEnd.getY() : first.getY());
        g.setStroke(oldStroke);
        g.setColor(oldColor);
    }

    /**
     * The decoration at the source end; {@link Arrow#NONE} by default.
     */
    public Arrow getSourceArrow() {
        return sourceArrow;
    }

    public void setSourceArrow(Arrow arrow) {
        this.sourceArrow = arrow;
    }

    /**
     * The decoration at the target end; {@link Arrow#NONE} by default.
     */
    public Arrow getTargetArrow() {
        return targetArrow;
    }

    public void setTargetArrow(Arrow arrow) {
        this.targetArrow = arrow;
    }

    private static GeneralPath reversed(GeneralPath path) {
        double[] pts = EdgeGeometry.flatten(path);
        GeneralPath r = new GeneralPath();
        for (int i = pts.length - 2; i >= 0; i -= 2) {
            if (i == pts.length - 2) {
                r.moveTo(pts[i], pts[i + 1]);
            } else {
                r.lineTo(pts[i], pts[i + 1]);
            }
        }
        return r;
    }

    /**
     * Whether the path is drawn from the target end to the source end, which matters for the
     * phase of a dashed line.
     */
    public boolean isReversedPathRendering() {
        return reversedPathRendering;
    }

    public void setReversedPathRendering(boolean reversed) {
        this.reversedPathRendering = reversed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getLayer() {
        return layer;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public Stroke getLineType() {
        return lineType;
    }

    public void setLineType(Stroke lineType) {
        this.lineType = lineType;
    }

    public int labelCount() {
        return labels.size();
    }

    public EdgeLabel getLabel(int index) {
        return (EdgeLabel) labels.get(index);
    }

    /**
     * The first label; an edge without labels gets an empty one.
     */
    public EdgeLabel getLabel() {
        if (labels.isEmpty()) {
            addLabel(new EdgeLabel());
        }
        return getLabel(0);
    }

    public void addLabel(EdgeLabel label) {
        labels.add(label);
        label.setRealizer(this);
    }

    public void removeLabel(EdgeLabel label) {
        if (labels.remove(label)) {
            label.setRealizer(null);
        }
    }

    /**
     * The text of the first label, or the empty string for an edge without labels.
     */
    public String getLabelText() {
        return labels.isEmpty() ? "" : getLabel(0).getText();
    }

    public void setLabelText(String text) {
        getLabel().setText(text);
    }

    /**
     * Writes the line color and width, visibility, layer, the two ends, the bends and the label
     * texts; {@link #readData(ObjectInputStream)} reads them in the same order.
     */
    public void writeData(ObjectOutputStream stream) throws IOException {
        stream.writeObject(lineColor);
        stream.writeFloat(lineType instanceof BasicStroke ? ((BasicStroke) lineType).getLineWidth() : 1);
        stream.writeBoolean(visible);
        stream.writeByte(layer);
        stream.writeDouble(sourcePort.getOffsetX());
        stream.writeDouble(sourcePort.getOffsetY());
        stream.writeDouble(targetPort.getOffsetX());
        stream.writeDouble(targetPort.getOffsetY());
        stream.writeInt(bendCount());
        for (ChainNode cell = bends.firstCell(); cell != null; cell = cell.next()) {
            BendPoint bend = (BendPoint) cell.getInfo();
            stream.writeDouble(bend.getX());
            stream.writeDouble(bend.getY());
        }
        stream.writeInt(labelCount());
        for (int i = 0; i < labelCount(); i++) {
            stream.writeUTF(getLabel(i).getText());
        }
    }

    /**
     * Reads what {@link #writeData(ObjectOutputStream)} wrote; the bends and labels read replace
     * the present ones.
     */
    public void readData(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        lineColor = (Color) stream.readObject();
        lineType = new BasicStroke(stream.readFloat());
        visible = stream.readBoolean();
        layer = stream.readByte();
        sourcePort.setOffsets(stream.readDouble(), stream.readDouble());
        targetPort.setOffsets(stream.readDouble(), stream.readDouble());
        bends.clear();
        for (int n = stream.readInt(); n > 0; n--) {
            bends.add(new BendPoint(this, stream.readDouble(), stream.readDouble()));
        }
        while (!labels.isEmpty()) {
            removeLabel(getLabel(0));
        }
        for (int n = stream.readInt(); n > 0; n--) {
            addLabel(new EdgeLabel(stream.readUTF()));
        }
        notifyChanged();
    }
}
