package graph.animation;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * A base class for a specialized viewer mode that handles selection and context
 * menu creation.
 */
public abstract class GraphPopupHandler extends GraphViewBase {

	private PopupMenuListener popupMenuListener;
	private boolean selectOnPopup = true;
	/**
	 * True between press and release; a deferred reactivation does nothing while it is set, and
	 * the release then performs it instead.
	 */
	private boolean pressed = false;
	/**
	 * Holds the deferred task that returns control to the parent mode once a popup closes; null
	 * when nothing is pending. Only the instance stored here may run, so a newer popup or a
	 * release cancels older tasks.
	 */
	private Runnable pendingReactivation = null;

	public GraphPopupHandler() {
	}
	
	public GraphPopupHandler(ViewSettings view) {
		super(view);
	}

	public void mousePressed(MouseEvent event) {
		pressed = true;
		
		if (event.isPopupTrigger()
				|| SwingUtilities.isRightMouseButton(event)) {
			// Coordinates are converted to world space before hit testing.
			showPopup(translateX(event.getX()), translateY(event.getY()));
		}
	}
	
	public void reactivateParent() {
		super.reactivateParent();
	}

	public void mouseReleased(MouseEvent event) {
		pressed = false;
		// A menu closed while the button was held left its task pending; the release completes
		// that reactivation here.
		if (pendingReactivation != null) {
			pendingReactivation = null;
			reactivateParent();
		}
	}

	/**
	 * Shows the context menu for the specified coordinates.
	 * @param x the x coordinate where to show the menu.
	 * @param y the y coordinate where to show the menu.
	 */
	void showPopup(final double x,
			final double y) {
		final RealizedGraph graph = getGraph2D();

		PopupMenuListener popupListener = new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent event) {
			}
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				// A menu opening cancels any reactivation still queued from a previous menu
				// closing.
				pendingReactivation = null;
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
				((JPopupMenu) event.getSource()).removePopupMenuListener(this);
				
				// reactivate the parent mode once the menu is gone, unless the mouse is still pressed
				pendingReactivation = new Runnable() {
					public void run() {
						// Runs only if no later popup replaced this task and the button is up;
						// otherwise the release or the next popup handles it.
						if (pendingReactivation == this && !pressed) {
							pendingReactivation = null;
							reactivateParent();
						}
					}
				};
				
				// Deferred to a later event so the menu's own action and closing finish before the
				// parent mode takes over.
				SwingUtilities.invokeLater(pendingReactivation);
			}
		};
		
		HitInfo hitInfo = getHitInfo(x, y);

		/* Handle nodes */
		Node node = hitInfo.getHitNode();
		// A node menu is offered only when at most one node is selected; with several selected the
		// click falls through to edges, ports, labels, bends or the canvas.
		if (node != null && graph.getSelectedNodes().size() <= 1) {
			JPopupMenu result = createNodeMenu(node);
			
			// A null or empty menu is never shown; control goes straight back to the parent mode
			// so this mode does not stay active without a menu.
			if (result != null && result.getComponentCount() != 0) {
				result.addPopupMenuListener(popupListener);
				
				// Selection is replaced before showing, so menu actions that work on the selection
				// act on the clicked item only.
				if (selectOnPopup) {
					graph.unselectAll();
					graph.setNodeSelected(node, true);
					graph.updateHandlers();
				}
				
				showMenu(result, x, y);
			}
			else {
				reactivateParent();
			}
			
			// Nodes take priority: once a node is hit, no other element is checked even if its
			// menu was empty.
			return;
		}

		/* Handle edge views */
		EdgeView hitEdge = hitInfo.getHitEdgeView();
		if (hitEdge != null) {
			JPopupMenu result = createEdgeMenu(hitEdge);

			if (result != null && result.getComponentCount() != 0) {
				result.addPopupMenuListener(popupListener);

				if (selectOnPopup) {
					graph.unselectAll();
					hitEdge.setSelected(true);
					graph.updateHandlers();
				}
				
				showMenu(result, x, y);
			}
			else {
				reactivateParent();
			}
		} else {
			EdgeLabel hitPort = hitInfo.getHitPort();

			/* Handle ports */
			if (hitPort != null) {
				JPopupMenu result = createPortMenu(hitPort);

				if (result != null && result.getComponentCount() != 0) {
					result.addPopupMenuListener(popupListener);

					if (selectOnPopup) {
						graph.unselectAll();
						hitPort.setSelected(true);
						graph.updateHandlers();
					}
					
					showMenu(result, x, y);
				}
				else {
					reactivateParent();
				}
			} else {

				/* Handle edges */
				Edge hitEdgeLabel = hitInfo.getHitEdge();
				// As with nodes, the label menu applies only when at most one edge is selected.
				if (hitEdgeLabel != null && graph.getSelectedEdges().size() <= 1) {
					JPopupMenu result = createLabelMenu(hitEdgeLabel);
					
					if (result != null && result.getComponentCount() != 0) {
						result.addPopupMenuListener(popupListener);
	
						if (selectOnPopup) {
							graph.unselectAll();
							graph.setEdgeSelected(hitEdgeLabel, true);
							graph.updateHandlers();
						}
						
						showMenu(result, x, y);
					}
					else {
						reactivateParent();
					}
				} else {

					/* Handle bends */
					BendPoint hitBend = hitInfo.getHitBend();
					if (hitBend != null) {
						JPopupMenu result = createBendMenu(hitBend);

						if (result != null && result.getComponentCount() != 0) {
							result.addPopupMenuListener(popupListener);

							if (selectOnPopup) {
								graph.unselectAll();
								hitBend.setSelected(true);
								graph.updateHandlers();
							}
							
							showMenu(result, x, y);
						}
						else {
							reactivateParent();
						}
					} else {
						
						/* Handle the canvas */
						JPopupMenu result;
						// An empty graph gets the canvas menu; a non-empty one gets the graph menu
						// at the same coordinates.
						if (graph.isEmpty()) {
							result = createCanvasMenu(x, y);
						}
						else {
							result = createGraphMenu(x, y);
						}
						
						if (result != null && result.getComponentCount() != 0) {
							result.addPopupMenuListener(popupListener);
							
							showMenu(result, x, y);
						}
						else {
							reactivateParent();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the given menu for the specified coordinates.
	 * @param menu the menu to show.
	 * @param x the x coordinate where to show the menu.
	 * @param y the y coordinate where to show the menu.
	 */
	void showMenu(JPopupMenu menu, double x, double y) {
		// Coordinates are world values, passed on unchanged to the view.
		view.showPopup(menu, x, y);
	}

	/**
	 * Creates the context menu for the specified node. <B>Subclasses should
	 * override this method to insert node-specific context menu entries.</B>
	 * @param node the node for which to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createNodeMenu(Node node) {
		return new JPopupMenu();
	}

	/**
	 * Creates the context menu for the specified edge view. <B>Subclasses should
	 * override this method to insert edge-specific context menu entries.</B>
	 * @param edge the edge view for which to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createEdgeMenu(EdgeView edge) {
		return new JPopupMenu();
	}

	/**
	 * Creates the context menu for the specified edge. <B>Subclasses should
	 * override this method to insert edge-specific context menu entries.</B>
	 * @param edge the edge for which to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createLabelMenu(Edge edge) {
		return new JPopupMenu();
	}

	/**
	 * Creates the context menu for the specified coordinates on the canvas.
	 * <B>Subclasses should override this method to insert canvas-specific context
	 * menu entries.</B>
	 * @param x the x coordinate where to create a context menu.
	 * @param y the y coordinate where to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createCanvasMenu(double x, double y) {
		return new JPopupMenu();
	}

	/**
	 * Creates the context menu for the specified coordinates on the canvas.
	 * <B>Subclasses should override this method to insert graph-specific context
	 * menu entries for the graph.</B>
	 * @param x the x coordinate where to create a context menu.
	 * @param y the y coordinate where to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createGraphMenu(double x, double y) {
		return new JPopupMenu();
	}

	/**
	 * Creates the context menu for the specified port. <B>Subclasses should
	 * override this method to insert port-specific context menu entries.</B>
	 * @param port the port for which to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createPortMenu(EdgeLabel port) {
		return new JPopupMenu();
	}

	/**
	 * Creates the context menu for the specified bend. <B>Subclasses should
	 * override this method to insert bend-specific context menu entries.</B>
	 * @param bend the bend for which to create a context menu.
	 * @return this base class' implementation returns an empty context menu.
	 */
	public JPopupMenu createBendMenu(BendPoint bend) {
		return new JPopupMenu();
	}

	/**
	 * Specifies whether or not the item at the coordinates where the context menu
	 * has been triggered is selected before the menu is shown.
	 * @param selectOnPopup Whether to select what's at the coordinates where the
	 * context menu is shown.
	 */
	public void setSelectOnPopup(boolean selectOnPopup) {
		this.selectOnPopup = selectOnPopup;
	}

	/**
	 * Determines if the item at the coordinates where the context menu has been
	 * triggered is selected before the menu is shown.
	 * @return if the item at the coordinates where the context menu has been
	 * triggered is selected.
	 */
	public boolean isSelectOnPopup() {
		return selectOnPopup;
	}

}
