/*
 * Writes one node into the body of a GML node list, so its keys land in whatever list the caller
 * has open. write puts out the id and any non-empty label text, then wraps writeGraphics in a
 * graphics list, then passes each label of the realizer, in index order, to the label writer
 * inside its own LabelGraphics list. writeGraphics always writes the center and size, then the
 * keys of at most one realizer kind (image, styled with a configuration through writeStyles, or
 * shape), then the colors and outline. Values at their defaults are mostly left out.
 */
package dalrarel.gml.io;

import java.awt.Insets;
import java.io.IOException;

import dalrarel.clipboard.ResizableNodeRealizer;
import dalrarel.core.base.Node;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import dalrarel.graph.view.ImageNodeRealizer;
import dalrarel.graph.view.LineType;
import dalrarel.graph.view.ShapeNodeRealizer;
import dalrarel.graphio.GmlFormat;
import graph.animation.NodeInfo;
import graph.animation.NodeStyles;
import graph.animation.RealizedGraph;

/**
 * Writes the content of a <code>node [...]</code> list: its <code>id</code> (the index of the
 * node), its <code>label</code>, a <code>graphics</code> list with the box and the look of its
 * realizer as {@link NodeGraphicsParser} reads them, and a <code>LabelGraphics</code> list per
 * label, filled by the label writer.
 */
public class LabelDataWriter implements GmlWriter2
{
  /** The GML names of the shape types of {@link ShapeNodeRealizer}, by type. */
  private static final String[] SHAPE_NAMES = {"rectangle", "roundrectangle", "ellipse",
      "parallelogram", "hexagon", "triangle", "rectangle3d", "octagon", "diamond", "trapezoid",
      "trapezoid2"};

  private GmlWriter2 labelWriter;
  private AutoSizePolicyNames policyNames;

  public LabelDataWriter(GmlWriter2 labelWriter, AutoSizePolicyNames policyNames)
  {
    this.labelWriter = labelWriter;
    this.policyNames = policyNames;
  }

  public void write(Object o, GmlWriter out) throws IOException
  {
    Node node = (Node) o;
    // The realizer comes from the node's graph, so the graph must be a RealizedGraph or the cast
    // fails.
    NodeInfo r = ((RealizedGraph) node.getGraph()).realizerOf(node);
    out.writeInt("id", node.index());
    if (r.getLabelText().length() > 0)
    {
      out.writeString("label", r.getLabelText());
    }
    out.openList("graphics");
    writeGraphics(r, out);
    out.closeList();
    // Each label gets its own LabelGraphics list, written in index order; a realizer with no
    // labels writes none.
    for (int i = 0; i < r.labelCount(); i++)
    {
      out.openList("LabelGraphics");
      labelWriter.write(r.getLabel(i), out);
      out.closeList();
    }
  }

  private void writeGraphics(NodeInfo r, GmlWriter out) throws IOException
  {
    out.writeDouble("x", r.getCenterX());
    out.writeDouble("y", r.getCenterY());
    out.writeDouble("w", r.getWidth());
    out.writeDouble("h", r.getHeight());
    // The branches exclude each other and are tried in this order, so an image realizer that is
    // also a NodeStyles writes only image keys, and a NodeStyles without a configuration can still
    // fall through to the shape branch.
    if (r instanceof ImageNodeRealizer)
    {
      ImageNodeRealizer image = (ImageNodeRealizer) r;
      if (image.getImageUrl() != null)
      {
        out.writeString("image", image.getImageUrl().toString());
      }
      if (image.isAlphaImage())
      {
        out.writeBoolean("alphaImage", true);
      }
    }
    else if (r instanceof NodeStyles && ((NodeStyles) r).getConfiguration() != null)
    {
      writeStyles((NodeStyles) r, out);
    }
    else if (r instanceof ShapeNodeRealizer)
    {
      ShapeNodeRealizer shape = (ShapeNodeRealizer) r;
      byte type = shape.getShapeType();
      // A shape type outside the table is written as the first name; for example, type 11 or -1
      // gives "rectangle".
      out.writeString("type", type >= 0 && type < SHAPE_NAMES.length ? SHAPE_NAMES[type] : SHAPE_NAMES[0]);
      if (shape.getDropShadowColor() != null)
      {
        // The shadow offsets are written only together with a shadow color.
        out.writeString("dropShadowColor", GmlFormat.colorToHex(shape.getDropShadowColor()));
        out.writeInt("dropShadowOffsetX", shape.getDropShadowOffsetX());
        out.writeInt("dropShadowOffsetY", shape.getDropShadowOffsetY());
      }
    }
    if (r.getFillColor() != null)
    {
      out.writeString("fill", GmlFormat.colorToHex(r.getFillColor()));
    }
    else
    {
      // A missing fill color is written as hasFill false, while a missing second fill color is
      // simply left out.
      out.writeBoolean("hasFill", false);
    }
    if (r.getFillColor2() != null)
    {
      out.writeString("fill2", GmlFormat.colorToHex(r.getFillColor2()));
    }
    if (r.getLineColor() != null)
    {
      out.writeString("outline", GmlFormat.colorToHex(r.getLineColor()));
    }
    else
    {
      out.writeBoolean("hasOutline", false);
    }
    LineType line = LineType.of(r.getLineType());
    // A width of 1 and line type 0 are not written; a width such as 2.5 is cut to 2 by the int
    // cast.
    if (line.getLineWidth() != 1)
    {
      out.writeInt("outlineWidth", (int) line.getLineWidth());
    }
    if (line.getLineType() != 0)
    {
      out.writeString("outlineStyle", EdgeWriter.lineStyleName(line.getLineType()));
    }
  }

  private void writeStyles(NodeStyles styles, GmlWriter out) throws IOException
  {
    out.writeString("customconfiguration", styles.getConfiguration());
    if (styles instanceof ResizableNodeRealizer)
    {
      ResizableNodeRealizer group = (ResizableNodeRealizer) styles;
      // The group keys are written only for resizable realizers, with each inset set in the order
      // top, left, bottom, right.
      out.writeBoolean("group", true);
      out.writeBoolean("closed", group.isCollapsed());
      out.writeDouble("closedWidth", group.getClosedWidth());
      out.writeDouble("closedHeight", group.getClosedHeight());
      Insets b = group.getBorderInsets();
      out.writeInt("borderInsetTop", b.top);
      out.writeInt("borderInsetLeft", b.left);
      out.writeInt("borderInsetBottom", b.bottom);
      out.writeInt("borderInsetRight", b.right);
      Insets m = group.getMinimumInsets();
      out.writeInt("minimalInsetTop", m.top);
      out.writeInt("minimalInsetLeft", m.left);
      out.writeInt("minimalInsetBottom", m.bottom);
      out.writeInt("minimalInsetRight", m.right);
      out.writeBoolean("autoResize", group.getAutoBoundsFeature().isVisible());
    }
    if (styles.getUserData() != null)
    {
      try
      {
        // The conversion runs before either key is written, so if it throws, neither userdataclass
        // nor userdata appears and the failure is only logged.
        String data = ObjectStringConverter.getInstance().convertToString(styles.getUserData(),
            styles.getUserData().getClass());
        out.writeString("userdataclass", styles.getUserData().getClass().getName());
        out.writeString("userdata", data);
      }
      catch (Exception e)
      {
        Logger.log((Object) ("Could not write userdata " + styles.getUserData() + " " + e));
      }
    }
  }
}
