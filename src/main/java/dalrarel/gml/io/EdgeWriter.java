package dalrarel.gml.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.graphio.GmlFormat;
import dalrarel.graph.util.Logger;
import dalrarel.graph.util.ObjectStringConverter;
import dalrarel.graph.view.ArcEdgeState;
import dalrarel.graph.view.ArrowType;
import dalrarel.graph.view.BendCursor;
import dalrarel.graph.view.BezierEdgeState;
import graph.animation.EdgeState;
import dalrarel.graph.view.LineStyle;
import graph.animation.NodeInfo;
import graph.animation.PolyLineRealizer;
import graph.animation.RealizedGraph;
import dalrarel.graph.view.SmoothBendEdgeState;
import dalrarel.graph.view.SplineEdgeState;
import dalrarel.graph.view.UserDataEdgeState;

/**
 * Writer for edges.
 * 
 * @see dalrarel.gml.io.NodeWriter
 * 
 */
public class EdgeWriter implements GmlWriter2
{
  static Map arrowNames = new HashMap();
  static
  {
    arrowNames.put(ArrowType.DELTA, "delta");
    arrowNames.put(ArrowType.STANDARD, "standard");
    arrowNames.put(ArrowType.DIAMOND, "diamond");
    arrowNames.put(ArrowType.SHORT, "short");
    arrowNames.put(ArrowType.WHITE_DELTA, "white_delta");
    arrowNames.put(ArrowType.WHITE_DIAMOND, "white_diamond");
    arrowNames.put(ArrowType.NONE, "none");
  }
  
  public void write(Object o, GmlWriter out) throws IOException
  {
    EdgeState e = (EdgeState) o;
    Edge edge = e.getEdge();
    RealizedGraph graph = (RealizedGraph) edge.getGraph();
    
    NodeInfo sourceRealizer = graph.realizerOf(edge.source());
    NodeInfo targetRealizer = graph.realizerOf(edge.target());

    if (e instanceof ArcEdgeState)
    {
      out.writeString("type", "arc");
    }
    else if (e instanceof SplineEdgeState)
    {
      out.writeString("type", "spline");
    }
    else if (e instanceof BezierEdgeState)
    {
      out.writeString("type", "bezier");
    }
    else if (e instanceof PolyLineRealizer)
    {
      out.writeString("type", "quadCurve");
      out.writeDouble("quadCurveStraightness", ((PolyLineRealizer)e).getCurvature());

    }
    else if (e instanceof UserDataEdgeState)
    {
      UserDataEdgeState ud = (UserDataEdgeState) e;
      out.writeString("customconfiguration", ud.getCustomConfiguration());
      
      if (ud.getUserData() != null)
      {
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
    else if (e instanceof SmoothBendEdgeState)
    {
      SmoothBendEdgeState sbe = (SmoothBendEdgeState) e;
      if (sbe.isSmoothBends())
      {
        out.writeBoolean("smoothBends", true);
      }
    }
    
    LineStyle ls = e.getLineStyle();
    if (ls.getLineWidth() != 1.0f)
    {
      out.writeInt("width", (int)ls.getLineWidth());    
    }
    if (ls.getLineType() != 0)
    {
      out.writeString("style", lineStyleName(ls.getLineType()));    
    }
    
    if (e.getFillColor() != null)
    {
      out.writeString("fill", GmlFormat.colorToHex(e.getFillColor()));    
    }

    ArrowType arrow = e.getSourceArrow();
    if (arrow != ArrowType.NONE)
    {
      out.writeString("sourceArrow", arrowName(arrow));    
    }
    arrow = e.getTargetArrow();
    if (arrow != ArrowType.NONE)
    {
      out.writeString("targetArrow", arrowName(arrow));    
    }
 
    if (e.isReversed())
    {
      out.writeBoolean("reversedPathRendering", true);
    }
    
    if (e instanceof ArcEdgeState)
    {
      ArcEdgeState arc = (ArcEdgeState) e;
      out.writeString("arcType", arcTypeName(arc.getArcType()));
      out.writeDouble("arcHeight", arc.getArcHeight());
      out.writeDouble("arcRatio", arc.getArcRatio());
    }
    
    if (e.getBendCount() > 0)
    {
      out.openList("Line");
        out.openList("point");
          out.writeDouble("x", (float)sourceRealizer.getCenterX());
          out.writeDouble("y", (float)sourceRealizer.getCenterY());
        out.closeList();
        
        for (BendCursor bends = e.getBends(); bends.ok(); bends.next())
        {
          out.openList("point");
            out.writeDouble("x", (float)bends.current().getX());
            out.writeDouble("y", (float)bends.current().getY());
          out.closeList();
        }

        out.openList("point");
          out.writeDouble("x", (float)targetRealizer.getCenterX());
          out.writeDouble("y", (float)targetRealizer.getCenterY());
        out.closeList();

      out.closeList();
    }
  }

  public static String arcTypeName(byte type)
  {
    String arcType = "fixedRatio";
    if (type == 0) arcType = "fixedHeight";
    return arcType;
  }
  
  public static String arrowName(ArrowType arrow)
  {
    String endArrow = "standard";
    Object t = arrowNames.get(arrow);
    if (t != null)
    {
      endArrow = t.toString();
    }
    else if (arrow.getKind() == 0)
    {
      endArrow = arrow.getName();
    }
    return endArrow;
  }

  public static String lineStyleName(byte type)
  {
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
