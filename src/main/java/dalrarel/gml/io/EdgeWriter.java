/*
 * Serializes one edge realizer as GML attributes. It writes a type tag chosen from the realizer's
 * class, then line width, style and color, the arrows and the arc settings. When bends exist it
 * adds a Line list of points that runs from the source node's center through each bend to the
 * target node's center. Values equal to their defaults are omitted: width 1, line style 0 and no
 * arrow. The static helpers turn arc type, arrow and line style codes into the names that are
 * written.
 */
package dalrarel.gml.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.graphio.GmlFormat;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import dalrarel.graph.view.ArcEdgeRealizer;
import graph.animation.Arrow;
import graph.animation.BendCursor;
import dalrarel.graph.view.BezierEdgeRealizer;
import graph.animation.ConfigurableEdgeState;
import graph.animation.EdgeRealizer;
import dalrarel.graph.view.LineType;
import graph.animation.NodeInfo;
import graph.animation.PolyLineRealizer;
import graph.animation.RealizedGraph;
import dalrarel.graph.view.SegmentedEdgeRealizer;
import dalrarel.graph.view.SplineEdgeRealizer;

/**
 * Writer for edges.
 * 
 * @see dalrarel.gml.io.NodeWriter
 * 
 */
public class EdgeWriter implements GmlWriter2
{
  /**
   * Maps the Arrow constants to their written names. Arrows missing from this map are written with
   * their toString.
   */
  static Map arrowNames = new HashMap();
  static
  {
    arrowNames.put(Arrow.DELTA, "delta");
    arrowNames.put(Arrow.STANDARD, "standard");
    arrowNames.put(Arrow.DIAMOND, "diamond");
    arrowNames.put(Arrow.SHORT, "short");
    arrowNames.put(Arrow.WHITE_DELTA, "white_delta");
    arrowNames.put(Arrow.WHITE_DIAMOND, "white_diamond");
    arrowNames.put(Arrow.NONE, "none");
  }
  
  public void write(Object o, GmlWriter out) throws IOException
  {
    EdgeRealizer e = (EdgeRealizer) o;
    Edge edge = e.getEdge();
    RealizedGraph graph = (RealizedGraph) edge.getGraph();
    
    NodeInfo sourceRealizer = graph.realizerOf(edge.source());
    NodeInfo targetRealizer = graph.realizerOf(edge.target());

    // Only the first matching branch runs, so a realizer that passes several instanceof tests is
    // tagged by the earliest one. Reordering these tests changes the written type.
    if (e instanceof ArcEdgeRealizer)
    {
      out.writeString("type", "arc");
    }
    else if (e instanceof SplineEdgeRealizer)
    {
      out.writeString("type", "spline");
    }
    else if (e instanceof BezierEdgeRealizer)
    {
      out.writeString("type", "bezier");
    }
    else if (e instanceof PolyLineRealizer)
    {
      out.writeString("type", "quadCurve");
      out.writeDouble("quadCurveStraightness", ((PolyLineRealizer)e).getCurvature());

    }
    else if (e instanceof ConfigurableEdgeState)
    {
      ConfigurableEdgeState ud = (ConfigurableEdgeState) e;
      out.writeString("customconfiguration", ud.getConfiguration());
      
      if (ud.getUserData() != null)
      {
        // If converting the user data throws, the error is only logged and the edge is still
        // written, without userdataclass and userdata.
        try 
        {
          String data = ObjectStringConverter.getInstance().convertToString(ud.getUserData(), ud.getUserData().getClass());
          out.writeString("userdataclass", ud.getUserData().getClass().getName());
          out.writeString("userdata", data);
        } catch (Exception ex)
        {
          Logger.log((Object) ("Could not write userdata "+ud.getUserData()+" "+ex));
        }
      }
    }
    else if (e instanceof SegmentedEdgeRealizer)
    {
      SegmentedEdgeRealizer sbe = (SegmentedEdgeRealizer) e;
      if (sbe.isSmoothedBends())
      {
        out.writeBoolean("smoothBends", true);
      }
    }
    
    LineType ls = LineType.of(e.getLineType());
    if (ls.getLineWidth() != 1.0f)
    {
      // The cast truncates, so a width of 2.5 is written as 2.
      out.writeInt("width", (int)ls.getLineWidth());    
    }
    if (ls.getLineType() != 0)
    {
      out.writeString("style", lineStyleName(ls.getLineType()));    
    }
    
    if (e.getLineColor() != null)
    {
      out.writeString("fill", GmlFormat.colorToHex(e.getLineColor()));    
    }

    Arrow arrow = e.getSourceArrow();
    if (arrow != Arrow.NONE)
    {
      out.writeString("sourceArrow", arrowName(arrow));    
    }
    arrow = e.getTargetArrow();
    if (arrow != Arrow.NONE)
    {
      out.writeString("targetArrow", arrowName(arrow));    
    }
 
    if (e.isReversedPathRendering())
    {
      out.writeBoolean("reversedPathRendering", true);
    }
    
    if (e instanceof ArcEdgeRealizer)
    {
      ArcEdgeRealizer arc = (ArcEdgeRealizer) e;
      out.writeString("arcType", arcTypeName(arc.getArcType()));
      out.writeDouble("arcHeight", arc.getArcHeight());
      out.writeDouble("arcRatio", arc.getArcRatio());
    }
    
    // With no bends no Line is written. With two bends it holds four points: the source center,
    // both bends and the target center.
    if (e.bendCount() > 0)
    {
      out.openList("Line");
        out.openList("point");
          // Coordinates are narrowed to float before writing, so they keep only float precision.
          out.writeDouble("x", (float)sourceRealizer.getCenterX());
          out.writeDouble("y", (float)sourceRealizer.getCenterY());
        out.closeList();
        
        for (BendCursor bends = e.bends(); bends.ok(); bends.next())
        {
          out.openList("point");
            out.writeDouble("x", (float)bends.bend().getX());
            out.writeDouble("y", (float)bends.bend().getY());
          out.closeList();
        }

        out.openList("point");
          out.writeDouble("x", (float)targetRealizer.getCenterX());
          out.writeDouble("y", (float)targetRealizer.getCenterY());
        out.closeList();

      out.closeList();
    }
  }

  /**
   * Code 0 gives fixedHeight; every other value falls back to fixedRatio.
   */
  public static String arcTypeName(byte type)
  {
    String arcType = "fixedRatio";
    if (type == 0) arcType = "fixedHeight";
    return arcType;
  }
  
  public static String arrowName(Arrow arrow)
  {
    // This default is always replaced, either by the mapped name or by the arrow's own toString.
    String endArrow = "standard";
    Object t = arrowNames.get(arrow);
    if (t != null)
    {
      endArrow = t.toString();
    }
    else
    {
      endArrow = arrow.toString();
    }
    return endArrow;
  }

  public static String lineStyleName(byte type)
  {
    // Codes 1 and 2 give dashed and dotted; 0 and any unknown code give line.
    switch (type)
    {
      case 1:
        return "dashed";
      case 2:
        return "dotted";
      case 0:
        return "line";
    }
    return "line";
  }

}
