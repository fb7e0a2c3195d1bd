/*
 * Turns a node's parsed graphics attributes into a node realizer when the element ends. reset
 * seeds type, x and y, so a node with no attributes becomes a rectangle centered at 100, 100.
 * onEnd chooses an image, style-configured or shape realizer, then applies colors, outline, size
 * and center in that order; getRealizer and getObject return the result. GraphParser sets
 * defaultSize, which, once set, fills in missing widths and heights.
 */
package dalrarel.gml.io;

import java.awt.Color;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import dalrarel.graphio.GmlFormat;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import dalrarel.graph.view.ImageNodeRealizer;
import dalrarel.graph.view.LineType;
import graph.animation.NodeInfo;
import graph.animation.NodeStyles;
import dalrarel.graph.view.ShapeNodeRealizer;
import dalrarel.clipboard.ResizableNodeRealizer;

public class NodeGraphicsParser extends GraphmlElement {
  /**
   * Marker size for nodes without w or h. reset leaves it alone, so it stays set for every later
   * node this instance parses.
   */
  Double defaultSize;
  private NodeInfo realizer;
  /**
   * Base used to resolve image locations that are not absolute URLs.
   */
  private URL baseUrl;

  /**
   * Maps shape names to shape codes; ellipse, oval and circle share a code, which is also the
   * fallback for unknown names in onEnd.
   */
  private static Map shapeTypes;

  static {
    shapeTypes = new HashMap();
    shapeTypes.put("ellipse", new Byte((byte) 2));
    shapeTypes.put("oval", new Byte((byte) 2));
    shapeTypes.put("circle", new Byte((byte) 2));
    shapeTypes.put("rectangle", new Byte((byte) 0));
    shapeTypes.put("triangle", new Byte((byte) 5));
    shapeTypes.put("parallelogram", new Byte((byte) 3));
    shapeTypes.put("hexagon", new Byte((byte) 4));
    shapeTypes.put("diamond", new Byte((byte) 8));
    shapeTypes.put("octagon", new Byte((byte) 7));
    shapeTypes.put("roundrectangle", new Byte((byte) 1));
    shapeTypes.put("rectangle3d", new Byte((byte) 6));
    shapeTypes.put("trapezoid", new Byte((byte) 9));
    shapeTypes.put("trapezoid2", new Byte((byte) 10));
  }


  /**
   * Creates a parser that resolves relative image locations against the given base URL.
   */
  public NodeGraphicsParser(URL baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void reset() {
    super.reset();
    realizer = null;
    // These defaults are applied after super.reset(), so attributes read later override them.
    setAttribute("type", (Object) "rectangle");
    setAttribute("x", (Object) new Double(100));
    setAttribute("y", (Object) new Double(100));
  }

  public void onEnd() {
    // Realizer choice: a non-null image attribute wins, then customconfiguration, then a plain
    // shape.
    if (attributes.get("image") != null) {
      ImageNodeRealizer imageRealizer = new ImageNodeRealizer();
      imageRealizer.setImageUrl(resolveUrl(getString("image"), baseUrl));
      // The image size applies first; w and h below, when present, replace it.
      imageRealizer.adaptToImageSize();
      if (attributes.containsKey("alphaImage")) {
          imageRealizer.setAlphaImage(getBoolean("alphaImage"));
      }
      realizer = imageRealizer;
    } else if (attributes.containsKey("customconfiguration"))
    {
      String configuration = getString("customconfiguration");
      NodeStyles styles;
      // A group with a configuration gets a resizable realizer. Its auto-bounds feature stays
      // hidden while it is configured and takes the autoResize value only at the end.
      if (getBoolean("group") && configuration != null) {
        ResizableNodeRealizer groupRealizer = new ResizableNodeRealizer();

        groupRealizer.getAutoBoundsFeature().setVisible(false);
        groupRealizer.setConfiguration(configuration);
        styles = groupRealizer;
        groupRealizer.setCollapsed(getBoolean("closed"));
        groupRealizer.setClosedHeight(getDouble("closedHeight"));
        groupRealizer.setClosedWidth(getDouble("closedWidth"));
        // java.awt.Insets takes top, left, bottom, right, which matches the attribute order here.
        groupRealizer.setBorderInsets(new Insets(getInt("borderInsetTop"),
                               getInt("borderInsetLeft"),
                               getInt("borderInsetBottom"),
                               getInt("borderInsetRight")));
        groupRealizer.setMinimumInsets(new Insets(getInt("minimalInsetTop"),
                        getInt("minimalInsetLeft"),
                        getInt("minimalInsetBottom"),
                        getInt("minimalInsetRight")));
        groupRealizer.getAutoBoundsFeature().setVisible(getBoolean("autoResize"));
      } else {
        styles = new NodeStyles();
        styles.setConfiguration(configuration);
      }

      // Both keys are needed; a failed class lookup, load or conversion is logged, and the node
      // keeps its style without user data.
      if (attributes.containsKey("userdata") && attributes.containsKey("userdataclass")) {
        String userData = getString("userdata");
        String userDataClass = getString("userdataclass");
        try {
          styles.setUserData(ObjectStringConverter.getInstance()
                  .convertToObject(userData, Class.forName(userDataClass)));
        }
        catch (Exception e) {
          Logger.log((Object) ("Could not parse userdata " + userData + " [" + userDataClass + "] " + e));
        } catch (LinkageError e) {
          Logger.log((Object) ("Could not parse userdata " + userData + " [" + userDataClass + "] " + e));
        }
      }
      realizer = styles;
    }
    else
    {
      ShapeNodeRealizer shape = new ShapeNodeRealizer();
      String type = getString("type");
      // Unknown type names get the same code as ellipse; without a type attribute, the reset
      // default "rectangle" applies.
      Byte shapeType = (Byte) shapeTypes.get(type);
      if (shapeType == null) {
        shapeType = new Byte((byte) 2);
      }
      shape.setShapeType(shapeType);
      Color fillColor = null;
      String dropShadowColor = getString("dropShadowColor");

      // Skipped when getString yields the empty string; otherwise the value is parsed as a hex
      // color.
      if (!"".equals(dropShadowColor)) {
        shape.setDropShadowColor(GmlFormat.hexToColor(dropShadowColor));
      }
      // support drop shadow offset
      if (attributes.containsKey("dropShadowOffsetX")) {
        // Offsets are narrowed to byte, so values outside -128..127 wrap around.
        shape.setDropShadowOffsetX((byte)getInt("dropShadowOffsetX"));
      }

      if (attributes.containsKey("dropShadowOffsetY")) {
        shape.setDropShadowOffsetY((byte)getInt("dropShadowOffsetY"));
      }


      realizer = shape;
    }

    if (realizer != null) {
      Color fillColor = null;
      String fill = getString("fill");

      if (!"".equals(fill)) {
        realizer.setFillColor(GmlFormat.hexToColor(fill));
      }

      String fill2 = getString("fill2");

      if (!"".equals(fill2)) {
        realizer.setFillColor2(GmlFormat.hexToColor(fill2));
      }

      String outline = getString("outline");

      if (!"".equals(outline)) {
         realizer.setLineColor(GmlFormat.hexToColor(outline));
      }

      // These checks come after the colors, so hasFill or hasOutline set to false clears a color
      // even when fill or outline was given.
      if (attributes.containsKey("hasFill") && !getBoolean("hasFill")) {
        realizer.setFillColor(null);
      }

      if (attributes.containsKey("hasOutline") && !getBoolean("hasOutline")) {
        realizer.setLineColor(null);
      }
    }

    int lineWidth = 1;
    // width takes precedence over outlineWidth; with neither, the outline is 1 wide.
    if (attributes.containsKey("width")) {
      lineWidth = getInt("width");
    } else if (attributes.containsKey("outlineWidth")) {
      lineWidth = getInt("outlineWidth");
    }

    // support different line styles
    if (attributes.containsKey("outlineStyle")) {
      // The style name goes through the edge parser's table; without outlineStyle, the plain line
      // code 0 is used.
      realizer.setLineType(LineType.get(lineWidth,
      EdgeGraphicsParser.lineStyleOf(getString("outlineStyle"))));
    } else {
      realizer.setLineType(LineType.get(lineWidth,
        (byte) 0));
    }

    // An explicit w wins; otherwise the marker from GraphParser is used, if set; otherwise the
    // realizer keeps its own width. A key mapped to null counts as missing.
    if (attributes.get("w") != null) {
      realizer.setWidth(getDouble("w", 100.0));
    } else if (defaultSize != null) {
      realizer.setWidth(defaultSize);
    }

    if (attributes.get("h") != null) {
      realizer.setHeight(getDouble("h", 100.0));
    } else if (defaultSize != null) {
      realizer.setHeight(defaultSize);
    }

    // A missing x or y would give 0, but reset has already seeded both with 100.
    realizer.setCenter(getDouble("x", 0.0), getDouble("y", 0.0));

  }

  protected URL resolveUrl(String relative, URL baseUrl) {
    try {
      // An absolute location parses directly; otherwise it is resolved against the base, so
      // "icons/a.png" with base file:/data/g.gml gives file:/data/icons/a.png. With a null base, a
      // relative location ends as null.
      return new URL(relative); //if relative is absolute...
    } catch (MalformedURLException e) {
      // assume relative
      try {
        return new URL(baseUrl, relative);
      } catch (MalformedURLException e1) {
        return null;
      }
    }
  }

  public NodeInfo getRealizer() {
    return realizer;
  }

  public Object getObject() {
    return realizer;
  }

  public static byte shapeTypeOf( String shapeType ) {
    // The name must be in the table: for an unknown name the cast gives null and byteValue throws
    // NullPointerException.
    return ((Byte) shapeTypes.get( shapeType )).byteValue();
  }
}
