package graph.animation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class provide a panel holding additional buttons for
 * zooming, scrolling that may be placed to the view. <br/>
 */
public class NavigationComponent extends JPanel {
	/**
	 * Control button position.
	 */
	public static final byte POSITION_TOP = 0;
	/**
	 * Control button position.
	 */
	public static final byte POSITION_LEFT = 1;
	/**
	 * Control button position.
	 */
	public static final byte POSITION_BOTTOM = 2;
	/**
	 * Control button position.
	 */
	public static final byte POSITION_RIGHT = 3;

	protected static final byte DIRECTION_UP = 1;
	protected static final byte DIRECTION_DOWN = 2;
	protected static final byte DIRECTION_RIGHT = 4;
	protected static final byte DIRECTION_LEFT = 8;

	protected final OverviewPanel view;

	private boolean navigationVisible = true;
	private boolean zoomButtonsVisible = true;
	private boolean sliderVisible = true;
	private boolean fitVisible = true;
	private double scrollStep = 10;
	private boolean scrollRelative = true;
	private byte position = POSITION_TOP;
	private boolean zoomSyncing;

	/**
	 * Create a new instance for a given view.
	 * 
	 * @param view
	 *            the view to which the buttons belong
	 */
	public NavigationComponent(OverviewPanel view) {
		this.view = view;
		setCursor(Cursor.getDefaultCursor());
		// set layout
		setLayout(new GridBagLayout());
		// set border and color info for content
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// A non-opaque panel with a fully transparent background lets the view show through.
		// paintComponent still fills with the background color, so setting a translucent color
		// later tints the panel without changing opacity.
		setOpaque(false);
		Color bg = getBackground();
		setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));
		rebuild();
	}

	/**
	 * Overridden to make background changes possible independently from
	 * transparency.
	 * 
	 * @param g
	 *            the Graphics instance to draw this component
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Fills with the background color even when the panel is not opaque, so the alpha of the
		// background alone controls how much shows through.
		if (getBackground() != null) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Rebuild the content panel of this button panel.
	 */
	protected void rebuild() {
		// Every setter that changes a layout flag calls this, so all buttons, actions and timers
		// are created anew each time.
		removeAll();
		GridBagConstraints gbc = new GridBagConstraints();
		if (navigationVisible) {
			// Grid cells depend on position: for POSITION_RIGHT the arrow cross moves from columns
			// 0 to 2 to columns 4 to 6, and for POSITION_BOTTOM it moves from rows 0 to 2 to rows
			// 4 to 6, leaving room for the zoom controls on the other side.
			gbc.gridx = position == POSITION_RIGHT ? 5 : 1;
			gbc.gridy = position == POSITION_BOTTOM ? 4 : 0;
			add(createNavigationButton(DIRECTION_UP), gbc);
			gbc.gridx = position == POSITION_RIGHT ? 6 : 2;
			gbc.gridy = position == POSITION_BOTTOM ? 5 : 1;
			add(createNavigationButton(DIRECTION_RIGHT), gbc);
			gbc.gridx = position == POSITION_RIGHT ? 5 : 1;
			gbc.gridy = position == POSITION_BOTTOM ? 6 : 2;
			add(createNavigationButton(DIRECTION_DOWN), gbc);
			gbc.gridx = position == POSITION_RIGHT ? 4 : 0;
			gbc.gridy = position == POSITION_BOTTOM ? 5 : 1;
			add(createNavigationButton(DIRECTION_LEFT), gbc);
			if (fitVisible) {
				// The fit button takes the center cell of the arrow cross, between the four
				// arrows.
				gbc.gridx = position == POSITION_RIGHT ? 5 : 1;
				gbc.gridy = position == POSITION_BOTTOM ? 5 : 1;
				add(createFitButton(), gbc);
			}
		}
		if (zoomButtonsVisible) {
			// place filler on position according to actual button panel direction
			gbc.gridx = position == POSITION_RIGHT || position == POSITION_LEFT ? 3 : 1;
			gbc.gridy = position == POSITION_BOTTOM || position == POSITION_TOP ? 3 : 4;
			JPanel hSpacer = new JPanel();
			hSpacer.setOpaque(false);
			hSpacer.setBackground(null);
			add(hSpacer, gbc);
			gbc.gridx = position == POSITION_RIGHT ? 2 : position == POSITION_LEFT ? 6 : 1;
			gbc.gridy = position == POSITION_TOP ? 4 : position == POSITION_BOTTOM ? 0 : 1;
			add(createZoomButton(true), gbc);
			gbc.gridx = position == POSITION_RIGHT ? 0 : position == POSITION_LEFT ? 4 : 1;
			gbc.gridy = position == POSITION_TOP ? 6 : position == POSITION_BOTTOM ? 2 : 1;
			add(createZoomButton(false), gbc);
		}
		if (sliderVisible) {
			gbc.gridx = position == POSITION_RIGHT ? 1 : position == POSITION_LEFT ? 5 : 1;
			gbc.gridy = position == POSITION_TOP ? 5 : 1;
			// The slider is the only component with weight, so it takes up spare space along its
			// orientation. It is vertical at top or bottom and horizontal at left or right.
			gbc.weighty = position == POSITION_TOP || position == POSITION_BOTTOM ? 1 : 0;
			gbc.weightx = position == POSITION_LEFT || position == POSITION_RIGHT ? 1 : 0;
			gbc.fill = GridBagConstraints.BOTH;
			add(createSlider(position), gbc);
		}
	}

	/**
	 * Return a button that scrolls in the given direction.
	 * 
	 * @param direction
	 *            one of the <code>DIRECTION_..</code> constants.
	 * @return the button scrolling in the given direction
	 * @see #DIRECTION_UP
	 * @see #DIRECTION_DOWN
	 * @see #DIRECTION_LEFT
	 * @see #DIRECTION_RIGHT
	 */
	protected JButton createNavigationButton(byte direction) {
		ScrollAction scrollAction = new ScrollAction(this, direction, createNavigationIcon(direction));
		JButton scrollButton = new JButton(scrollAction);
		scrollButton.addMouseListener(scrollAction);
		scrollButton.setContentAreaFilled(false);
		scrollButton.setMargin(new Insets(0, 0, 0, 0));
		return scrollButton;
	}

	/**
	 * Returns an icon for the navigation buttons.
	 * 
	 * @param direction
	 *            one of the <code>DIRECTION_..</code> constants.
	 * @return an icon for the specified <code>direction</code>.
	 * @see #DIRECTION_UP
	 * @see #DIRECTION_DOWN
	 * @see #DIRECTION_LEFT
	 * @see #DIRECTION_RIGHT
	 */
	protected Icon createNavigationIcon(final byte direction) {
		String iconPath = "";
		switch (direction) {
			case DIRECTION_DOWN:
				iconPath = "y/view/resource/nav_down.png";
				break;
			case DIRECTION_RIGHT:
				iconPath = "y/view/resource/nav_right.png";
				break;
			case DIRECTION_LEFT:
				iconPath = "y/view/resource/nav_left.png";
				break;
			// Any unknown direction is drawn as up. ScrollAction labels an unknown direction
			// "Navigate Down" and scrolls it down.
			default:
				// make 'else' the same as DIRECTION_UP
				iconPath = "y/view/resource/nav_up.png";
				break;
		}
		// Icons are looked up through the system class loader. When the image is missing, a 16x16
		// icon drawn in code is used instead, so the buttons never lose their icon.
		URL resource = ClassLoader.getSystemResource(iconPath);
		if (resource != null) {
			return new ImageIcon(resource);
		} else {
			return new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
					// Drawing on a copy of the Graphics keeps the color and antialiasing changes
					// from leaking to the caller. The copy is disposed at the end.
					Graphics gfx = g.create();
					gfx.setColor(Color.white);
					gfx.fillRect(x + 1, y + 1, 14, 14);
					gfx.setColor(Color.black);
					((Graphics2D) gfx).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					final Polygon tri = new Polygon();
					switch (direction) {
						case DIRECTION_DOWN:
							tri.addPoint(x + 4, y + 4);
							tri.addPoint(x + 12, y + 4);
							tri.addPoint(x + 8, y + 14);
							break;
						case DIRECTION_RIGHT:
							tri.addPoint(x + 4, y + 4);
							tri.addPoint(x + 4, y + 12);
							tri.addPoint(x + 14, y + 8);
							break;
						case DIRECTION_LEFT:
							tri.addPoint(x + 12, y + 4);
							tri.addPoint(x + 12, y + 12);
							tri.addPoint(x + 2, y + 8);
							break;
						default:
							tri.addPoint(x + 4, y + 12);
							tri.addPoint(x + 12, y + 12);
							tri.addPoint(x + 8, y + 2);
							break;
					}
					gfx.fillPolygon(tri);
					gfx.dispose();
				}

				public int getIconWidth() {
					return 16;
				}

				public int getIconHeight() {
					return 16;
				}
			};
		}
	}

	/**
	 * Returns a button for toggling the fit state of the view.
	 * 
	 * @return a button for toggling the fit state of the view.
	 */
	protected JButton createFitButton() {
		FitContentAction fitAction = new FitContentAction(this, createFitIcon());
		// The action listens to the canvas so manual zooming or scrolling resets its toggle. Each
		// rebuild registers a new listener and never removes the old one.
		view.getCanvasComponent().addPropertyChangeListener(fitAction);
		JButton fitButton = new JButton(fitAction);
		fitButton.setContentAreaFilled(false);
		fitButton.setMargin(new Insets(0, 0, 0, 0));
		return fitButton;
	}

	/**
	 * Returns the icon for the fit component button.
	 * 
	 * @return the icon for the fit component button.
	 */
	protected Icon createFitIcon() {
		URL resource = ClassLoader.getSystemResource("y/view/resource/nav_fit.png");
		if (resource != null) {
			return new ImageIcon(resource);
		} else {
			return new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
					Graphics gfx = g.create();
					gfx.setColor(Color.white);
					gfx.fillRect(x + 1, y + 1, 14, 14);
					gfx.setColor(Color.black);
					((Graphics2D) gfx).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					gfx.fillOval(x + 2, y + 2, 12, 12);
					gfx.dispose();
				}

				public int getIconWidth() {
					return 16;
				}

				public int getIconHeight() {
					return 16;
				}
			};
		}
	}

	/**
	 * Returns the button for zooming in or zooming out.
	 * 
	 * @param zoomIn
	 *            <code>true</code> for zooming in, <code>false</code> for
	 *            zooming out
	 * @return a button for zooming in or zooming out.
	 */
	protected JButton createZoomButton(boolean zoomIn) {
		// 1.1 and 0.9 are not reciprocal, so zoom-in and zoom-out steps do not cancel out.
		ZoomAction zoomAction = new ZoomAction(this, zoomIn ? 1.1 : 0.9,
				createZoomIcon(zoomIn));
		JButton zoomButton = new JButton(zoomAction);
		zoomButton.addMouseListener(zoomAction);
		zoomButton.setContentAreaFilled(false);
		zoomButton.setMargin(new Insets(0, 0, 0, 0));
		return zoomButton;
	}

	/**
	 * Returns the icon for the zoom in or zoom out buttons.
	 * 
	 * @param zoomIn
	 *            <code>true</code> for zooming in, <code>false</code> for
	 *            zooming out
	 * @return the icon for the zoom in or zoom out buttons.
	 */
	protected Icon createZoomIcon(final boolean zoomIn) {
		String iconPath = "";
		if (zoomIn) {
			iconPath = "y/view/resource/nav_plus.png";
		} else {
			iconPath = "y/view/resource/nav_minus.png";
		}
		URL resource = ClassLoader.getSystemResource(iconPath);
		if (resource != null) {
			return new ImageIcon(resource);
		} else {
			return new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
					Graphics gfx = g.create();
					gfx.setColor(Color.white);
					gfx.fillRect(x + 1, y + 1, 14, 14);
					gfx.setColor(Color.black);
					if (zoomIn) {
						gfx.drawLine(x + 8, y + 4, x + 8, y + 12);
						gfx.drawLine(x + 4, y + 8, x + 12, y + 8);
					} else {
						gfx.drawLine(x + 4, y + 8, x + 12, y + 8);
					}
					gfx.dispose();
				}

				public int getIconWidth() {
					return 16;
				}

				public int getIconHeight() {
					return 16;
				}
			};
		}
	}

	/**
	 * Returns a zoom slider.
	 * 
	 * @param position
	 * the navigation component's position in the view.
	 * @return a zoom slider.
	 */
	protected JSlider createSlider(byte position) {
		// The range -10..15 maps to zoom 0.1 through about 31.6 by the power-of-ten mapping. The
		// initial value 0 means zoom 1.0.
		JSlider zoomSlider = new JSlider(JSlider.VERTICAL, -10, 15, 0);
		// The length is fixed at 100 pixels while keeping the default thickness. For a horizontal
		// slider this sets the height to 100 instead.
		zoomSlider.setPreferredSize(new Dimension((int) zoomSlider
				.getPreferredSize().getWidth(), 100));
		if (position == POSITION_LEFT || position == POSITION_RIGHT) {
			zoomSlider.setOrientation(JSlider.HORIZONTAL);
		}
		zoomSlider.setOpaque(false);
		zoomSlider.setBackground(null);
		zoomSlider.setMajorTickSpacing(10);
		zoomSlider.setMinorTickSpacing(1);
		zoomSlider.setSnapToTicks(false);
		zoomSlider.setOpaque(false);
		zoomSlider.addChangeListener(new SliderChangeListener());
		ZoomSliderSync propListener = new ZoomSliderSync(zoomSlider);
		// Registered per created slider; every rebuild adds another listener to the zoom source,
		// and old sliders keep being updated.
		view.getZoomPropertySource().addPropertyChangeListener("Zoom",
				propListener);
		return zoomSlider;
	}

	/**
	 *
	 * @return <code>true</code> if the navigation buttons are visible.
	 */
	public boolean isNavigationVisible() {
		return navigationVisible;
	}

	/**
	 *
	 * @param visible
	 * <code>true</code> if the navigation buttons should be visible.
	 */
	public void setNavigationVisible(boolean visible) {
		if (navigationVisible != visible) {
			navigationVisible = visible;
			rebuild();
		}
	}

	/**
	 * Determines whether or not the fit button should be visible.
	 *
	 * @return make the fit button visible or invisible.
	 */
	public boolean isFitVisible() {
		return fitVisible;
	}

	/**
	 * Determines whether or not the fit button should be visible.
	 *
	 * @param visible make the fit button visible or invisible.
	 */
	public void setFitVisible(boolean visible) {
		if (fitVisible != visible) {
			fitVisible = visible;
			rebuild();
		}
	}

	/**
	 *
	 * @return <code>true</code> if the zoom buttons are visible.
	 */
	public boolean isZoomButtonsVisible() {
		return zoomButtonsVisible;
	}

	/**
	 *
	 * @param visible
	 * <code>true</code> if the zoom buttons should be visible.
	 */
	public void setZoomButtonsVisible(boolean visible) {
		if (zoomButtonsVisible != visible) {
			zoomButtonsVisible = visible;
			rebuild();
		}
	}

	/**
	 *
	 * @return <code>true</code> if the zoom slider is visible.
	 */
	public boolean isSliderVisible() {
		return sliderVisible;
	}

	/**
	 *
	 * @param visible
	 * <code>true</code> if the zoom slider should be visible.
	 */
	public void setSliderVisible(boolean visible) {
		if (sliderVisible != visible) {
			sliderVisible = visible;
			rebuild();
		}
	}

	/**
	 * Determines how much the view is scrolled in one scroll movement.
	 * <br/>If {@link #isScrollRelative()} is <code>true</code> this value
	 * describes the stepping in pixel, however if this is
	 * <code>false</code> this value describes the stepping in the world
	 * coordinates. <br/><br/>
	 * <b>Default Scroll Step:</b> 10
	 * @return the scroll step
	 * @see #setScrollRelative(boolean)
	 */
	public double getScrollStep() {
		return scrollStep;
	}

	/**
	 * Sets the scroll step value.
	 * @param scrollStep the scroll step
	 * @see #getScrollStep()
	 * @see #setScrollRelative(boolean)
	 */
	public void setScrollStep(double scrollStep) {
		// Changing the step rebuilds the panel even though ScrollAction reads scrollStep from this
		// component on every tick.
		if(scrollStep != this.scrollStep) {
			this.scrollStep = scrollStep;
			rebuild();
		}
	}

	/**
	 * @return the navigation component's position identifier.
	 * @see #POSITION_BOTTOM
	 * @see #POSITION_RIGHT
	 * @see #POSITION_LEFT
	 * @see #POSITION_TOP
	 */
	public byte getPosition() {
		return position;
	}

	/**
	 * @param position the navigation component's position identifier
	 * @see #POSITION_BOTTOM
	 * @see #POSITION_RIGHT
	 * @see #POSITION_LEFT
	 * @see #POSITION_TOP
	 */
	public void setPosition(byte position) {
		if(this.position != position) {
			this.position = position;
			rebuild();			
		}
	}

	/**
	 * <p>This flag determines the way in which the view is scrolled when using
	 * the navigation buttons. If this is <code>true</code> the scroll step is
	 * divided by the current zoom, so the view is scrolled by a fixed pixel
	 * amount. Otherwise the view is scrolled by a fixed amount in world
	 * coordinates.</p>
	 * @return Whether relative stepping is done
	 * @see #getScrollStep()
	 * @see #setScrollRelative(boolean)
	 */
	public boolean isScrollRelative() {
		return scrollRelative;
	}

	/**
	 * This flag determines the way in which the view is scrolled when using
	 * the navigation buttons. If this is <code>true</code> the scroll step is
	 * divided by the current zoom, so the view is scrolled by a fixed pixel
	 * amount. Otherwise the view is scrolled by a fixed amount in world
	 * coordinates.
	 * @param scrollRelative Control whether relative stepping should be done
	 * @see #getScrollStep()
	 * @see #isScrollRelative()
	 */
	public void setScrollRelative(boolean scrollRelative) {
		// Unlike the other setters this needs no rebuild, because the flag is read on each scroll
		// step.
		this.scrollRelative = scrollRelative;
	}


	// ================================================================
	// INNER CLASSES
	// ================================================================

	/**
	 * This action scrolls the view in the direction specified by the
	 * <code>direction</code> specified in the constructor.
	 */
	private static class ScrollAction extends AbstractAction implements MouseListener {
		final Timer scrollTimer;
		private final byte direction;
		private final NavigationComponent navigation;

		/**
		 * Create a new scroll action.
		 *
		 * @param direction one of the <code>DIRECTION_..</code> constants.
		 * @param icon      the icon that should be displayed by the button
		 */
		public ScrollAction(NavigationComponent navigation, byte direction, Icon icon) {
			this.navigation = navigation;
			this.direction = direction;
			if (icon != null) {
				putValue(SMALL_ICON, icon);
			}
			switch (direction) {
				case DIRECTION_LEFT:
					putValue(SHORT_DESCRIPTION, "Navigate Left");
					break;
				case DIRECTION_RIGHT:
					putValue(SHORT_DESCRIPTION, "Navigate Right");
					break;
				case DIRECTION_UP:
					putValue(SHORT_DESCRIPTION, "Navigate Up");
					break;
				default:
					// make 'else' the same as DIRECTION_DOWN
					putValue(SHORT_DESCRIPTION, "Navigate Down");
					break;
			}
			scrollTimer = new Timer(30, this);
			scrollTimer.setRepeats(true);
			scrollTimer.setInitialDelay(300);
		}

		public void actionPerformed(ActionEvent evt) {
			// Any byte that is not UP, LEFT or RIGHT scrolls down.
			final Point2D vp = navigation.view.getViewPoint2D();
			double dx = 0;
			double dy = 0;
			switch (direction) {
				case DIRECTION_UP:
					dx = 0.0;
					dy = -navigation.scrollStep;
					break;
				case DIRECTION_LEFT:
					dx = -navigation.scrollStep;
					dy = 0.0;
					break;
				case DIRECTION_RIGHT:
					dx = navigation.scrollStep;
					dy = 0.0;
					break;
				default:
					dx = 0.0;
					dy = navigation.scrollStep;
					break;
			}
			// In relative mode the step is in screen pixels: step 10 at zoom 2 moves the view
			// point by 5 world units. A zoom of 0 would make the step infinite.
			if(navigation.scrollRelative) {
				dx /= navigation.view.getZoom();
				dy /= navigation.view.getZoom();
			}
			navigation.view.setViewPoint(vp.getX() + dx, vp.getY() + dy);
			navigation.view.updateView();
		}

		public void mouseEntered(MouseEvent e) {
			// empty
		}

		public void mouseExited(MouseEvent e) {
			// empty
		}

		public void mousePressed(MouseEvent e) {
			// Client properties let callers tune the repeat rate per press; non-Number values are
			// ignored and the timer keeps its last delay.
			Object result = navigation.getClientProperty("NavigationComponent.ScrollTimerDelay");
			if (result != null && result instanceof Number) {
				scrollTimer.setDelay(((Number) result).intValue());
			}
			result = navigation.getClientProperty("NavigationComponent.ScrollTimerInitialDelay");
			if (result != null && result instanceof Number) {
				scrollTimer.setInitialDelay(((Number) result).intValue());
			}
			// Holding the button repeats the scroll every 30 ms after a 300 ms wait by default.
			// Release stops it.
			scrollTimer.start();
		}

		public void mouseClicked(MouseEvent e) {
			// empty
		}

		public void mouseReleased(MouseEvent e) {
			scrollTimer.stop();
		}

		public byte getDirection() {
			return direction;
		}

		public Timer getTimer() {
			return scrollTimer;
		}
	}

	/**
	 * This action toggles the fit state for the current view.
	 */
	protected static class FitContentAction extends AbstractAction implements PropertyChangeListener {
		/**
		 * The value of the fit state.
		 */
		private boolean fitActive;
		/**
		 * The saved value of the zoom.
		 */
		private double savedZoom;
		/**
		 * The saved value of the view point.
		 */
		private Point2D savedViewPoint;
		/**
		 * The flag for ignoring property change events.
		 */
		private boolean ignoreEvents;
		private boolean animateFit;
		private final NavigationComponent navigation;

		/**
		 * Creates a new instance from the given parameters.
		 *
		 * @param icon      the icon that should be displayed by the button
		 */
		public FitContentAction(NavigationComponent navigation, Icon icon) {
			this.navigation = navigation;
			if (icon != null) {
				putValue(SMALL_ICON, icon);
			}
			putValue(SHORT_DESCRIPTION, "Toggle Fit Content");
		}

		/**
		 * Toggles the fit view state.
		 *
		 * @param evt the according <code>ActionEvent</code> to this action
		 */
		public void actionPerformed(ActionEvent evt) {
			// ignore property changes caused by this action
			ignoreEvents = true;
			Object o =
					navigation.getClientProperty("NavigationComponent.AnimateFitContent");
			// The animation choice is read on every click, so changing the client property takes
			// effect on the next toggle. Any value whose string form is "true" in any case enables
			// it; an absent property keeps the previous choice.
			if(o != null) {
				animateFit = "True".equalsIgnoreCase(String.valueOf(o));
			}
			// The second toggle restores the zoom and center saved by the first. savedViewPoint is
			// only assigned in the else branch, and fitActive is only true after that branch has
			// run, so it is non-null here.
			if (fitActive) {
				// A fresh point is passed so the view does not hold on to the saved instance.
				navigation.view.focusView(savedZoom, new Point2D.Double(savedViewPoint.getX(), savedViewPoint.getY()), animateFit);
				fitActive = false;
				navigation.view.updateView();
			} else {
				fitActive = true;
				savedZoom = navigation.view.getZoom();
				savedViewPoint = navigation.view.getCenter();
				navigation.view.fitContent(animateFit);
				navigation.view.updateView();
			}
			ignoreEvents = false;
		}

		/**
		 * Resets the fit state.
		 *
		 * @param evt the property change event to be handled
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// any change of "Zoom", "ViewPoint" or "Bounds" that is not
			// caused by this action ends the fit state
			if (("Zoom".equals(evt.getPropertyName())
					|| "ViewPoint".equals(evt.getPropertyName())
					|| "Bounds".equals(evt.getPropertyName()))
					&& !ignoreEvents) {
				// Any outside change to the view ends the fit state, so the next click fits again
				// instead of restoring a stale zoom and center.
				fitActive = false;
			}
		}
	}

	/**
	 * This zoom button zooms in or out in the view by a given zoom factor.
	 * <br/>Multiple clicks result in consecutive zooming steps.
	 */
	protected static class ZoomAction extends AbstractAction implements MouseListener {
		final Timer repeatTimer;
		private final double zoomFactor;
		private final NavigationComponent navigation;

		/**
		 * Create a new instance.
		 *
		 * @param zoomFactor the zoom factor for this button. If you use a zoom
		 *                   factor larger than 1 the zoom is increased, a zoom factor between 0 and
		 *                   1 causes the view to zoom out instead.
		 * @param icon       the icon for this button
		 */
		public ZoomAction(NavigationComponent navigation, double zoomFactor, Icon icon) {
			this.navigation = navigation;
			this.zoomFactor = zoomFactor;
			if (icon != null) {
				putValue(SMALL_ICON, icon);
			}
			// A factor of exactly 0 passes this check and gets "Zoom Out". Exactly 1 is also
			// labelled "Zoom Out" although it leaves the zoom unchanged.
			if (zoomFactor < 0) {
				throw new IllegalArgumentException(
						"Zoom factor must be greater than 0. " +
								"Factors between 0 and 1 will cause a zoom out, " +
								"a factor greater than 1 will lead to a zoom in..");
			} else if (zoomFactor > 1) {
				putValue(SHORT_DESCRIPTION, "Zoom In");
			} else {
				putValue(SHORT_DESCRIPTION, "Zoom Out");
			}
			// Unlike the scroll timer, this delay is not read from client properties.
			repeatTimer = new Timer(60, this);
			repeatTimer.setInitialDelay(300);
		}

		/**
		 * Zooms in or out of the view.
		 *
		 * @param evt the according <code>ActionEvent</code> to this action
		 */
		public void actionPerformed(ActionEvent evt) {
			// Zooming is multiplicative: two zoom-in steps from 1.0 give 1.1 * 1.1 = 1.21, and a
			// zoom-in followed by a zoom-out gives 0.99, not 1.0.
			double Zoom = navigation.view.getZoom() * zoomFactor;
			navigation.view.setZoom(Zoom);
			navigation.view.updateView();
		}

		public void mouseEntered(MouseEvent e) {
			// empty
		}

		public void mouseExited(MouseEvent e) {
			// empty
		}

		public void mousePressed(MouseEvent e) {
			repeatTimer.start();
		}

		public void mouseClicked(MouseEvent e) {
			// empty
		}

		public void mouseReleased(MouseEvent e) {
			repeatTimer.stop();
		}
	}


	/**
	 * Implementation of a <code>ChangeListener</code> for interaction between
	 * the zoom slider and zooming view.
	 */
	private class SliderChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent evt) {
			// Skips slider changes caused by ZoomSliderSync, so a zoom set elsewhere is not
			// overwritten by its rounded slider equivalent.
			if (!zoomSyncing) {
				zoomSyncing = true;
				final JSlider src = (JSlider) evt.getSource();
				// Slider value v maps to zoom 10^(v/10): 0 gives 1.0, 10 gives 10, -10 gives 0.1,
				// 15 gives about 31.6. This must stay the inverse of the log mapping in
				// ZoomSliderSync, or the slider and view drift apart.
				double Zoom = Math.pow(10, src.getValue() / 10.0);
				view.setZoom(Zoom);
				view.updateView();
				zoomSyncing = false;
			}
		}
	}

	/**
	 * Implementation of a <code>PropertyChangeListener</code> that keeps the
	 * zoom slider in sync with the zoom of the view.
	 */
	private class ZoomSliderSync implements PropertyChangeListener {
		private final JSlider slider;

		public ZoomSliderSync(final JSlider slider) {
			this.slider = slider;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if ("Zoom".equals(evt.getPropertyName())) {
				final Double newZoomValue = (Double) evt.getNewValue();
				// Inverse of the slider mapping: zoom 2.0 gives log10(2)*10, about 3.01, which the
				// int cast below truncates to 3. A zoom of zero or less gives negative infinity or
				// NaN here; NaN fails both range checks and ends on the maximum.
				double value = Math.log(newZoomValue) / Math.log(10) * 10;
				// The shared zoomSyncing flag breaks the loop where setting the slider fires
				// stateChanged, which sets the zoom, which fires this listener again. Without it,
				// the truncated slider value would also be written back and snap the view's zoom
				// to a slider step.
				if (!zoomSyncing) {
					zoomSyncing = true;
					// Values at or beyond either end are pinned to the bound, so zooms outside 0.1
					// to about 31.6 leave the slider at its end without changing the view.
					if (value < slider.getMaximum()) {
						if (value > slider.getMinimum()) {
							slider.setValue((int) value);
						} else {
							slider.setValue(slider.getMinimum());
						}
					} else {
						slider.setValue(slider.getMaximum());
					}
					zoomSyncing = false;
				}
			}
		}
	}
}
