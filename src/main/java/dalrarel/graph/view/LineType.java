package dalrarel.graph.view;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * A line of a width and a style: solid (0), dashed (1) or dotted (2). Realizers draw their
 * outlines and paths with it.
 */
public class LineType extends BasicStroke
{
  /**
   * Dash patterns: 10 on and 5 off, then 2 on and 3 off.
   */
  private static final float[] DASHED = {10, 5};
  private static final float[] DOTTED = {2, 3};

  private final byte lineType;

  private LineType(float width, byte lineType)
  {
    // Any style other than 1 or 2 draws solid but keeps its number for getLineType.
    super(width, CAP_SQUARE, JOIN_MITER, 10, lineType == 1 ? DASHED : lineType == 2 ? DOTTED : null, 0);
    this.lineType = lineType;
  }

  /**
   * The line of the given width and style.
   */
  public static LineType get(int width, byte lineType)
  {
    // Creates a new line on every call.
    return new LineType(width, lineType);
  }

  /**
   * The given stroke as a line: a line as it is, any other stroke by its width (1 if it has none)
   * and as solid or, when it has a dash pattern, dashed.
   */
  public static LineType of(Stroke stroke)
  {
    if (stroke instanceof LineType)
    {
      return (LineType) stroke;
    }
    if (stroke instanceof BasicStroke)
    {
      BasicStroke bs = (BasicStroke) stroke;
      // Any dash pattern, a dotted one included, comes back as dashed; the width is kept.
      return new LineType(bs.getLineWidth(), bs.getDashArray() == null ? (byte) 0 : (byte) 1);
    }
    // A stroke that is not a BasicStroke has no readable width.
    return new LineType(1, (byte) 0);
  }

  /**
   * The style: 0 solid, 1 dashed, 2 dotted.
   */
  public byte getLineType()
  {
    return lineType;
  }
}
