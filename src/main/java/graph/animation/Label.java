package graph.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * The text shown at a node ({@link NodeLabel}) or an edge ({@link EdgeLabel}). A label is a box of its
 * measured text plus a small inset; where the box lies is left to the subclass. Painting and
 * measuring go through the painter, layout and drawer registered for its configuration in the
 * registry of {@link NodeStyles}, and through the {@link DefaultLabelRenderer} where none is.
 */
public abstract class Label {
    /** The space between the text and the border of the label box, on every side. */
    public static final double INSET = 2;

    /**
     * The fallback font of labels that are given none.
     */
    private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 12);
    /**
     * Measuring uses this fixed context (no transform, antialiasing and fractional metrics on), so
     * sizes do not depend on the device the label is painted on.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * Never null: the constructor and setText both turn null into "".
     */
    private String text = "";
    private Font font = DEFAULT_FONT;
    private Color textColor = Color.black;
    private Color backgroundColor;
    private Color lineColor;
    private boolean visible = true;
    private boolean selected;
    /**
     * False until the layout sets a content size. Any change that can alter the size resets it.
     */
    private boolean measured;
    private double contentWidth;
    private double contentHeight;
    /**
     * 1 stands for centered.
     */
    private byte alignment = 1;
    private double rotationAngle;
    private String configuration;
    private byte autoSizePolicy;
    private Object userData;
    private boolean underlinedText;
    private Object parameter;

    protected Label() {
    }

    protected Label(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * Copies the text and the look of the given label; the copy belongs to no element yet.
     */
    protected Label(Label other) {
        // Neither selection nor the measured size is copied, so the copy starts unselected and is
        // measured afresh.
        this.text = other.text;
        this.font = other.font;
        this.textColor = other.textColor;
        this.backgroundColor = other.backgroundColor;
        this.lineColor = other.lineColor;
        this.visible = other.visible;
        this.alignment = other.alignment;
        this.rotationAngle = other.rotationAngle;
        this.configuration = other.configuration;
        this.autoSizePolicy = other.autoSizePolicy;
        this.userData = other.userData;
        this.underlinedText = other.underlinedText;
        this.parameter = other.parameter;
    }

    /**
     * The graph of the element the label belongs to, or null.
     */
    protected abstract RealizedGraph getGraph();

    /** The left side of the label box. */
    public abstract double getX();

    /** The top side of the label box. */
    public abstract double getY();

    public String getText() {
        return text;
    }

    /**
     * Sets the text; the label is measured again, and the listeners of the graph hear of the
     * change as property "text" of this label.
     */
    public void setText(String text) {
        String old = this.text;
        // The old value is the stored text and so is never null. The event is fired only while the
        // label belongs to a graph.
        this.text = text == null ? "" : text;
        invalidate();
        RealizedGraph graph = getGraph();
        if (graph != null) {
            graph.firePropertyChanged(this, "text", old, this.text);
        }
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        invalidate();
    }

    /** The size of the font, in points. */
    public int getFontSize() {
        return font.getSize();
    }

    /** The style of the font: a sum of {@link Font#BOLD} and {@link Font#ITALIC}, or plain. */
    public int getFontStyle() {
        return font.getStyle();
    }

    public String getFontName() {
        return font.getName();
    }

    /**
     * How the lines of the text line up: 0 left, 1 centered (the default), 2 right.
     * The settings from here to {@link #isUnderlinedText()} are kept for the file formats and for
     * label painters that use them; the default renderer draws centered, upright, plain text.
     */
    public byte getAlignment() {
        return alignment;
    }

    public void setAlignment(byte alignment) {
        // Alignment, rotation, colors and underlining do not invalidate, since the default
        // measuring ignores them.
        this.alignment = alignment;
    }

    /** The angle of the text, in degrees. */
    public double getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    /** The name of the configuration of a styled label, or null. */
    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
        // A new configuration can select another layout, so the size is measured again.
        invalidate();
    }

    /**
     * How the label box gets its size: 0 from the text, 4 a fixed content size; a node label takes
     * its width (1), its height (2) or both (3) from the node.
     */
    public byte getAutoSizePolicy() {
        return autoSizePolicy;
    }

    public void setAutoSizePolicy(byte autoSizePolicy) {
        this.autoSizePolicy = autoSizePolicy;
        invalidate();
    }

    /** Data of the caller's own kept with the label, or null. */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public boolean isUnderlinedText() {
        return underlinedText;
    }

    public void setUnderlinedText(boolean underlinedText) {
        this.underlinedText = underlinedText;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    /** The fill of the label box, or null for none. */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** The border of the label box, or null for none. */
    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    /** The model parameter: where the label model of the subclass puts the label box. */
    public Object getParameter() {
        return parameter;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Marks the size as stale; it is measured again when it is next asked for.
     */
    public void invalidate() {
        measured = false;
    }

    /**
     * Sets the size of the text; the label layout calls this when it measures the label.
     */
    public void setContentSize(double width, double height) {
        // A size set here stays until the next invalidate. After that, measuring replaces it.
        contentWidth = width;
        contentHeight = height;
        measured = true;
    }

    public double getContentWidth() {
        // measure only runs when the size is stale.
        measure();
        return contentWidth;
    }

    public double getContentHeight() {
        measure();
        return contentHeight;
    }

    /** The width of the label box: the text and the inset on both sides. */
    public double getWidth() {
        // For example, text 40 wide gives a box 44 wide.
        return getContentWidth() + 2 * INSET;
    }

    /** The height of the label box: the text and the inset above and below. */
    public double getHeight() {
        return getContentHeight() + 2 * INSET;
    }

    public Dimension2 getSize() {
        return new Dimension2(getWidth(), getHeight());
    }

    /**
     * The bounds of the label box.
     */
    public EdgeInfo getLayout() {
        return new EdgeInfo(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * The label box, upright.
     */
    public OrientedBox getBox() {
        // The box is passed by its lower left corner (y plus height) and the direction (0, -1).
        return new OrientedBox(getX(), getY() + getHeight(), getWidth(), getHeight(), 0, -1);
    }

    private void measure() {
        // The layout must call setContentSize. If it does not, the label stays stale and is
        // measured on every call.
        if (!measured) {
            ((LabelLayout) renderer(LabelLayout.class)).measure(this, FRC);
        }
    }

    /**
     * The renderer of the given kind registered for the configuration of the label in the
     * registry of {@link NodeStyles}, or the {@link DefaultLabelRenderer} if there is none.
     */
    private Object renderer(Class kind) {
        // The lookup runs on each call, so a new configuration or registration applies at once.
        Object renderer = NodeStyles.getRegistry().lookup(configuration, kind);
        return renderer != null ? renderer : DefaultLabelRenderer.INSTANCE;
    }

    /**
     * Paints the label if it is visible.
     */
    public void paint(Graphics2D g) {
        if (visible) {
            ((LabelPainter) renderer(LabelPainter.class)).paint(this, g);
        }
    }

    /**
     * Whether the point lies on the label.
     */
    public boolean contains(double x, double y) {
        return ((LabelLayout) renderer(LabelLayout.class)).contains(this, x, y);
    }

    /**
     * Adds the label box to the rectangle. A rectangle with a negative width or height counts as
     * empty and becomes the label box.
     */
    public void includeBounds(Rectangle2D r) {
        // Without this, adding to an empty rectangle would also take in its old corner. For
        // example, (0, 0, -1, -1) becomes exactly the label box.
        if (r.getWidth() < 0 || r.getHeight() < 0) {
            // The box starts with zero size at the label corner, so the result covers only the
            // label.
            Rectangle2D.Double box = new Rectangle2D.Double(getX(), getY(), 0, 0);
            ((LabelLayout) renderer(LabelLayout.class)).includeBounds(this, box);
            r.setRect(box);
        } else {
            ((LabelLayout) renderer(LabelLayout.class)).includeBounds(this, r);
        }
    }

    /**
     * Paints labels.
     */
    public interface LabelPainter {
        /** Paints the whole label: its box, then its text. */
        void paint(Label l, Graphics2D gfx);

        /** Paints the box of the label at the given place. */
        void paintBox(Label l, Graphics2D gfx, double x, double y, double width, double height);

        /** Paints the text of the label in the given box. */
        void paintContent(Label l, Graphics2D gfx, double x, double y, double width, double height);
    }

    /**
     * Measures labels and tests points against them.
     */
    public interface LabelLayout {
        /** Sets the content size of the label from its text. */
        void measure(Label l, FontRenderContext frc);

        /** Adds the box of the label to the rectangle. */
        void includeBounds(Label l, Rectangle2D rect);

        /** Whether the point lies on the label. */
        boolean contains(Label l, double x, double y);
    }

    /**
     * Gives the corners of the box that a label is drawn in.
     */
    public interface LabelDrawer {
        /** The upper left corner of the label box. */
        Corner getCorner(Label l);

        /** The lower right corner of the label box. */
        Corner getAlternateCorner(Label l);
    }

    /**
     * Draws a label as its text, one line per line of text, centered in its box; the box is
     * filled and outlined when the label has those colors, and outlined in the selection color
     * when the label is selected. The box lies at the corners that the drawer of the label gives,
     * and is painted by the box and text painting of the painter of the label.
     */
    public static class DefaultLabelRenderer implements LabelPainter, LabelLayout, LabelDrawer {
        public static final DefaultLabelRenderer INSTANCE = new DefaultLabelRenderer();

        /**
         * The selection is outlined in blue with a dash of 2 on, 2 off.
         */
        private static final Color SELECTION_COLOR = new Color(0, 0, 255);
        private static final Stroke SELECTION_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10, new float[] {2, 2}, 0);

        public void paint(Label l, Graphics2D gfx) {
            // The painter is looked up again, so a registered painter's box and text painting are
            // used even when this default paint runs.
            LabelPainter painter = (LabelPainter) l.renderer(LabelPainter.class);
            Corner c = ((LabelDrawer) l.renderer(LabelDrawer.class)).getCorner(l);
            double w = l.getWidth();
            double h = l.getHeight();
            // The box is painted before the text, so the text lies on the fill.
            painter.paintBox(l, gfx, c.getX(), c.getY(), w, h);
            painter.paintContent(l, gfx, c.getX(), c.getY(), w, h);
        }

        public void paintBox(Label l, Graphics2D gfx, double x, double y, double width, double height) {
            Rectangle2D.Double box = new Rectangle2D.Double(x, y, width, height);
            Color oldColor = gfx.getColor();
            Stroke oldStroke = gfx.getStroke();
            if (l.getBackgroundColor() != null) {
                gfx.setColor(l.getBackgroundColor());
                gfx.fill(box);
            }
            if (l.getLineColor() != null) {
                gfx.setColor(l.getLineColor());
                gfx.draw(box);
            }
            if (l.isSelected()) {
                gfx.setColor(SELECTION_COLOR);
                gfx.setStroke(SELECTION_STROKE);
                gfx.draw(box);
            }
            gfx.setStroke(oldStroke);
            gfx.setColor(oldColor);
        }

        public void paintContent(Label l, Graphics2D gfx, double x, double y, double width, double height) {
            // The limit -1 keeps trailing empty lines, so "a\n" is two lines, as in measure.
            String[] lines = l.getText().split("\n", -1);
            Font oldFont = gfx.getFont();
            Color oldColor = gfx.getColor();
            gfx.setFont(l.getFont());
            gfx.setColor(l.getTextColor());
            FontMetrics fm = gfx.getFontMetrics();
            // The first baseline is INSET plus the ascent below the top, and each further line is
            // one font height lower.
            double lineY = y + INSET;
            for (int i = 0; i < lines.length; i++) {
                double lineWidth = fm.getStringBounds(lines[i], gfx).getWidth();
                gfx.drawString(lines[i], (float) (x + (width - lineWidth) / 2), (float) (lineY + fm.getAscent()));
                lineY += fm.getHeight();
            }
            gfx.setColor(oldColor);
            gfx.setFont(oldFont);
        }

        public Corner getCorner(Label l) {
            return new Corner(l.getX(), l.getY());
        }

        public Corner getAlternateCorner(Label l) {
            return new Corner(l.getX() + l.getWidth(), l.getY() + l.getHeight());
        }

        /**
         * The content is as wide as the widest line of text and as high as all lines together.
         */
        public void measure(Label l, FontRenderContext frc) {
            String[] lines = l.getText().split("\n", -1);
            double width = 0;
            double height = 0;
            // Empty text gets content 0 × 0 and so a box 4 × 4, rather than the height of one
            // empty line.
            if (l.getText().length() > 0) {
                for (int i = 0; i < lines.length; i++) {
                    Rectangle2D r = l.getFont().getStringBounds(lines[i], frc);
                    width = Math.max(width, r.getWidth());
                    height += r.getHeight();
                }
            }
            l.setContentSize(width, height);
        }

        public void includeBounds(Label l, Rectangle2D rect) {
            LabelDrawer drawer = (LabelDrawer) l.renderer(LabelDrawer.class);
            Corner c = drawer.getCorner(l);
            Corner d = drawer.getAlternateCorner(l);
            // Adding both corners grows the rectangle to cover the whole box.
            rect.add(c.getX(), c.getY());
            rect.add(d.getX(), d.getY());
        }

        public boolean contains(Label l, double x, double y) {
            LabelDrawer drawer = (LabelDrawer) l.renderer(LabelDrawer.class);
            Corner c = drawer.getCorner(l);
            Corner d = drawer.getAlternateCorner(l);
            // The edges count as inside.
            return x >= c.getX() && x <= d.getX() && y >= c.getY() && y <= d.getY();
        }
    }
}
