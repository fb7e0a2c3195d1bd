package graph.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import dalrarel.clipboard.MarginBounds;
import dalrarel.core.base.Node;
import dalrarel.layout.NodeBox;

/**
 * The visual state of a node: its box, colors, line, labels, selection and visibility. Each node
 * of a {@link RealizedGraph} owns one. As a {@link NodeBox} it is the node layout that layouters
 * read and move.
 */
public abstract class NodeInfo implements NodeBox {
    private static final Color DEFAULT_FILL = new Color(204, 204, 255);

    private double x;
    private double y;
    /**
     * A new realizer is a 30 by 30 box at the origin.
     */
    private double width = 30;
    private double height = 30;
    private Node node;
    private boolean selected;
    private boolean visible = true;
    private byte layer;
    private Color fillColor = DEFAULT_FILL;
    private Color fillColor2;
    private Color lineColor = Color.black;
    private Stroke lineType = new BasicStroke(1);
    /**
     * Holds only NodeLabel objects, since addLabel is the only way in; getLabel(int) relies on
     * that for its cast.
     */
    private final ArrayList labels = new ArrayList();

    protected NodeInfo() {
    }

    /**
     * Copies the box, look, state and labels of the given realizer; the copy belongs to no node.
     */
    protected NodeInfo(NodeInfo other) {
        copyFrom(other);
    }

    /**
     * A realizer like this one that belongs to no node.
     */
    public abstract NodeInfo createCopy();

    /**
     * A realizer of the class of this one, with what else this one has, that takes the box, look,
     * state and labels of the given realizer; it belongs to no node.
     */
    public NodeInfo createCopy(NodeInfo r) {
        NodeInfo copy = createCopy();
        copy.copyFrom(r);
        return copy;
    }

    /**
     * The node is not copied, so the copy belongs to no node. The old labels are removed first,
     * which clears their realizer link and keeps copies from piling up. Each label of r is copied
     * and then linked to this realizer by addLabel.
     */
    private void copyFrom(NodeInfo r) {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
        selected = r.selected;
        visible = r.visible;
        layer = r.layer;
        fillColor = r.fillColor;
        fillColor2 = r.fillColor2;
        lineColor = r.lineColor;
        lineType = r.lineType;
        while (labelCount() > 0) {
            removeLabel(getLabel(0));
        }
        for (int i = 0; i < r.labelCount(); i++) {
            addLabel(new NodeLabel(r.getLabel(i)));
        }
    }

    /**
     * Paints the node; its labels are painted after it.
     */
    protected abstract void paint(Graphics2D g);

    /**
     * Paints the node with less detail, for a quick overview.
     */
    protected void paintSloppy(Graphics2D g) {
        paint(g);
    }

    /**
     * Paints the node and its labels, unless the node is hidden.
     */
    public void draw(Graphics2D g) {
        if (!visible) {
            return;
        }
        paint(g);
        // Labels are painted after the node and in list order, so they lie on top of it.
        for (int i = 0; i < labels.size(); i++) {
            getLabel(i).paint(g);
        }
    }

    /**
     * Paints the node with less detail and without labels, unless the node is hidden.
     */
    public void drawSloppy(Graphics2D g) {
        if (visible) {
            paintSloppy(g);
        }
    }

    /**
     * The node this realizer belongs to, or null.
     */
    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    public void setX(double x) {
        this.x = x;
        // The box setters notify the graph through boxChanged; the selection, visibility, layer
        // and look setters do not.
        boxChanged();
    }

    public void setY(double y) {
        this.y = y;
        boxChanged();
    }

    /**
     * Sets the width; the left side stays where it is.
     */
    public void setWidth(double width) {
        setSize(width, height);
    }

    /**
     * Sets the height; the top side stays where it is.
     */
    public void setHeight(double height) {
        setSize(width, height);
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        boxChanged();
    }

    public void setCenter(double x, double y) {
        // The size stays the same: a centre of (50, 50) with width 30 gives x 35.
        setLocation(x - width / 2, y - height / 2);
    }

    /**
     * Sets the size; the upper left corner stays where it is.
     */
    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
        boxChanged();
    }

    /**
     * Tells the graph of the node that its box changed, so the groups around it fit themselves again.
     */
    private void boxChanged() {
        // A realizer without a node, or in a graph that is not a RealizedGraph, changes without
        // any notification.
        if (node != null && node.getGraph() instanceof RealizedGraph) {
            ((RealizedGraph) node.getGraph()).boxChanged(node);
        }
    }

    public void setFrame(double x, double y, double width, double height) {
        // Each of the two calls notifies the graph, so between them the graph sees the new size at
        // the old location.
        setSize(width, height);
        setLocation(x, y);
    }

    public void moveBy(double dx, double dy) {
        setLocation(x + dx, y + dy);
    }

    public Rectangle2D.Double getBoundingBox() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    /**
     * Adds the box of the node and of its visible labels to the rectangle. A rectangle with a
     * negative width or height counts as empty and becomes these bounds.
     */
    public void calcUnionRect(Rectangle2D r) {
        Rectangle2D.Double bounds = getBoundingBox();
        for (int i = 0; i < labels.size(); i++) {
            if (getLabel(i).isVisible()) {
                getLabel(i).includeBounds(bounds);
            }
        }
        // Only a negative side counts as empty. A 0 by 0 rectangle is a point, and the union
        // stretches to include it.
        if (r.getWidth() < 0 || r.getHeight() < 0) {
            r.setRect(bounds);
        } else {
            r.add(bounds);
        }
    }

    /**
     * As {@link #calcUnionRect(Rectangle2D)}, for a node on the given layer only.
     */
    public void calcUnionRect(Rectangle2D r, byte layer) {
        if (this.layer == layer) {
            calcUnionRect(r);
        }
    }

    /**
     * Whether the whole box of the node lies in the given box.
     */
    public boolean isInBox(double x, double y, double width, double height) {
        // Borders are inclusive: a box equal to the given box lies in it.
        return this.x >= x && this.y >= y && this.x + this.width <= x + width && this.y + this.height <= y + height;
    }

    /**
     * Whether the point lies on the node.
     */
    public boolean contains(double x, double y) {
        // A point on the border counts as on the node.
        return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The feature that keeps the box of a group node around its content with a margin, or null
     * for a realizer without one.
     */
    public MarginBounds getAutoBoundsFeature() {
        return null;
    }

    /**
     * The minimum and maximum size of the node, or null for a realizer without limits.
     */
    public SizeConstraintProvider getSizeConstraintProvider() {
        return null;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Whether the node is drawn without a fill; a realizer here always has one.
     */
    public boolean isTransparent() {
        return false;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * The second color of a gradient fill, or null for a plain fill.
     */
    public Color getFillColor2() {
        return fillColor2;
    }

    public void setFillColor2(Color fillColor2) {
        this.fillColor2 = fillColor2;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * The stroke of the outline.
     */
    public Stroke getLineType() {
        return lineType;
    }

    public void setLineType(Stroke lineType) {
        this.lineType = lineType;
    }

    public int labelCount() {
        return labels.size();
    }

    public NodeLabel getLabel(int index) {
        return (NodeLabel) labels.get(index);
    }

    /**
     * The first label; a node without labels gets an empty one.
     */
    public NodeLabel getLabel() {
        // Unlike getLabelText, this changes labelCount from 0 to 1 on a node without labels, so
        // setLabelText always leaves a label.
        if (labels.isEmpty()) {
            addLabel(new NodeLabel());
        }
        return getLabel(0);
    }

    /**
     * A new label of the kind this realizer shows; it is not added.
     */
    public NodeLabel createNodeLabel() {
        return new NodeLabel();
    }

    public void addLabel(NodeLabel label) {
        labels.add(label);
        // The label now reports the node of this realizer; it is not taken out of another
        // realizer's list.
        label.setRealizer(this);
    }

    public void removeLabel(NodeLabel label) {
        // The link is cleared only if the label was in this list, so a label of another realizer
        // keeps its node.
        if (labels.remove(label)) {
            label.setRealizer(null);
        }
    }

    /**
     * The text of the first label, or the empty string for a node without labels.
     */
    public String getLabelText() {
        return labels.isEmpty() ? "" : getLabel(0).getText();
    }

    public void setLabelText(String text) {
        getLabel().setText(text);
    }
}
