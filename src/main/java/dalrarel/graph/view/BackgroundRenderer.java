package dalrarel.graph.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import graph.animation.OverviewPanel;
import graph.animation.PaintHook;
import graph.animation.RealizedGraph;

/**
 * Paints the background of a view in one color before the graph. The color replaces what lies
 * below it, alpha included, so a color with alpha 0 leaves a transparent background.
 */
public class BackgroundRenderer implements PaintHook
{
  /**
   * Its visible rectangle decides what gets filled, so it must be the view this hook paints in.
   */
  private OverviewPanel view;
  private Color color = Color.white;

  public BackgroundRenderer(OverviewPanel view)
  {
    this.view = view;
  }

  public void setColor(Color color)
  {
    this.color = color;
  }

  /**
   * Fills the part of the graph the view shows, with a one unit border against rounding.
   */
  public void paintBackground(Graphics2D gfx, RealizedGraph owner)
  {
    Rectangle2D area = view.getVisibleRect();
    Composite oldComposite = gfx.getComposite();
    Color oldColor = gfx.getColor();
    // Src writes the color's alpha as it is; with the default composite, a transparent color would
    // leave the old pixels showing.
    gfx.setComposite(AlphaComposite.Src);
    gfx.setColor(color);
    // For a visible area at (0, 0) of 100 by 50 this fills (-1, -1) with a size of 102 by 52.
    gfx.fill(new Rectangle2D.Double(area.getX() - 1, area.getY() - 1, area.getWidth() + 2, area.getHeight() + 2));
    // Restores the caller's state so the graph painted next uses its own color and composite.
    gfx.setColor(oldColor);
    gfx.setComposite(oldComposite);
  }

  public void paintForeground(Graphics2D gfx, RealizedGraph owner)
  {
  }
}
