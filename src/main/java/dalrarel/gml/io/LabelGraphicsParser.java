package dalrarel.gml.io;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import dalrarel.graphio.GmlFormat;
import graph.animation.NodeLabel;

/**
 * Parses a <code>LabelGraphics [...]</code> list, with the keys {@link LabelWriter} writes, and
 * applies it to a node label. The attributes of each list are kept as a map of their own, so that
 * a node can collect several lists and apply them once its realizer exists.
 */
public class LabelGraphicsParser extends GraphmlElement
{
  /**
   * Starts a new attribute map for the next list; the map returned by {@link #getObject()} so far
   * stays as it is.
   */
  public void resetLabel()
  {
    // A new map is made rather than the old one cleared, so a map handed out earlier by getObject
    // keeps its entries.
    attributes = new HashMap();
  }

  /**
   * Makes a copy of the given attribute map the one {@link #applyLabel(NodeLabel)} applies.
   */
  public void applyAttributes(Map attributes)
  {
    // The map is copied, so later changes to the caller's map do not reach the label.
    this.attributes = new HashMap(attributes);
  }

  /**
   * Sets the text, colors, font and the other settings found in the attributes on the label.
   */
  public void applyLabel(NodeLabel label)
  {
    if (attributes.containsKey("text"))
    {
      label.setText(getString("text"));
    }
    if (attributes.containsKey("fill"))
    {
      label.setBackgroundColor(GmlFormat.hexToColor(getString("fill")));
    }
    if (attributes.containsKey("outline"))
    {
      label.setLineColor(GmlFormat.hexToColor(getString("outline")));
    }
    if (attributes.containsKey("color"))
    {
      label.setTextColor(GmlFormat.hexToColor(getString("color")));
    }
    // Missing font keys take the values of the label's current font. A new Font is set only when
    // name, style or size differs.
    Font font = label.getFont();
    String fontName = attributes.containsKey("fontName") ? getString("fontName") : font.getName();
    int fontStyle = attributes.containsKey("fontStyle") ? fontStyleOf(getString("fontStyle")) : font.getStyle();
    int fontSize = getInt("fontSize", font.getSize());
    if (!fontName.equals(font.getName()) || fontStyle != font.getStyle() || fontSize != font.getSize())
    {
      label.setFont(new Font(fontName, fontStyle, fontSize));
    }
    if (attributes.containsKey("alignment"))
    {
      label.setAlignment(alignmentOf(getString("alignment")));
    }
    if (attributes.containsKey("rotationAngle"))
    {
      label.setRotationAngle(getDouble("rotationAngle"));
    }
    if (attributes.containsKey("configuration"))
    {
      label.setConfiguration(getString("configuration"));
    }
    if (attributes.containsKey("autoSizePolicy"))
    {
      label.setAutoSizePolicy(AutoSizePolicyNames.policyOf(getString("autoSizePolicy")));
    }
    // The content size applies only under policy 4, "fixed". It is checked after autoSizePolicy so
    // that a policy from the same list counts; contentHeight is read together with contentWidth.
    if (attributes.containsKey("contentWidth") && label.getAutoSizePolicy() == 4)
    {
      label.setContentSize(getDouble("contentWidth"), getDouble("contentHeight"));
    }
    // Both keys are needed. On failure the error is logged and the label keeps its user data.
    if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass"))
    {
      String userData = getString("userdata");
      String userDataClass = getString("userdataclass");
      try
      {
        label.setUserData(ObjectStringConverter.getInstance()
            .convertToObject(userData, Class.forName(userDataClass)));
      }
      catch (Exception e)
      {
        Logger.log((Object) ("Could not parse userdata " + userData + " [" + userDataClass + "] " + e));
      }
    }
    if (attributes.containsKey("underlineText"))
    {
      label.setUnderlinedText(getBoolean("underlineText"));
    }
    if (attributes.containsKey("visible"))
    {
      label.setVisible(getBoolean("visible"));
    }
  }

  /**
   * The font style of a name {@link LabelWriter#fontStyleName(int)} gives.
   */
  static int fontStyleOf(String name)
  {
    if ("bold".equals(name))
    {
      return Font.BOLD;
    }
    if ("italic".equals(name))
    {
      return Font.ITALIC;
    }
    if ("bolditalic".equals(name))
    {
      // BOLD and ITALIC are distinct bits, so their sum equals BOLD | ITALIC.
      return Font.BOLD + Font.ITALIC;
    }
    // An unknown or missing name gives PLAIN.
    return Font.PLAIN;
  }

  /**
   * The alignment of a name {@link LabelWriter#alignmentName(byte)} gives.
   */
  static byte alignmentOf(String name)
  {
    if ("left".equals(name))
    {
      return 0;
    }
    if ("right".equals(name))
    {
      return 2;
    }
    // Any name other than "left" and "right" gives 1.
    return 1;
  }
}
