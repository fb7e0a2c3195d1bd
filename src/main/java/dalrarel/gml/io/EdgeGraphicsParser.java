/*
 * Builds an edge's visual description from parsed graphics attributes and a nested Line element.
 * Attribute values arrive through setAttribute, and the Line child hands over its point list in
 * onChildEnd. When the element ends, onEnd picks the realizer class and applies color, arrows,
 * line type, bends and arc settings in one pass; getEdgePath and getObject then return the result.
 * reset clears the per-element state so one instance can parse successive edges. The static
 * helpers map style, arc and arrow names to codes, and lineStyleOf is also used by the node
 * graphics parser.
 */
package dalrarel.gml.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.hull.Corner;
import dalrarel.graphio.GmlFormat;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import dalrarel.graph.view.ArcEdgeRealizer;
import dalrarel.graph.view.BezierEdgeRealizer;
import graph.animation.Arrow;
import graph.animation.ConfigurableEdgeState;
import graph.animation.EdgeRealizer;
import dalrarel.graph.view.LineType;
import graph.animation.PolyLineRealizer;
import dalrarel.graph.view.SegmentedEdgeRealizer;
import dalrarel.graph.view.SplineEdgeRealizer;

public class EdgeGraphicsParser extends GraphmlElement {
  private Chain bendList;
  private EdgeRealizer edgePath;
  private BendListParser lineParser;
  /**
   * Every value given for an "arrow" attribute, kept in arrival order; it is consulted only where
   * sourceArrow or targetArrow is absent.
   */
  private Collection arrowNames = new ArrayList();

  /**
   * Name-to-arrow table checked first by arrowTypeOf; the empty name maps to no arrow, just like
   * "none".
   */
  static final Map arrowTypes;

  static {
    arrowTypes = new HashMap();
    arrowTypes.put("delta", Arrow.DELTA);
    arrowTypes.put("standard", Arrow.STANDARD);
    arrowTypes.put("diamond", Arrow.DIAMOND);
    arrowTypes.put("short", Arrow.SHORT);
    arrowTypes.put("white_delta", Arrow.WHITE_DELTA);
    arrowTypes.put("white_diamond", Arrow.WHITE_DIAMOND);
    arrowTypes.put("none", Arrow.NONE);
    arrowTypes.put("", Arrow.NONE);
  }

  public EdgeGraphicsParser() {
    lineParser = new BendListParser();
    // Registers the bend-list parser under "Line" so onChildEnd can recognize it by identity.
    addChild("Line", lineParser);
  }

  public void setAttribute( String name, String literal ) {
    super.setAttribute( name, literal );
    // Repeated arrow attributes add up: "first" plus "last" gives arrows at both ends, as does a
    // single "both".
    if( "arrow".equals(name) ) {
      arrowNames.add( literal );
    }
  }

  public void reset() {
    // Without clearing these, the previous edge's realizer, bends and arrow names would carry into
    // the next edge.
    super.reset();
    edgePath = null;
    bendList = null;
    arrowNames.clear();
  }

  public void onChildEnd(GraphmlElement child) {
    if (child == lineParser) {
      // Stored for onEnd, which builds the path later; a graphics element without a Line child
      // leaves this null and gets no bends.
      bendList = lineParser.getBendList();
    }
  }

  public void onEnd() {
    // Realizer choice: type wins over customconfiguration, which wins over the segmented default;
    // an unrecognized type name also falls back to SegmentedEdgeRealizer.
    if (attributes.containsKey("type")) {
      String pathType = getString("type");
      if( pathType.equals("arc") ){
        edgePath = new ArcEdgeRealizer();
      } else if( pathType.equals("spline") ){
        edgePath = new SplineEdgeRealizer();
      } else if( pathType.equals("bezier") ) {
        edgePath = new BezierEdgeRealizer();
      } else if( pathType.equals("quadCurve") ) {
        edgePath = new PolyLineRealizer();
      } else {
        edgePath = new SegmentedEdgeRealizer();
      }
    } else if (attributes.containsKey("customconfiguration")) {
      String configuration = getString( "customconfiguration" );
      ConfigurableEdgeState styles = new ConfigurableEdgeState();
      styles.setConfiguration(configuration);
      // User data is decoded only when both the value and its class name are given; a class that
      // cannot be found or loaded, or a failed conversion, is logged and the edge keeps its style
      // without user data.
      if (attributes.containsKey("userdata") &&
          attributes.containsKey("userdataclass")) {
        String userData = getString("userdata");
        String userDataClass = getString("userdataclass");
        try {
          styles.setUserData(ObjectStringConverter.getInstance().convertToObject(userData,
                                           Class.forName(userDataClass)));
        }
        catch (Exception e) {
          Logger.log((Object) ("Could not parse userdata " + userData + " [" + userDataClass + "] " + e));
        }
        catch (LinkageError e) {
          Logger.log((Object) ("Could not parse userdata " + userData + " [" + userDataClass + "] " + e));
        }
      }
      edgePath = styles;
    }
    else { // default
      edgePath = new SegmentedEdgeRealizer();
    }

    // smoothBends is only applied to segmented realizers.
    if (edgePath instanceof SegmentedEdgeRealizer) {
      SegmentedEdgeRealizer spls = (SegmentedEdgeRealizer) edgePath;

      if (getBoolean("smoothBends")) {
        spls.setSmoothedBends(true);
      }
    }
    // Two attribute spellings are read; if both appear, the first one checked sets the curvature.
    // Only a PolyLineRealizer, built for type quadCurve, takes it.
    if (attributes.containsKey("quadCurveStraigtness") &&
        edgePath instanceof PolyLineRealizer) {
      ((PolyLineRealizer) edgePath).setCurvature(getDouble("quadCurveStraigtness"));
    } else  if (attributes.containsKey("quadCurveStraightness") &&
        edgePath instanceof PolyLineRealizer) {
      ((PolyLineRealizer) edgePath).setCurvature(getDouble("quadCurveStraightness"));
    }


    if (attributes.containsKey("fill")) {
      edgePath.setLineColor(GmlFormat.hexToColor( getString("fill") ));
    }

    // An explicit sourceArrow name beats the legacy arrow values; with neither, the realizer's own
    // default stays.
    if (attributes.containsKey("sourceArrow")) {
      edgePath.setSourceArrow(arrowTypeOf(getString("sourceArrow")));
    } else if (arrowNames.contains("first") || arrowNames.contains("both")) {
      edgePath.setSourceArrow(Arrow.STANDARD);
    }

    if (attributes.containsKey("targetArrow")) {
      edgePath.setTargetArrow(arrowTypeOf(getString("targetArrow")));
    } else if (arrowNames.contains("last") || arrowNames.contains("both")) {
      edgePath.setTargetArrow(Arrow.STANDARD);
    }

    if (getBoolean("reversedPathRendering") || getBoolean("reversePathRendering")) {
      edgePath.setReversedPathRendering(true);
    }

    // Width defaults to 1; an unknown or absent style gives the plain line code 0.
    edgePath.setLineType(LineType.get(getInt("width", 1),
                                          lineStyleOf(getString("style"))));
    // the first and last points of the list are the end points, not bends
    if (bendList!=null && bendList.size() > 2) {
      Cursor2 cursor = bendList.cursor();
      int bends = bendList.size() - 2;

      // Interior points only: with 5 points, bends is 3, the first next() steps past the start
      // point, and the loop adds points two to four without touching the end point. Lists of 2 or
      // fewer points add nothing.
      for (cursor.next(); bends > 0; --bends) {
        Corner hcp = (Corner) cursor.current();
        cursor.next();
        edgePath.addPoint(hcp.getX(), hcp.getY());
      }
    }

    // Arc settings are applied last; arcRatio and arcHeight are narrowed from double to float.
    if (edgePath instanceof ArcEdgeRealizer) {
      ArcEdgeRealizer arcPath = (ArcEdgeRealizer) edgePath;
      arcPath.setArcType(arcTypeOf(getString("arcType")));
      arcPath.setArcRatio((float)getDouble("arcRatio"));
      arcPath.setArcHeight((float)getDouble("arcHeight"));
    }
  }

  /**
   * Only the exact name "fixedHeight" yields 0; every other value, including null, yields 1.
   */
  public static byte arcTypeOf(String arcType) {
    return "fixedHeight".equals(arcType) ? (byte) 0 : (byte) 1;
  }

  /**
   * Names are compared with the literal on the left, so null and unknown names fall through to 0,
   * the same code as "line".
   */
  public static byte lineStyleOf(String style) {
    if ("line".equals(style)) {
      return 0;
    }
    else if ("dashed".equals(style)) {
      return 1;
    }
    else if ("dotted".equals(style)) {
      return 2;
    }
    else {
      return 0;
    }
  }

  public EdgeRealizer getEdgePath() {
    return edgePath;
  }

  /**
   * Same realizer as getEdgePath; null before onEnd and after reset.
   */
  public Object getObject() {
    return edgePath;
  }

  /**
   * Resolution in three steps: the local table, then Arrow.getArrow for names it lacks, then
   * STANDARD when both give null. For example, "white_delta" hits the table, while an unknown name
   * ends as STANDARD.
   */
  public static Arrow arrowTypeOf( String arrow ) {
    Arrow type = (Arrow) arrowTypes.get( arrow );

    if( type == null ) {
      type = Arrow.getArrow( arrow );

      if( type == null ) {
        type = Arrow.STANDARD;
      }
    }
    return type;
  }
}
