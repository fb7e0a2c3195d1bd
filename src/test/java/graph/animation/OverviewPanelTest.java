/*
 * Drives OverviewPanel and its helpers with synthetic mouse events. The tests cover painting at a
 * zoom and centre, fitting content, scroll bars, wheel zoom, the navigation buttons, and the view
 * modes for rectangle selection, orthogonal edge editing and popups, plus autoscroll. Each panel
 * is 400 by 300. The events are delivered with dispatchEvent straight to the canvas or button, so
 * no window is shown. The helpers send, drag, click and button build those events and find the
 * controls the tests act on.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

public class OverviewPanelTest {
  /**
   * The fixed 400 by 300 size makes the screen-to-world numbers predictable: the screen centre is
   * (200, 150).
   */
  private static OverviewPanel view(RealizedGraph g) {
    OverviewPanel view = new OverviewPanel(g);
    view.setSize(400, 300);
    return view;
  }

  /**
   * Builds a MouseEvent with time 0, a click count of 1 and no popup trigger, and delivers it
   * synchronously through dispatchEvent.
   */
  public static void send(Component c, int id, int x, int y, int modifiers, int button) {
    c.dispatchEvent(new MouseEvent(c, id, 0, modifiers, x, y, 1, false, button));
  }

  /** Press, drag and release of the left button on the canvas of the view. */
  public static void drag(OverviewPanel view, int x1, int y1, int x2, int y2) {
    Component c = view.getCanvasComponent();
    send(c, MouseEvent.MOUSE_PRESSED, x1, y1, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
    // A drag step at the integer midpoint gives the view mode one drag event between the press and
    // the end point.
    send(c, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
    send(c, MouseEvent.MOUSE_DRAGGED, x2, y2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
    // The release carries no modifiers because the button is no longer held down.
    send(c, MouseEvent.MOUSE_RELEASED, x2, y2, 0, MouseEvent.BUTTON1);
  }

  /**
   * A unit-scroll wheel event with a scroll amount of 3. A positive rotation is one notch toward
   * the user, which these tests expect to zoom out.
   */
  private static MouseWheelEvent wheel(Component c, int x, int y, int modifiers, int rotation) {
    return new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, modifiers, x, y, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation);
  }

  /** A click of the left button as a mouse makes it: press, release, click. */
  private static void click(AbstractButton b) {
    // The button is given a size so that the point (5, 5) lies inside it.
    b.setSize(20, 20);
    send(b, MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
    send(b, MouseEvent.MOUSE_RELEASED, 5, 5, 0, MouseEvent.BUTTON1);
    send(b, MouseEvent.MOUSE_CLICKED, 5, 5, 0, MouseEvent.BUTTON1);
  }

  /**
   * Searches the component tree depth first and returns the first AbstractButton whose tooltip
   * equals tip, or null if none matches.
   */
  private static AbstractButton button(Component c, String tip) {
    if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())) {
      return (AbstractButton) c;
    }
    if (c instanceof java.awt.Container) {
      Component[] children = ((java.awt.Container) c).getComponents();
      for (int i = 0; i < children.length; i++) {
        AbstractButton b = button(children[i], tip);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  @Test
  public void theCanvasPaintsTheGraphAtTheZoomAndCentre() {
    RealizedGraph g = new RealizedGraph();
    g.createSizedNode(100, 100, 40, 40, "");
    OverviewPanel view = view(g);
    view.setZoom(2);
    view.setCenter(100, 100);
    // At zoom 2 with centre (100, 100) on a 400 by 300 canvas, world x = 100 + (180 - 200) / 2 =
    // 90 and world y = 100 + (150 - 150) / 2 = 100.
    assertEquals(90, view.toWorldX(180), 1e-9);
    assertEquals(100, view.toWorldY(150), 1e-9);

    BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = img.createGraphics();
    view.getCanvasComponent().paint(gfx);
    gfx.dispose();
    // the node covers the view box (160, 110) - (240, 190)
    assertEquals(g.realizerOf(g.firstNode()).getFillColor().getRGB(), img.getRGB(200, 150));
    assertEquals(g.realizerOf(g.firstNode()).getFillColor().getRGB(), img.getRGB(165, 185));
    // Screen (150, 150) maps to world x 75, left of the node's box from 80 to 120. Screen (200,
    // 200) maps to world y 125, below it. Both are expected to show the white background.
    assertEquals(Color.white.getRGB(), img.getRGB(150, 150));
    assertEquals(Color.white.getRGB(), img.getRGB(200, 200));
  }

  @Test
  public void fitContentShowsTheWholeGraphAndTheScrollBarsScrollOverIt() {
    RealizedGraph g = new RealizedGraph();
    g.createSizedNode(100, 100, 30, 30, "");
    g.createSizedNode(300, 200, 30, 30, "");
    OverviewPanel view = view(g);
    view.fitContent(false);
    // bounds (85, 85, 230, 130) with a margin of 10: 250 x 150 in a canvas of 400 x 300
    assertEquals(1.6, view.getZoom(), 1e-9);
    assertEquals(200, view.getCenter().getX(), 1e-9);
    assertEquals(150, view.getCenter().getY(), 1e-9);
    assertTrue(view.getVisibleRect().contains(g.getBounds()));

    // Picks the horizontal scroll bar out of the panel's child components.
    JScrollBar bar = null;
    for (int i = 0; i < view.getComponentCount(); i++) {
      Component c = view.getComponent(i);
      if (c instanceof JScrollBar && ((JScrollBar) c).getOrientation() == JScrollBar.HORIZONTAL) {
        bar = (JScrollBar) c;
      }
    }
    // At the fitted zoom the whole graph is visible, so the bar is hidden. At zoom 4 it is not,
    // and the bar appears.
    assertFalse(bar.isVisible());
    view.setZoom(4);
    assertTrue(bar.isVisible());
    double x = view.getViewPoint2D().getX();
    // Moving the bar by 40 pixels at zoom 4 moves the view point by 10 world units; the 0.25
    // tolerance allows for rounding of the bar's integer values.
    bar.setValue(bar.getValue() + 40);
    assertEquals(x + 10, view.getViewPoint2D().getX(), 0.25);
  }

  @Test
  public void theWheelZoomsAroundTheCentreOrWithCtrlAroundThePointer() {
    RealizedGraph g = new RealizedGraph();
    g.createNodeAt(100, 100);
    OverviewPanel view = view(g);
    Component canvas = view.getCanvasComponent();
    // The wheel listener is attached by hand; the test depends on it for all wheel zooming.
    canvas.addMouseWheelListener(new MouseWheelZoomListener());

    // One notch out without Ctrl: the test expects zoom 0.8 and the centre kept at (200, 150).
    canvas.dispatchEvent(wheel(canvas, 50, 60, 0, 1));
    assertEquals(0.8, view.getZoom(), 1e-9);
    assertEquals(200, view.getCenter().getX(), 1e-9);
    assertEquals(150, view.getCenter().getY(), 1e-9);

    double x = view.toWorldX(50);
    double y = view.toWorldY(60);
    // One notch in with Ctrl: the zoom goes back to 1.0, and the world point under the pointer at
    // (50, 60) must not move.
    canvas.dispatchEvent(wheel(canvas, 50, 60, InputEvent.CTRL_MASK, -1));
    assertEquals(1.0, view.getZoom(), 1e-9);
    assertEquals(x, view.toWorldX(50), 1e-9);
    assertEquals(y, view.toWorldY(60), 1e-9);
  }

  @Test
  public void theOverviewOfAGraphComponentZoomsAtThePointerWhenAllowed() {
    RealizedGraph g = new RealizedGraph();
    g.createNodeAt(100, 100);
    // GraphComponent wraps the view and exposes its overview panel and that panel's canvas.
    GraphComponent gc = new GraphComponent(view(g));
    OverviewPanel overview = gc.overview;
    overview.setSize(150, 150);
    Component canvas = gc.getOverviewCanvas();

    // While the Overview.AllowZooming client property is unset, the wheel leaves the overview's
    // zoom at 1.0.
    canvas.dispatchEvent(wheel(canvas, 30, 40, 0, 1));
    assertEquals(1.0, overview.getZoom(), 1e-9);

    // Once the property is TRUE, the same notch zooms to 0.8 and keeps the world point under the
    // pointer in place.
    overview.putClientProperty("Overview.AllowZooming", Boolean.TRUE);
    double x = overview.toWorldX(30);
    canvas.dispatchEvent(wheel(canvas, 30, 40, 0, 1));
    assertEquals(0.8, overview.getZoom(), 1e-9);
    assertEquals(x, overview.toWorldX(30), 1e-9);
  }

  @Test
  public void theNavigationButtonsZoomScrollAndToggleTheFit() {
    RealizedGraph g = new RealizedGraph();
    g.createSizedNode(100, 100, 30, 30, "");
    g.createSizedNode(300, 200, 30, 30, "");
    OverviewPanel view = view(g);
    NavigationComponent nav = new NavigationComponent(view);

    click(button(nav, "Zoom In"));
    // One Zoom In click goes from 1 to 1.1.
    assertEquals(1.1, view.getZoom(), 1e-9);
    Point2D vp = view.getViewPoint2D();
    click(button(nav, "Navigate Right"));
    // Navigate Right shifts the view by 10 screen pixels, which is 10 / zoom world units.
    assertEquals(vp.getX() + 10 / 1.1, view.getViewPoint2D().getX(), 1e-9);

    Point2D center = view.getCenter();
    AbstractButton fit = button(nav, "Toggle Fit Content");
    // The first click fits the content (zoom 1.6, as in the fit test). The second click restores
    // the previous zoom of 1.1 and the previous centre.
    fit.doClick();
    assertEquals(1.6, view.getZoom(), 1e-9);
    fit.doClick();
    assertEquals(1.1, view.getZoom(), 1e-9);
    assertEquals(center.getX(), view.getCenter().getX(), 1e-9);

    JSlider slider = null;
    for (int i = 0; i < nav.getComponentCount(); i++) {
      if (nav.getComponent(i) instanceof JSlider) {
        slider = (JSlider) nav.getComponent(i);
      }
    }
    // The slider value maps straight to the zoom, so 10 gives zoom 10. A zoom above the slider's
    // range pins the slider at its maximum.
    slider.setValue(10);
    assertEquals(10, view.getZoom(), 1e-9);
    view.setZoom(100);
    assertEquals(slider.getMaximum(), slider.getValue());
  }

  @Test
  public void dragOnEmptySpaceSelectsTheNodesInTheRectangle() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(100, 100);
    Node b = g.createNodeAt(300, 200);
    OverviewPanel view = view(g);
    view.setViewMode(new SelectInRectMode());
    // The screen rectangle from (50, 50) to (200, 150) holds a at (100, 100) but not b at (300,
    // 200). After the release no overlay is left on the graph.
    drag(view, 50, 50, 200, 150);
    assertTrue(g.isNodeSelected(a));
    assertFalse(g.isNodeSelected(b));
    assertEquals(0, g.getOverlays().size());
  }

  @Test
  public void draggingAnEdgeKeepsItsPathOrthogonal() {
    RealizedGraph g = new RealizedGraph();
    Edge e = g.createEdge(g.createNodeAt(50, 50), g.createNodeAt(250, 150));
    OverviewPanel view = view(g);
    view.setViewMode(new OrthogonalEdgeEditor());
    // the middle of the edge, which becomes the middle segment (50,100) - (250,100)
    drag(view, 150, 100, 170, 120);

    EdgeRealizer r = g.edgeRealizerOf(e);
    assertTrue(r.bendCount() >= 2);
    double px = g.getSourcePointAbs(e).getX();
    double py = g.getSourcePointAbs(e).getY();
    boolean moved = false;
    // Walks from the source point through each bend to the target point. Each point must share x
    // or y with the previous one, so every segment is horizontal or vertical, and at least one
    // point must lie at the dragged y of 120.
    for (int i = 0; i <= r.bendCount(); i++) {
      double x = i < r.bendCount() ? r.getBend(i).getX() : g.getTargetPointAbs(e).getX();
      double y = i < r.bendCount() ? r.getBend(i).getY() : g.getTargetPointAbs(e).getY();
      assertTrue("segment " + i, x == px || y == py);
      moved |= y == 120;
      px = x;
      py = y;
    }
    assertTrue(moved);
  }

  @Test
  public void normalizePathKeepsAnOrthogonalPathAndStraightensDiagonalSegments() {
    RealizedGraph g = new RealizedGraph();
    Node s = g.createNodeAt(50, 50);
    Node t = g.createNodeAt(250, 150);
    EdgeRealizer r = g.edgeRealizerOf(g.createEdge(s, t));
    r.appendBend(150, 50);
    r.appendBend(150, 150);
    // The path from (50, 50) over (150, 50) and (150, 150) to (250, 150) is already orthogonal.
    // normalizePath returns true, and the bends stay as they were.
    assertTrue(OrthogonalEdgeEditor.normalizePath(r));
    assertEquals(2, r.bendCount());
    assertEquals(150, r.getBend(0).getX(), 0);
    assertEquals(50, r.getBend(0).getY(), 0);

    EdgeRealizer d = g.edgeRealizerOf(g.createEdge(s, t));
    d.appendBend(120, 60);
    d.appendBend(160, 140);
    // The diagonal bends are straightened. The first bend moves to the source's y of 50, the
    // second to the target's y of 150, and both share one x, giving a vertical middle segment.
    OrthogonalEdgeEditor.normalizePath(d);
    assertEquals(2, d.bendCount());
    assertEquals(50, d.getBend(0).getY(), 0);
    assertEquals(d.getBend(0).getX(), d.getBend(1).getX(), 0);
    assertEquals(150, d.getBend(1).getY(), 0);
  }

  @Test
  public void aRightPressOnANodeSelectsItAndShowsTheNodeMenu() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(100, 100);
    Node b = g.createNodeAt(300, 200);
    g.setNodeSelected(b, true);
    final JPopupMenu[] shown = new JPopupMenu[1];
    GraphPopupHandler popups = new GraphPopupHandler() {
      public JPopupMenu createNodeMenu(Node node) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem("node"));
        return menu;
      }

      // Records the menu instead of popping it up, so the test can check which menu would be
      // shown.
      void showMenu(JPopupMenu menu, double x, double y) {
        shown[0] = menu;
      }
    };
    OverviewPanel view = view(g);
    view.setViewMode(popups);
    Component c = view.getCanvasComponent();

    // A right press on empty space shows no menu.
    send(c, MouseEvent.MOUSE_PRESSED, 20, 20, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
    assertNull(shown[0]);
    // A right press on a shows the node menu and switches the selection to a alone.
    send(c, MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
    assertNotNull(shown[0]);
    assertTrue(g.isNodeSelected(a));
    assertFalse(g.isNodeSelected(b));
  }

  @Test
  public void draggingAtTheBorderScrollsTheView() throws Exception {
    RealizedGraph g = new RealizedGraph();
    OverviewPanel view = view(g);
    AutoscrollController scroller = new AutoscrollController();
    scroller.setView(view);
    Component c = view.getCanvasComponent();
    // The drag point is 5 pixels from the right edge of the 400-pixel canvas.
    scroller.mouseDragged(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
        395, 150, 1, false, MouseEvent.NOBUTTON));
    // The sleep lets the scroll timer fire several steps; stop halts it before the assertions read
    // the view point.
    Thread.sleep(600);
    scroller.stop();
    // 15 pixels into the right band: 5 units a step after a first delay of 200 ms
    assertTrue(view.getViewPoint2D().getX() >= 5);
    // The pointer is vertically in the middle, so the view does not scroll in y.
    assertEquals(0, view.getViewPoint2D().getY(), 0);
  }
}
