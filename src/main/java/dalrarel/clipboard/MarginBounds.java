/*
 * Groups a visibility flag, a bounds rectangle and margin insets behind one contract.
 */
package dalrarel.clipboard;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

public interface MarginBounds {

  void setVisible(boolean visible);
  boolean isVisible();
  Rectangle2D getBounds();
  void setMargin(Insets margin);
  Insets getMargin();
  
}
