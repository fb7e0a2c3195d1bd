package graph.animation;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphFactory;
import dalrarel.core.base.GraphListener;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayoutUtils;

/**
 * This controller holds a clipboard graph and provides {@link #getCopyAction} {@link
 * #getPasteAction()} {@link #getCutAction()} for using with this copy buffer. The clipboard
 * graph is constructed and copied to using a {@link GraphFactory}. Fires mnemotic keys
 * <code>PropertyChangeEvent</code> "empty" and "selectionEmpty".
 * <p>
 * The controller keeps track of a current {@link Handler} of a {@link RealizedGraph} and
 * registers selection listeners that inform the {@link
 * #getCopyAction copy action} and {@link #getCutAction() cut action} to enable/disable themselves.
 * {@link #getPasteAction() Paste action} is enabled while the clipboard is not empty.
 *
 * <p>
 * This clipboard only supports a single graph at a time.
 */
public class ClipboardController {
    /**
     * Null until the first copy. isEmpty treats null and an empty graph alike.
     */
    private RealizedGraph clipboardGraph;
    private GraphFactory graphFactory = new RealizerGraphFactory();
    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private ViewSettings viewContainer;
    private CopyAction copyAction;
    private PasteAction pasteAction;
    private CutAction cutAction;
    private SelectionUtils.SelectionListener selectionListener;
    private PropertyChangeListener graphChangeListener;
    private RealizerVisitor viewListener;
    /**
     * Cached so that "selectionEmpty" fires only on a real change. It starts as true.
     */
    private boolean selectionEmpty = true;
    private boolean selectionStateObserverEnabled = true;
    private Handler currentView;

    /**
     * creates the controller
     *
     * @param vc used for determination of the graph
     */
    public ClipboardController(ViewSettings vc) {
        this.viewContainer = vc;
        this.selectionListener = new SelectionUtils.SelectionListener() {
            public void selectionChanged(RealizedGraph graph) {
                ClipboardController.this.updateSelectionState();
            }
        };
        // The listener field must be set before this call, because attaching also runs
        // updateSelectionState.
        attachGraphListeners(getGraph2D());
        currentView = viewContainer.getView();
        this.graphChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("Graph2D".equals(e.getPropertyName())) {
                    RealizedGraph oldGraph = (RealizedGraph) e.getOldValue();
                    RealizedGraph newGraph = (RealizedGraph) e.getNewValue();
                    if (oldGraph != null) {
                        detachGraphListeners(oldGraph);
                    }

                    attachGraphListeners(newGraph);
                    updateSelectionState();
                }
            }


        };
        attachView(currentView);
        // While observing is switched off, only the tracked view is updated, so that enabling
        // observing later reattaches to the right view.
        this.viewListener = new RealizerVisitor() {
            public void visit(Handler view) {
                if (selectionStateObserverEnabled) {
                    detachView(currentView);
                    attachView(view);
                }
                currentView = view;
            }
        };

        viewContainer.addViewListener(viewListener);
    }

    /**
     * sets new graph factory that is used when clipboard graph is constructed
     */
    public void setGraphFactory(GraphFactory graphFactory) {
        this.graphFactory = graphFactory;
    }

    /**
     * The default graph factory that is used by default.
     *
     * @return the graph factory
     */
    public GraphFactory getGraphFactory() {
        return graphFactory;
    }

    /**
     * returns the current clipboard. Returns null if empty.
     */
    protected Graph getClipboardGraph() {
        return clipboardGraph;
    }

    /**
     * whether the clipboard is empty or not
     */
    public boolean isEmpty() {
        return clipboardGraph == null || clipboardGraph.isEmpty();
    }

    /**
     * whether the selection is empty or not
     */
    public boolean isSelectionEmpty() {
        return this.selectionEmpty;
    }

    /**
     * copies the given nodes of the source graph and the edges between them to a new
     * clipboard graph.
     *
     * @param sourceGraph the graph that contains the nodes
     */
    public void copyToClipBoard(Graph sourceGraph, NodeCursor nodes) {
        // "empty" is fired only when emptiness flips; the new value is then always the inverse of
        // the old one.
        boolean oldEmpty = isEmpty();
        clipboardGraph = (RealizedGraph) graphFactory.createGraph(null);
        copyGraph(sourceGraph, clipboardGraph, nodes);
        boolean newEmpty = isEmpty();
        if (oldEmpty != newEmpty) {
            propertyChangeSupport.firePropertyChange("empty", oldEmpty, !oldEmpty); //toggle
        }
    }

    protected RealizedGraph getGraph2D() {
        return viewContainer.getView().getGraph();
    }

    /**
     * copies the nodes from the source graph to the destination graph (probably a clipboard graph)
     *
     * @param sourceGraph source graph
     * @param dstClip     destination graph
     * @param nodes       cursor of nodes contained in the source graph that will be copied to the destination
     *                    graph
     * @return NodeQueue containing the copied nodes
     */
    protected NodeQueue copyGraph(Graph sourceGraph, Graph dstClip, NodeCursor nodes) {
        // Nodes are copied first so that cloneMap holds every copy. An edge is kept only when both
        // of its ends were copied, so edges that reach outside the selection are dropped.
        dstClip.firePreEvent();
        HashMap cloneMap = new HashMap();
        NodeQueue createdNodes = new NodeQueue();
        NodeCursor nc2 = nodes;
        while (nc2.ok()) {
            Node node = nc2.node();
            Node newNode = graphFactory.createNode(dstClip, node);
            cloneMap.put(node, newNode);
            createdNodes.add(newNode);
            nc2.next();
        }

        // go through all edges in the graph
        EdgeCursor ec = sourceGraph.edges();
        while (ec.ok()) {
            Edge edge = ec.edge();
            Node source = edge.source();
            Node target = edge.target();
            Node newSource = (Node) cloneMap.get(source);
            Node newTarget = (Node) cloneMap.get(target);
            if (newSource != null && newTarget != null) {
                graphFactory.createEdge(dstClip, newSource, newTarget, edge);
            }
            ec.next();
        }
        dstClip.firePostEvent();
        return createdNodes;
    }

    /**
     * pastes contents of clipboard to destination.
     * <p>The Nodes of the clipboard are pasted according to the position of the left upper corner of
     * the this.clipboardGraph boundingBox.
     *
     * @param xRel the x coordinate where the left upper corner of the clipboard bounding box will be copied to
     * @param yRel the y coordinate where the left upper corner of the clipboard bounding box will be copied to;
     *             the offset to this point is truncated to a multiple of the grid size when the view has a grid
     * @return new copied Nodes queue
     */
    public NodeQueue pasteFromClipBoard(Graph dst, double xRel, double yRel) {
        if (clipboardGraph == null) {
            return new NodeQueue();
        }
        Rectangle cb = clipboardGraph.getBoundingBox();
        double dx = xRel - cb.x;
        double dy = yRel - cb.y;
        if (getViewContainer().getView() instanceof OverviewPanel) {
            OverviewPanel op = (OverviewPanel) getViewContainer().getView();
            dx = op.getGridSize() * (int) (dx / op.getGridSize());
            dy = op.getGridSize() * (int) (dy / op.getGridSize());
        }
        clipboardGraph.moveToLocation(cb.x + dx, cb.y + dy);
        return pasteFromClipBoard(dst);
    }

    /**
     * paste clipboard graph to destination graph
     *
     * @return NodeQueue of the copied nodes
     */
    public NodeQueue pasteFromClipBoard(Graph dst) {
        if (clipboardGraph == null) {
            return new NodeQueue();
        }
        return copyGraph(clipboardGraph, dst, clipboardGraph.nodes());
    }

    public Action getCutAction() {
        if (cutAction == null) {
            cutAction = new CutAction(this);
        }
        return cutAction;
    }

    public Action getCopyAction() {
        if (copyAction == null) {
            copyAction = new CopyAction(this);
        }
        return copyAction;
    }

    public Action getPasteAction() {
        if (pasteAction == null) {
            pasteAction = new PasteAction(this);
        }
        return pasteAction;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * @return returns the currently used viewContainer
     */
    public ViewSettings getViewContainer() {
        return this.viewContainer;
    }

    /**
     * The next paste point is one grid step down and right, or 10 units when the view has no grid.
     */
    Corner createPasteOffset(double x, double y) {
        if (viewContainer.getView() instanceof OverviewPanel) {
            OverviewPanel pen = (OverviewPanel) viewContainer.getView();
            return new Corner(x + pen.getGridSize(), y + pen.getGridSize());
        } else {
            return new Corner(x + 10, y + 10);
        }
    }

    /**
     * This synchronizes the state of the selection for real actions (cut and copy).
     * Informs all registered {@link PropertyChangeListener} about change of selection.
     */
    public void updateSelectionState() {
        final boolean newIsEmpty = SelectionUtils.isSelectionEmpty(getGraph2D());
        if (newIsEmpty != selectionEmpty) {
            selectionEmpty = newIsEmpty;
            propertyChangeSupport.firePropertyChange("selectionEmpty", !selectionEmpty, selectionEmpty);
        }
    }

    /**
     * The same listener object is registered both as a graph listener and as a realized-graph
     * listener.
     */
    void detachGraphListeners(final RealizedGraph graph) {
        graph.removeGraphListener((GraphListener) selectionListener);
        graph.removeEventListener((GraphElementVisitor) selectionListener);
    }

    /**
     * Detaching first keeps repeated attaches from registering the listener twice.
     */
    void attachGraphListeners(final RealizedGraph graph) {
        detachGraphListeners(graph);
        graph.addGraphListener((GraphListener) selectionListener);
        graph.addEventListener((GraphElementVisitor) selectionListener);
        updateSelectionState();

    }

    void detachView(Handler view) {
        if (view.getCanvasComponent() != null) {
            view.getCanvasComponent().removePropertyChangeListener(graphChangeListener);
        }
        detachGraphListeners(view.getGraph());
    }

    void attachView(Handler view) {
        detachView(view);
        if (view.getCanvasComponent() != null) {
            view.getCanvasComponent().addPropertyChangeListener(graphChangeListener);
        }
        attachGraphListeners(view.getGraph());
    }

    /**
     * Whether {@link #updateSelectionState()} is invoked automatically by in response to the
     * selection change in the model.
     */
    public boolean isSelectionStateObserverEnabled() {
        return selectionStateObserverEnabled;
    }

    /**
     * Sets whether {@link #updateSelectionState()} is invoked automatically by in response to the
     * selection change in the model.
     */
    public void setSelectionStateObserverEnabled(boolean selStateChangeObserver) {
        // Turning observing off reports the selection as non-empty, which keeps the copy and cut
        // actions enabled while tracking is paused.
        this.selectionStateObserverEnabled = selStateChangeObserver;
        if (!selStateChangeObserver) {
            selectionEmpty = false;
            propertyChangeSupport.firePropertyChange("selectionEmpty", !selectionEmpty, selectionEmpty);
            detachView(viewContainer.getView());
        } else {
            attachView(viewContainer.getView());
        }
    }

    /**
     * Copies the selected nodes (and the edges between the copied nodes) to the clipboard
     * graph and stores a paste location next to their bounds in the paste action.
     * Enabled while the selection is not empty.
     */
    private static final class CopyAction extends AbstractAction implements PropertyChangeListener {
        private final ClipboardController controller;

        CopyAction(ClipboardController controller) {
            super("Copy");
            this.controller = controller;
            setEnabled(!controller.isSelectionEmpty());
            controller.addPropertyChangeListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            RealizedGraph graph2D = controller.getGraph2D();
            graph2D.firePreEvent();

            NodeCursor nc = graph2D.getSelectedNodes();
            controller.copyToClipBoard(graph2D, nc);
            // The cursor was consumed by the copy and is rewound before the bounds are read.
            nc.toFirst();

            Rectangle2D bb = EdgeLayoutUtils.boundsOfNodes(graph2D, nc);
            Action pasteAction = controller.getPasteAction();
            pasteAction.putValue("PASTE_LOCATION", controller.createPasteOffset(bb.getX(), bb.getY()));

            graph2D.firePostEvent();
            graph2D.updateHandlers();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("selectionEmpty")) {
                setEnabled(evt.getNewValue().equals(Boolean.FALSE));
            }
        }


    }

    /**
     * Pastes the clipboard content at the stored paste location, selects the pasted nodes
     * and their edges and moves the paste location on. Enabled while the clipboard is not empty.
     */
    private static final class PasteAction extends AbstractAction implements PropertyChangeListener {
        private final ClipboardController controller;

        PasteAction(ClipboardController controller) {
            super("Paste");
            this.controller = controller;
            setEnabled(!controller.isEmpty());
            controller.addPropertyChangeListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            RealizedGraph graph2D = controller.getGraph2D();

            Corner paste_location = (Corner) this.getValue("PASTE_LOCATION");
            if (paste_location == null) {
                paste_location = Corner.ZERO;
            }
            // A stored location outside the visible area is replaced by the view point, so the
            // paste appears on screen.
            if (controller.viewContainer.getView() instanceof OverviewPanel) {
                OverviewPanel view = (OverviewPanel) controller.viewContainer.getView();
                if (!view.getVisibleRect().contains(paste_location.x, paste_location.y)) {
                    paste_location = new Corner(view.getViewPoint().getX(), view.getViewPoint().getY());
                }
            }

            // Pasted nodes are appended at the end, so walking back from the last node for as many
            // nodes as were added selects exactly the new nodes and their edges.
            int order = graph2D.nodeCount();
            controller.pasteFromClipBoard(graph2D, paste_location.getX(), paste_location.getY());
            graph2D.unselectAll();
            NodeCursor nc = graph2D.nodes();
            nc.toLast();
            while (graph2D.nodeCount() > order) {
                graph2D.setNodeSelected(nc.node(), true);
                graph2D.setEdgesSelected(nc.node().edges(), true);
                nc.prev();
                order++;
            }
            putValue("PASTE_LOCATION", controller.createPasteOffset(paste_location.x, paste_location.y));
            graph2D.updateHandlers();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("empty")) {
                setEnabled(!controller.isEmpty());
            }
        }

    }

    /**
     * Copies the selected nodes to the clipboard and removes them from the graph.
     * Enabled while the selection is not empty.
     */
    private static final class CutAction extends AbstractAction implements PropertyChangeListener {
        private final ClipboardController controller;

        CutAction(ClipboardController controller) {
            super("Cut");
            this.controller = controller;
            setEnabled(!controller.isSelectionEmpty());
            controller.addPropertyChangeListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            RealizedGraph graph2D = controller.getGraph2D();
            graph2D.firePreEvent();
            // The clipboard is filled before any node is removed. A fresh cursor is then taken for
            // the removal pass.
            controller.copyToClipBoard(graph2D, graph2D.getSelectedNodes());
            NodeCursor nc = graph2D.getSelectedNodes();
            while (nc.ok()) {
                graph2D.removeNode(nc.node());
                nc.next();
            }
            graph2D.firePostEvent();
            graph2D.updateHandlers();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("selectionEmpty")) {
                setEnabled(evt.getNewValue().equals(Boolean.FALSE));
            }
        }
    }

}
