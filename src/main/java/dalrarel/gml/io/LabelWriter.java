/*
 * Writes a label's GML entries, leaving out values that the code treats as defaults so the output
 * stays short. The static name helpers turn font style and alignment codes into the words written.
 */
package dalrarel.gml.io;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import dalrarel.graphio.GmlFormat;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import graph.animation.Label;

public class LabelWriter implements GmlWriter2 {
  public void write(Object label, GmlWriter writer) throws IOException {
    Label l = (Label)label;
    // A label with null or empty text produces no entries at all, whatever its other settings.
    if (l.getText() == null || l.getText().equals("")) {
      return;
    }
    writer.writeString("text", l.getText());
    if (l.getLineColor() != null) {
      writer.writeString("outline", GmlFormat.colorToHex(l.getLineColor()));
    }

    if (l.getBackgroundColor() != null) {
      writer.writeString("fill", GmlFormat.colorToHex(l.getBackgroundColor()));
    }
    // Black text is not written; any other text color is stored as hex under "color".
    if (l.getTextColor() != null && !l.getTextColor().equals(Color.black)) {
      writer.writeString("color", GmlFormat.colorToHex(l.getTextColor()));
    }

    writer.writeDouble("fontSize", l.getFontSize());
    if (l.getFontStyle() != Font.PLAIN) {
      writer.writeString("fontStyle", fontStyleName(l.getFontStyle()));
    }
    writer.writeString("fontName", l.getFontName());
    // Alignment 1 is skipped; alignmentName would turn it into "center".
    if (l.getAlignment() != 1) {
      writer.writeString("alignment", alignmentName(l.getAlignment()));
    }
    if (l.getRotationAngle() != 0) {
      writer.writeDouble("rotationAngle", l.getRotationAngle());
    }
    if (l.getConfiguration() != null && !"default".equals(l.getConfiguration())) {
      writer.writeString("configuration", l.getConfiguration());
    }

    // The content size is written whenever any configuration is set, including "default", or when
    // the auto-size policy is 4.
    if (l.getConfiguration() != null || l.getAutoSizePolicy() == 4) {
      writer.writeDouble("contentWidth", l.getContentWidth());
      writer.writeDouble("contentHeight", l.getContentHeight());
    }

    if (l.getAutoSizePolicy() != 0) {
      writer.writeString("autoSizePolicy", AutoSizePolicyNames.policyName(l.getAutoSizePolicy()));
    }
    if (l.getUserData() != null) {
      try {
        // The class name and data are written only after the conversion succeeds; a conversion
        // failure is logged, and the label is written without user data.
        String userData = ObjectStringConverter.getInstance().convertToString(l.getUserData(), l.getUserData().
                                                  getClass());
        writer.writeString("userdataclass", l.getUserData().
                                          getClass().getName());
        writer.writeString("userdata", userData);
      }
      catch (Exception e) {
        Logger.log((Object) ("Could not write userdata " + l.getUserData() + " " + e));
      }
    }
    if (l.isUnderlinedText()) {
      writer.writeBoolean("underlineText", true);
    }
    if (!l.isVisible()) {
      writer.writeBoolean("visible", false);
    }
  }

  public static String fontStyleName(int fontStyle) {
    switch (fontStyle) {
      case Font.PLAIN:
        return "plain";
      case Font.BOLD:
        return "bold";
      case Font.ITALIC:
        return "italic";
      // BOLD plus ITALIC is the combined style value; unknown values fall back to "plain".
      case Font.BOLD+Font.ITALIC:
        return "bolditalic";
      default:
        return "plain";
    }
  }

  /**
   * Only 0 and 2 have their own names; every other code is written as "center".
   */
  public static String alignmentName(byte alignment) {
    switch (alignment) {
      case 0:
        return "left";
      case 2:
        return "right";
      default:
        return "center";
    }
  }

}
